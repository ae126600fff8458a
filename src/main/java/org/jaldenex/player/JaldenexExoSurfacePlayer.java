/*
 * Plays a media URL with Media3 ExoPlayer on a SurfaceView placed behind the activity's content,
 * and exposes controls and polled state to callers on any thread. Public methods record the
 * request, usually bump playbackGeneration, and post the real work to the main handler, where
 * posted tasks compare the captured generation and drop themselves once a newer request has
 * arrived. startOnUiThread tears down the previous player, builds a new one with a load control
 * picked from live versus on-demand content and the buffer mode, and attaches a SessionCallbacks
 * tied to that generation and player instance. Callbacks and a 250 ms sampler write volatile
 * fields that the getters read. Decoder switches, the adaptive live-buffer upgrade and play()
 * after an ended stream all rebuild the player through startOnUiThread from the saved session
 * fields.
 */
package org.jaldenex.player;

import android.app.Activity;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.session.MediaSession;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

@UnstableApi
public final class JaldenexExoSurfacePlayer {
    private static final String TAG = "ZappenMedia3";
    /**
     * Deadline for the first rendered frame after a decoder switch; if onRenderedFirstFrame has
     * not completed the switch by then, decoderSwitchTimeout marks it failed and stops playback.
     */
    private static final long DECODER_SWITCH_FIRST_FRAME_TIMEOUT_MS = 12_000L;
    /**
     * start() picks the mode: adaptive when autoBitrate is set, otherwise always when the clamped
     * reserve is above 0, otherwise never.
     */
    private static final int BUFFER_MODE_ALWAYS = 0;
    private static final int BUFFER_MODE_ADAPTIVE = 1;
    private static final int BUFFER_MODE_NEVER = 2;
    /**
     * Buffer target for mode always and for adaptive once its reserve is active;
     * createLiveLoadControl also uses it as the upper cap.
     */
    private static final int LIVE_BUFFER_RESERVE_MS = 5_000;
    /**
     * Buffer target for mode never and for adaptive before the reserve is active, and the floor
     * applied by createLiveLoadControl.
     */
    private static final int TECHNICAL_MINIMUM_BUFFER_MS = 500;

    /**
     * Every posted task, the sampler loop and the decoder-switch timeout run on this main-looper
     * handler, so their field writes do not overlap one another.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Activity activity;

    private SurfaceView surfaceView;
    /**
     * Replaced on each successful start and set to null by stopOnUiThread; posted tasks and
     * callbacks compare against it to tell whether they still belong to the live instance.
     */
    private volatile ExoPlayer player;
    private MediaSession mediaSession;
    private SessionCallbacks sessionCallbacks;
    /**
     * -1 means no preferred output; findAudioOutputDevice returns null for negative ids, and that
     * null is passed to setPreferredAudioDevice.
     */
    private int preferredAudioDeviceId = -1;
    /**
     * Bumped by start, stop, release, decoder switches, the adaptive upgrade and play() after an
     * ended stream; tasks and SessionCallbacks capture a value and ignore work once it no longer
     * matches.
     */
    private final AtomicLong playbackGeneration = new AtomicLong();

    /**
     * Set once by release(); afterwards public entry points return false or do nothing.
     */
    private final AtomicBoolean released = new AtomicBoolean();
    private volatile boolean playing;
    private volatile boolean loading;
    /**
     * Fraction 0..1 of the target buffer that is filled; the sampler recomputes it while loading
     * and the state callbacks set it to 0 or 1.
     */
    private volatile float bufferProgress;
    private volatile boolean frameMatchingEnabled;
    private volatile long position;
    private volatile long duration;
    private volatile float contentFrameRate;
    private volatile int videoWidth;
    private volatile int videoHeight;
    // Bitrate des gewählten Videostreams; getrennt von der
    // Netzwerk-Bandbreitenschätzung darunter.
    private volatile long videoBitrate;
    private volatile long estimatedNetworkBitrate;
    /**
     * elapsedRealtime when playback last began, 0 while not playing; onBandwidthEstimateForSession
     * uses it to skip the first 3 s.
     */
    private volatile long playingSinceElapsedMs;
    /**
     * A pending switch ends as completed in onRenderedFirstFrameForSession, or as failed through
     * the timeout, a startup exception or a player error.
     */
    private volatile boolean pendingDecoderSwitch;
    /**
     * Generation of the rebuilt player the pending switch waits for, so a frame or failure from
     * another session does not settle it.
     */
    private volatile long pendingDecoderSwitchGeneration;
    private volatile long decoderSwitchDeadlineMs;
    /**
     * Set at STATE_ENDED and left alone by stopOnUiThread, which lets play() rebuild the player
     * after releaseEndedPlayer has released it.
     */
    private volatile boolean playbackEnded;
    /**
     * True once a frame has been rendered, or for audio-only content once the player is ready with
     * an audio track and no video track.
     */
    private volatile boolean outputReady;
    /**
     * Chooses the live load control in startOnUiThread and enables the live-end error and the
     * adaptive upgrade.
     */
    private volatile boolean currentLiveContent;
    /**
     * Only meaningful in adaptive mode; true after a rebuffer has restarted the session with the 5
     * s reserve.
     */
    private volatile boolean adaptiveReserveActive;
    /**
     * Set only after playback has actually started, so buffering during the initial start does not
     * count as a rebuffer.
     */
    private boolean adaptivePlaybackObserved;
    /**
     * Guards against posting a second restart while one is queued; startOnUiThread resets it on
     * success.
     */
    private boolean adaptiveReserveUpgradeInProgress;
    // 0 = automatic, 1 = hardware, 2 = software, 3 = explicit decoder id
    private volatile int decoderPreference = JaldenexMedia3DecoderSelector.MODE_AUTOMATIC;
    /**
     * Empty unless the preference is the explicit-decoder mode; holds the trimmed id handed to the
     * decoder selector.
     */
    private volatile String explicitDecoderId = "";
    /**
     * JSON descriptor of the decoder reported by onVideoDecoderInitialized, or "{}" until one is
     * reported.
     */
    private volatile String activeVideoDecoderJson = "{}";
    /**
     * Takes the values idle, stopping, creating, restoring, resuming, completed and failed as a
     * switch progresses.
     */
    private volatile String decoderSwitchState = "idle";
    private volatile String decoderSwitchError = "";
    /**
     * This and the next five fields keep the current request so a restart can rebuild the same
     * session; stop and release clear them.
     */
    private volatile String currentSourceUrl = "";
    private volatile String currentTitle = "";
    private volatile String currentContainerHint = "";
    private volatile String currentPlaybackClientId = "";
    private volatile String currentZapGeneration = "";
    private volatile int currentBufferMode = BUFFER_MODE_ALWAYS;

    /**
     * Posted for the absolute uptime deadline; the run rechecks the pending flag, the generation
     * and the clock, so a stale or early run does nothing. On expiry it records the failure text
     * in both error fields and posts a stop for the same player instance.
     */
    private final Runnable decoderSwitchTimeout = new Runnable() {
        @Override
        public void run() {
            if (!pendingDecoderSwitch
                    || pendingDecoderSwitchGeneration != playbackGeneration.get()
                    || SystemClock.uptimeMillis() < decoderSwitchDeadlineMs) {
                return;
            }
            pendingDecoderSwitch = false;
            decoderSwitchState = "failed";
            decoderSwitchError = selectedDecoderDescription()
                    + ": erster Frame wurde nicht rechtzeitig ausgegeben.";
            errorString = decoderSwitchError;
            // Captured so the posted stop only tears down the player that missed its deadline, not
            // one started afterwards.
            final ExoPlayer owner = player;
            if (owner != null) {
                mainHandler.post(() -> {
                    if (released.get() || player != owner) return;
                    // false keeps errorString so the caller can still read why playback stopped.
                    stopOnUiThread(false);
                });
            }
        }
    };
    private volatile String errorString = "";
    /**
     * Filled in onTracksChangedForSession on the main thread so track getters on other threads
     * never touch the player.
     */
    private volatile String cachedAudioTracksJson = "[]";
    private volatile String cachedSubtitleTracksJson = "[]";

