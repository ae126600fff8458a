package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for libVLC's Media (see LibVLC): keeps the URI, the options and the bytes that
 * MediaPlayer read, from which it reports the input bitrate in bytes per microsecond, as libVLC
 * does.
 */
public class Media implements IMedia {
    public final Uri uri;
    public final List<String> options = new CopyOnWriteArrayList<>();
    volatile long bytesRead;
    volatile long openedAtMs;

    public Media(ILibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    /** Nothing is decoded here, in hardware or software. */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public void addOption(String option) {
        options.add(option);
    }

    /** The value of an option such as ":http-user-agent=...", or null. */
    public String option(String name) {
        for (String option : options) {
            if (option.startsWith(":" + name + "=")) {
                return option.substring(name.length() + 2);
            }
        }
        return null;
    }

    public void release() {
    }

    @Override
    public Stats getStats() {
        long elapsedMs = System.currentTimeMillis() - openedAtMs;
        if (openedAtMs == 0L || elapsedMs <= 0L) {
            return null;
        }
        float bytesPerMicrosecond = bytesRead / (elapsedMs * 1000f);
        return new Stats(bytesPerMicrosecond, bytesPerMicrosecond);
    }
}
