/*
 * Only getStats and two records; libVLC's Stats also counts bytes, frames and pictures.
 */
package org.videolan.libvlc.interfaces;

/**
 * Stand-in for libVLC's IMedia with its track and statistics records. See LibVLC.
 */
public interface IMedia {
    Stats getStats();

    class VideoTrack {
        public final int width;
        public final int height;
        public final int bitrate;
        public final int frameRateNum;
        public final int frameRateDen;

        public VideoTrack(int width, int height, int bitrate, int frameRateNum, int frameRateDen) {
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
            this.frameRateNum = frameRateNum;
            this.frameRateDen = frameRateDen;
        }
    }

    class Stats {
        public final float inputBitrate;
        public final float demuxBitrate;

        public Stats(float inputBitrate, float demuxBitrate) {
            this.inputBitrate = inputBitrate;
            this.demuxBitrate = demuxBitrate;
        }
    }
}
