/*
 * Runs the launch path end to end and saves a picture. It builds the launcher, follows its intent
 * into GameActivity, draws the decor view into a bitmap and writes it as a PNG. It then prints
 * every SDL log message so the run can be checked by eye.
 */
package com.evmetix.game;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

/// The start, as the README runs it: launches the launcher as Android would, follows it into
/// GameActivity and writes what the screen shows to target/start.png. Not part of the test suite.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        Activity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        Intent next = Shadows.shadowOf(setup).getNextStartedActivity();
        // visible() attaches and lays out the window; without it the decor view has zero size and
        // createBitmap throws.
        Activity game = Robolectric.buildActivity(GameActivity.class, next).setup().visible().get();
        View screen = game.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory, so target/ must already exist or opening
        // the stream throws.
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + next.getComponent().getShortClassName() + "; the screen is in " + png);
        // The SDL log is printed without being cleared, in the order it was written.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) System.out.println("SDL: " + item.msg);
    }
}
