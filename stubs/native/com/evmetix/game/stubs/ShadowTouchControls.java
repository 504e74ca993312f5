// Stand-in for the game's native library (libmain.so), which can't be had: a Robolectric shadow
// of the natives TouchControls declares. It keeps what the app sends and answers from fields a
// test sets, 0 by default: the game has not answered.
package com.evmetix.game.stubs;

import com.evmetix.game.TouchControls;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

@Implements(TouchControls.class)
public class ShadowTouchControls extends ShadowView {
    public static boolean cameraMode;
    public static int fpsLimit;
    public static boolean stickActive;
    public static float stickX, stickY;
    public static int gameState;
    public static float fps, frameMs;
    public static int memoryMiB;

    public static void clear() {
        cameraMode = stickActive = false;
        fpsLimit = gameState = memoryMiB = 0;
        stickX = stickY = fps = frameMs = 0;
    }

    @Implementation
    protected static void nativeSetCameraMode(boolean on) {
        cameraMode = on;
    }

    @Implementation
    protected static void nativeSetFpsLimit(int limit) {
        fpsLimit = limit;
    }

    @Implementation
    protected static void nativeSetStick(boolean active, float x, float y) {
        stickActive = active;
        stickX = x;
        stickY = y;
    }

    @Implementation
    protected static int nativeGameState() {
        return gameState;
    }

    @Implementation
    protected static float nativeFps() {
        return fps;
    }

    @Implementation
    protected static float nativeFrameMs() {
        return frameMs;
    }

    @Implementation
    protected static int nativeMemoryMiB() {
        return memoryMiB;
    }
}
