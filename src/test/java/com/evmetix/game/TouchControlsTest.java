/*
 * Drives TouchControls with real touch events and checks the SDL messages that result in each
 * button set: menu, on foot, car, more and weapon. It also covers the stick, camera drag,
 * gyroscope, aiming, panel arrows, the ini rewrite and restart, and the layout editor. Game state
 * is faked by setting ShadowTouchControls.gameState and idling 250 ms so the controls notice it,
 * and preferences are written before start(). Key messages read "keyDown <code>" or "keyUp
 * <code>"; mouse messages carry two numbers, then coordinates, then a flag that is false for the
 * menu cursor and true in the game set.
 */
package com.evmetix.game;

import static android.view.KeyEvent.*;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.evmetix.game.stubs.ShadowTouchControls;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.security.Permission;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TouchControlsTest extends GameTestBase {
    static final String OK = "\u041e\u041a";
    /**
     * Values the game shadow reports for its state, set directly by tests.
     */
    static final int FOOT = 0b1001, CAR = 0b1011, MENU = 0b1000, MOVIE = 0b1100;   // reported states
    static final List<String> NOTHING = Collections.emptyList();

    @Test
    public void menuFingerIsTheCursorAndButtonsSendKeys() throws Exception {
        start();
        sdl();
        touch(ACTION_DOWN, 0, 640, 300);
        touch(ACTION_MOVE, 0, 700, 320);
        touch(ACTION_UP, 0, 700, 320);
        // In the menu the finger is an absolute cursor: a move to the down point, a press there, a
        // drag, then a release at the last point.
        assertEquals(Arrays.asList("mouse 0 2 640.0 300.0 false", "mouse 1 0 640.0 300.0 false",
                "mouse 1 2 700.0 320.0 false", "mouse 0 1 700.0 320.0 false"), sdl());
        for (String label : new String[]{OK, "ПАУЗА", "ВВЕРХ", "ВНИЗ", "ВЛЕВО", "ВПРАВО"}) tap(label);
        assertEquals(keys(KEYCODE_ENTER, KEYCODE_ESCAPE, KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN,
                KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT), sdl());
    }

    @Test
    public void onFootButtonsReachTheGameAndAShortPressIsHeld100ms() throws Exception {
        start();
        game();
        float[] jump = at("ПРЫЖОК");
        touch(ACTION_DOWN, 0, jump[0], jump[1]);
        touch(ACTION_UP, 0, jump[0], jump[1]);
        // The key goes down only on release and stays down for 100 ms after.
        assertEquals(Arrays.asList("keyDown " + KEYCODE_SPACE), sdl());
        idle(100);
        assertEquals(Arrays.asList("keyUp " + KEYCODE_SPACE), sdl());
        tap("ОГОНЬ");
        // Fire becomes a mouse press and release with zero coordinates and the flag true.
        assertEquals(Arrays.asList("mouse 1 0 0.0 0.0 true", "mouse 0 1 0.0 0.0 true"), sdl());
    }

    @Test
    public void stickSendsWasdPastItsDeadZoneAndShiftAtItsRim() throws Exception {
        start();
        game();
        touch(ACTION_DOWN, 0, 300, 420);   // the stick centres here; its radius is 124 px
        touch(ACTION_MOVE, 0, 300, 390);
        // 30 px off centre is inside the dead zone; 50 px is past it and presses W.
        assertEquals(NOTHING, sdl());
        touch(ACTION_MOVE, 0, 300, 370);
        assertEquals(Arrays.asList("keyDown " + KEYCODE_W), sdl());
        touch(ACTION_MOVE, 0, 300, 296);
        // At 124 px, the rim, Shift joins W.
        assertEquals(Arrays.asList("keyDown " + KEYCODE_SHIFT_LEFT), sdl());
        touch(ACTION_MOVE, 0, 300, 310);
        // Shift holds at 110 px and is let go by 100 px, so small wobbles at the rim do not toggle
        // it.
        assertEquals(NOTHING, sdl());
        touch(ACTION_MOVE, 0, 300, 320);
        assertEquals(Arrays.asList("keyUp " + KEYCODE_SHIFT_LEFT), sdl());
        touch(ACTION_MOVE, 0, 370, 420);
        // Moving 70 px right releases W before pressing D.
        assertEquals(Arrays.asList("keyUp " + KEYCODE_W, "keyDown " + KEYCODE_D), sdl());
        touch(ACTION_UP, 0, 370, 420);
        assertEquals(Arrays.asList("keyUp " + KEYCODE_D), sdl());
    }

    @Test
    public void shiftFromStickAndRunButtonStaysDownUntilBothLetGo() throws Exception {
        start();
        game();
        tap("ЕЩЁ");
        float[] run = at("БЕГ");
        sdl();
        touch(ACTION_DOWN, 0, 300, 420);
        // Finger 0 at the rim presses W and Shift; finger 1 then holds the run button, which also
        // uses Shift.
        touch(ACTION_MOVE, 0, 300, 296);
        touch(ACTION_DOWN, 1, run[0], run[1]);
        touch(ACTION_UP, 0, 300, 296);
        // Lifting the stick releases only W, because the run button still holds Shift.
        assertEquals(Arrays.asList("keyDown " + KEYCODE_W, "keyDown " + KEYCODE_SHIFT_LEFT, "keyUp " + KEYCODE_W), sdl());
        touch(ACTION_UP, 1, run[0], run[1]);
        idle(100);
        // Shift goes up only once the run press ends, including its 100 ms hold.
        assertEquals(Arrays.asList("keyUp " + KEYCODE_SHIFT_LEFT), sdl());
    }

    @Test
    public void walkOnASmallTiltSendsTheStickPositionAndNoKeys() throws Exception {
        pref("ui_analog_walk", 1);
        start();
        game();
        touch(ACTION_DOWN, 0, 300, 420);
        // The offset (62, -62) over the 124 px radius gives 0.5 on each axis, with up positive; no
        // WASD keys are sent in this mode.
        touch(ACTION_MOVE, 0, 362, 358);
        assertTrue(ShadowTouchControls.stickActive);
        assertEquals(0.5f, ShadowTouchControls.stickX, 1e-4);
        assertEquals(0.5f, ShadowTouchControls.stickY, 1e-4);
        touch(ACTION_UP, 0, 362, 358);
        assertFalse(ShadowTouchControls.stickActive);
        assertEquals(NOTHING, sdl());
    }

    @Test
    public void dragTurnsTheCameraAtItsSpeedInvertedAndKeepsTheFraction() throws Exception {
        pref("ui_cam", 3);      // 150%
        pref("ui_invert", 1);
        start();
        game();
        touch(ACTION_DOWN, 0, 640, 300);
        touch(ACTION_MOVE, 0, 650, 310);      // 22.5 each way
        touch(ACTION_MOVE, 0, 650.4f, 310);   // 0.9, and the 0.5 kept
        touch(ACTION_UP, 0, 650.4f, 310);
        // At 150%, a 10 px drag gives 22.5 px. 22 is sent and 0.5 is kept; then 0.9 + 0.5 = 1.4
        // sends 1. Only the vertical delta is negated.
        assertEquals(Arrays.asList("mouse 0 2 22.0 -22.0 true", "mouse 0 2 1.0 0.0 true"), sdl());
    }

    @Test
    public void carSetReplacesTheOnFootOne() throws Exception {
        ShadowTouchControls.gameState = CAR;
        start();
        // 250 ms lets the controls read the reported CAR state and switch sets.
        idle(250);
        sdl();
        assertFalse(shown("ПРЫЖОК"));
        for (String label : new String[]{"ГАЗ", "ТОРМОЗ", "РУЧНИК", "ВЫЙТИ", "СИГНАЛ", "ЛИМИТ", "РАДИО", "НАЗАД"}) tap(label);
        assertEquals(keys(KEYCODE_W, KEYCODE_S, KEYCODE_SPACE, KEYCODE_F, KEYCODE_E, KEYCODE_L, KEYCODE_PERIOD,
                KEYCODE_SHIFT_LEFT), sdl());
        tap("КАМЕРА");
        // The camera button sends a mouse press whose first number is 4, then a release.
        assertEquals(Arrays.asList("mouse 4 0 0.0 0.0 true", "mouse 0 1 0.0 0.0 true"), sdl());
    }

    @Test
    public void beforeTheGameAnswersTheCarButtonsKeepTheCarStateByHand() throws Exception {
        start();
        game();
        // Before the game reports any state, entering swaps to the car set at once and exiting
        // swaps back; each sends F.
        tap("СЕСТЬ");
        assertTrue(shown("ГАЗ"));
        tap("ВЫЙТИ");
        assertTrue(shown("ПРЫЖОК"));
        assertEquals(keys(KEYCODE_F, KEYCODE_F), sdl());
    }

    @Test
    public void steeringButtonsTakeOverTheStickAreaInACar() throws Exception {
        pref("ui_steer_buttons", 1);
        ShadowTouchControls.gameState = CAR;
        start();
        idle(250);
        sdl();
        tap("РУЛЬ ВЛЕВО");
        tap("РУЛЬ ВПРАВО");
        // A drag where the stick would be sends nothing while steering buttons are on.
        touch(ACTION_DOWN, 0, 260, 560);
        touch(ACTION_MOVE, 0, 260, 460);
        touch(ACTION_UP, 0, 260, 460);
        assertEquals(keys(KEYCODE_A, KEYCODE_D), sdl());
    }

    @Test
    public void moreAndWeaponOpenTheirSetsAndACategoryClosesIt() throws Exception {
        start();
        game();
        assertFalse(shown("ГРАНАТА"));
        tap("ЕЩЁ");
        assertTrue(shown("ГРАНАТА"));
        tap("ОРУЖИЕ");
        assertFalse(shown("ГРАНАТА"));
        sdl();
        tap("ПИСТОЛЕТЫ");
        // Choosing a category sends its key and closes the weapon set.
        assertEquals(keys(KEYCODE_NUMPAD_6), sdl());
        assertFalse(shown("ВИНТОВКИ"));
    }

    @Test
    public void modeButtonSwitchesSetsAndLetsGoOfWhatIsHeld() throws Exception {
        start();
        game();
        float[] fire = at("ОГОНЬ");
        // Finger 1 holds fire while finger 0 taps the mode button.
        touch(ACTION_DOWN, 1, fire[0], fire[1]);
        tap(rect("modeRect"));
        idle(100);
        // Switching sets releases the held fire and puts the cursor at 640,312, the centre of the
        // 1280 by 624 view.
        assertEquals(Arrays.asList("mouse 1 0 0.0 0.0 true", "mouse 0 1 640.0 312.0 false"), sdl());
        assertTrue(shown(OK));
    }

    @Test
    public void pauseInTheGameLetsGoOfAllAndOpensTheMenuSet() throws Exception {
        start();
        game();
        touch(ACTION_DOWN, 1, 300, 420);
        touch(ACTION_MOVE, 1, 300, 370);
        tap("ПАУЗА");
        // Escape is pressed and released before the held W is let go.
        assertEquals(Arrays.asList("keyDown " + KEYCODE_W, "keyDown " + KEYCODE_ESCAPE, "keyUp " + KEYCODE_ESCAPE,
                "keyUp " + KEYCODE_W), sdl());
        assertTrue(shown(OK));
    }

    @Test
    public void reportedStateSwitchesSetsAndAMovieHidesThemUntilATouch() throws Exception {
        start();
        ShadowTouchControls.gameState = FOOT;
        idle(250);
        assertTrue(shown("ПРЫЖОК"));
        // FOOT turns camera mode on; MENU below turns it off.
        assertTrue(ShadowTouchControls.cameraMode);
        ShadowTouchControls.gameState = CAR;
        idle(250);
        assertTrue(shown("ГАЗ"));
        ShadowTouchControls.gameState = MENU;
        idle(250);
        float[] ok = at(OK);
        assertFalse(ShadowTouchControls.cameraMode);
        ShadowTouchControls.gameState = MOVIE;
        idle(250);
        assertFalse(shown(OK));
        sdl();
        tap(ok[0], ok[1]);
        // While a movie plays, the first tap only reveals the controls and sends no Enter.
        assertFalse(sdl().contains("keyDown " + KEYCODE_ENTER));
        assertTrue(shown(OK));
        idle(4100);
        // After about 4 s without a touch they hide again, yet the gear still opens the panel.
        assertFalse(shown(OK));
        openPanel();
        assertEquals(true, field(controls, "panelOpen"));
    }

    @Test
    public void aimHoldPressesTheRightButtonWhileHeld() throws Exception {
        pref("ui_aim_toggle", 0);
        start();
        game();
        float[] aim = at("ПРИЦЕЛ");
        touch(ACTION_DOWN, 0, aim[0], aim[1]);
        // With the toggle off, aim is a right-button press held while the finger is down;
        // idle(200) lets the press go out.
        idle(200);
        assertEquals(Arrays.asList("mouse 2 0 0.0 0.0 true"), sdl());
        touch(ACTION_UP, 0, aim[0], aim[1]);
        assertEquals(Arrays.asList("mouse 0 1 0.0 0.0 true"), sdl());
    }

    @Test
    public void aimToggleLatchesAcrossReleases() throws Exception {
        start();
        game();
        // The toggle is on by default: the first tap latches the press and the second releases it.
        tap("ПРИЦЕЛ");
        assertEquals(Arrays.asList("mouse 2 0 0.0 0.0 true"), sdl());
        tap("ПРИЦЕЛ");
        assertEquals(Arrays.asList("mouse 0 1 0.0 0.0 true"), sdl());
    }

    /**
     * Sensor timestamp in nanoseconds, advanced 20 ms per sample.
     */
    long gyroClock = 1_000_000_000L;

    /// A gyroscope sample 20 ms after the last, turning at 1 rad/s; what the camera got.
    List<String> turn(SensorManager sensors, Sensor gyro) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gyro).setTimestamp(gyroClock += 20_000_000L).setValues(new float[]{1, 0, 0}).build());
        return sdl();
    }

    @Test
    public void gyroTurnsTheCameraWhileAimingOrAlways() throws Exception {
        pref("ui_aim_toggle", 0);
        start();
        SensorManager sensors = game.getSystemService(SensorManager.class);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyro);
        openPanel();
        panelTab(1);
        arrow(16, true);   // while aiming
        tap(rect("closeRect"));
        game();
        // The first sample's output is discarded; without aiming, the second must send nothing.
        turn(sensors, gyro);
        assertEquals(NOTHING, turn(sensors, gyro));
        float[] aim = at("ПРИЦЕЛ");
        touch(ACTION_DOWN, 1, aim[0], aim[1]);
        sdl();
        // 0.02 rad gives 16 px, so this setting turns at 800 px per radian; the first number is 2,
        // as in the aim press.
        assertEquals(Arrays.asList("mouse 2 2 16.0 0.0 true"), turn(sensors, gyro));
        touch(ACTION_UP, 1, aim[0], aim[1]);
        idle(100);
        openPanel();
        arrow(16, true);   // always
        tap(rect("closeRect"));
        sdl();
        // Set to always, the same turn goes out with no button held.
        assertEquals(Arrays.asList("mouse 0 2 16.0 0.0 true"), turn(sensors, gyro));
    }

    @Test
    public void panelArrowsWrapBothWaysAndStoredIndicesAreClamped() throws Exception {
        pref("fps_limit", 9);
        start();
        openPanel();
        arrow(2, false);   // from the clamped 3 (60)
        // The stored index 9 is clamped to 3 (60), so left gives index 2, which is 45.
        assertEquals(45, ShadowTouchControls.fpsLimit);
        arrow(2, true);
        arrow(2, true);
        // Right twice goes to 3 and then wraps to 0, whose limit is 0; left from 0 wraps back to
        // 3, and 3 is stored.
        assertEquals(0, ShadowTouchControls.fpsLimit);
        arrow(2, false);
        assertEquals(60, ShadowTouchControls.fpsLimit);
        assertEquals(3, app().getSharedPreferences("controls", 0).getInt("fps_limit", -1));
    }

    @Test
    public void engineSettingRewritesTheIniAndRestartRelaunchesTheApp() throws Exception {
        write(ext("evmetix.ini"), "# mine\nrender_height=1080\nfoo = bar\n");
        start();
        openPanel();
        arrow(0, true);
        String ini = read(ext("evmetix.ini"));
        // The rewrite keeps the comment and other keys in order, drops the old render_height line
        // and appends the new value once, with spaces round the equals sign.
        assertTrue(ini, ini.startsWith("# mine\nfoo = bar\nrender_height = 720\n"));
        assertEquals(ini.indexOf("render_height"), ini.lastIndexOf("render_height"));
        SecurityManager keep = System.getSecurityManager();
        // Turns System.exit into a SecurityException so the restart can be observed without ending
        // the test JVM; every other permission passes, so restoring the previous manager works.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            tap(rect("restartRect"));
            fail("the process did not end");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(keep);
        }
        // The restart schedules an alarm whose pending intent targets the launcher, and the
        // activity finishes.
        assertEquals(SetupActivity.class.getName(), shadowOf(shadowOf(game.getSystemService(AlarmManager.class))
                .getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        assertTrue(game.isFinishing());
    }

    @Test
    public void layoutEditorDragsResizesResetsAndSaves() throws Exception {
        start();
        openPanel();
        tap(rect("layoutRect"));
        float[] ok = at(OK);
        touch(ACTION_DOWN, 0, ok[0], ok[1]);
        // In the editor, dragging a button moves it, so OK lands at x 640.
        touch(ACTION_MOVE, 0, 640, 400);
        touch(ACTION_UP, 0, 640, 400);
        draw();
        assertEquals(640, at(OK)[0], 0.01);
        for (int i = 0; i < 12; i++) tap(rect("biggerRect"));
        // From 1.0, 12 bigger taps stop at the 2.0 cap and 20 smaller taps stop at 0.6; one more
        // bigger tap then gives 0.7, so each step is 0.1.
        assertEquals(ok[2] * 2, at(OK)[2], 0.01);
        for (int i = 0; i < 20; i++) tap(rect("smallerRect"));
        assertEquals(ok[2] * 0.6f, at(OK)[2], 0.01);
        tap(rect("biggerRect"));
        tap(450, 400);   // the stick, at its rest place, is grabbed and moved
        touch(ACTION_DOWN, 0, 450, 400);
        touch(ACTION_MOVE, 0, 300, 300);
        touch(ACTION_UP, 0, 300, 300);
        tap(rect("doneRect"));
        // Positions are stored as fractions of the view, so 640 on the 1280 px width becomes 0.5.
        assertEquals(0.5f, app().getSharedPreferences("controls", 0).getFloat("m3pos" + OK + "x", -1), 0.001);
        // A new start reloads the saved layout: OK's place, its size of 0.7 and a stick home of
        // 300.
        start();
        assertEquals(640, at(OK)[0], 0.5);
        assertEquals(400, at(OK)[1], 0.5);
        assertEquals(ok[2] * 0.7f, at(OK)[2], 0.01);
        assertEquals(300, (float) field(controls, "stickHomeX"), 0.5);
        openPanel();
        tap(rect("layoutRect"));
        // Reset restores the default place and size and the stick home of 450.
        tap(rect("resetRect"));
        assertEquals(ok[0], at(OK)[0], 0.01);
        assertEquals(ok[2], at(OK)[2], 0.01);
        assertEquals(450, (float) field(controls, "stickHomeX"), 0.01);
    }
}
