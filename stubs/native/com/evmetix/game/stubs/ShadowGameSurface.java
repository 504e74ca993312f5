// Stand-in for the game's native library (libmain.so), which can't be had: a Robolectric shadow
// of the natives GameSurface declares. It keeps whether the surface is ready or gone.
package com.evmetix.game.stubs;

import com.evmetix.game.GameSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GameSurface.class)
public class ShadowGameSurface extends ShadowSurfaceView {
    public static boolean surfaceReady;

    @Implementation
    protected static void nativeSurfaceReady() {
        surfaceReady = true;
    }

    @Implementation
    protected static void nativeSurfaceGone() {
        surfaceReady = false;
    }
}
