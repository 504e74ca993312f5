/*
 * Checks what GameActivity hands to native code: the FPS limit chosen in the panel, the
 * environment set at start, and the surface-ready flag driven by SurfaceHolder callbacks. All of
 * these are read back from the game shadow and the process environment.
 */
package com.evmetix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.system.Os;
import android.view.SurfaceHolder;

import com.evmetix.game.stubs.ShadowGameSurface;
import com.evmetix.game.stubs.ShadowTouchControls;

import org.junit.Test;
import org.robolectric.shadows.ShadowSurfaceView;

public class NativeTest extends GameTestBase {
    @Test
    public void fpsLimitFromThePanelGoesToTheGameAndTheIni() throws Exception {
        start();
        openPanel();
        // Row 2, right from the default index, gives 30, which is both passed on and written into
        // the ini.
        arrow(2, true);
        assertEquals(30, ShadowTouchControls.fpsLimit);
        assertTrue(read(ext("evmetix.ini")).contains("fps_limit = 30\n"));
    }

    @Test
    public void startHandsTheNativeSideItsDataDirAndCredit() {
        start();
        assertEquals(game.getExternalFilesDir(null).getAbsolutePath(), Os.getenv("EVMETIX_DATA_DIR"));
        assertEquals("Mafia II Android port by ExampleDev", Os.getenv("EVMETIX_CREDIT"));
    }

    @Test
    public void surfaceIsReadyThenGone() {
        start();
        SurfaceHolder holder = find(game.getWindow().getDecorView(), GameSurface.class).getHolder();
        // The fake holder's callbacks are invoked by hand, with format 1 and a 1280 by 624 size.
        for (SurfaceHolder.Callback c : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks())
            c.surfaceChanged(holder, 1, 1280, 624);
        assertTrue(ShadowGameSurface.surfaceReady);
        for (SurfaceHolder.Callback c : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks())
            c.surfaceDestroyed(holder);
        assertFalse(ShadowGameSurface.surfaceReady);
    }
}
