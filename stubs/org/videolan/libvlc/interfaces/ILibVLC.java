package org.videolan.libvlc.interfaces;

/**
 * Stand-in for libVLC's ILibVLC, the type that LibVLC passes to Media and MediaPlayer. See LibVLC.
 */
public interface ILibVLC {
}
