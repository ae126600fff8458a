/*
 * Installs three fake decoders in Robolectric's codec shadows; call install() before a player
 * looks up decoders.
 */
package org.jaldenex.player.stubs;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Stand-in for the TV box's codec list: Robolectric's MediaCodecList is empty. Registers a
 * hardware and a software AVC decoder and an AAC decoder. They decode nothing; each output buffer
 * keeps the input's timestamp, and the AAC decoder outputs one frame of silence (1024 samples per
 * channel, 16 bit) per input frame, so playback keeps the stream's timing.
 */
public final class TvBoxCodecs {
    public static final String HARDWARE_AVC = "OMX.amlogic.avc.decoder";
    public static final String SOFTWARE_AVC = "c2.android.avc.decoder";
    public static final String AAC = "c2.android.aac.decoder";

    private TvBoxCodecs() {
    }

    public static void install() {
        ShadowMediaCodecList.reset();
        ShadowMediaCodec.clearCodecs();
        addDecoder(HARDWARE_AVC, MediaFormat.MIMETYPE_VIDEO_AVC, true);
        addDecoder(SOFTWARE_AVC, MediaFormat.MIMETYPE_VIDEO_AVC, false);
        addDecoder(AAC, MediaFormat.MIMETYPE_AUDIO_AAC, false);
        // MediaCodecUtil caches decoder lists, so without this a lookup made before install()
        // would keep its old answer.
        MediaCodecUtil.clearDecoderInfoCache();
    }

    private static void addDecoder(String name, String mimeType, boolean hardware) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mimeType);
        boolean video = mimeType.startsWith("video/");
        MediaCodecInfo.CodecProfileLevel profileLevel = new MediaCodecInfo.CodecProfileLevel();
        profileLevel.profile = video ? MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                : MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        profileLevel.level = video ? MediaCodecInfo.CodecProfileLevel.AVCLevel42 : 0;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(false)
                .setIsHardwareAccelerated(hardware)
                .setIsSoftwareOnly(!hardware)
                .setIsVendor(hardware)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(false)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {profileLevel})
                        .setColorFormats(video ? new int[] {
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}
                                : new int[0])
                        .build())
                .build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(
                256 * 1024, 64 * 1024, new ShadowMediaCodec.CodecConfig.Codec() {
                    private int frameBytes = 1;

                    @Override
                    public void onConfigured(MediaFormat configured, Surface surface,
                                             android.media.MediaCrypto crypto, int flags) {
                        if (!video) {
                            // Stereo gives 1024 × 2 × 2 = 4096 bytes per frame; video keeps a
                            // single byte.
                            frameBytes = 1024 * 2
                                    * configured.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        }
                    }

                    @Override
                    public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                        in.position(in.limit());
                        out.put(new byte[Math.min(frameBytes, out.remaining())]);
                    }
                }));
    }
}
