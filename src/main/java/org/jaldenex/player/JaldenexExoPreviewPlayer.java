/*
 * Shows a muted, video-only preview of a stream in a small SurfaceView laid over the activity's
 * content view, placed by fractions of that view's size. Public calls may come from any thread.
 * Each one bumps a shared generation counter and posts its real work to the main looper, where a
 * queued task does nothing once a later start, stop or release has bumped the counter. The player,
 * listener and surface fields are touched only inside those main-thread tasks, while atomic flags
 * report whether the instance is released and whether a preview is still loading. The surface is
 * created lazily, hidden on stop, and removed from the view tree on release or before full screen.
 */
package org.jaldenex.player;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Lightweight AndroidX Media3 preview backend for the guide.
 */
public final class JaldenexExoPreviewPlayer {
    private static final String TAG = "ZappenPreview";

    private final Activity activity;
    /**
     * Every task that reads or writes surfaceView, player or playerListener is posted through this
     * handler, so those plain fields are only used on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each start, stop, prepareForFullScreen and release increments this counter, and queued tasks
     * and listeners compare it with the value they captured, so leftover work from an earlier
     * request does nothing.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Set once by release and never cleared; after that, start returns false and pending tasks
     * return early.
     */
    private final AtomicBoolean released = new AtomicBoolean();
    /**
     * True from start until the first frame renders, playback fails, setup throws or
     * stopOnUiThread runs.
     */
    private final AtomicBoolean loading = new AtomicBoolean();
    private SurfaceView surfaceView;
    private ExoPlayer player;
    private Player.Listener playerListener;

    public JaldenexExoPreviewPlayer(Activity activity) {
        this.activity = activity;
        // Creation is posted because the constructor may run off the main thread or before the
        // content view exists; start tries again if this attempt finds no content view.
        mainHandler.post(this::createSurfaceView);
    }

    /**
     * Does nothing when a surface already exists or the content view is not found, and in the
     * second case leaves surfaceView null so a later start can retry.
     */
    private void createSurfaceView() {
        if (surfaceView != null) {
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        surfaceView = new SurfaceView(activity);
        surfaceView.setFocusable(false);
        surfaceView.setFocusableInTouchMode(false);
        surfaceView.setClickable(false);
        // Together with setZOrderOnTop, this places the surface above the activity window so the
        // video shows over the guide views.
        surfaceView.setZOrderMediaOverlay(true);
        surfaceView.setZOrderOnTop(true);
        surfaceView.getHolder().setFormat(PixelFormat.OPAQUE);
        // The surface starts hidden at 1x1 pixels; setNormalizedViewportOnUiThread sets its real
        // size and position on each start.
        surfaceView.setVisibility(View.GONE);
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(1, 1);
        // Adding the surface as the last child draws it after all existing content.
        content.addView(surfaceView, content.getChildCount(), params);
    }

    public boolean isAvailable() {
        return activity != null && !released.get();
    }

    public boolean isLoading() {
        return loading.get();
    }

    /**
     * Returns true once the request is queued, not once playback begins; returns false when
     * released or when url is null or empty.
     */
    public boolean start(
            String url, String mimeType,
            float normalizedX, float normalizedY, float normalizedWidth,
            float normalizedHeight, float ignoredVolume, String androidClientId,
            String zapGeneration) {
        if (!isAvailable() || url == null || url.isEmpty()) {
            return false;
        }
        // Claims a new generation before posting, so any earlier start still in the queue sees a
        // mismatch and skips.
        long requestGeneration = generation.incrementAndGet();
        loading.set(true);
        // Clamps the rectangle to the unit square, with at least 1% width and height; for example
        // normalizedX 1.3 and normalizedWidth 0.4 give x 1.0 and width max(0.01, min(0.0, 0.4)) =
        // 0.01.
        float x = Math.max(0.0f, Math.min(1.0f, normalizedX));
        float y = Math.max(0.0f, Math.min(1.0f, normalizedY));
        float width = Math.max(0.01f, Math.min(1.0f - x, normalizedWidth));
        float height = Math.max(0.01f, Math.min(1.0f - y, normalizedHeight));
        mainHandler.post(() -> {
            // A newer start or stop has taken over, so this task leaves the loading flag as that
            // request set it.
            if (released.get() || requestGeneration != generation.get()) {
                return;
            }
            if (surfaceView == null) {
                createSurfaceView();
            }
            // There is still no content view to attach to, so nothing can render and loading is
            // cleared.
            if (surfaceView == null) {
                loading.set(false);
                return;
            }
            setNormalizedViewportOnUiThread(x, y, width, height);
            startOnUiThread(url, mimeType, androidClientId, zapGeneration);
        });
        return true;
    }

    /**
     * Converts fractions to pixel size and margins; with a 1920x1080 content view, x 0.5, y 0.25
     * and width and height 0.25 give a 480x270 surface at margins 960 and 270. Before layout the
     * view's size reads 0 and is treated as 1, which shrinks the preview to about a pixel.
     */
    private void setNormalizedViewportOnUiThread(
            float x, float y, float width, float height) {
        if (surfaceView == null) {
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        int availableWidth = Math.max(1, content.getWidth());
        int availableHeight = Math.max(1, content.getHeight());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.max(1, Math.round(width * availableWidth)),
                Math.max(1, Math.round(height * availableHeight)));
        params.leftMargin = Math.round(x * availableWidth);
        params.topMargin = Math.round(y * availableHeight);
        surfaceView.setLayoutParams(params);
    }

    private void startOnUiThread(
            String url, String mimeType, String androidClientId,
            String zapGeneration) {
        // Any earlier player is torn down first, so at most one player and listener exist at a
        // time.
        stopOnUiThread();
        // stopOnUiThread has just cleared the flag, so it is set again for the new player.
        loading.set(true);
        try {
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMsForStreaming(1000, 5000, 500, 1000)
                    .setBackBuffer(0, false)
                    .setPrioritizeTimeOverSizeThresholdsForStreaming(true)
                    .build();
            // Requests go through the header-aware factory, which adds the client id and zap
            // generation headers only when both are well-formed and the request stays on the
            // stream URL's origin.
            player = new ExoPlayer.Builder(activity)
                    .setLoadControl(loadControl)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(
                            JaldenexPlaybackRequestHeaders.dataSourceFactory(
                                    activity, url, androidClientId, zapGeneration)))
                    .build();
            // The generation and player instance are captured so the listener can tell whether its
            // callbacks still belong to the current request; a later start replaces player and
            // bumps the generation.
            long generationSnapshot = generation.get();
            ExoPlayer createdPlayer = player;
            playerListener = new Player.Listener() {
                @Override
                public void onRenderedFirstFrame() {
                    // Only the current player of the current generation may clear the loading
                    // flag.
                    if (released.get()
                            || generationSnapshot != generation.get()
                            || player != createdPlayer) {
                        return;
                    }
                    loading.set(false);
                    Log.d(TAG, "Guide preview first frame rendered");
                }

                @Override
                public void onPlayerError(
                        @NonNull PlaybackException error) {
                    if (released.get() || generationSnapshot != generation.get()) {
                        return;
                    }
                    loading.set(false);
                    Log.w(TAG, "Guide preview playback failed: "
                            + safeErrorLabel(error));
                    // Teardown is reposted instead of run inside the callback, and its conditions
                    // are checked again because a newer request may have replaced the player by
                    // then.
                    mainHandler.post(() -> {
                        if (!released.get()
                                && generationSnapshot == generation.get()
                                && player == createdPlayer) {
                            stopOnUiThread();
                        }
                    });
                }
            };
            player.addListener(playerListener);
            // Muting plus disabling audio and text tracks keeps the preview silent and video-only.
            player.setVolume(0.0f);
            player.setTrackSelectionParameters(
                    player.getTrackSelectionParameters().buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                            .build());
            player.setVideoSurfaceView(surfaceView);
            MediaItem mediaItem = JaldenexExoSurfacePlayer.createMediaItem(
                    url,
                    new MediaMetadata.Builder().setTitle("Zappen Vorschau").build(),
                    mimeType);
            player.setMediaItem(mediaItem);
            // The surface is shown before prepare so the first frame has a visible target.
            surfaceView.setVisibility(View.VISIBLE);
            player.prepare();
            player.play();
        } catch (RuntimeException error) {
            Log.w(TAG, "Guide preview could not be started: "
                    + safeErrorLabel(error));
            loading.set(false);
            stopOnUiThread();
        }
    }

