/*
 * Shared Robolectric harness. start() builds GameActivity and finds its TouchControls; helpers
 * then write preferences and files, touch the controls at positions read from their private
 * fields, and drain what reached SDL. Tests set preferences and files before start(), since the
 * activity reads them while it starts, and clearStandIns resets the static shadow state before
 * each test. SDL output arrives through ShadowLog under the tag SDL, and sdl() clears the whole
 * log when read, so each call returns only what happened since the previous one.
 */
package com.evmetix.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evmetix.game.stubs.ShadowGameSurface;
import com.evmetix.game.stubs.ShadowLinuxEnv;
import com.evmetix.game.stubs.ShadowTouchControls;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/// Starts GameActivity as the launcher does, touches its controls where they are drawn and reads
/// what reaches the SDL and native stand-ins.
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    /**
     * Set by each start(); a second start() replaces both with the new activity's.
     */
    GameActivity game;
    TouchControls controls;

    @Before
    public void clearStandIns() {
        // Shadow state lives in static fields, so without this reset one test's values would carry
        // into the next.
        ShadowTouchControls.clear();
        ShadowGameSurface.surfaceReady = false;
        ShadowLinuxEnv.ENV.clear();
        ShadowLog.clear();
    }

    GameActivity start() {
        // setup() runs create, start and resume; controls is the first TouchControls found depth
        // first.
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        controls = find(game.getWindow().getDecorView(), TouchControls.class);
        // The window manager shows the window, as on a phone.
        controls.getViewRootImpl().dispatchAppVisibility(true);
        // Runs the tasks posted while starting that are due at the current clock.
        idle(0);
        return game;
    }

    static <T> T find(View v, Class<T> type) {
        // Depth first, parent before children; returns the first match, or null.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /// A settings index, stored as the panel stores it.
    static void pref(String key, int index) {
        // commit writes synchronously, so an activity started next reads the value.
        app().getSharedPreferences("controls", Context.MODE_PRIVATE).edit().putInt(key, index).commit();
    }

    static File ext(String name) {
        return new File(app().getExternalFilesDir(null), name);
    }

    static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    static void idle(long ms) {
        // Advances the paused main looper by ms, running every task due by then; idle(0) runs only
        // those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /// What the SDL stand-in logged, message by message; read once, then forgotten.
    static List<String> sdl() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) out.add(item.msg);
        // Clears every tag, not just SDL.
        ShadowLog.clear();
        return out;
    }

    /// A key pressed and let go, as SDL receives it.
    static List<String> keys(int... codes) {
        List<String> out = new ArrayList<>();
        // keys(66) gives ["keyDown 66", "keyUp 66"]; several codes give their pairs in order.
        for (int code : codes) out.addAll(Arrays.asList("keyDown " + code, "keyUp " + code));
        return out;
    }

    static Object field(Object o, String name) {
        try {
            // Finds only fields declared on the object's own class, not inherited ones; any
            // reflection failure becomes an AssertionError.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    RectF rect(String name) {
        return (RectF) field(controls, name);
    }

    /// Where the visible button with this label is drawn: centre x, y and radius; null if hidden.
    float[] at(String label) throws Exception {
        Method visible = null;
        // Finds the private visible method by name; if it were overloaded, the last one listed
        // would win.
        for (Method m : TouchControls.class.getDeclaredMethods()) if (m.getName().equals("visible")) visible = m;
        visible.setAccessible(true);
        for (Object b : (Object[]) field(controls, "buttons")) {
            // Returns the first button whose label matches and which visible reports as shown.
            if (label.equals(field(b, "label")) && (boolean) visible.invoke(controls, b))
                return new float[]{(float) field(b, "cx"), (float) field(b, "cy"), (float) field(b, "r")};
        }
        return null;
    }

    boolean shown(String label) throws Exception {
        return at(label) != null;
    }

    void draw() {
        controls.draw(new Canvas(Bitmap.createBitmap(controls.getWidth(), controls.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /// One finger, by id; the first finger goes down and up as ACTION_DOWN and ACTION_UP.
    void touch(int action, int pointer, float x, float y) {
        // Each event carries a single pointer, so its index is 0 and no index bits are added to
        // the action.
        if (pointer > 0 && action == MotionEvent.ACTION_DOWN) action = MotionEvent.ACTION_POINTER_DOWN;
        if (pointer > 0 && action == MotionEvent.ACTION_UP) action = MotionEvent.ACTION_POINTER_UP;
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.id = pointer;
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = x;
        c.y = y;
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1,
                new MotionEvent.PointerProperties[]{p}, new MotionEvent.PointerCoords[]{c}, 0, 0, 1, 1, 0, 0, 0, 0);
        controls.dispatchTouchEvent(e);
        e.recycle();
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, 0, x, y);
        touch(MotionEvent.ACTION_UP, 0, x, y);
        // Draws a frame after the gesture, as the screen would after input.
        draw();
    }

    void tap(RectF r) {
        tap(r.centerX(), r.centerY());
    }

    /// Taps a button and waits out its shortest hold.
    void tap(String label) throws Exception {
        float[] b = at(label);
        tap(b[0], b[1]);
        // Waiting 100 ms lets a short press, which stays held after release, come back up.
        idle(100);
    }

    /// The mode button, from the menu set to the game set.
    void game() {
        tap(rect("modeRect"));
        // Drops the events the switch produced.
        sdl();
    }

    void openPanel() {
        tap(rect("gearRect"));
    }

    void panelTab(int tab) {
        tap(((RectF[]) field(controls, "tabRects"))[tab]);
    }

    @SuppressWarnings("unchecked")
    void arrow(int setting, boolean right) {
        // Each arrow list is indexed by setting row.
        tap(((List<RectF>) field(controls, right ? "rightArrows" : "leftArrows")).get(setting));
    }
}
