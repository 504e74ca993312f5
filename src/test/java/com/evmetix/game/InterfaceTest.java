/*
 * Draws TouchControls into real bitmaps, in native graphics mode, to check that interface settings
 * change what appears: language, labels, size and opacity, and the FPS overlay. It also checks
 * gamepad hiding, mouse capture on focus, haptic feedback and the screenshot triggered by a file.
 * texts() records the strings passed to drawText, and screen() returns a full frame for pixel
 * comparisons.
 */
package com.evmetix.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.input.InputManager;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.evmetix.game.stubs.ShadowTouchControls;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/// The interface settings and the UI shot, drawn for real.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InterfaceTest extends GameTestBase {
    /**
     * Label of the confirm button in the default language.
     */
    static final String OK = "\u041e\u041a";

    /// The text drawn straight onto the screen.
    List<String> texts() {
        List<String> out = new ArrayList<>();
        // Only the drawText(String, float, float, Paint) overload is recorded; other text calls
        // pass through unseen.
        controls.draw(new Canvas(Bitmap.createBitmap(controls.getWidth(), controls.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                out.add(text);
                super.drawText(text, x, y, paint);
            }
        });
        return out;
    }

    Bitmap screen() {
        Bitmap b = Bitmap.createBitmap(controls.getWidth(), controls.getHeight(), Bitmap.Config.ARGB_8888);
        controls.draw(new Canvas(b));
        return b;
    }

    @Test
    public void languageSwitchesDrawnTextToEnglish() {
        // Index 0 gives the default-language heading checked below.
        pref("ui_lang", 0);
        start();
        openPanel();
        assertTrue(texts().contains("НАСТРОЙКИ"));
        panelTab(2);
        // Tab 2, row 13, right arrow: switches to English, and the panel's own text changes at
        // once.
        arrow(13, true);
        List<String> drawn = texts();
        assertTrue(drawn.toString(), drawn.containsAll(Arrays.asList("SETTINGS", "Language", "English")));
        tap(rect("closeRect"));
        // After closing the panel, the mode button also reads MENU in the new language.
        assertTrue(texts().contains("MENU"));
    }

    @Test
    public void labelsSizeAndOpacityChangeWhatIsDrawn() throws Exception {
        start();
        float[] ok = at(OK);
        Bitmap labelled = screen();
        openPanel();
        panelTab(2);
        arrow(17, false);   // labels off
        tap(rect("closeRect"));
        Bitmap unlabelled = screen();
        boolean labelGone = false;   // the label's line, under the button
        // Scans a band 6 to 16 px below the button's lower edge; any pixel that loses more than 60
        // alpha counts as the label gone.
        for (int x = Math.round(ok[0] - ok[2]); x < ok[0] + ok[2]; x++)
            for (int y = Math.round(ok[1] + ok[2] + 6); y < ok[1] + ok[2] + 16; y++)
                labelGone |= Color.alpha(labelled.getPixel(x, y)) - Color.alpha(unlabelled.getPixel(x, y)) > 60;
        assertTrue(labelGone);
        openPanel();
        arrow(5, true);     // 120%
        arrow(4, false);    // 60%
        tap(rect("closeRect"));
        float[] bigger = at(OK);
        // The radius grows by the size factor, 1.2 times the default.
        assertEquals(ok[2] * 1.2f, bigger[2], 0.01);
        int centre = Color.alpha(labelled.getPixel((int) ok[0], (int) ok[1]));
        // Opacity 60% against the default 80%: a centre alpha of 200, for example, should drop to
        // 150, within 3.
        assertEquals(centre * 0.6f / 0.8f, Color.alpha(screen().getPixel((int) bigger[0], (int) bigger[1])), 3);
    }

    @Test
    public void fpsOverlayShowsWhatTheGameReports() {
        ShadowTouchControls.fps = 55;
        ShadowTouchControls.frameMs = 18.2f;
        ShadowTouchControls.memoryMiB = 900;
        start();
        // The overlay is off by default, so the line is absent until row 7 on tab 2 turns it on.
        assertFalse(texts().contains("55 FPS  18.2 MS  900 MB"));
        openPanel();
        panelTab(2);
        arrow(7, true);
        tap(rect("closeRect"));
        assertTrue(texts().contains("55 FPS  18.2 MS  900 MB"));
    }

    @Test
    public void aGamepadHidesTheControlsWhenAsked() throws Exception {
        pref("ui_pad_hide", 1);
        start();
        // An external device, id 5, with gamepad and joystick sources and X and Y axes.
        InputDevice pad = new InputDevice.Builder().setId(5).setName("pad").setExternal(true)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
                .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0).build();
        ShadowInputManager input = Shadow.extract(game.getSystemService(InputManager.class));
        input.addInputDevice(pad);
        // The device listener is called by hand right after the shadow adds or removes the device.
        controls.onInputDeviceAdded(5);
        assertFalse(shown(OK));
        input.removeInputDevice(5);
        controls.onInputDeviceRemoved(5);
        assertTrue(shown(OK));
    }

    @Test
    public void mouseCaptureGoesToSdlOnlyWhileTheWindowHasFocus() {
        pref("mouse_capture", 1);
        start();
        sdl();
        ShadowViewRootImpl window = Shadow.extract(controls.getViewRootImpl());
        window.callWindowFocusChanged(true);
        idle(0);
        window.callWindowFocusChanged(false);
        idle(0);
        // Gaining focus sends relativeMouse true and losing it sends false, each once the looper
        // runs.
        assertEquals(Arrays.asList("relativeMouse true", "relativeMouse false"), sdl());
    }

    @Test
    public void vibrationFollowsTheSetting() throws Exception {
        start();
        float[] ok = at(OK);
        ShadowView view = Shadow.extract(controls);
        tap(ok[0], ok[1]);
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, view.lastHapticFeedbackPerformed());
        pref("ui_vibrate", 0);
        // A fresh start rereads the preference; the shadow is extracted again because controls is
        // now a new view.
        start();
        view = Shadow.extract(controls);
        tap(ok[0], ok[1]);
        // -1 means no haptic feedback was performed.
        assertEquals(-1, view.lastHapticFeedbackPerformed());
    }

    @Test
    public void uiShotRequestYieldsAPngAndIsUsedUp() throws Exception {
        start();
        write(ext("ui_shot_now"), "");
        // The request file is noticed and removed within a second, and ui_shot.png begins with the
        // PNG signature.
        idle(1000);
        assertFalse(ext("ui_shot_now").exists());
        byte[] png = Files.readAllBytes(ext("ui_shot.png").toPath());
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
    }
}
