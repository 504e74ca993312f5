package com.evmetix.game;

import android.content.Context;
import android.view.SurfaceHolder;

import org.libsdl.app.SDLSurface;

/**
 * Created by GameActivity.createSDLSurface in place of SDL's own surface, so SDL's surface
 * callbacks pass through the overrides below.
 */
public class GameSurface extends SDLSurface {
    public GameSurface(Context context) {
        super(context);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        /// Tell the native side the surface is going away before SDL releases it.
        nativeSurfaceGone();
        super.surfaceDestroyed(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.surfaceChanged(holder, format, width, height);
        /// Tell the native side the surface is ready once SDL has handled the change.
        nativeSurfaceReady();
    }

    static native void nativeSurfaceReady();
    static native void nativeSurfaceGone();
}
