package com.evmetix.game;

import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evmetix.game.stubs.ShadowLinuxEnv;
import com.evmetix.game.stubs.ShadowTouchControls;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/// Starts GameActivity as the launcher does and reads what reaches the SDL and native stand-ins.
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    GameActivity game;
    TouchControls controls;

    @Before
    public void clearStandIns() {
        ShadowTouchControls.clear();
        ShadowLinuxEnv.ENV.clear();
        ShadowLog.clear();
    }

    GameActivity start() {
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        controls = find(game.getWindow().getDecorView(), TouchControls.class);
        return game;
    }

    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    /// What the SDL stand-in logged, message by message.
    static List<String> sdl() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) out.add(item.msg);
        return out;
    }

    static Object field(Object o, String name) {
        try {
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

    void touch(int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        controls.dispatchTouchEvent(e);
        e.recycle();
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    void tap(RectF r) {
        tap(r.centerX(), r.centerY());
    }
}
