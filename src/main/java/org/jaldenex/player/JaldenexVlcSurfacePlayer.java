/*
 * Plays a media URL through libVLC onto a full-size SurfaceView placed behind the activity's
 * content, and exposes playback state through volatile fields that any thread can poll. Each
 * public call either bumps or captures a playback generation number and posts its work to the main
 * handler. Every posted task and every libVLC event compares that number, so work queued for an
 * earlier start or stop is dropped. Starting has two phases: startOnUiThread records a pending
 * source, and the media player is built only once the surface is valid, either at once or from
 * surfaceCreated. stopMediaOnUiThread is the shared teardown that resets all state, and release
 * also removes the view and frees libVLC.
 */
package org.jaldenex.player;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

/** Surface-View-Fassade f\u00fcr VLC/libVLC. Alle libVLC-Zugriffe laufen auf dem Android-Main-Thread. */
public final class JaldenexVlcSurfacePlayer implements SurfaceHolder.Callback {
    private final Activity activity;
    /**
     * All view and libVLC work is posted here; public methods may be called from any thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Incremented by start, stop, release and the replay path in play; posted tasks and event
     * listeners compare the value they captured against it and return early when it has moved on.
     */
    private final AtomicLong playbackGeneration = new AtomicLong();
    /**
     * Set exactly once by release; afterwards every guarded task and event returns without
     * touching libVLC.
     */
    private final AtomicBoolean released = new AtomicBoolean();

    private SurfaceView surfaceView;
    /**
     * Tracks whether the VLC video output is bound to the surface, so attachViewsOnUiThread binds
     * at most once per surface lifetime.
     */
    private boolean viewsAttached;
    /**
     * Volatile because it is written on the caller's thread and read later in
     * updateVideoResolutionOnUiThread on the main thread.
     */
    private volatile boolean frameMatchingEnabled;
    /**
     * The last started source, remembered so play() can restart it after the end was reached; only
     * stop and release clear these.
     */
    private boolean currentLiveContent;
    private int currentBufferMilliseconds;
    private String currentSourceUrl = "";

    private LibVLC libVLC;
    private MediaPlayer mediaPlayer;
    /**
     * Holds a start request until the surface is valid; stopMediaOnUiThread clears it so a late
     * surfaceCreated cannot start stale media.
     */
    private String pendingSourceUrl;
    private int pendingBufferMilliseconds;
    private long pendingPlaybackGeneration;

    /**
     * Written on the main thread or in the event listener and read by the getters from any thread,
     * hence volatile.
     */
    private volatile boolean playing;
    private volatile boolean loading;
    private volatile boolean mediaActive;
    private volatile boolean playbackEnded;
    private volatile float bufferProgress;
    private volatile long position;
    private volatile long duration;
    private volatile String errorString = "";
    private volatile int videoWidth;
    private volatile int videoHeight;
    private volatile long videoBitrate;
    private volatile long estimatedVideoBitrate;
    private volatile float contentFrameRate;
    /**
     * Touched only in the TimeChanged branch, where it limits stats refreshes to about one per
     * second of elapsed realtime.
     */
    private long lastVideoStatsSampleMs;
    /**
     * Track lists are built on the main thread and cached as JSON, so the getters never query
     * libVLC from the caller's thread.
     */
    private volatile String cachedAudioTracksJson = "[]";
    private volatile String cachedSubtitleTracksJson = "[]";
    private volatile boolean outputReady;

    /**
     * View creation is posted rather than run inline, so the constructor returns before the
     * SurfaceView exists.
     */
    public JaldenexVlcSurfacePlayer(Activity activity) {
        this.activity = activity;
        mainHandler.post(this::createSurfaceView);
    }

