package org.jaldenex.player.stubs;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the TV box's display surface: Robolectric's SurfaceView holder hands out no
 * Surface, so no player could render. This holder hands out a valid Surface backed by a
 * SurfaceTexture, framed at the view's size, and keeps the callbacks it is given. Registered in robolectric.properties.
 */
@Implements(SurfaceView.class)
public class ShadowTvSurfaceView extends ShadowSurfaceView {
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        private Surface surface;

        @Override
        public Surface getSurface() {
            if (surface == null) {
                surface = new Surface(new SurfaceTexture(0));
            }
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, realView.getWidth(), realView.getHeight());
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }
}
