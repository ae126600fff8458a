package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

/**
 * Stand-in for libVLC's video output: keeps the attached view and window size. See LibVLC.
 */
public interface IVLCVout {
    void setVideoView(SurfaceView videoSurfaceView);

    void setWindowSize(int width, int height);

    void attachViews();

    void detachViews();
}