    private void createSurfaceView() {
        // If the content root is missing, surfaceView stays null and startOnUiThread tries again
        // before it gives up with an error.
        if (released.get() || surfaceView != null) return;
        ViewGroup root = activity.findViewById(android.R.id.content);
        if (root == null) return;

        surfaceView = new SurfaceView(activity);
        surfaceView.setFocusable(false);
        surfaceView.setFocusableInTouchMode(false);
        // With both z-order flags off and index 0 in the root, the video is drawn beneath the
        // app's other views instead of over them.
        surfaceView.setZOrderOnTop(false);
        surfaceView.setZOrderMediaOverlay(false);
        surfaceView.getHolder().setFormat(PixelFormat.OPAQUE);
        surfaceView.getHolder().addCallback(this);
        // Hidden until startOnUiThread shows it; stopMediaOnUiThread hides it again.
        surfaceView.setVisibility(View.GONE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        root.addView(surfaceView, 0, params);
    }

    public boolean isAvailable() { return activity != null && !released.get(); }

    /**
     * Returns true as soon as the request is queued, not once playback begins; later failures
     * appear only through getErrorString.
     */
    public boolean start(String sourceUrl, int bufferMilliseconds, boolean liveContent) {
        if (!isAvailable() || sourceUrl == null || sourceUrl.isEmpty()) return false;
        // Clamped to 0..60,000 ms: 90,000 becomes 60,000 and -5 becomes 0, and 0 later skips the
        // caching options.
        int buffer = Math.max(0, Math.min(60_000, bufferMilliseconds));
        // A fresh generation makes any task queued by an earlier start, play, pause, seek or stop
        // a no-op.
        long generation = playbackGeneration.incrementAndGet();
        // Set before posting so pollers see loading at once, before the main thread runs the
        // start.
        mediaActive = true;
        playing = false;
        loading = true;
        errorString = "";
        playbackEnded = false;
        outputReady = false;
        mainHandler.post(() -> {
            // When start is called twice quickly, the first task finds a newer generation and
            // returns, so only the last request runs.
            if (released.get() || generation != playbackGeneration.get()) return;
            startOnUiThread(generation, sourceUrl, buffer, liveContent);
        });
        return true;
    }

    private boolean startOnUiThread(long generation, String sourceUrl, int bufferMilliseconds, boolean liveContent) {
        if (released.get() || generation != playbackGeneration.get()) return false;
        // Tears down any previous player, which also resets mediaActive, loading and the other
        // flags; they are set again below. The generation is checked again because another thread
        // may have bumped it in the meantime.
        stopMediaOnUiThread(true);
        if (released.get() || generation != playbackGeneration.get()) return false;
        try {
            if (surfaceView == null) createSurfaceView();
            if (surfaceView == null)
                throw new IllegalStateException("Android SurfaceView ist nicht verf\u00fcgbar.");

            // The LibVLC instance is reused across starts and freed only in release.
            ensureLibVlc();
            pendingSourceUrl = sourceUrl;
            pendingBufferMilliseconds = bufferMilliseconds;
            pendingPlaybackGeneration = generation;
            currentSourceUrl = sourceUrl;
            currentBufferMilliseconds = bufferMilliseconds;
            currentLiveContent = liveContent;
            playbackEnded = false;
            outputReady = false;
            mediaActive = true;
            playing = false;
            loading = true;
            bufferProgress = 0f;
            errorString = "";
            surfaceView.setKeepScreenOn(true);
            surfaceView.setVisibility(View.VISIBLE);

            // If the surface is not valid yet, the pending fields stay set and surfaceCreated
            // calls startPendingMediaOnUiThread once the now visible view gets its surface.
            if (surfaceView.getHolder().getSurface().isValid()) startPendingMediaOnUiThread();
            return true;
        } catch (Throwable t) {
            // Teardown runs with clearError false, so this message stays readable after the
            // failure.
            errorString = messageFor(t, "libVLC konnte nicht gestartet werden.");
            mediaActive = false;
            stopMediaOnUiThread(false);
            return false;
        }
    }

    /**
     * Since libVLC is cleared only in release, after which nothing restarts, these options apply
     * once per player object.
     */
    private void ensureLibVlc() {
        if (libVLC != null) return;
        ArrayList<String> options = new ArrayList<>();
        options.add("--no-video-title-show");
        options.add("--avcodec-hw=any");
        libVLC = new LibVLC(activity, options);
    }

    private void startPendingMediaOnUiThread() {
        // The captured generation tags every event from this player, so events that arrive after a
        // newer start or stop are ignored.
        final long generation = pendingPlaybackGeneration;
        // Returns without effect when the request is stale, nothing is pending, a player already
        // exists (so a direct start and surfaceCreated cannot build two), or the surface is not
        // valid.
        if (released.get() || generation != playbackGeneration.get()
                || pendingSourceUrl == null || mediaPlayer != null
                || !surfaceView.getHolder().getSurface().isValid()) return;
        try {
            mediaPlayer = new MediaPlayer(libVLC);
            mediaPlayer.setEventListener(event -> onEventForGeneration(generation, event));
            // Video output is attached before the media is set and played, so the first frames
            // have a target.
            attachViewsOnUiThread();

            Media media = new Media(libVLC, Uri.parse(pendingSourceUrl));
            media.setHWDecoderEnabled(true, false);
            media.addOption(":http-user-agent=" + JaldenexUserAgent.value(activity));
            // Added only for a positive buffer; for example 3000 yields network-caching and
            // live-caching of 3000 ms, while 0 leaves libVLC's defaults.
            if (pendingBufferMilliseconds > 0) {
                media.addOption(":network-caching=" + pendingBufferMilliseconds);
                media.addOption(":live-caching=" + pendingBufferMilliseconds);
            }
            mediaPlayer.setMedia(media);
            // The local Media handle is released once it has been handed to the player.
            media.release();
            mediaPlayer.play();
        } catch (Throwable t) {
            errorString = messageFor(t, "libVLC konnte die Videooberfl\u00e4che nicht \u00f6ffnen.");
            mediaActive = false;
            stopMediaOnUiThread(false);
        }
    }

    private void attachViewsOnUiThread() {
        // Requires a player, no current binding and a valid surface. When the view is not laid out
        // yet (width or height 0), the display size is used instead.
        if (mediaPlayer == null || viewsAttached || !surfaceView.getHolder().getSurface().isValid()) return;
        IVLCVout vlcOut = mediaPlayer.getVLCVout();
        vlcOut.setVideoView(surfaceView);
        vlcOut.setWindowSize(
                surfaceView.getWidth() > 0 ? surfaceView.getWidth() : activity.getResources().getDisplayMetrics().widthPixels,
                surfaceView.getHeight() > 0 ? surfaceView.getHeight() : activity.getResources().getDisplayMetrics().heightPixels
        );
        vlcOut.attachViews();
        // Marked as attached so that a later surfaceCreated for this same surface does not bind
        // again.
        viewsAttached = true;
    }

    private void detachViewsOnUiThread() {
        if (mediaPlayer == null || !viewsAttached) return;
        // Detach errors are swallowed and the flag is cleared either way, so teardown can always
        // proceed.
        try { mediaPlayer.getVLCVout().detachViews(); }
        catch (Throwable ignored) {}
        viewsAttached = false;
    }

    /**
     * Either rebinds an existing player to a recreated surface or runs the start that
     * startOnUiThread deferred.
     */
    @Override public void surfaceCreated(SurfaceHolder holder) {
        if (mediaPlayer != null) attachViewsOnUiThread();
        else startPendingMediaOnUiThread();
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Zero sizes are ignored so the vout never gets an empty window.
        if (mediaPlayer != null && width > 0 && height > 0)
            mediaPlayer.getVLCVout().setWindowSize(width, height);
    }

    /**
     * Only the output is unbound; the player keeps running and is rebound on the next
     * surfaceCreated.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder) { detachViewsOnUiThread(); }

    public void play() {
        // Captures the generation without bumping it, so a start or stop issued later cancels this
        // request.
        final long generation = playbackGeneration.get();
        mainHandler.post(() -> {
            if (released.get() || generation != playbackGeneration.get()) return;
            if (mediaPlayer != null) {
                mediaPlayer.play();
            } else if (playbackEnded && !currentSourceUrl.isEmpty()) {
                long next = playbackGeneration.incrementAndGet();
                startOnUiThread(next, currentSourceUrl, currentBufferMilliseconds, currentLiveContent);
            }
        });
    }

    public void pause() {
        final long generation = playbackGeneration.get();
        mainHandler.post(() -> {
            if (released.get() || generation != playbackGeneration.get()) return;
            if (mediaPlayer != null) mediaPlayer.pause();
        });
    }

    public void seekTo(final long positionMs) {
        final long generation = playbackGeneration.get();
        mainHandler.post(() -> {
            if (released.get() || generation != playbackGeneration.get()) return;
            // Negative positions are clamped to 0.
            if (mediaPlayer != null) mediaPlayer.setTime(Math.max(0L, positionMs), true);
        });
    }

    public void stop() {
        if (released.get()) return;
        // Bumping the generation drops any queued start. Clearing the remembered source means a
        // later play() cannot restart it.
        final long generation = playbackGeneration.incrementAndGet();
        mediaActive = false;
        mainHandler.post(() -> {
            if (released.get() || generation != playbackGeneration.get()) return;
            currentSourceUrl = "";
            currentBufferMilliseconds = 0;
            currentLiveContent = false;
            playbackEnded = false;
            outputReady = false;
            stopMediaOnUiThread(true);
        });
    }

    public void setFrameMatchingEnabled(boolean enabled) {
        // Stored immediately so later frame-rate detections honour it even if the posted task is
        // dropped.
        frameMatchingEnabled = enabled;
        final long generation = playbackGeneration.get();
        mainHandler.post(() -> {
            if (released.get() || generation != playbackGeneration.get()) return;
            Surface surface = surfaceView != null ? surfaceView.getHolder().getSurface() : null;
            // Below 10 fps, including the 0 of an unknown rate, the surface's frame-rate request
            // is cleared rather than applied.
            if (enabled && contentFrameRate >= 10f) {
                VideoFrameRateHelper.apply(activity, surface, contentFrameRate, true);
            } else {
                VideoFrameRateHelper.clear(activity, surface);
            }
        });
    }

    public void release() {
        // compareAndSet makes release idempotent. The posted task does not check the generation,
        // so teardown runs even though released is already set.
        if (!released.compareAndSet(false, true)) return;
        playbackGeneration.incrementAndGet();
        mediaActive = false;
        mainHandler.post(() -> {
            currentSourceUrl = "";
            currentBufferMilliseconds = 0;
            currentLiveContent = false;
            playbackEnded = false;
            outputReady = false;
            stopMediaOnUiThread(true);
            if (surfaceView != null) {
                // The callback is removed first, so surfaceDestroyed from removing the view no
                // longer reaches this object; views were already detached above.
                surfaceView.getHolder().removeCallback(this);
                ViewGroup parent = (ViewGroup) surfaceView.getParent();
                if (parent != null) parent.removeView(surfaceView);
                surfaceView = null;
            }
            if (libVLC != null) {
                try { libVLC.release(); } catch (Throwable ignored) {}
                libVLC = null;
            }
        });
    }

    /**
     * Shared teardown for stop, restart, failure, end and release. clearError false keeps the
     * error message for failure and end paths.
     */
    private void stopMediaOnUiThread(boolean clearError) {
        // Pending fields are cleared first, so a surfaceCreated arriving later cannot start the
        // old request.
        pendingSourceUrl = null;
        pendingBufferMilliseconds = 0;
        pendingPlaybackGeneration = 0L;
        Surface surface = surfaceView != null ? surfaceView.getHolder().getSurface() : null;
        // The frame-rate request is cleared on the surface before the view is hidden.
        VideoFrameRateHelper.clear(activity, surface);
        if (surfaceView != null) {
            surfaceView.setKeepScreenOn(false);
            surfaceView.setVisibility(View.GONE);
        }
        if (mediaPlayer != null) {
            try {
                // The listener is removed before stop so the resulting Stopped event does not
                // update state.
                mediaPlayer.setEventListener(null);
                detachViewsOnUiThread();
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Throwable ignored) {}
            mediaPlayer = null;
        }
        viewsAttached = false;
        playing = false;
        loading = false;
        mediaActive = false;
        bufferProgress = 0f;
        videoWidth = 0;
        videoHeight = 0;
        videoBitrate = 0L;
        estimatedVideoBitrate = 0L;
        contentFrameRate = 0f;
        position = 0L;
        duration = 0L;
        // Resetting the sample time lets the first TimeChanged of the next playback refresh stats
        // at once.
        lastVideoStatsSampleMs = 0L;
        cachedAudioTracksJson = "[]";
        cachedSubtitleTracksJson = "[]";
        outputReady = false;
        if (clearError) errorString = "";
    }

    public boolean isPlaying() { return playing; }
    public boolean isLoading() { return loading; }
    public boolean hasStartedOutput() { return outputReady; }
    public long getTime() { return position; }
    public long getLength() { return duration; }
    public float getBufferProgress() { return Math.max(0f, Math.min(1f, bufferProgress)); }
    public String getErrorString() { return errorString != null ? errorString : ""; }
    public int getVideoWidth() { return videoWidth; }
    public int getVideoHeight() { return videoHeight; }
    public long getVideoBitrate() {
        // A bitrate reported by the video track wins; the smoothed estimate is used only when none
        // was reported.
        return videoBitrate > 0 ? videoBitrate : estimatedVideoBitrate;
    }

    public boolean isVideoBitrateEstimated() {
        return videoBitrate <= 0 && estimatedVideoBitrate > 0;
    }
    public String getAudioTracksJson() { return getTracksJson(false); }
    public String getSubtitleTracksJson() { return getTracksJson(true); }

    private String getTracksJson(boolean subtitleTracks) {
        // Returns the cached JSON, which can lag behind libVLC until the next posted refresh runs.
        return subtitleTracks ? cachedSubtitleTracksJson : cachedAudioTracksJson;
    }

    /**
     * Builds an array of label, an empty language, id and selected, skipping null entries and
     * negative ids. If libVLC throws midway, it returns the items built so far.
     */
    private String getTracksJsonOnUiThread(boolean subtitleTracks) {
        JSONArray result = new JSONArray();
        if (mediaPlayer == null) return result.toString();
        try {
            MediaPlayer.TrackDescription[] tracks = subtitleTracks
                    ? mediaPlayer.getSpuTracks()
                    : mediaPlayer.getAudioTracks();
            int selected = subtitleTracks ? mediaPlayer.getSpuTrack() : mediaPlayer.getAudioTrack();
            if (tracks == null) return result.toString();
            for (MediaPlayer.TrackDescription track : tracks) {
                if (track == null || track.id < 0) continue;
                JSONObject item = new JSONObject();
                item.put("label", track.name != null ? track.name.trim() : "");
                item.put("language", "");
                item.put("id", track.id);
                // Selected compares the libVLC track id with the current track id, not list
                // positions.
                item.put("selected", track.id == selected);
                result.put(item);
            }
        } catch (Throwable ignored) {}
        return result.toString();
    }

    public boolean setActiveAudioTrack(int zeroBasedIndex) {
        // The index counts only entries with id >= 0, the same ones the JSON lists, so index 0 is
        // the first object in getAudioTracksJson.
        return setActiveTrack(false, zeroBasedIndex);
    }

    public boolean setActiveSubtitleTrack(int zeroBasedIndex) {
        return setActiveTrack(true, zeroBasedIndex);
    }

    private boolean setActiveTrack(final boolean subtitleTracks, final int index) {
        // Returns true once queued, not whether the track exists; an out-of-range index does
        // nothing.
        if (released.get() || !mediaActive) return false;
        final long generation = playbackGeneration.get();
        mainHandler.post(() -> {
            if (released.get() || generation != playbackGeneration.get() || mediaPlayer == null) return;
            // A negative subtitle index turns subtitles off with id -1; a negative audio index
            // matches no entry.
            if (subtitleTracks && index < 0) { mediaPlayer.setSpuTrack(-1); return; }
            MediaPlayer.TrackDescription[] tracks = subtitleTracks
                    ? mediaPlayer.getSpuTracks()
                    : mediaPlayer.getAudioTracks();
            if (tracks == null) return;
            int current = 0;
            // Example: ids [-1, 3, 5] with index 1 skips -1, counts 3 as 0 and selects id 5.
            for (MediaPlayer.TrackDescription track : tracks) {
                if (track == null || track.id < 0) continue;
                if (current++ != index) continue;
                if (subtitleTracks) mediaPlayer.setSpuTrack(track.id);
                else mediaPlayer.setAudioTrack(track.id);
                return;
            }
        });
        return true;
    }

    private void updateVideoResolutionOnUiThread(long generation) {
        // Runs only from posted tasks, so it checks the generation itself before touching the
        // player.
        if (released.get() || generation != playbackGeneration.get()) return;
        if (mediaPlayer == null) return;
        try {
            IMedia.VideoTrack track = mediaPlayer.getCurrentVideoTrack();
            if (track != null && track.width > 0 && track.height > 0) {
                videoWidth = track.width;
                videoHeight = track.height;
                if (track.bitrate > 0) videoBitrate = track.bitrate;
                if (track.frameRateNum > 0 && track.frameRateDen > 0) {
                    // For example 30000/1001 gives about 29.97 fps. It is kept only within 10..120
                    // fps and when it differs by more than 0.01, so the display rate is reapplied
                    // only on a real change.
                    float fps = (float) track.frameRateNum / track.frameRateDen;
                    if (fps >= 10f && fps <= 120f && Math.abs(fps - contentFrameRate) > 0.01f) {
                        contentFrameRate = fps;
                        if (frameMatchingEnabled) {
                            VideoFrameRateHelper.apply(activity, surfaceView.getHolder().getSurface(), fps, true);
                        }
                    }
                }
            }
            // Estimation runs only without a reported bitrate and while steadily playing, so
            // startup buffering does not skew it.
            if (videoBitrate <= 0 && playing && !loading) {
                IMedia media = mediaPlayer.getMedia();
                IMedia.Stats stats = media != null ? media.getStats() : null;
                if (stats != null) {
                    // libVLC gives bytes per microsecond; times 8,000,000 makes bits per second.
                    long candidate = Math.round((stats.inputBitrate > 0f
                            ? stats.inputBitrate : stats.demuxBitrate) * 8_000_000.0);
                    // Values outside 50 kbit/s to 200 Mbit/s are dropped. Others are smoothed 3:1,
                    // so an estimate of 4,000,000 and a candidate of 8,000,000 give 5,000,000.
                    if (candidate >= 50_000L && candidate <= 200_000_000L) {
                        estimatedVideoBitrate = estimatedVideoBitrate > 0
                                ? (estimatedVideoBitrate * 3L + candidate) / 4L
                                : candidate;
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    private void onEventForGeneration(final long generation, MediaPlayer.Event event) {
        // Runs on whatever thread libVLC delivers events on; it writes only volatile fields and
        // posts all player and view work to the main handler.
        if (released.get() || generation != playbackGeneration.get() || event == null) return;
        switch (event.type) {
            case MediaPlayer.Event.Opening:
                loading = true;
                break;
            case MediaPlayer.Event.Buffering:
                // The buffering percentage is scaled to 0..1: 45 gives 0.45 and still loading,
                // while 100 gives 1 and ends loading.
                bufferProgress = Math.max(0f, Math.min(1f, event.getBuffering() / 100f));
                loading = bufferProgress < 0.999f;
                break;
            case MediaPlayer.Event.Playing:
                playing = true;
                loading = false;
                bufferProgress = 1f;
                outputReady = true;
                requestVideoResolutionUpdate(generation);
                refreshTrackCacheAsync(generation);
                break;
            case MediaPlayer.Event.Paused:
            case MediaPlayer.Event.Stopped:
                playing = false;
                loading = false;
                break;
            // playbackEnded lets play() restart the source. For live content a fixed marker string
            // replaces the error. The posted teardown keeps that error and runs only if the end
            // state still holds.
            case MediaPlayer.Event.EndReached:
                playing = false;
                loading = false;
                playbackEnded = true;
                mediaActive = false;
                if (currentLiveContent)
                    errorString = "ZAPPEN_LIVE_STREAM_ENDED";
                mainHandler.post(() -> {
                    if (!released.get() && generation == playbackGeneration.get() && playbackEnded)
                        stopMediaOnUiThread(false);
                });
                break;
            case MediaPlayer.Event.EncounteredError:
                // Teardown is posted with clearError false, so this message survives for
                // getErrorString.
                playing = false;
                loading = false;
                errorString = "libVLC konnte den Stream nicht wiedergeben.";
                mediaActive = false;
                mainHandler.post(() -> {
                    if (!released.get() && generation == playbackGeneration.get())
                        stopMediaOnUiThread(false);
                });
                break;
            case MediaPlayer.Event.TimeChanged:
                position = Math.max(0L, event.getTimeChanged());
                // Stats and resolution are refreshed at most about once per second, not on every
                // time tick.
                if (SystemClock.elapsedRealtime() - lastVideoStatsSampleMs >= 1000) {
                    lastVideoStatsSampleMs = SystemClock.elapsedRealtime();
                    requestVideoResolutionUpdate(generation);
                }
                break;
            case MediaPlayer.Event.LengthChanged:
                duration = Math.max(0L, event.getLengthChanged());
                break;
            case MediaPlayer.Event.Vout:
                // A video output appearing counts as started output even before Playing, and
                // triggers fresh stats and track lists.
                outputReady = true;
                requestVideoResolutionUpdate(generation);
                refreshTrackCacheAsync(generation);
                break;
            case MediaPlayer.Event.ESSelected:
                requestVideoResolutionUpdate(generation);
                refreshTrackCacheAsync(generation);
                break;
        }
    }

    private void requestVideoResolutionUpdate(final long generation) {
        // The generation check happens inside the posted update rather than here.
        mainHandler.post(() -> updateVideoResolutionOnUiThread(generation));
    }

    private void refreshTrackCacheAsync(final long generation) {
        mainHandler.post(() -> {
            if (released.get() || generation != playbackGeneration.get()) return;
            // Both lists are rebuilt in one task, so audio and subtitle caches refer to the same
            // player.
            cachedAudioTracksJson = getTracksJsonOnUiThread(false);
            cachedSubtitleTracksJson = getTracksJsonOnUiThread(true);
        });
    }

    private static String messageFor(Throwable throwable, String fallback) {
        // Always yields the fallback given by the caller, so errorString holds one of these fixed
        // messages.
        return fallback;
    }
}
