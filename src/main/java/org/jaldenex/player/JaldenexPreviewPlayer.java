/*
 * Sends every guide preview call to a single JaldenexExoPreviewPlayer built from the same
 * activity, adding only null guards and a startup log line. While media3 is null, each query
 * returns false and each command does nothing.
 */
package org.jaldenex.player;

import android.app.Activity;
import android.util.Log;

/**
 * Facade that hands every guide preview request to the AndroidX Media3
 * SurfaceView backend.
 */
public final class JaldenexPreviewPlayer {
    private static final String TAG = "ZappenPreview";

    private final JaldenexExoPreviewPlayer media3;

    public JaldenexPreviewPlayer(Activity activity) {
        // The backend posts its surface creation to the main thread, so the surface may not exist
        // yet when this constructor returns.
        media3 = new JaldenexExoPreviewPlayer(activity);
        Log.i(TAG, "Guide preview backend: Zappen Core / AndroidX Media3");
    }

    public boolean isAvailable() {
        return media3 != null && media3.isAvailable();
    }

    /**
     * True means the request was queued, not that playback has started.
     */
    public boolean start(String url, String mimeType, float normalizedX, float normalizedY,
                         float normalizedWidth, float normalizedHeight, float ignoredVolume,
                         String androidClientId, String zapGeneration) {
        return media3 != null && media3.start(url, mimeType, normalizedX, normalizedY,
                normalizedWidth, normalizedHeight, ignoredVolume, androidClientId,
                zapGeneration);
    }

    public boolean isLoading() {
        return media3 != null && media3.isLoading();
    }

    public void stop() {
        if (media3 != null) {
            media3.stop();
        }
    }

    public void prepareForFullScreen() {
        if (media3 != null) {
            media3.prepareForFullScreen();
        }
    }

    public void release() {
        if (media3 != null) {
            media3.release();
        }
    }
}