    /**
     * Bumps the generation at once so queued starts and error teardowns are dropped; the surface
     * stays attached but hidden so the next start can reuse it.
     */
    public void stop() {
        if (released.get()) {
            return;
        }
        generation.incrementAndGet();
        mainHandler.post(this::stopOnUiThread);
    }

    public void prepareForFullScreen() {
        if (released.get()) {
            return;
        }
        generation.incrementAndGet();
        // Posted at the front of the queue so the player and surface go before any other pending
        // main-thread work; the next start recreates the surface through createSurfaceView.
        mainHandler.postAtFrontOfQueue(() -> {
            stopOnUiThread();
            SurfaceView view = surfaceView;
            if (view == null) {
                return;
            }
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
            surfaceView = null;
        });
    }

    /**
     * Can be called when nothing is playing. Player exceptions during teardown are swallowed so
     * the fields are still cleared and the surface is hidden.
     */
    private void stopOnUiThread() {
        loading.set(false);
        ExoPlayer current = player;
        if (current != null) {
            try {
                // The listener is removed first so callbacks from the player being torn down no
                // longer reach this instance.
                if (playerListener != null) {
                    current.removeListener(playerListener);
                }
                if (surfaceView != null) {
                    current.clearVideoSurfaceView(surfaceView);
                }
                current.stop();
                current.release();
            } catch (Throwable ignored) {
            }
            player = null;
        }
        playerListener = null;
        if (surfaceView != null) {
            surfaceView.setVisibility(View.GONE);
        }
    }

    public void release() {
        // compareAndSet lets only the first call go on; later calls return at once.
        if (!released.compareAndSet(false, true)) {
            return;
        }
        generation.incrementAndGet();
        // Posted behind tasks already queued, which return early because released is already set.
        mainHandler.post(() -> {
            stopOnUiThread();
            SurfaceView view = surfaceView;
            if (view == null) {
                return;
            }
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
            surfaceView = null;
        });
    }

    /**
     * Yields only a Media3 error code name matching the ERROR_CODE_ pattern, otherwise the
     * exception's simple class name, so exception messages never reach the log. For example, an
     * IllegalStateException gives "IllegalStateException" and null gives "unknown".
     */
    private static String safeErrorLabel(Throwable error) {
        if (error instanceof PlaybackException) {
            String code = ((PlaybackException) error).getErrorCodeName();
            if (code != null && code.matches("ERROR_CODE_[A-Z0-9_]+")) {
                return code;
            }
        }
        return error == null ? "unknown" : error.getClass().getSimpleName();
    }
}
