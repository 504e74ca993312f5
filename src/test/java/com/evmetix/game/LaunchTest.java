/*
 * Checks the real launch path: the launcher starts GameActivity and finishes. GameActivity, built
 * from that exact intent, is locked to sensor landscape in the manifest and holds both the SDL
 * surface and the touch controls.
 */
package com.evmetix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends GameTestBase {
    @Test
    public void launcherLeadsToGameWithControlsOverSdlSurface() throws Exception {
        Activity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        Intent next = shadowOf(setup).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(setup.isFinishing());
        // Building from next shows that the launcher's intent alone is enough to start the game.
        GameActivity game = Robolectric.buildActivity(GameActivity.class, next).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                game.getPackageManager().getActivityInfo(game.getComponentName(), 0).screenOrientation);
        assertNotNull(find(game.getWindow().getDecorView(), GameSurface.class));
        assertNotNull(find(game.getWindow().getDecorView(), TouchControls.class));
    }
}