    /**
     * Reposts itself every 250 ms while a player exists; the loop ends when player is null or
     * stopOnUiThread removes the callback.
     */
    private final Runnable stateSampler = new Runnable() {
        @Override
        public void run() {
            final ExoPlayer current = player;
            if (current == null) {
                return;
            }
            // getCurrentPosition can be negative or unset early, so it is clamped to 0.
            position = Math.max(0L, current.getCurrentPosition());
            final long currentDuration = current.getDuration();
            // getDuration returns C.TIME_UNSET, a negative value, while the length is unknown,
            // which is stored as 0.
            duration = currentDuration <= 0L ? 0L : currentDuration;
            if (loading) {
                // Buffer progress compares the buffered lead with the mode's target: with a 5000
                // ms target, buffered position 3200 and position 1000 give 2200 / 5000 = 0.44;
                // with the 500 ms target the same lead is capped at 1.
                final int targetBufferMs =
                        bufferMillisecondsFor(currentBufferMode, adaptiveReserveActive);
                if (targetBufferMs > 0) {
                    final long currentPosition = current.getCurrentPosition();
                    final long bufferedPosition = current.getBufferedPosition();
                    // An unset position or buffered position counts as nothing buffered instead of
                    // producing a huge difference.
                    final long bufferedMs = currentPosition == C.TIME_UNSET
                            || bufferedPosition == C.TIME_UNSET
                            ? 0L : Math.max(0L, bufferedPosition - currentPosition);
                    bufferProgress = Math.min(1f, (float) bufferedMs / targetBufferMs);
                } else {
                    bufferProgress = 0f;
                }
            }
            mainHandler.postDelayed(this, 250L);
        }
    };

    /**
     * Surface creation and the decoder list refresh are posted, so the constructor can be called
     * off the main thread; both are queued ahead of any later start.
     */
    public JaldenexExoSurfacePlayer(Activity hostActivity) {
        activity = hostActivity;
        mainHandler.post(this::createSurfaceView);
        mainHandler.post(JaldenexMedia3DecoderSelector::refreshAvailableAvcDecoders);
    }

    /**
     * Inserts a full-size SurfaceView at index 0 of android.R.id.content so the video sits behind
     * the rest of the content; it stays hidden and non-focusable until a start makes it visible.
     * Returns early when one exists; if the content view is missing, surfaceView stays null and
     * startOnUiThread retries before failing.
     */
    private void createSurfaceView() {
        if (surfaceView != null) return;
        surfaceView = new SurfaceView(activity);
        surfaceView.setFocusable(false);
        surfaceView.setFocusableInTouchMode(false);
        surfaceView.setClickable(false);
        surfaceView.setZOrderMediaOverlay(false);
        surfaceView.setVisibility(View.GONE);
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            surfaceView = null;
            return;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        content.addView(surfaceView, 0, params);
    }

    /**
     * Reports only whether an activity was given and release() has not been called; it says
     * nothing about a surface or an active player.
     */
    public boolean isAvailable() {
        return activity != null && !released.get();
    }

    public String getAvailableVideoDecodersJson() {
        return JaldenexMedia3DecoderSelector.getAvailableAvcDecodersJson();
    }

    /**
     * Re-queries the decoder list on the main thread.
     */
    public void refreshVideoDecoders() {
        mainHandler.post(JaldenexMedia3DecoderSelector::refreshAvailableAvcDecoders);
    }

    public String getActiveVideoDecoderJson() {
        return activeVideoDecoderJson;
    }

    public String getDecoderSwitchState() {
        return decoderSwitchState;
    }

    public String getDecoderSwitchError() {
        return decoderSwitchError;
    }

    /**
     * Only records the preference for the next player build and resets the switch state; it
     * rejects unknown modes and an explicit mode without a non-blank id.
     */
    public boolean setDecoderSelection(int mode, String decoderId) {
        if (released.get() || !JaldenexMedia3DecoderSelector.isKnownMode(mode)) {
            return false;
        }
        if (mode == JaldenexMedia3DecoderSelector.MODE_EXPLICIT
                && (decoderId == null || decoderId.trim().isEmpty())) {
            return false;
        }
        decoderPreference = mode;
        explicitDecoderId = mode == JaldenexMedia3DecoderSelector.MODE_EXPLICIT
                ? decoderId.trim() : "";
        decoderSwitchState = "idle";
        decoderSwitchError = "";
        return true;
    }

    /**
     * Records the preference, then bumps the generation so queued work from the current session is
     * dropped, and rebuilds the player on the main thread.
     */
    public boolean switchDecoderSelection(int mode, String decoderId) {
        if (!setDecoderSelection(mode, decoderId)) return false;
        final long generation = playbackGeneration.incrementAndGet();
        mainHandler.post(() -> switchDecoderOnUiThread(generation));
        return true;
    }

    /**
     * Rebuilds the current session with the new decoder preference, keeping position and play
     * intent. Nothing is restarted when no player or URL exists.
     */
    private void switchDecoderOnUiThread(long generation) {
        if (released.get() || generation != playbackGeneration.get()) return;
        final ExoPlayer current = player;
        if (current == null || currentSourceUrl.isEmpty()) {
            decoderSwitchState = "idle";
            return;
        }
        // On-demand items resume where they were, e.g. 73.2 s becomes a seek to 73200; live or
        // unseekable items get C.TIME_UNSET so the restart joins the stream without seeking.
        final long position = current.isCurrentMediaItemSeekable()
                && !current.isCurrentMediaItemLive()
                ? Math.max(0L, current.getCurrentPosition())
                : C.TIME_UNSET;
        final boolean playWhenReady = current.getPlayWhenReady();
        final String sourceUrl = currentSourceUrl;
        final String title = currentTitle;
        final String containerHint = currentContainerHint;
        final String playbackClientId = currentPlaybackClientId;
        final String zapGeneration = currentZapGeneration;
        final int bufferMode = currentBufferMode;
        final boolean reserveActive = adaptiveReserveActive;
        final boolean liveContent = currentLiveContent;
        // The pending flag and deadline are set before startOnUiThread so a startup exception
        // there can mark this switch failed.
        pendingDecoderSwitch = true;
        pendingDecoderSwitchGeneration = generation;
        decoderSwitchDeadlineMs =
                SystemClock.uptimeMillis() + DECODER_SWITCH_FIRST_FRAME_TIMEOUT_MS;
        decoderSwitchState = "stopping";
        decoderSwitchError = "";
        decoderSwitchState = "creating";
        final boolean started = startOnUiThread(generation, sourceUrl, title,
                bufferMode, reserveActive, containerHint, playbackClientId, zapGeneration,
                position, playWhenReady, liveContent);
        // When start fails, its catch block has already recorded the failure; the restoring state
        // is used when a seek was issued and resuming otherwise.
        if (started) {
            decoderSwitchState = position != C.TIME_UNSET ? "restoring" : "resuming";
            mainHandler.removeCallbacks(decoderSwitchTimeout);
            // postAtTime uses the uptimeMillis clock, matching how the deadline was computed.
            mainHandler.postAtTime(decoderSwitchTimeout, decoderSwitchDeadlineMs);
        }
    }

