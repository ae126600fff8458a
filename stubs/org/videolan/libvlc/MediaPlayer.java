/*
 * Decodes nothing: events come from one HTTP read on a background thread, and public fields hold
 * the track and output state that libVLC would report.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for libVLC's MediaPlayer (see LibVLC). play() requests the media's URI on a background
 * thread, sending its ":http-user-agent=" option, and reports Opening, Buffering 100, Playing and
 * Vout on the main looper when the server answers 2xx, EncounteredError otherwise, and EndReached
 * at the end of the response body. pause() reports Paused, stop() Stopped, setTime() TimeChanged.
 * It keeps the attached view, the window size and the track lists that a caller sets.
 */
public class MediaPlayer {
    /** The player created last, so a test can reach it. */
    public static volatile MediaPlayer lastCreated;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private EventListener listener;
    private Media media;
    private volatile boolean stopped;
    private boolean opened;
    public boolean released;
    public TrackDescription[] audioTracks = new TrackDescription[0];
    public TrackDescription[] spuTracks = new TrackDescription[0];
    public int audioTrack = -1;
    public int spuTrack = -1;
    public IMedia.VideoTrack videoTrack;

    public MediaPlayer(ILibVLC libVLC) {
        lastCreated = this;
    }

    public static class Event extends AbstractVLCEvent {
        public static final int Opening = 258;
        public static final int Buffering = 259;
        public static final int Playing = 260;
        public static final int Paused = 261;
        public static final int Stopped = 262;
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;
        public static final int TimeChanged = 267;
        public static final int LengthChanged = 273;
        public static final int Vout = 274;
        public static final int ESSelected = 278;

        public Event(int type, long value) {
            super(type, value);
        }

        public Event(int type, float value) {
            super(type, value);
        }

        public float getBuffering() {
            return argf1;
        }

        public long getTimeChanged() {
            return arg1;
        }

        public long getLengthChanged() {
            return arg1;
        }
    }

    public interface EventListener extends AbstractVLCEvent.Listener<Event> {
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static final class Vout implements IVLCVout {
        public SurfaceView view;
        public int width;
        public int height;
        public boolean attached;

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
            view = videoSurfaceView;
        }

        @Override
        public void setWindowSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public void attachViews() {
            attached = true;
        }

        @Override
        public void detachViews() {
            attached = false;
        }
    }

    public synchronized void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(IMedia media) {
        this.media = (Media) media;
    }

    public synchronized IMedia getMedia() {
        return media;
    }

    /**
     * A second play() only reports Playing and reopens nothing, while libVLC resumes playback.
     */
    public void play() {
        if (opened) {
            post(new Event(Event.Playing, 0L));
            return;
        }
        opened = true;
        Media current = media;
        new Thread(() -> open(current), "libvlc-stand-in").start();
    }

    private void open(Media current) {
        post(new Event(Event.Opening, 0L));
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(current.uri.toString())
                    .openConnection();
            String userAgent = current.option("http-user-agent");
            if (userAgent != null) {
                http.setRequestProperty("User-Agent", userAgent);
            }
            if (http.getResponseCode() / 100 != 2) {
                post(new Event(Event.EncounteredError, 0L));
                return;
            }
            current.openedAtMs = System.currentTimeMillis();
            post(new Event(Event.Buffering, 100f));
            post(new Event(Event.Playing, 0L));
            post(new Event(Event.Vout, 1L));
            byte[] buffer = new byte[16 * 1024];
            try (InputStream body = http.getInputStream()) {
                for (int read; !stopped && (read = body.read(buffer)) != -1; ) {
                    current.bytesRead += read;
                }
            }
            if (!stopped) {
                post(new Event(Event.EndReached, 0L));
            }
        } catch (Exception error) {
            if (!stopped) {
                post(new Event(Event.EncounteredError, 0L));
            }
        }
    }

    private void post(Event event) {
        mainHandler.post(() -> {
            EventListener current;
            synchronized (this) {
                current = listener;
            }
            if (current != null && !released) {
                current.onEvent(event);
            }
        });
    }

    /**
     * Only reports Paused, and the read keeps going, while libVLC halts playback.
     */
    public void pause() {
        post(new Event(Event.Paused, 0L));
    }

    /** Stops reporting; the reading thread ends with the response. */
    public void stop() {
        stopped = true;
        post(new Event(Event.Stopped, 0L));
    }

    /**
     * Only stops event delivery, while libVLC frees the player; a running read still ends with the
     * body or stop().
     */
    public void release() {
        released = true;
    }

    public long setTime(long time, boolean fast) {
        post(new Event(Event.TimeChanged, time));
        return time;
    }

    public TrackDescription[] getAudioTracks() {
        return audioTracks;
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    /**
     * Accepts any id and returns true, while libVLC returns false for a track it cannot select.
     */
    public boolean setAudioTrack(int id) {
        audioTrack = id;
        return true;
    }

    public TrackDescription[] getSpuTracks() {
        return spuTracks;
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    public boolean setSpuTrack(int id) {
        spuTrack = id;
        return true;
    }

    public IMedia.VideoTrack getCurrentVideoTrack() {
        return videoTrack;
    }
}
