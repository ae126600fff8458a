package org.videolan.libvlc;

import android.content.Context;

import org.videolan.libvlc.interfaces.ILibVLC;

import java.util.List;

/**
 * Stand-in for libVLC, the native media engine, which cannot run on a JVM (the real LibVLC calls
 * System.exit when its native library is missing). Only the members that JaldenexVlcSurfacePlayer
 * calls, in their real packages and signatures; compiled with the tests and the example, ahead of
 * the real jar. It decodes nothing: MediaPlayer opens the media over HTTP and reports libVLC's
 * events from what the server answers.
 */
public class LibVLC implements ILibVLC {
    public boolean released;

    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
        released = true;
    }
}