    /**
     * Returns true once the request is queued, not once playback starts. The state fields are
     * reset immediately so getters reflect the new session before the main thread runs it.
     */
    public boolean start(String url, String title, int networkBufferMs,
            boolean autoBitrate, String containerHint, String playbackClientId,
            String zapGeneration, boolean liveContent) {
        if (released.get() || url == null || url.trim().isEmpty()) {
            return false;
        }
        // Auch der Modus "Nie" behält eine technische Mindestpufferung
        // (siehe bufferMillisecondsFor).
        final int reserveBufferMs = Math.max(0, Math.min(60_000, networkBufferMs));
        final int bufferMode = autoBitrate
                ? BUFFER_MODE_ADAPTIVE
                : reserveBufferMs > 0
                ? BUFFER_MODE_ALWAYS : BUFFER_MODE_NEVER;
        final long generation = playbackGeneration.incrementAndGet();
        playing = false;
        loading = true;
        bufferProgress = 0f;
        errorString = "";
        playbackEnded = false;
        outputReady = false;
        // A new start clears any switch pending from the previous session and always begins
        // without the adaptive reserve, at the default position and playing.
        mainHandler.post(() -> {
            if (released.get() || generation != playbackGeneration.get()) return;
            pendingDecoderSwitch = false;
            mainHandler.removeCallbacks(decoderSwitchTimeout);
            decoderSwitchState = "idle";
            decoderSwitchError = "";
            startOnUiThread(
                    generation,
                    url,
                    title,
                    bufferMode,
                    false,
                    containerHint,
                    playbackClientId,
                    zapGeneration,
                    C.TIME_UNSET,
                    true,
                    liveContent);
        });
        return true;
    }

    /**
     * Builds and prepares a new player for the given request; returns false when superseded or
     * when startup throws. The generation is checked again after the teardown because release()
     * may be called from another thread meanwhile.
     */
    private boolean startOnUiThread(long generation, String url, String title,
            int bufferMode, boolean reserveActive, String containerHint,
            String playbackClientId,
            String zapGeneration, long startPositionMs, boolean playWhenReady,
            boolean liveContent) {
        if (released.get() || generation != playbackGeneration.get()) return false;
        // true clears the previous session's error before the new one starts.
        stopOnUiThread(true);
        if (released.get() || generation != playbackGeneration.get()) return false;
        try {
            if (surfaceView == null) {
                createSurfaceView();
            }
            if (surfaceView == null) {
                throw new IllegalStateException("Android SurfaceView ist nicht verfügbar.");
            }
            surfaceView.setVisibility(View.VISIBLE);
            surfaceView.setKeepScreenOn(true);
            // Decoder fallback is off in explicit mode, so a failure of the chosen decoder
            // surfaces as an error instead of Media3 trying another decoder.
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(activity)
                    .setEnableDecoderFallback(
                            decoderPreference != JaldenexMedia3DecoderSelector.MODE_EXPLICIT)
                    .setMediaCodecSelector(
                            new JaldenexMedia3DecoderSelector(
                                    decoderPreference, explicitDecoderId));
            // The media source reads through a data source factory built for this URL, client id
            // and zap generation.
            ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(activity, renderersFactory)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(
                            JaldenexPlaybackRequestHeaders.dataSourceFactory(activity, url,
                                    playbackClientId, zapGeneration)))
                    .setVideoChangeFrameRateStrategy(frameMatchingEnabled
                            ? C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS
                            : C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF);
            // Live-Streams nutzen einen kleinen festen Puffer, andere Inhalte
            // den üblichen Streaming-Puffer.
            final int bufferMs = bufferMillisecondsFor(bufferMode, reserveActive);
            // On-demand content ignores the buffer mode and uses the fixed streaming buffer.
            playerBuilder.setLoadControl(liveContent
                    ? createLiveLoadControl(bufferMs) : createVodLoadControl());
            ExoPlayer currentPlayer = playerBuilder.build();
            // Assigned before SessionCallbacks is created, so isCurrent matches this player from
            // its first event.
            player = currentPlayer;
            final SessionCallbacks callbacks = new SessionCallbacks(generation, currentPlayer);
            sessionCallbacks = callbacks;
            // The true argument lets ExoPlayer handle audio focus for media playback.
            currentPlayer.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(C.USAGE_MEDIA)
                            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                            .build(),
                    true);
            // Pauses playback when audio output becomes noisy, such as when headphones are
            // unplugged.
            currentPlayer.setHandleAudioBecomingNoisy(true);
            // Reapplies the stored output choice to each new player; an id that no longer resolves
            // gives null.
            currentPlayer.setPreferredAudioDevice(
                    findAudioOutputDevice(preferredAudioDeviceId));
            currentPlayer.addListener(callbacks);
            currentPlayer.addAnalyticsListener(callbacks);
            currentPlayer.setVideoSurfaceView(surfaceView);
            // A blank or null title is shown as "Zappen", while currentTitle below keeps the raw
            // value for restarts.
            String displayTitle = title == null || title.trim().isEmpty()
                    ? "Zappen" : title.trim();
            MediaItem mediaItem = createMediaItem(url,
                    new MediaMetadata.Builder()
                            .setTitle(displayTitle)
                            .setDisplayTitle(displayTitle)
                            .build(),
                    containerHint);
            currentPlayer.setMediaItem(mediaItem);
            // One session per player; stopOnUiThread releases it before the player.
            mediaSession = new MediaSession.Builder(activity, currentPlayer).build();
            // The request is recorded only after the player is set up, so restarts can rebuild
            // exactly this session.
            currentSourceUrl = url;
            currentTitle = title == null ? "" : title;
            currentContainerHint = normalizedContainerHint(containerHint);
            currentPlaybackClientId = playbackClientId == null
                    ? "" : playbackClientId;
            currentZapGeneration = zapGeneration == null
                    ? "" : zapGeneration;
            currentBufferMode = bufferMode;
            currentLiveContent = liveContent;
            // Reserve outside adaptive mode is meaningless and is forced to false.
            adaptiveReserveActive = bufferMode == BUFFER_MODE_ADAPTIVE
                    && reserveActive;
            adaptivePlaybackObserved = false;
            adaptiveReserveUpgradeInProgress = false;
            playing = false;
            loading = true;
            bufferProgress = 0f;
            errorString = "";
            contentFrameRate = 0f;
            activeVideoDecoderJson = "{}";
            playbackEnded = false;
            outputReady = false;
            // prepare comes first, then the optional seek and the play/pause intent.
            currentPlayer.prepare();
            // Restore the previous position and play/pause intent when restarting.
            if (startPositionMs != C.TIME_UNSET && startPositionMs > 0L) {
                currentPlayer.seekTo(startPositionMs);
            }
            if (playWhenReady) {
                currentPlayer.play();
            } else {
                currentPlayer.pause();
            }
            // Removing before posting keeps a single sampler loop running.
            mainHandler.removeCallbacks(stateSampler);
            mainHandler.post(stateSampler);
            return true;
        } catch (Throwable e) {
            // A startup failure also ends a pending decoder switch as failed.
            errorString = messageFor(
                    e, "Media3 ExoPlayer konnte nicht gestartet werden.");
            if (pendingDecoderSwitch && pendingDecoderSwitchGeneration == generation) {
                decoderSwitchState = "failed";
                decoderSwitchError = decoderFailureMessage(errorString);
                pendingDecoderSwitch = false;
                mainHandler.removeCallbacks(decoderSwitchTimeout);
            }
            // false keeps the startup error message for getErrorString().
            stopOnUiThread(false);
            return false;
        }
    }

    /**
     * On-demand buffer: at least 15 s and at most 30 s ahead, 1 s before playback starts, 3 s
     * after a rebuffer, and 5 s kept behind the playhead.
     */
    private static DefaultLoadControl createVodLoadControl() {
        return new DefaultLoadControl.Builder()
                .setBufferDurationsMsForStreaming(15_000, 30_000, 1_000, 3_000)
                .setBackBuffer(5_000, false)
                .build();
    }

    /**
     * Live buffer: all four thresholds use the same capped value, e.g. 5000 stays 5000, 60000
     * becomes 5000 and 100 becomes 500. Nothing is kept behind the playhead, and time thresholds
     * win over the byte budget.
     */
    private static DefaultLoadControl createLiveLoadControl(int liveBufferMs) {
        final int cappedMs = Math.max(TECHNICAL_MINIMUM_BUFFER_MS,
                Math.min(LIVE_BUFFER_RESERVE_MS, liveBufferMs));
        return new DefaultLoadControl.Builder()
                .setBufferDurationsMsForStreaming(
                        cappedMs,
                        cappedMs,
                        cappedMs,
                        cappedMs)
                .setBackBuffer(0, false)
                .setPrioritizeTimeOverSizeThresholdsForStreaming(true)
                .build();
    }

    /**
     * Called on each STATE_BUFFERING; acts only for a live adaptive session that has already
     * played, lacks the reserve, intends to play and has no upgrade queued. It then restarts the
     * session with the 5 s reserve, after which adaptiveReserveActive makes later calls return
     * early.
     */
    private void enableAdaptiveReserveAfterRebuffer() {
        if (released.get()
                || !currentLiveContent
                || currentBufferMode != BUFFER_MODE_ADAPTIVE
                || adaptiveReserveActive
                || adaptiveReserveUpgradeInProgress
                || !adaptivePlaybackObserved) {
            return;
        }
        final ExoPlayer current = player;
        if (current == null || currentSourceUrl.isEmpty() || !current.getPlayWhenReady()) {
            return;
        }
        // Same position rule as a decoder switch: live items restart without a seek.
        final long position = current.isCurrentMediaItemSeekable()
                && !current.isCurrentMediaItemLive()
                ? Math.max(0L, current.getCurrentPosition())
                : C.TIME_UNSET;
        final boolean playWhenReady = current.getPlayWhenReady();
        final String sourceUrl = currentSourceUrl;
        final String title = currentTitle;
        final String containerHint = currentContainerHint;
        final String playbackClientId = currentPlaybackClientId;
        final String zapGeneration = currentZapGeneration;
        final boolean liveContent = currentLiveContent;
        adaptiveReserveUpgradeInProgress = true;
        Log.i(TAG, "Adaptive live buffer: rebuffer detected; enabling 5 s reserve.");
        // The posted restart aborts when anything else has replaced the session or player since
        // the rebuffer.
        final long previousGeneration = playbackGeneration.get();
        mainHandler.post(() -> {
            if (released.get()
                    || previousGeneration != playbackGeneration.get()
                    || player != current) {
                return;
            }
            // The new generation invalidates the old SessionCallbacks before startOnUiThread tears
            // its player down.
            final long generation = playbackGeneration.incrementAndGet();
            final boolean restored = startOnUiThread(
                    generation,
                    sourceUrl,
                    title,
                    BUFFER_MODE_ADAPTIVE,
                    true,
                    containerHint,
                    playbackClientId,
                    zapGeneration,
                    position,
                    playWhenReady,
                    liveContent);
            // Clearing the flag after a failed restart lets a later rebuffer try again.
            if (!restored) {
                adaptiveReserveUpgradeInProgress = false;
            }
        });
    }

    /**
     * Resumes the existing player; when an ended stream has already been released, rebuilds the
     * saved session from the start under a new generation. A play() queued before a newer start or
     * stop is dropped by the generation check.
     */
    public void play() {
        final long generation = playbackGeneration.get();
        mainHandler.post(() -> {
            if (released.get() || generation != playbackGeneration.get()) return;
            if (player != null) {
                player.play();
            } else if (playbackEnded && !currentSourceUrl.isEmpty()) {
                startOnUiThread(
                        playbackGeneration.incrementAndGet(),
                        currentSourceUrl,
                        currentTitle,
                        currentBufferMode,
                        adaptiveReserveActive,
                        currentContainerHint,
                        currentPlaybackClientId,
                        currentZapGeneration,
                        C.TIME_UNSET,
                        true,
                        currentLiveContent);
            }
        });
    }

    /**
     * Captures the generation at call time so a pause queued before a newer start does not pause
     * the new session.
     */
    public void pause() {
        final long generation = playbackGeneration.get();
        mainHandler.post(() -> {
            if (released.get() || generation != playbackGeneration.get()) return;
            final ExoPlayer current = player;
            if (current != null) current.pause();
        });
    }

    public void seekTo(long target) {
        // Dispatches the seek to ExoPlayer on the main thread.
        final long generation = playbackGeneration.get();
        mainHandler.post(() -> {
            if (released.get() || generation != playbackGeneration.get()) return;
            if (player != null) player.seekTo(Math.max(0L, target));
        });
    }

    /**
     * The flag is stored for later builds and applied to the current player; the display rate is
     * matched only when a content frame rate of at least 10 fps is known, otherwise it is cleared.
     */
    public void setFrameMatchingEnabled(boolean enabled) {
        frameMatchingEnabled = enabled;
        mainHandler.post(() -> {
            if (released.get()) return;
            final ExoPlayer current = player;
            if (current != null) {
                current.setVideoChangeFrameRateStrategy(enabled
                        ? C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS
                        : C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF);
            }
            if (enabled && contentFrameRate >= 10f) {
                // Match the display to the known content frame rate.
                VideoFrameRateHelper.apply(activity, null, contentFrameRate, true);
            } else {
                VideoFrameRateHelper.clear(activity, null);
            }
        });
    }

    /**
     * Bumps the generation and clears the saved request, so play() cannot rebuild it and queued
     * tasks for the old session are dropped; the error string is cleared too.
     */
    public void stop() {
        if (released.get()) return;
        final long generation = playbackGeneration.incrementAndGet();
        mainHandler.post(() -> {
            if (released.get() || generation != playbackGeneration.get()) return;
            pendingDecoderSwitch = false;
            mainHandler.removeCallbacks(decoderSwitchTimeout);
            decoderSwitchState = "idle";
            decoderSwitchError = "";
            currentSourceUrl = "";
            currentTitle = "";
            currentContainerHint = "";
            currentPlaybackClientId = "";
            currentZapGeneration = "";
            currentBufferMode = BUFFER_MODE_ALWAYS;
            currentLiveContent = false;
            playbackEnded = false;
            outputReady = false;
            adaptiveReserveActive = false;
            adaptivePlaybackObserved = false;
            adaptiveReserveUpgradeInProgress = false;
            stopOnUiThread(true);
        });
    }

    /**
     * Lists sink output devices as objects with a string id, trimmed product name and numeric
     * type; runs on the caller's thread, and any exception returns what was collected so far.
     */
    public String getAudioOutputsJson() {
        JSONArray result = new JSONArray();
        try {
            AudioManager audioManager =
                    (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) return result.toString();
            AudioDeviceInfo[] devices =
                    audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                if (!device.isSink()) continue;
                JSONObject object = new JSONObject();
                object.put("id", Integer.toString(device.getId()));
                object.put("label", String.valueOf(device.getProductName()).trim());
                object.put("type", device.getType());
                result.put(object);
            }
        } catch (Throwable ignored) {
        }
        return result.toString();
    }

    /**
     * A negative id clears the preference; a non-negative id must exist both now and when the
     * posted task runs, otherwise it is ignored. The stored id is also applied to players built
     * later.
     */
    public boolean setAudioOutputDevice(int deviceId) {
        if (released.get()) return false;
        if (deviceId >= 0 && findAudioOutputDevice(deviceId) == null) return false;
        mainHandler.post(() -> {
            if (released.get()) return;
            AudioDeviceInfo resolved = findAudioOutputDevice(deviceId);
            if (deviceId >= 0 && resolved == null) return;
            preferredAudioDeviceId = deviceId;
            if (player != null) player.setPreferredAudioDevice(resolved);
        });
        return true;
    }

    public String getAudioTracksJson() {
        return getTracksJson(C.TRACK_TYPE_AUDIO);
    }

    public String getSubtitleTracksJson() {
        return getTracksJson(C.TRACK_TYPE_TEXT);
    }

    private String getTracksJson(int trackType) {
        // Liefert die in onTracksChanged() auf dem UI-Thread
        // zwischengespeicherten Listen.
        return trackType == C.TRACK_TYPE_AUDIO
                ? cachedAudioTracksJson
                : cachedSubtitleTracksJson;
    }

    /**
     * Track indexes in this list are flattened across groups of the type, matching setActiveTrack:
     * audio groups with 2 and 1 tracks give entries 0, 1 and 2, where 2 is the first track of the
     * second group. An empty label falls back to the language.
     */
    private String getTracksJsonOnUiThread(int trackType) {
        JSONArray result = new JSONArray();
        ExoPlayer current = player;
        if (current == null) return result.toString();
        try {
            for (Tracks.Group group : current.getCurrentTracks().getGroups()) {
                if (group.getType() != trackType) continue;
                for (int index = 0; index < group.length; index += 1) {
                    Format format = group.getTrackFormat(index);
                    JSONObject object = new JSONObject();
                    String label = format.label == null ? "" : format.label.trim();
                    String language = format.language == null ? "" : format.language.trim();
                    object.put("label", label.isEmpty() ? language : label);
                    object.put("language", language);
                    object.put("selected", group.isTrackSelected(index));
                    result.put(object);
                }
            }
        } catch (Throwable ignored) {
        }
        return result.toString();
    }

    public boolean setActiveAudioTrack(int trackIndex) {
        return setActiveTrack(C.TRACK_TYPE_AUDIO, trackIndex);
    }

    public boolean setActiveSubtitleTrack(int trackIndex) {
        return setActiveTrack(C.TRACK_TYPE_TEXT, trackIndex);
    }

    /**
     * Returns true once queued. Existing overrides of the type are cleared first; a negative
     * subtitle index disables text tracks, and an index that matches no track applies nothing.
     */
    private boolean setActiveTrack(int trackType, int trackIndex) {
        if (released.get() || currentSourceUrl.isEmpty()) return false;
        final long generation = playbackGeneration.get();
        mainHandler.post(() -> {
            if (released.get() || generation != playbackGeneration.get()) return;
            ExoPlayer current = player;
            if (current == null) return;
            TrackSelectionParameters.Builder builder = current
                    .getTrackSelectionParameters()
                    .buildUpon()
                    .clearOverridesOfType(trackType);
            if (trackType == C.TRACK_TYPE_TEXT && trackIndex < 0) {
                current.setTrackSelectionParameters(
                        builder.setTrackTypeDisabled(trackType, true).build());
                return;
            }
            int flattenedIndex = 0;
            for (Tracks.Group group : current.getCurrentTracks().getGroups()) {
                if (group.getType() != trackType) continue;
                // flattenedIndex counts every track of the type across groups so it lines up with
                // the JSON list order.
                for (int index = 0; index < group.length; index += 1, flattenedIndex += 1) {
                    if (flattenedIndex != trackIndex) continue;
                    current.setTrackSelectionParameters(
                            builder.setTrackTypeDisabled(trackType, false)
                                    .addOverride(new TrackSelectionOverride(
                                            group.getMediaTrackGroup(), index))
                                    .build());
                    return;
                }
            }
        });
        return true;
    }

    /**
     * Resolves an id to a currently present output sink, or null when the id is negative, the
     * audio service is missing or no device matches.
     */
    private AudioDeviceInfo findAudioOutputDevice(int deviceId) {
        if (deviceId < 0) return null;
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return null;
        for (AudioDeviceInfo device :
                audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.isSink() && device.getId() == deviceId) return device;
        }
        return null;
    }

    /**
     * compareAndSet makes only the first call act. The posted teardown runs without a generation
     * check, resets the saved session, releases the player and removes the SurfaceView from its
     * parent.
     */
    public void release() {
        if (!released.compareAndSet(false, true)) return;
        playbackGeneration.incrementAndGet();
        mainHandler.post(() -> {
            pendingDecoderSwitch = false;
            mainHandler.removeCallbacks(decoderSwitchTimeout);
            currentSourceUrl = "";
            currentTitle = "";
            currentContainerHint = "";
            currentPlaybackClientId = "";
            currentZapGeneration = "";
            currentBufferMode = BUFFER_MODE_ALWAYS;
            currentLiveContent = false;
            playbackEnded = false;
            outputReady = false;
            adaptiveReserveActive = false;
            adaptivePlaybackObserved = false;
            adaptiveReserveUpgradeInProgress = false;
            stopOnUiThread(true);
            if (surfaceView == null) return;
            ViewGroup parent = (ViewGroup) surfaceView.getParent();
            if (parent != null) parent.removeView(surfaceView);
            surfaceView = null;
        });
    }

    /**
     * Shared teardown for stop, release, restarts, ended streams and errors. Listeners are removed
     * before stop() and release(), so the player's final events do not reach SessionCallbacks.
     * playbackEnded and the saved request are left alone, which is what lets play() rebuild after
     * an ended stream; clearError false keeps the failure text.
     */
    private void stopOnUiThread(boolean clearError) {
        mainHandler.removeCallbacks(stateSampler);
        mainHandler.removeCallbacks(decoderSwitchTimeout);
        VideoFrameRateHelper.clear(activity, null);
        if (mediaSession != null) {
            try {
                mediaSession.release();
            } catch (Throwable ignored) {
            }
            mediaSession = null;
        }
        if (player != null) {
            try {
                if (sessionCallbacks != null) {
                    player.removeListener(sessionCallbacks);
                    player.removeAnalyticsListener(sessionCallbacks);
                }
                if (surfaceView != null) player.clearVideoSurfaceView(surfaceView);
                player.stop();
                player.release();
            } catch (Throwable ignored) {
            }
            player = null;
        }
        sessionCallbacks = null;
        if (surfaceView != null) {
            surfaceView.setKeepScreenOn(false);
            surfaceView.setVisibility(View.GONE);
        }
        playing = false;
        loading = false;
        bufferProgress = 0f;
        position = 0L;
        duration = 0L;
        videoWidth = 0;
        videoHeight = 0;
        videoBitrate = 0L;
        estimatedNetworkBitrate = 0L;
        contentFrameRate = 0f;
        activeVideoDecoderJson = "{}";
        cachedAudioTracksJson = "[]";
        cachedSubtitleTracksJson = "[]";
        playingSinceElapsedMs = 0L;
        outputReady = false;
        if (clearError) errorString = "";
    }

    public boolean isPlaying() { return playing; }

    public boolean isLoading() { return loading; }

    public boolean hasStartedOutput() { return outputReady; }

    public long getTime() { return position; }

    public long getLength() { return duration; }

    /**
     * Clamped again since callers read it while the sampler may be writing.
     */
    public float getBufferProgress() {
        return Math.max(0f, Math.min(1f, bufferProgress));
    }

    public int getVideoWidth() { return videoWidth; }

    public int getVideoHeight() { return videoHeight; }

    public long getVideoBitrate() {
        // The network estimate is only a fallback while no stream bitrate is
        // known; isVideoBitrateEstimated() tells the two apart.
        return videoBitrate > 0L ? videoBitrate : estimatedNetworkBitrate;
    }

    public boolean isVideoBitrateEstimated() {
        // True only while the getter above is returning the network estimate.
        return videoBitrate <= 0L && estimatedNetworkBitrate > 0L;
    }

    /**
     * Never returns null; an empty string means no error.
     */
    public String getErrorString() {
        return errorString != null ? errorString : "";
    }

    @UnstableApi
    private final class SessionCallbacks implements Player.Listener, AnalyticsListener {
        private final long generation;
        private final ExoPlayer owner;

        SessionCallbacks(long generation, ExoPlayer owner) {
            this.generation = generation;
            this.owner = owner;
        }

        /**
         * Checks release, the generation, the player instance and the registered callbacks object,
         * so a stale listener is rejected even if the generation matches.
         */
        private boolean isCurrent() {
            return !released.get()
                    && generation == playbackGeneration.get()
                    && player == owner
                    && sessionCallbacks == this;
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            if (isCurrent()) onPlaybackStateChangedForSession(owner, generation, state);
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            if (isCurrent()) onIsPlayingChangedForSession(isPlaying);
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            if (isCurrent()) onVideoSizeChangedForSession(videoSize);
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
            if (isCurrent()) onTracksChangedForSession(owner, tracks);
        }

        @Override
        public void onVideoInputFormatChanged(EventTime eventTime, Format format,
                @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {
            if (isCurrent()) {
                onVideoInputFormatChangedForSession(eventTime, format, decoderReuseEvaluation);
            }
        }

        @Override
        public void onVideoDecoderInitialized(EventTime eventTime, String decoderName,
                long initializedTimestampMs, long initializationDurationMs) {
            if (isCurrent()) {
                onVideoDecoderInitializedForSession(
                        eventTime, decoderName, initializedTimestampMs,
                        initializationDurationMs);
            }
        }

        @Override
        public void onRenderedFirstFrame(EventTime eventTime, Object output,
                long renderTimeMs) {
            if (isCurrent()) {
                onRenderedFirstFrameForSession(
                        owner, generation, eventTime, output, renderTimeMs);
            }
        }

        @Override
        public void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs,
                long totalBytesLoaded, long bitrateEstimate) {
            if (isCurrent()) {
                onBandwidthEstimateForSession(
                        eventTime, totalLoadTimeMs, totalBytesLoaded, bitrateEstimate);
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            if (isCurrent()) onPlayerErrorForSession(owner, generation, error);
        }
    }

    /**
     * loading mirrors STATE_BUFFERING. At STATE_READY, content with a selected audio track and no
     * selected video track counts as started output, since no first video frame will arrive.
     */
    private void onPlaybackStateChangedForSession(ExoPlayer current, long generation,
            int state) {
        loading = state == Player.STATE_BUFFERING;
        if (state == Player.STATE_BUFFERING) {
            bufferProgress = 0f;
            enableAdaptiveReserveAfterRebuffer();
        }
        if (state == Player.STATE_READY) {
            bufferProgress = 1f;
            playing = current.isPlaying();
            Tracks currentTracks = current.getCurrentTracks();
            if (!hasSelectedVideoTrack(currentTracks)
                    && hasSelectedAudioTrack(currentTracks)) {
                outputReady = true;
            }
        } else if (state == Player.STATE_ENDED) {
            playing = false;
            loading = false;
            playbackEnded = true;
            // The end of a live stream is reported as an error; the ended
            // player is released on the next main-loop pass.
            if (currentLiveContent) {
                // This code is what getErrorString() returns when a live stream ends.
                errorString = "ZAPPEN_LIVE_STREAM_ENDED";
            }
            mainHandler.post(() -> releaseEndedPlayer(generation, current));
        }
    }

    /**
     * Rechecks everything because the session may have been replaced or restarted by the time this
     * runs; the stop keeps errorString.
     */
    private void releaseEndedPlayer(long generation, ExoPlayer expectedPlayer) {
        if (released.get()
                || generation != playbackGeneration.get()
                || player != expectedPlayer
                || !playbackEnded) {
            return;
        }
        stopOnUiThread(false);
    }

    /**
     * Playing clears the ended flag and marks the session as having played, which arms the
     * adaptive upgrade; the start time is set only once per playing stretch.
     */
    private void onIsPlayingChangedForSession(boolean isPlaying) {
        playing = isPlaying;
        if (isPlaying) {
            playbackEnded = false;
            adaptivePlaybackObserved = true;
            if (playingSinceElapsedMs == 0L) {
                playingSinceElapsedMs = SystemClock.elapsedRealtime();
            }
            loading = false;
            bufferProgress = 1f;
        } else {
            playingSinceElapsedMs = 0L;
        }
    }

    private void onVideoSizeChangedForSession(@Nullable VideoSize videoSize) {
        if (videoSize == null) {
            videoWidth = 0;
            videoHeight = 0;
        } else {
            videoWidth = Math.max(0, videoSize.width);
            videoHeight = Math.max(0, videoSize.height);
        }
    }

    /**
     * The video bitrate takes each selected video track's average bitrate, else its peak, else its
     * bitrate, and keeps the maximum. E.g. average -1 and peak 4000000 gives 4000000; with no
     * selected video track it stays 0 and getVideoBitrate falls back to the network estimate.
     */
    private void onTracksChangedForSession(ExoPlayer current, Tracks tracks) {
        if (current != null
                && current.getPlaybackState() == Player.STATE_READY
                && !hasSelectedVideoTrack(tracks)
                && hasSelectedAudioTrack(tracks)) {
            outputReady = true;
        }
        int bitrate = 0;
        if (tracks != null) {
            for (Tracks.Group group : tracks.getGroups()) {
                if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
                for (int index = 0; index < group.length; index += 1) {
                    if (!group.isTrackSelected(index)) continue;
                    Format format = group.getTrackFormat(index);
                    int candidate = format.averageBitrate > 0
                            ? format.averageBitrate
                            : format.peakBitrate > 0 ? format.peakBitrate : format.bitrate;
                    bitrate = Math.max(bitrate, candidate);
                }
            }
        }
        videoBitrate = bitrate;
        // Cache the track lists on the UI thread for the bridge getters.
        cachedAudioTracksJson = getTracksJsonOnUiThread(C.TRACK_TYPE_AUDIO);
        cachedSubtitleTracksJson = getTracksJsonOnUiThread(C.TRACK_TYPE_TEXT);
    }

    /**
     * A format without a bitrate keeps the previous value. A frame rate is taken only between 10
     * and 120 fps and when it differs by more than 0.01: 25 to 50 applies, 29.97 to 29.975 does
     * not.
     */
    private void onVideoInputFormatChangedForSession(
            @SuppressWarnings("unused") AnalyticsListener.EventTime eventTime,
            @Nullable Format format,
            @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {
        if (format == null) return;
        int formatBitrate = format.averageBitrate > 0
                ? format.averageBitrate
                : format.peakBitrate > 0 ? format.peakBitrate : format.bitrate;
        if (formatBitrate > 0) videoBitrate = formatBitrate;
        if (format.frameRate >= 10f && format.frameRate <= 120f
                && Math.abs(format.frameRate - contentFrameRate) > 0.01f) {
            contentFrameRate = format.frameRate;
            if (frameMatchingEnabled) {
                VideoFrameRateHelper.apply(
                        activity, null, contentFrameRate, true);
            }
        }
    }

    /**
     * Stores the selector's descriptor for the decoder name reported by Media3.
     */
    private void onVideoDecoderInitializedForSession(
            @SuppressWarnings("unused") AnalyticsListener.EventTime eventTime,
            String decoderName,
            @SuppressWarnings("unused") long initializedTimestampMs,
            @SuppressWarnings("unused") long initializationDurationMs) {
        activeVideoDecoderJson =
                JaldenexMedia3DecoderSelector.descriptorForCodecName(decoderName).toString();
    }

    private void onRenderedFirstFrameForSession(ExoPlayer current, long generation,
            @SuppressWarnings("unused") AnalyticsListener.EventTime eventTime,
            @SuppressWarnings("unused") Object output,
            @SuppressWarnings("unused") long renderTimeMs) {
        // The first rendered frame completes a pending decoder switch.
        outputReady = true;
        // Only a frame from the rebuilt generation and player completes the switch; outputReady is
        // set for any first frame.
        if (pendingDecoderSwitch && pendingDecoderSwitchGeneration == generation
                && player == current) {
            pendingDecoderSwitch = false;
            decoderSwitchState = "completed";
            decoderSwitchError = "";
            mainHandler.removeCallbacks(decoderSwitchTimeout);
        }
    }

    private static boolean hasSelectedVideoTrack(@Nullable Tracks tracks) {
        return hasSelectedTrackOfType(tracks, C.TRACK_TYPE_VIDEO);
    }

    private static boolean hasSelectedAudioTrack(@Nullable Tracks tracks) {
        return hasSelectedTrackOfType(tracks, C.TRACK_TYPE_AUDIO);
    }

    /**
     * Returns true at the first selected track of the type; null tracks count as none.
     */
    private static boolean hasSelectedTrackOfType(@Nullable Tracks tracks,
            int trackType) {
        if (tracks == null) return false;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != trackType) continue;
            for (int index = 0; index < group.length; index += 1) {
                if (group.isTrackSelected(index)) return true;
            }
        }
        return false;
    }

    private void onBandwidthEstimateForSession(
            @SuppressWarnings("unused") AnalyticsListener.EventTime eventTime,
            @SuppressWarnings("unused") int totalLoadTimeMs,
            @SuppressWarnings("unused") long totalBytesLoaded,
            long bitrateEstimate) {
        // Samples are taken only while steadily playing for at least 3 s.
        final long playingSince = playingSinceElapsedMs;
        // Skip samples from the first seconds of playback.
        if (!playing || loading || playingSince == 0L
                || SystemClock.elapsedRealtime() - playingSince < 3_000L) {
            return;
        }
        // Ignore implausible samples, then smooth the accepted ones.
        if (bitrateEstimate < 50_000L || bitrateEstimate > 200_000_000L) return;
        final long previous = estimatedNetworkBitrate;
        // Exponential smoothing with weight 3/4 on the old value: 8000000 then a sample of 4000000
        // gives (24000000 + 4000000) / 4 = 7000000; the first accepted sample is stored as is.
        estimatedNetworkBitrate = previous > 0L
                ? (previous * 3L + bitrateEstimate) / 4L
                : bitrateEstimate;
    }

    /**
     * Logs only the error code name, scheme and host, the container hint and filtered details;
     * sets errorString, fails any pending switch, and posts a stop that keeps the error for the
     * same player instance.
     */
    private void onPlayerErrorForSession(ExoPlayer current, long generation, PlaybackException error) {
        playing = false;
        loading = false;
        Log.w(TAG, "Playback failed: " + safeErrorCode(error)
                + " source=" + safeSourceHost(currentSourceUrl)
                + " containerHint=" + currentContainerHint
                + safePlaybackFailureDetail(error));
        errorString = messageFor(error, "Stream konnte nicht wiedergegeben werden.");
        if (pendingDecoderSwitch) {
            pendingDecoderSwitch = false;
            decoderSwitchState = "failed";
            decoderSwitchError = decoderFailureMessage(errorString);
            mainHandler.removeCallbacks(decoderSwitchTimeout);
        }
        mainHandler.post(() -> {
            if (released.get()
                    || generation != playbackGeneration.get()
                    || player != current) return;
            stopOnUiThread(false);
        });
    }

    /**
     * Text for decoder failure messages; in explicit mode it is the decoder id itself.
     */
    private String selectedDecoderDescription() {
        if (decoderPreference == JaldenexMedia3DecoderSelector.MODE_HARDWARE) {
            return "Hardwaredecoder";
        }
        if (decoderPreference == JaldenexMedia3DecoderSelector.MODE_SOFTWARE) {
            return "Softwaredecoder";
        }
        if (decoderPreference == JaldenexMedia3DecoderSelector.MODE_EXPLICIT) {
            return explicitDecoderId;
        }
        return "Automatischer Decoder";
    }

    /**
     * Sets a MIME type only when the URL or hint identifies a streaming format; otherwise Media3
     * picks the source from the URI alone.
     */
    static MediaItem createMediaItem(String url, MediaMetadata metadata,
            String containerHint) {
        Uri uri = Uri.parse(url);
        String sourceMimeType = sourceMimeType(uri, containerHint);
        MediaItem.Builder builder = new MediaItem.Builder()
                .setUri(uri)
                .setMediaMetadata(metadata);
        if (sourceMimeType != null) {
            // An explicit MIME type lets Media3 pick the matching media source.
            builder.setMimeType(sourceMimeType);
            Log.i(TAG, "Using Media3 source hint "
                    + sourceMimeType + " for " + safeSourceHost(url));
        }
        return builder.build();
    }

    /**
     * The URL is checked before the hint, in the order HLS, DASH, SmoothStreaming, TS. E.g. a path
     * ending in ".ts" gives MPEG-TS even with an "m3u8" hint; a URL with no known extension or
     * query marker uses the hint.
     */
    private static String sourceMimeType(@Nullable Uri uri, @Nullable String containerHint) {
        if (uri == null) return sourceMimeTypeForHint(containerHint);
        // String.valueOf turns a null path into "null", which matches none of the extensions.
        String path = String.valueOf(uri.getPath()).toLowerCase(Locale.US);
        String url = uri.toString().toLowerCase(Locale.US);
        if (path.endsWith(".m3u8")
                || path.endsWith(".m3u")
                || url.contains("format=m3u8")
                || url.contains("format=hls")
                || url.contains("output=hls")
                || url.contains("type=hls")) {
            return MimeTypes.APPLICATION_M3U8;
        }
        if (path.endsWith(".mpd")
                || url.contains("format=mpd")
                || url.contains("format=dash")
                || url.contains("type=dash")) {
            return MimeTypes.APPLICATION_MPD;
        }
        if (path.endsWith(".ism")
                || path.endsWith(".isml")
                || url.contains("format=smoothstreaming")) {
            return MimeTypes.APPLICATION_SS;
        }
        if (path.endsWith(".ts")
                || path.endsWith(".m2ts")
                || path.endsWith(".mts")
                || url.contains("format=ts")
                || url.contains("type=ts")
                || url.contains("output=ts")) {
            return MimeTypes.VIDEO_MP2T;
        }
        return sourceMimeTypeForHint(containerHint);
    }

    private static String sourceMimeTypeForHint(@Nullable String containerHint) {
        String normalized = normalizedContainerHint(containerHint);
        if (isHlsHint(normalized)) return MimeTypes.APPLICATION_M3U8;
        if (isDashHint(normalized)) return MimeTypes.APPLICATION_MPD;
        if (isSmoothStreamingHint(normalized)) return MimeTypes.APPLICATION_SS;
        if (isTransportStreamHint(normalized)) return MimeTypes.VIDEO_MP2T;
        return null;
    }

    /**
     * Trims, lowercases and strips leading dots, then keeps only 1 to 32 characters of a-z and
     * 0-9: " .M3U8 " becomes "m3u8", while "video/mp2t" becomes "" because of the slash.
     */
    private static String normalizedContainerHint(@Nullable String containerHint) {
        if (containerHint == null) return "";
        String normalized = containerHint.trim().toLowerCase(Locale.US);
        while (normalized.startsWith(".")) {
            normalized = normalized.substring(1);
        }
        return normalized.length() <= 32 && normalized.matches("[a-z0-9]+")
                ? normalized
                : "";
    }

    /**
     * This and the next hint checks compare the whole normalized hint, not prefixes.
     */
    private static boolean isHlsHint(String hint) {
        return "m3u8".equals(hint) || "m3u".equals(hint) || "hls".equals(hint);
    }

    private static boolean isDashHint(String hint) {
        return "mpd".equals(hint) || "dash".equals(hint);
    }

    private static boolean isSmoothStreamingHint(String hint) {
        return "ism".equals(hint)
                || "isml".equals(hint)
                || "smoothstreaming".equals(hint)
                || "ss".equals(hint);
    }

    private static boolean isTransportStreamHint(String hint) {
        return "ts".equals(hint)
                || "m2ts".equals(hint)
                || "mts".equals(hint)
                || "mpegts".equals(hint);
    }

    /**
     * Reduces a URL to scheme and host for logging, so path and query never reach the log; a
     * missing part or a parse exception gives "unknown".
     */
    private static String safeSourceHost(@Nullable String url) {
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme == null || host == null || host.isEmpty()) {
                return "unknown";
            }
            return scheme + "://" + host;
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    /**
     * Only names shaped like ERROR_CODE_ followed by capitals, digits and underscores are logged.
     */
    private static String safeErrorCode(@Nullable PlaybackException error) {
        if (error == null) return "unknown";
        String name = error.getErrorCodeName();
        return name != null && name.matches("ERROR_CODE_[A-Z0-9_]+")
                ? name
                : "unknown";
    }

    /**
     * With an HTTP status error in the cause chain, the detail is the status plus the two filtered
     * headers; otherwise it is the deepest cause's class name.
     */
    private static String safePlaybackFailureDetail(@Nullable Throwable error) {
        HttpDataSource.InvalidResponseCodeException http = findInvalidResponseCode(error);
        if (http == null) {
            return " cause=" + safeCauseType(error);
        }
        StringBuilder detail = new StringBuilder()
                .append(" http=").append(http.responseCode);
        String relayLimit = responseHeader(http.headerFields, "X-RubyRelay-Limit");
        if (!relayLimit.isEmpty()) {
            detail.append(" relay_limit=").append(relayLimit);
        }
        String retryAfter = responseHeader(http.headerFields, "Retry-After");
        if (!retryAfter.isEmpty()) {
            detail.append(" retry_after=").append(retryAfter);
        }
        return detail.toString();
    }

    /**
     * Walks at most 12 levels of the cause chain and stops at a self-referencing cause.
     */
    @Nullable
    private static HttpDataSource.InvalidResponseCodeException findInvalidResponseCode(
            @Nullable Throwable error) {
        Throwable current = error;
        for (int index = 0; current != null && index < 12; index += 1) {
            if (current instanceof HttpDataSource.InvalidResponseCodeException) {
                return (HttpDataSource.InvalidResponseCodeException) current;
            }
            Throwable next = current.getCause();
            if (next == current) break;
            current = next;
        }
        return null;
    }

    /**
     * Header names match case-insensitively, and only the first value of the first non-empty match
     * is used, after filtering.
     */
    private static String responseHeader(@Nullable Map<String, List<String>> headers,
            String wanted) {
        if (headers == null || wanted == null) return "";
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String key = entry.getKey();
            if (key == null || !wanted.equalsIgnoreCase(key)) continue;
            List<String> values = entry.getValue();
            if (values == null || values.isEmpty()) continue;
            return safeHeaderValue(values.get(0));
        }
        return "";
    }

    /**
     * Accepts at most 48 characters of letters, digits, dot, underscore, space and hyphen: "120"
     * passes, "a,b" becomes "".
     */
    private static String safeHeaderValue(@Nullable String value) {
        if (value == null) return "";
        String trimmed = value.trim();
        return trimmed.length() <= 48 && trimmed.matches("[A-Za-z0-9._ -]+")
                ? trimmed
                : "";
    }

    /**
     * Follows the cause chain to its deepest element, up to 12 steps. Anonymous classes have an
     * empty simple name, which fails the length-1 pattern and yields "unknown".
     */
    private static String safeCauseType(@Nullable Throwable error) {
        Throwable current = error;
        for (int index = 0; current != null && current.getCause() != null && index < 12; index += 1) {
            Throwable next = current.getCause();
            if (next == current) break;
            current = next;
        }
        String name = current == null ? null : current.getClass().getSimpleName();
        return name != null && name.matches("[A-Za-z0-9_$]{1,80}")
                ? name
                : "unknown";
    }

    /**
     * Prefixes the cause with the selected decoder; a blank cause gets a generic message.
     */
    private String decoderFailureMessage(@Nullable String cause) {
        String safeCause = cause == null ? "" : cause.trim();
        if (safeCause.isEmpty()) {
            safeCause = "Der ausgewählte Videodecoder konnte nicht gestartet werden.";
        }
        return selectedDecoderDescription() + ": " + safeCause;
    }

    /**
     * Only PlaybackExceptions with a well-formed code produce a specific message, e.g. code plus
     * ", HTTP 403" and any filtered headers; any other throwable, such as a startup exception,
     * gives the fallback.
     */
    private static String messageFor(Throwable error, String fallback) {
        if (error instanceof PlaybackException) {
            PlaybackException playbackException = (PlaybackException) error;
            String code = playbackException.getErrorCodeName();
            if (code != null && code.matches("ERROR_CODE_[A-Z0-9_]+")) {
                HttpDataSource.InvalidResponseCodeException http =
                        findInvalidResponseCode(error);
                if (http == null) {
                    return "Media3 ExoPlayer (" + code + ").";
                }
                StringBuilder message = new StringBuilder()
                        .append("Media3 ExoPlayer (")
                        .append(code)
                        .append(", HTTP ")
                        .append(http.responseCode);
                String relayLimit = responseHeader(http.headerFields, "X-RubyRelay-Limit");
                if (!relayLimit.isEmpty()) {
                    message.append(", Relay-Limit ").append(relayLimit);
                }
                String retryAfter = responseHeader(http.headerFields, "Retry-After");
                if (!retryAfter.isEmpty()) {
                    message.append(", Retry-After ").append(retryAfter);
                }
                message.append(").");
                return message.toString();
            }
        }
        return fallback;
    }

    /**
     * Always gives 5000, adaptive with the reserve active gives 5000, and adaptive without it or
     * never gives 500, so the target is never 0.
     */
    private static int bufferMillisecondsFor(int bufferMode, boolean adaptiveReserveActive) {
        if (bufferMode == BUFFER_MODE_ALWAYS) return LIVE_BUFFER_RESERVE_MS;
        if (bufferMode == BUFFER_MODE_ADAPTIVE && adaptiveReserveActive) {
            return LIVE_BUFFER_RESERVE_MS;
        }
        return TECHNICAL_MINIMUM_BUFFER_MS;
    }
}
