/*
 * Draws a touch overlay for a game running under SDL and turns finger input into SDL key presses,
 * mouse buttons and relative mouse motion. It also hosts a settings panel and a layout editor.
 * onTouchEvent routes each touch by mode. While the panel is open, taps go to panelTap. While
 * editing, drags go to editTouch. Otherwise a touch goes to a button (press/release), the floating
 * stick (updateStick, which sends WASD keys or an analog native stick) or the look area
 * (mouseMoveBy in the game, an absolute cursor in menus). A 250 ms poll of nativeGameState
 * switches between the menu, on-foot and car button sets, and onDraw renders from the same shared
 * fields. Settings are kept as indices in the "controls" preferences and copied into plain fields
 * by applyUiSettings; engine settings are also written to evmetix.ini. Gyroscope readings feed the
 * same relative-motion path as a finger drag.
 */
package com.evmetix.game;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.libsdl.app.SDLActivity;

// On-screen controls. Buttons are sent to the game through SDL as key presses and mouse
// buttons; the camera is turned with relative mouse motion from a finger drag or the gyroscope.
public class TouchControls extends View implements InputManager.InputDeviceListener, SensorEventListener {

    // Button contexts: the sets of controls a button belongs to.
    private static final int FOOT = 1 << 0;
    /**
     * Button.ctx ORs these bits. context() only ever returns FOOT, CAR or MENU, so MORE and WEAP
     * buttons appear only through the moreOpen/weaponOpen (or editing) checks in visible().
     */
    private static final int CAR = 1 << 1;
    private static final int MENU = 1 << 2;
    private static final int MORE = 1 << 3;   // behind the More button
    private static final int WEAP = 1 << 4;   // behind the Weapon button

    // SDL mouse button masks, for onNativeMouse().
    private static final int MOUSE_LEFT = 0x01;
    /**
     * mouseState ORs these masks, so holding fire and aim together gives 0x03, and that combined
     * mask goes with every mouse event sent.
     */
    private static final int MOUSE_RIGHT = 0x02;
    private static final int MOUSE_MIDDLE = 0x04;

    private static final long MIN_HOLD_MS = 100;   // shortest time an input is held down

    // Bits of nativeGameState().
    private static final int GAME_LOADED = 1 << 3;   // the game has answered
    /**
     * pollState reads the player and car bits only when GAME_LOADED is set; the movie bit is read
     * either way. For example, a state of 0b1011 means loaded, in a car and under player control.
     */
    private static final int GAME_IN_CAR = 1 << 1;
    private static final int GAME_MOVIE = 1 << 2;
    private static final int GAME_PLAYER = 1 << 0;

    /**
     * These are ARGB colours; alpha() scales their alpha by the opacity setting before they are
     * drawn.
     */
    private static final int CREAM = 0xffe6dcc6, CREAM_DIM = 0xff6e6658, INK = 0xff0b0b0b;

    /**
     * It starts false, so the first loaded report with player control set flips gameMode on.
     */
    private boolean lastPlayer;    // the game's last reported control, to spot a change
    private boolean moreOpen;      // the buttons behind the More button
    private boolean weaponOpen;    // the weapon categories behind the Weapon button
    /**
     * press() flips it on each F-key press, and only while stateKnown is false; pollState uses it
     * for inCar until the game answers.
     */
    private boolean manualCar;     // car state kept by hand while the game has not answered
    private boolean invertY;
    private boolean aimToggle;
    /**
     * Only used in aim toggle mode. While it is set, aiming() reports true and the right mouse
     * button stays down until the next press or releaseAll.
     */
    private boolean aimLatched;    // aim button toggled on (aim toggle mode)
    /**
     * updateMouseCapture passes this to SDL only while the window has focus.
     */
    private boolean mouseCapture;

    /**
     * Set from GAME_LOADED on every poll. It decides whether the car state comes from the game or
     * from manualCar, and whether F presses are tracked by hand.
     */
    private boolean stateKnown;    // the game has answered nativeGameState()
    /**
     * setRun compares against this, so a Shift down or up is sent only on a change and never twice
     * in a row, even when the stick and the run button both ask for it.
     */
    private boolean shiftDown;     // the real state of the Shift key, whatever set it
    private boolean stickRun;      // the stick is pressed all the way out
    private boolean runButtonHeld; // the run button is down

    /**
     * pollState recomputes this every 250 ms; release() also sets it at once for a hand-tracked F
     * press.
     */
    private boolean inCar;
    /**
     * It starts false, matching gameMode's start value, so nothing is sent until the mode first
     * turns on.
     */
    private boolean sentCameraMode;   // last value pushed to the engine, so it is sent on change

    // Each button lists the contexts it is shown in; see visible().
    private final Button[] buttons = {
            new Button("ПАУЗА", "pause", KeyEvent.KEYCODE_ESCAPE, 0, true, 92, false, 34, 17, FOOT | CAR | MENU),
            new Button("\u041e\u041a", "ok", KeyEvent.KEYCODE_ENTER, 0, true, 136, false, 34, 17, MENU),
            new Button("КАРТА", "map", KeyEvent.KEYCODE_M, 0, true, 136, false, 34, 17, FOOT | CAR),
            // Buttons with neither a key nor a mouse button open a panel.
            new Button("ОРУЖИЕ", "weapon", 0, 0, true, 180, false, 34, 17, FOOT | CAR),
            new Button("ЕЩЁ", "more", 0, 0, true, 224, false, 34, 17, FOOT),
            new Button("ГРАНАТА", "grenade", KeyEvent.KEYCODE_1, 0, true, 224, false, 78, 17, MORE),
            new Button("КАМЕРА", "txt", 0, MOUSE_MIDDLE, true, 92, false, 78, 17, MORE),
            new Button("ПРИСЕД", "crouch", KeyEvent.KEYCODE_C, 0, true, 180, false, 78, 17, MORE),
            new Button("БЕГ", "run", KeyEvent.KEYCODE_SHIFT_LEFT, 0, true, 136, false, 78, 17, MORE),
            new Button("ОГОНЬ", "fire", 0, MOUSE_LEFT, true, 66, true, 66, 34, FOOT | CAR),
            new Button("ПРИЦЕЛ", "aim", 0, MOUSE_RIGHT, true, 164, true, 60, 24, FOOT | CAR),
            new Button("ДЕЙСТВИЕ", "hand", KeyEvent.KEYCODE_E, 0, true, 136, true, 136, 22, FOOT),
            new Button("ПРЫЖОК", "jump", KeyEvent.KEYCODE_SPACE, 0, true, 62, true, 162, 22, FOOT),
            new Button("СЕСТЬ", "car", KeyEvent.KEYCODE_F, 0, true, 240, true, 104, 19, FOOT),
            new Button("УКРЫТИЕ", "cover", KeyEvent.KEYCODE_CTRL_LEFT, 0, true, 182, true, 200, 19, FOOT),
            new Button("ОБОЙМА", "reload", KeyEvent.KEYCODE_R, 0, true, 96, true, 236, 17, FOOT),
            new Button("УДАР", "fist", KeyEvent.KEYCODE_Q, 0, true, 238, true, 32, 19, FOOT),
            new Button("РУЧНИК", "brake", KeyEvent.KEYCODE_SPACE, 0, true, 136, true, 136, 24, CAR),
            new Button("ВЫЙТИ", "exit", KeyEvent.KEYCODE_F, 0, true, 62, true, 162, 20, CAR),
            new Button("СИГНАЛ", "horn", KeyEvent.KEYCODE_E, 0, true, 240, true, 104, 17, CAR),
            new Button("ЛИМИТ", "limiter", KeyEvent.KEYCODE_L, 0, true, 312, false, 34, 17, CAR),
            new Button("ГАЗ", "txt", KeyEvent.KEYCODE_W, 0, true, 182, true, 200, 24, CAR),
            new Button("ТОРМОЗ", "txt", KeyEvent.KEYCODE_S, 0, true, 96, true, 236, 20, CAR),
            new Button("КАМЕРА", "txt", 0, MOUSE_MIDDLE, true, 224, false, 34, 17, CAR),
            new Button("РАДИО", "txt", KeyEvent.KEYCODE_PERIOD, 0, true, 268, false, 34, 17, CAR),
            new Button("НАЗАД", "txt", KeyEvent.KEYCODE_SHIFT_LEFT, 0, true, 240, true, 32, 17, CAR),
            // Steering while driving, instead of the stick, when the setting asks for it.
            new Button("РУЛЬ ВЛЕВО", "left", KeyEvent.KEYCODE_A, 0, false, 70, true, 90, 32, CAR),
            new Button("РУЛЬ ВПРАВО", "right", KeyEvent.KEYCODE_D, 0, false, 190, true, 90, 32, CAR),
            // The weapon categories, shown while the Weapon button has them open.
            new Button("ВИНТОВКИ", "txt", KeyEvent.KEYCODE_NUMPAD_2, 0, true, 224, false, 122, 19, WEAP),
            new Button("КУЛАКИ", "txt", KeyEvent.KEYCODE_NUMPAD_4, 0, true, 180, false, 122, 19, WEAP),
            new Button("ПИСТОЛЕТЫ", "txt", KeyEvent.KEYCODE_NUMPAD_6, 0, true, 136, false, 122, 19, WEAP),
            new Button("АВТОМАТЫ", "txt", KeyEvent.KEYCODE_NUMPAD_8, 0, true, 92, false, 122, 19, WEAP),
            // Cursor keys for menus.
            new Button("ВВЕРХ", "up", KeyEvent.KEYCODE_DPAD_UP, 0, false, 120, true, 190, 26, MENU),
            new Button("ВНИЗ", "down", KeyEvent.KEYCODE_DPAD_DOWN, 0, false, 120, true, 70, 26, MENU),
            new Button("ВЛЕВО", "left", KeyEvent.KEYCODE_DPAD_LEFT, 0, false, 60, true, 130, 26, MENU),
            new Button("ВПРАВО", "right", KeyEvent.KEYCODE_DPAD_RIGHT, 0, false, 180, true, 130, 26, MENU),
    };

    /**
     * One cyclable option. names and values are parallel arrays, and index points into both. For
     * example, the resolution setting at index 1 shows "720p" and value() returns 720. The
     * preference stores the index, not the value.
     */
    private static final class Setting {
        final String label;
        final String key;
        final String[] names;
        final int[] values;
        /**
         * It is kept in range by the constructor's clamp on load and by the modulo wrap in
         * panelTap; drawPanel sets the GPU driver entry directly to 0 or 1.
         */
        int index;
        // engine settings are written to evmetix.ini and need a restart
        final boolean engine;

        /**
         * The other fields are left unset, so index starts at 0 until the view's constructor loads
         * the saved choice.
         */
        Setting(String label, String key, String[] names, int[] values, boolean engine) {
            this.label = label;
            this.key = key;
            this.names = names;
            this.values = values;
            this.engine = engine;
        }

        /**
         * There is no bounds check here; callers rely on index staying within values.
         */
        int value() {
            return values[index];
        }
    }

    // English variants of the Russian strings.
    private static final Map<String, String> EN = new HashMap<>();
    static {
        // The array is read as alternating Russian key and English value. If a key were listed
        // twice, its later pair would overwrite the earlier mapping in the map.
        String[] pairs = {
                "Разрешение", "Resolution", "Текстуры", "Textures",
                "Полные", "Full", "Средние", "Medium", "Низкие", "Low",
                "Лимит FPS", "FPS limit", "Нет", "None",
                "Экономия батареи", "Battery saver", "Выкл", "Off", "Вкл", "On",
                "Прозрачность", "Opacity", "Размер кнопок", "Button size",
                "Вибрация", "Vibration", "Показывать FPS", "Show FPS",
                "Скрывать с геймпадом", "Hide with a gamepad",
                "Бег от края стика", "Run at the stick's edge",
                "Скорость камеры", "Camera speed", "Инверсия Y", "Invert Y",
                "Графика игры", "Game graphics", "Низкая", "Low", "Средняя", "Medium", "Высокая", "High",
                "Язык", "Language", "Прицел", "Aim", "Гироскоп", "Gyro aim",
                "Подписи кнопок", "Button labels", "Захват мыши", "Mouse capture",
                "Экран", "Screen", "Растянуть", "Stretch",
                "ГАЗ", "GAS", "ТОРМОЗ", "BRAKE",
                "Ткань", "Cloth physics", "Авто", "Auto", "Высокая", "High",
                "При прицеливании", "While aiming", "Всегда", "Always",
                "Удержание", "Hold", "Переключение", "Toggle",
                "Озвучка", "Voice", "Язык игры", "Game language", "Русская", "Russian", "Английская", "English",
                "НАСТРОЙКИ", "SETTINGS", "РАСКЛАДКА", "LAYOUT", "ЗАКРЫТЬ", "CLOSE",
                "ПЕРЕЗАПУСК", "RESTART", "* после перезапуска", "* applies after restart",
                "СБРОС", "RESET", "ГОТОВО", "DONE", "СТИК", "STICK",
                "Перетаскивайте кнопки и стик, нажмите на кнопку, чтобы изменить её размер",
                "Drag the buttons and the stick, tap one to resize it",
                "Поддержать на Patreon", "Support on Patreon", "Отправить логи", "Send logs",
                "Шаг лёгким наклоном", "Walk on a small tilt",
                "Из меню игры", "From the game's menu",
                "Руль в машине", "Car steering", "Стик", "Stick", "Кнопки", "Buttons",
                "РУЛЬ ВЛЕВО", "STEER LEFT", "РУЛЬ ВПРАВО", "STEER RIGHT",
                "Графика", "Graphics", "Управление", "Controls", "Интерфейс", "Interface", "Система", "System",
                "GPU-драйвер", "GPU driver", "Встроенный", "Built-in", "Свой", "Custom",
                "Свой драйвер: файл .so или .zip (PanVK для Mali, Turnip для Adreno)",
                "Custom driver: a .so or .zip file (PanVK for Mali, Turnip for Adreno)",
                "Рендер «Для старых GPU»: если игра не запускается или картинка с мусором; Авто выбирает сам",
                "Renderer \"For old GPUs\": if the game does not start or shows garbage; Auto picks by itself",
                "Рендер", "Renderer", "Для старых GPU", "For old GPUs", "Стандартный", "Standard",
                "АВТО", "CAR", "ИГРА", "GAME", "МЕНЮ", "MENU",
                "ПАУЗА", "PAUSE", "\u041e\u041a", "OK", "КАРТА", "MAP", "ОРУЖИЕ", "WEAPON", "ЕЩЁ", "MORE",
                "ГРАНАТА", "GRENADE", "КАМЕРА", "CAMERA", "РАДИО", "RADIO", "НАЗАД", "LOOK BACK",
                "ВИНТОВКИ", "RIFLES", "КУЛАКИ", "FISTS", "ПИСТОЛЕТЫ", "PISTOLS",
                "АВТОМАТЫ", "SMGS",
                "ПРИСЕД", "CROUCH", "БЕГ", "RUN", "ОГОНЬ", "FIRE", "ПРИЦЕЛ", "AIM",
                "ВВЕРХ", "UP", "ВНИЗ", "DOWN", "ВЛЕВО", "LEFT", "ВПРАВО", "RIGHT",
                "ДЕЙСТВИЕ", "ACTION", "ПРЫЖОК", "JUMP", "СЕСТЬ", "ENTER CAR",
                "УКРЫТИЕ", "COVER", "ОБОЙМА", "RELOAD", "УДАР", "PUNCH",
                "РУЧНИК", "HANDBRAKE", "ВЫЙТИ", "EXIT CAR", "СИГНАЛ", "HORN", "ЛИМИТ", "LIMITER",
        };
        // The step is 2, so pairs[i] is always a key and pairs[i + 1] its English text.
        for (int i = 0; i < pairs.length; i += 2) EN.put(pairs[i], pairs[i + 1]);
    }

    /**
     * Steering buttons are recognised by label prefix alone, so any label beginning the same way
     * would be hidden with them when steerButtons is off.
     */
    private static boolean isSteer(Button b) {
        return b.label.startsWith("РУЛЬ");
    }

    /**
     * When this is true, the stick is not drawn, touches in the stick area are swallowed, and the
     * two steering buttons take its place.
     */
    private boolean steerHere() {
        return steerButtons && gameMode && inCar;
    }

    /**
     * The order matters. Code reaches entries by position: index 13 in the constructor, 4 to 24 in
     * applyUiSettings, and 22 in panelTap and drawPanel. DEFAULTS is matched by position, and TABS
     * lists these indices.
     */
    private final Setting[] settings = {
            new Setting("Разрешение", "render_height", new String[]{"540p", "720p", "900p", "1080p"}, new int[]{540, 720, 900, 1080}, true),
            new Setting("Текстуры", "texture_skip_mips", new String[]{"Полные", "Средние", "Низкие"}, new int[]{0, 1, 2}, true),
            new Setting("Лимит FPS", "fps_limit", new String[]{"Нет", "30", "45", "60"}, new int[]{0, 30, 45, 60}, true),
            new Setting("Экономия батареи", "battery_saver", new String[]{"Выкл", "Вкл"}, new int[]{0, 1}, true),
            new Setting("Прозрачность", "ui_opacity", new String[]{"40%", "60%", "80%", "100%"}, new int[]{40, 60, 80, 100}, false),
            new Setting("Размер кнопок", "ui_scale", new String[]{"80%", "100%", "120%", "140%"}, new int[]{80, 100, 120, 140}, false),
            new Setting("Вибрация", "ui_vibrate", new String[]{"Выкл", "Вкл"}, new int[]{0, 1}, false),
            new Setting("Показывать FPS", "ui_fps", new String[]{"Выкл", "Вкл"}, new int[]{0, 1}, false),
            new Setting("Скрывать с геймпадом", "ui_pad_hide", new String[]{"Выкл", "Вкл"}, new int[]{0, 1}, false),
            new Setting("Бег от края стика", "ui_stick_run", new String[]{"Выкл", "Вкл"}, new int[]{0, 1}, false),
            new Setting("Скорость камеры", "ui_cam", new String[]{"50%", "75%", "100%", "150%", "200%"}, new int[]{50, 75, 100, 150, 200}, false),
            new Setting("Инверсия Y", "ui_invert", new String[]{"Выкл", "Вкл"}, new int[]{0, 1}, false),
            // -1 leaves the game's own menu choice in place
            new Setting("Графика игры", "game_detail",
                    new String[]{"Низкая", "Средняя", "Высокая", "Из меню игры"}, new int[]{0, 1, 2, -1}, true),
            new Setting("Язык", "ui_lang", new String[]{"Русский", "English"}, new int[]{0, 1}, false),
            new Setting("Язык игры", "game_lang", new String[]{"Русский", "English"}, new int[]{0, 1}, true),
            new Setting("Прицел", "ui_aim_toggle", new String[]{"Удержание", "Переключение"}, new int[]{0, 1}, false),
            new Setting("Гироскоп", "ui_gyro", new String[]{"Выкл", "При прицеливании", "Всегда"}, new int[]{0, 1, 2}, false),
            new Setting("Подписи кнопок", "ui_labels", new String[]{"Выкл", "Вкл"}, new int[]{0, 1}, false),
            new Setting("Экран", "screen_fill", new String[]{"16:9", "Растянуть"}, new int[]{0, 1}, true),
            new Setting("Ткань", "cloth_iterations", new String[]{"Авто", "Высокая", "Средняя", "Низкая"}, new int[]{-1, 0, 3, 2}, true),
            new Setting("Захват мыши", "mouse_capture", new String[]{"Выкл", "Вкл"}, new int[]{0, 1}, false),
            new Setting("Рендер", "dxvk_version", new String[]{"Авто", "Для старых GPU", "Стандартный"}, new int[]{0, 19, 2}, true),
            // not cycled: it shows whether a custom driver file is installed
            new Setting("GPU-драйвер", "gpu_driver", new String[]{"Встроенный", "Свой"}, new int[]{0, 1}, false),
            new Setting("Руль в машине", "ui_steer_buttons", new String[]{"Стик", "Кнопки"}, new int[]{0, 1}, false),
            new Setting("Шаг лёгким наклоном", "ui_analog_walk", new String[]{"Выкл", "Вкл"}, new int[]{0, 1}, false),
    };
    /**
     * An index into TABS and TAB_NAMES; panelTap changes it when a tab header is tapped.
     */
    private int panelTab = 0;   // the settings panel tab shown
    /**
     * Entries stay null until the panel is first drawn, and panelTap skips null entries. This uses
     * TABS, which is static and so ready before this instance field is set.
     */
    private final RectF[] tabRects = new RectF[TABS.length];  // laid by drawPanel, read by panelTap
    /**
     * These are default indices, not values, one per setting in the same order. For example, entry
     * 4 = 2 selects 80% opacity, entry 5 = 1 selects 100% button size and entry 10 = 2 selects
     * 100% camera speed. Entry 13 is replaced in the constructor by a locale-based choice.
     */
    private static final int[] DEFAULTS = {0, 2, 0, 0, 2, 1, 1, 0, 0, 1, 2, 0, 0, -1, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0};
    /**
     * applyUiSettings overwrites it from setting 17, so this start value lasts only until the
     * constructor runs.
     */
    private boolean showLabels = true;   // tracks the setting

    // The settings panel is split into tabs; each tab lists indices into `settings`.
    private static final String[] TAB_NAMES = {"Графика", "Управление", "Интерфейс", "Система"};
    /**
     * All 25 settings appear in exactly one tab, and none appears twice. drawPanel lays each list
     * out column by column, so the order here is the reading order down the left column, then the
     * right.
     */
    private static final int[][] TABS = {
            {12, 0, 1, 19, 18, 2, 3},                     // game graphics, resolution, textures, cloth, screen, fps limit, battery
            {15, 16, 10, 11, 9, 24, 23, 6, 20},           // aim, gyro, cam, invert, run, walk, steer, vibrate, mouse
            {13, 14, 4, 5, 17, 7, 8},                     // ui lang, game lang, opacity, size, labels, fps, pad hide
            {22, 21},                                     // gpu driver, renderer
    };
    /**
     * While it is true, onTouchEvent sends every touch to panelTap and nothing reaches the game.
     */
    private boolean panelOpen = false;
    /**
     * Copied from GAME_MOVIE on each poll; movieHidden() combines it with the touch-reveal timer.
     */
    private boolean movie;          // the game is playing a movie
    // A touch during a movie shows the controls again until this time.
    private long showDuringMovieUntil;
    /**
     * Set by an engine setting change (other than the FPS limit), by removing a custom driver and
     * by driverChanged(). Nothing in this class clears it; restartApp ends the process instead.
     */
    private boolean restartNeeded = false;
    /**
     * Hit rectangles are filled by the draw methods and read by the touch handlers, so a tap is
     * tested against the layout that was last drawn. Only panel itself is sized in layoutButtons.
     */
    private final RectF panel = new RectF();
    private final RectF restartRect = new RectF();
    private final RectF closeRect = new RectF();
    private final RectF layoutRect = new RectF();
    /**
     * In this mode, onDraw shows drawEditor, onTouchEvent goes to editTouch, and pollState leaves
     * gameMode alone.
     */
    private boolean editing = false;
    private final RectF doneRect = new RectF();
    private final RectF resetRect = new RectF();
    /**
     * drawEditor empties smallerRect and biggerRect when nothing is selected, so the size checks
     * in editTouch cannot match.
     */
    private final RectF smallerRect = new RectF();
    private final RectF biggerRect = new RectF();
    private final RectF supportRect = new RectF();
    private final RectF logsRect = new RectF();
    /**
     * This multiplies the stick radius and is clamped to 0.6–2.0 in editTouch.
     */
    private float stickSize = 1;
    /**
     * The pointer id of the finger dragging in edit mode, or -1. ACTION_MOVE looks it up with
     * findPointerIndex.
     */
    private int dragPointer = -1;
    /**
     * A fraction of the view size, or -1 to use the default position from layoutButtons.
     */
    private float stickCustomX = -1;
    private float stickCustomY = -1;
    /**
     * One rectangle per setting index, rebuilt on each panel draw. Settings not on the shown tab
     * keep empty rectangles, so panelTap cannot match them.
     */
    private final List<RectF> leftArrows = new ArrayList<>();
    private final List<RectF> rightArrows = new ArrayList<>();
    /**
     * The four paints are shared by every drawing method, and each method sets the style, colour
     * and width it needs before drawing.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by circle(), which resets it on each call.
     */
    private final Path path = new Path();

    /**
     * Pixels per dp. Every size is given in dp and multiplied by this.
     */
    private final float density;
    /**
     * The menu draws no stick. There, a touch in the look area moves and presses the SDL cursor at
     * the finger instead of sending relative motion.
     */
    private boolean gameMode = false;      // false: the menu, where touches drive the cursor
    /**
     * Set in layoutButtons to a fixed dp rectangle at the top left; the size setting does not
     * scale it.
     */
    private final RectF modeRect = new RectF();
    private final RectF gearRect = new RectF();
    /**
     * Holds both the setting indices, under each Setting.key, and the layout, under the
     * m3pos/m3size and stick_* keys.
     */
    private final SharedPreferences prefs;

    /**
     * A press on the mode pill or the gear is remembered by pointer id, so the action fires on
     * lift, and only if the finger is still inside.
     */
    private int modePointer = -1;
    private int gearPointer = -1;

    /**
     * The id of the finger on the stick, or -1. The stick centre is placed wherever that finger
     * landed.
     */
    private int stickPointer = -1;
    private float stickX, stickY;          // centre of the stick while it is held
    private float knobX, knobY;            // drawn knob position
    /**
     * It is true after nativeSetStick was sent with an active position. updateStick then sends one
     * more inactive call when analog driving stops.
     */
    private boolean analogSent;            // the engine holds a stick position that still needs ending
    /**
     * The stick radius in pixels, set in layoutButtons from 62 dp times the size setting and
     * stickSize.
     */
    private float stickR;

    // Which of the four stick directions are held down.
    private final boolean[] dirDown = new boolean[4];
    // Up, left, down, right
    private static final int[] DIR_KEYS = {
            KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_D,
    };

    /**
     * Only one finger steers the camera at a time; more fingers that miss every control are
     * ignored.
     */
    private int lookPointer = -1;
    /**
     * The previous position of the look finger, so each move sends only the change since the last
     * event.
     */
    private float lookX, lookY;
    /**
     * For example, the 150% choice gives 1.5. Drag motion is multiplied by 1.5 × this, and gyro
     * motion by 800 × this.
     */
    private float camGain;         // camera speed setting as a fraction
    /**
     * The cursor position used for mouse button events in menus; onSizeChanged resets it to the
     * view centre.
     */
    private float lastMouseX, lastMouseY;
    // movement below one whole unit is kept and added to the next move
    private float moveRestX, moveRestY;

    /**
     * The SDL mask of mouse buttons currently down; mouseButton sets and clears its bits.
     */
    private int mouseState = 0;
    /**
     * Maps each pointer id to the button it holds. ACTION_MOVE and the up handling look here
     * before checking the stick or the look finger.
     */
    private final Map<Integer, Button> pointerButton = new HashMap<>();
    // Button and stick pictures, rendered once and reused.
    private final Map<String, Bitmap> cache = new HashMap<>();
    /**
     * Bitmap filtering smooths the cached pictures when they are drawn at fractional positions.
     */
    private final Paint blit = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * Scratch path and rectangle for drawIcon, reset before each use.
     */
    private final Path ip = new Path();
    private final RectF ir = new RectF();

    // Writes the drawn controls to ui_shot.png whenever a ui_shot_now file appears in the
    // app's external files directory.
    private final Runnable uiShotPoll = new Runnable() {
        // Posted from onAttachedToWindow and removed in onDetachedFromWindow; otherwise it reposts
        // itself every second.
        @Override
        public void run() {
            Context c = getContext();
            File d = c.getExternalFilesDir(null);
            File req = d != null ? new File(d, "ui_shot_now") : null;
            // delete() runs before the width check. A present request file is consumed whether or
            // not the view has a size yet, and a picture is taken only for a request that was
            // found and deleted while the view has a size.
            if (req != null && req.delete() && getWidth() > 0) {
                Bitmap b = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                // This renders through the view's normal draw path, so the picture shows exactly
                // what onDraw paints at that moment.
                draw(new Canvas(b));
                try (FileOutputStream fos = new FileOutputStream(new File(d, "ui_shot.png"))) {
                    b.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } catch (IOException ignored) {
                }
                b.recycle();
            }
            // The poll continues even when the bitmap or the file write failed.
            postDelayed(this, 1000);
        }
    };

    /**
     * Runs in this order: load the setting indices, then the layout, then apply the settings.
     * applyUiSettings calls layoutButtons, which reads the loaded layout. At this point the width
     * and height are still 0, so onSizeChanged later repeats the layout with real sizes.
     */
    public TouchControls(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        prefs = context.getSharedPreferences("controls", Context.MODE_PRIVATE);
        for (int i = 0; i < settings.length; i++) {
            int d = DEFAULTS[i];
            // Index 13 is the interface language, whose default depends on the device locale
            // rather than DEFAULTS.
            if (i == 13) {
                String lang = Locale.getDefault().getLanguage();
                // the interface language defaults to Russian on Russian, Ukrainian and
                // Belarusian systems, to English elsewhere
                d = lang.equals("ru") || lang.equals("uk") || lang.equals("be") ? 0 : 1;
            }
            // A stored index outside the arrays is clamped. For example, 7 for a four-entry
            // setting becomes 3, and -1 becomes 0.
            settings[i].index = Math.max(0, Math.min(settings[i].values.length - 1,
                    prefs.getInt(settings[i].key, d)));
        }
        // This must run before applyUiSettings, whose layoutButtons call uses the custom positions
        // and sizes.
        loadLayout();
        applyUiSettings();
        text.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        text.setTextAlign(Paint.Align.CENTER);
        text.setLetterSpacing(0.08f);
        edge.setStyle(Paint.Style.STROKE);
        glow.setStyle(Paint.Style.STROKE);
        // The blur radius scales with density. The cached button bitmaps leave a 12 dp margin so
        // this glow is not clipped.
        glow.setMaskFilter(new BlurMaskFilter(6 * density, BlurMaskFilter.Blur.NORMAL));
        setHapticFeedbackEnabled(true);
        // If the input service is unavailable, padConnected stays false and the controls never
        // hide for a gamepad.
        InputManager im = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        if (im != null) {
            im.registerInputDeviceListener(this, null);
            padConnected = findGamepad(im);
        }
        // A self-reposting poll every 250 ms. It keeps running while the view exists, because no
        // call removes it.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Redraw when the game's state changed, or always while FPS is shown.
                if (pollState() || showFps) invalidate();
                postDelayed(this, 250);
            }
        }, 250);
    }

    private boolean padConnected;

    /**
     * Losing focus turns SDL relative mouse mode off, and regaining it turns it back on if the
     * setting asks for it.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        updateMouseCapture(hasFocus);
    }

    /**
     * Relative mode needs both the mouse capture setting and window focus.
     */
    private void updateMouseCapture(boolean focused) {
        SDLActivity.setRelativeMouseEnabled(mouseCapture && focused);
    }

    // Gyroscope camera control.
    private boolean gyroOn;
    /**
     * The nanosecond timestamp of the previous gyroscope event. 0 means the next event only primes
     * it and moves nothing.
     */
    private long gyroLast;

    /**
     * This comes from setting 16 and is read in onSensorChanged to skip motion when it is 1 and
     * the player is not aiming.
     */
    private int gyroMode;      // 0 off, 1 while aiming, 2 always
    // The sensor is registered only while the mode is on and the window is visible.
    private void updateGyro() {
        // updateGyro is called from applyUiSettings and onWindowVisibilityChanged, so a settings
        // change or the window hiding registers or unregisters the listener.
        SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor s = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        boolean want = s != null && gyroMode != 0 && getWindowVisibility() == VISIBLE;
        // Returning early when nothing changed keeps the listener from being registered twice.
        if (want == gyroOn) return;
        gyroOn = want;
        // Resetting the timestamp keeps the first event after registering from using a gap that
        // includes the time the sensor was off.
        gyroLast = 0;
        // sm cannot be null here, because want needs s, and s is only looked up when sm exists.
        if (want) sm.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
        else sm.unregisterListener(this);
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * True when aim is latched in toggle mode or any aim button is held by a finger.
     */
    private boolean aiming() {
        if (aimLatched) return true;
        for (Button b : buttons) if ("aim".equals(b.icon) && b.pointer >= 0) return true;
        return false;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateGyro();
    }

    /**
     * Turns angular rate into relative mouse motion and sends it through mouseMoveBy, the same
     * path as a finger drag.
     */
    @Override
    public void onSensorChanged(SensorEvent e) {
        long last = gyroLast;
        gyroLast = e.timestamp;
        // The timestamp is stored before these checks. Events dropped in menus or the panel still
        // advance it, so the next accepted event does not pick up the skipped time.
        if (last == 0 || !gameMode || panelOpen) return;
        if (gyroMode == 1 && !aiming()) return;
        // For example, events 20 ms apart give dt = 0.02. A 2 s gap is cut to 0.1, so at most a
        // tenth of a second of rotation is applied at once.
        float dt = Math.min((e.timestamp - last) * 1e-9f, 0.1f);  // capped so a pause does not jump
        // The sensor axes are fixed to the device; the screen may be turned either way.
        boolean flipped = getDisplay() != null
                && getDisplay().getRotation() == android.view.Surface.ROTATION_270;
        // With the screen turned to 270°, both device axes change sign relative to the screen, so
        // one flag covers the two landscape orientations.
        float px = flipped ? -e.values[1] : e.values[1];
        float py = flipped ? e.values[0] : -e.values[0];
        // At 100% camera speed, a 0.5 rad/s turn over 0.02 s gives 0.5 × 800 × 0.02 = 8 units of
        // motion.
        float x = -py * camGain * 800f * dt;
        float y = -px * camGain * 800f * dt;
        // This logs the raw value, before the Y inversion applied on the next line.
        noteSource(true, x, y);
        mouseMoveBy(x, y * (invertY ? -1 : 1));
    }

    /**
     * Static, so it is shared by every instance. applyUiSettings sets it from setting 13.
     */
    private static boolean english;
    /**
     * A string with no mapping comes back unchanged; option names such as "540p" or "40%" rely on
     * this.
     */
    private static String tr(String ru) {
        if (!english) return ru;
        String s = EN.get(ru);
        return s != null ? s : ru;
    }

    /**
     * Returns exactly one of MENU, CAR or FOOT; visible() tests button bits against it.
     */
    private int context() {
        if (!gameMode) return MENU;
        return inCar ? CAR : FOOT;
    }

    // Reads the game's state; returns whether anything that is drawn changed.
    private boolean pollState() {
        // If the native library is not linked, the state stays 0. That reads as not loaded and no
        // movie, with the car state kept by hand.
        int st = 0;
        try {
            st = nativeGameState();
        } catch (UnsatisfiedLinkError ignored) {
        }
        // Both snapshots are taken before any field changes, so the return value can report a
        // change made by this poll.
        boolean wasMovie = movieHidden();
        int was = context();
        stateKnown = (st & GAME_LOADED) != 0;
        boolean player = (st & GAME_PLAYER) != 0;
        // gameMode follows the game only when the player bit changes, so a mode picked by hand
        // stays until the game reports a new value. While editing or in the panel, lastPlayer is
        // still updated, so that change is not applied when they close.
        if (stateKnown && player != lastPlayer) {
            lastPlayer = player;
            if (!editing && !panelOpen) gameMode = player;
        }
        // While the game has not answered, the car state is kept by hand.
        inCar = stateKnown ? (st & GAME_IN_CAR) != 0 : manualCar;
        // This pushes the mode on change, including changes made by touch (the mode pill, pause)
        // between polls.
        if (gameMode != sentCameraMode) {
            sentCameraMode = gameMode;
            try { nativeSetCameraMode(gameMode); } catch (UnsatisfiedLinkError ignored) {}
        }
        movie = (st & GAME_MOVIE) != 0;
        // On a switch between menu, foot and car, the More and weapon lists close and held buttons
        // no longer shown are released. Without this, their keys would stay down.
        if (context() != was) {
            moreOpen = false;
            weaponOpen = false;
            // Held buttons of the old set would otherwise never be released.
            for (Button b : buttons) if (b.pointer >= 0 && !visible(b)) release(b);
            // The stick is let go when entering the menu, or a car driven with steering buttons,
            // because it is no longer drawn or touchable there.
            if ((!gameMode || steerHere()) && stickPointer >= 0) releaseStick();
            // setRun is called with runButtonHeld, so a held run button still keeps Shift down in
            // the car.
            if (inCar && stickRun) setRun(false, runButtonHeld);
        }
        // True when the context or the movie-hiding state changed; the caller then redraws.
        return context() != was || wasMovie != movieHidden();
    }

    /**
     * A touch during a movie sets showDuringMovieUntil 4000 ms ahead, so the controls stay visible
     * for 4 s after the last touch.
     */
    private boolean movieHidden() {
        return movie && !editing && !panelOpen
                && System.currentTimeMillis() > showDuringMovieUntil;
    }

    /**
     * Paints one picture centred at (cx, cy) on the canvas it is given; cached() supplies a bitmap
     * canvas.
     */
    private interface Painter { void paint(Canvas c, float cx, float cy); }

    // Paints into a bitmap centred on the middle of it, and keeps the result under the key.
    private Bitmap cached(String key, float half, Painter painter) {
        Bitmap b = cache.get(key);
        if (b == null) {
            // For example, half = 52.3 gives a 105×105 bitmap with its centre at 52.5.
            int size = (int) Math.ceil(half * 2);
            b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            // The opacity is applied when it is drawn, so what is stored is opaque.
            float saved = opacity;
            opacity = 1;
            painter.paint(c, size / 2f, size / 2f);
            opacity = saved;
            cache.put(key, b);
        }
        return b;
    }

    /**
     * For example, opacity 0.6 draws the cached picture at alpha 153.
     */
    private void blitCentered(Canvas canvas, Bitmap shot, float x, float y) {
        blit.setAlpha(Math.round(opacity * 255));
        canvas.drawBitmap(shot, x - shot.getWidth() / 2f, y - shot.getHeight() / 2f, blit);
    }

    // The interface settings, read once here rather than on every draw.
    private float opacity, scale;
    private boolean vibrate;
    private boolean showFps;
    private boolean hideWithPad;
    private boolean autoRun;
    private boolean steerButtons;
    private boolean analogWalk;
    /**
     * The uptime in milliseconds when the motion totals were last logged and reset.
     */
    private long srcSince;
    private float srcDragX, srcDragY, srcGyroX, srcGyroY;

    /**
     * Clearing the cache first matters, because labels, language and sizes are baked into the
     * cached bitmaps. The relayout at the end applies a changed button size at once.
     */
    private void applyUiSettings() {
        cache.clear();
        // For example, opacity index 2 gives a value of 80 and an opacity of 0.8.
        opacity = settings[4].value() / 100f;
        scale = settings[5].value() / 100f;
        vibrate = settings[6].value() != 0;
        showFps = settings[7].value() != 0;
        hideWithPad = settings[8].value() != 0;
        autoRun = settings[9].value() != 0;
        camGain = settings[10].value() / 100f;
        invertY = settings[11].value() != 0;
        // Because `english` is static, this also changes how tr() translates in any other
        // instance.
        english = settings[13].value() == 1;
        aimToggle = settings[15].value() == 1;
        gyroMode = settings[16].value();
        showLabels = settings[17].value() == 1;
        mouseCapture = settings[20].value() == 1;
        steerButtons = settings[23].value() == 1;
        analogWalk = settings[24].value() == 1;
        updateMouseCapture(hasWindowFocus());
        updateGyro();
        // Before the view has a size this lays out against 0×0; onSizeChanged lays it out again.
        layoutButtons(getWidth(), getHeight());
    }

    /**
     * Keys are built from the Russian label. The two camera buttons share a label, so they read
     * and write the same entries.
     */
    private void loadLayout() {
        for (int i = 0; i < buttons.length; i++) {
            Button b = buttons[i];
            // -1 stands for no custom position; layoutButtons checks only customX to choose
            // between the custom and default positions.
            b.customX = prefs.getFloat("m3pos" + b.label + "x", -1);
            b.customY = prefs.getFloat("m3pos" + b.label + "y", -1);
            b.size = prefs.getFloat("m3size" + b.label, 1);
        }
        stickCustomX = prefs.getFloat("stick_x", -1);
        stickCustomY = prefs.getFloat("stick_y", -1);
        stickSize = prefs.getFloat("stick_size", 1);
    }

    /**
     * For example, a button at cx = 540 on a 1080-wide view is stored as 0.5, so the layout scales
     * to another screen size.
     */
    private void saveLayout() {
        // Positions are stored as fractions of the screen.
        int w = Math.max(1, getWidth()), h = Math.max(1, getHeight());
        SharedPreferences.Editor e = prefs.edit();
        for (Button b : buttons) {
            e.putFloat("m3size" + b.label, b.size);
            // Unplaced buttons store only their size, so their default position stays anchored to
            // the screen edges.
            if (b.customX < 0) continue;
            e.putFloat("m3pos" + b.label + "x", b.cx / w);
            e.putFloat("m3pos" + b.label + "y", b.cy / h);
        }
        e.putFloat("stick_size", stickSize);
        // The stick position is saved only when it was dragged; otherwise the default anchor is
        // kept.
        if (stickCustomX >= 0) e.putFloat("stick_x", stickHomeX / w)
                .putFloat("stick_y", stickHomeY / h);
        e.apply();
    }

    /**
     * This clears both the fields and the stored keys, and drops the selection, so the size pills
     * disappear on the next draw.
     */
    private void resetLayout() {
        SharedPreferences.Editor e = prefs.edit();
        for (Button b : buttons) {
            b.customX = b.customY = -1;
            b.size = 1;
            e.remove("m3pos" + b.label + "x").remove("m3pos" + b.label + "y")
                    .remove("m3size" + b.label);
        }
        stickCustomX = stickCustomY = -1;
        stickSize = 1;
        selected = null;
        selectedStick = false;
        e.remove("stick_x").remove("stick_y").remove("stick_size").apply();
        layoutButtons(getWidth(), getHeight());
    }

    // A real gamepad: a non-virtual gamepad and joystick with X and Y axes, external on
    // Android 10 and later.
    private static boolean findGamepad(InputManager im) {
        // Returns true for the first device that qualifies; virtual devices and devices already
        // removed (null) are skipped.
        for (int id : im.getInputDeviceIds()) {
            InputDevice d = im.getInputDevice(id);
            if (d == null || d.isVirtual()) continue;
            int s = d.getSources();
            // Each source constant has several bits set, so the whole mask is compared. A plain
            // nonzero test would also match other devices of the same class.
            if ((s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    && (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                    && d.getMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK) != null
                    && d.getMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK) != null
                    && (Build.VERSION.SDK_INT < 29 || d.isExternal())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called for every input device event, and on attach. It rescans all devices rather than
     * tracking the one that changed.
     */
    private void updatePads() {
        InputManager im = (InputManager) getContext().getSystemService(Context.INPUT_SERVICE);
        if (im != null) padConnected = findGamepad(im);
        invalidate();
    }

    @Override public void onInputDeviceAdded(int deviceId) { updatePads(); }
    @Override public void onInputDeviceRemoved(int deviceId) { updatePads(); }
    @Override public void onInputDeviceChanged(int deviceId) { updatePads(); }

    /**
     * Hidden controls leave the gear drawn and touchable, so the settings stay reachable with a
     * pad connected.
     */
    private boolean controlsHidden() {
        return hideWithPad && padConnected;
    }

    /**
     * The cursor is re-centred, so the next menu mouse button event uses a position on the new
     * screen.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        layoutButtons(w, h);
        lastMouseX = w / 2f;
        lastMouseY = h / 2f;
    }

    /**
     * For example, with density 2.75 and 100% size, unit = 2.75. Then an 34 dp button has r = 93.5
     * px, and fromRight with dx = 66 puts cx at w − 181.5. The stick gets stickR = 170.5 and a
     * default home at (618.75, h − 308).
     */
    private void layoutButtons(int w, int h) {
        float unit = density * scale;
        for (Button b : buttons) {
            b.r = b.sizeDp * unit * b.size;
            if (b.customX >= 0) {
                // Custom positions are fractions, so they follow the screen size without any unit
                // scaling.
                b.cx = b.customX * w;
                b.cy = b.customY * h;
            } else {
                b.cx = b.fromRight ? w - b.dx * unit : b.dx * unit;
                b.cy = b.fromBottom ? h - b.dy * unit : b.dy * unit;
            }
        }
        // For example, stickSize 1.2 at the same unit gives 62 × 2.75 × 1.2 = 204.6 px.
        stickR = 62 * unit * stickSize;
        if (stickCustomX >= 0) {
            stickHomeX = stickCustomX * w;
            stickHomeY = stickCustomY * h;
        } else {
            stickHomeX = 225 * unit;
            stickHomeY = h - 112 * unit;
        }
        // Any stick being held is snapped back to its home position whenever the layout is redone.
        stickX = knobX = stickHomeX;
        stickY = knobY = stickHomeY;
        // The mode pill and the gear use density only, so the size setting does not move or scale
        // them.
        modeRect.set(14 * density, 14 * density, 110 * density, 52 * density);
        gearRect.set(w - 58 * density, 12 * density, w - 14 * density, 56 * density);
        // For example, a 2400×1080 screen at density 2.75 gives pw = min(2208, 2365) = 2208 and ph
        // = min(1015.2, 1375) = 1015.2, centred.
        float pw = Math.min(w * 0.92f, 860 * density);
        float ph = Math.min(h * 0.94f, 500 * density);
        panel.set((w - pw) / 2, (h - ph) / 2, (w + pw) / 2, (h + ph) / 2);
    }

    // Key events to SDL, by Android key code.
    private void key(int code, boolean down) {
        if (down) SDLActivity.onNativeKeyDown(code);
        else SDLActivity.onNativeKeyUp(code);
    }

    /**
     * This updates mouseState before sending, so the mask SDL receives already includes this
     * button's new state.
     */
    private void mouseButton(int button, boolean down, float x, float y) {
        if (down) mouseState |= button;
        else mouseState &= ~button;
        // In the game the button is sent as relative, without a position; in menus it is
        // sent where the finger is.
        int action = down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
        if (gameMode) {
            // In the game, a zero relative move is sent, so the click happens wherever the
            // camera-driven pointer already is.
            SDLActivity.onNativeMouse(mouseState, action, 0, 0, true);
        } else {
            lastMouseX = x;
            lastMouseY = y;
            SDLActivity.onNativeMouse(mouseState, action, x, y, false);
        }
    }

    /**
     * Absolute motion keeps mouseState, so a drag with the left button down reaches SDL as a drag.
     */
    private void mouseMoveTo(float x, float y) {
        lastMouseX = x;
        lastMouseY = y;
        SDLActivity.onNativeMouse(mouseState, MotionEvent.ACTION_MOVE, x, y, false);
    }

    // Drag and gyro camera movement added up over a second and logged.
    private void noteSource(boolean gyro, float x, float y) {
        if (gyro) { srcGyroX += x; srcGyroY += y; } else { srcDragX += x; srcDragY += y; }
        long now = SystemClock.uptimeMillis();
        // srcSince starts at 0, so the first call logs at once; later calls log once at least 1000
        // ms have passed.
        if (now - srcSince < 1000) return;
        Log.i("evmetix", String.format(Locale.ROOT,
                "camera in 1 s: drag %.0f,%.0f gyro %.0f,%.0f (gyro mode %d, aiming %b)",
                srcDragX, srcDragY, srcGyroX, srcGyroY, gyroMode, aiming()));
        srcDragX = srcDragY = srcGyroX = srcGyroY = 0;
        srcSince = now;
    }

    // Relative mouse motion for the camera.
    private void mouseMoveBy(float dx, float dy) {
        // The whole part is sent and the rest is kept for the next move.
        float ax = dx + moveRestX, ay = dy + moveRestY;
        int ix = (int) ax, iy = (int) ay;
        moveRestX = ax - ix;
        moveRestY = ay - iy;
        // A move that is still under one unit sends nothing, but its fraction is kept.
        if (ix == 0 && iy == 0) return;
        SDLActivity.onNativeMouse(mouseState, MotionEvent.ACTION_MOVE, ix, iy, true);
    }

    /**
     * Does nothing when the vibration setting is off; every press, tab change and edit action
     * calls it.
     */
    private void buzz() {
        if (vibrate) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /**
     * The pointer is recorded before anything else, so even a panel-opening press is found by
     * pointerButton when its finger lifts.
     */
    private void press(Button b, int pointer) {
        b.pointer = pointer;
        b.downAt = SystemClock.uptimeMillis();
        pointerButton.put(pointer, b);
        buzz();
        // Only the weapon and more buttons have neither a key nor a mouse button. Each one toggles
        // its own list and closes the other: weapon pressed while More is open gives weaponOpen
        // true and moreOpen false.
        if (b.keycode == 0 && b.mouseButton == 0) {
            // Buttons with no binding of their own open a panel.
            boolean weapon = "weapon".equals(b.icon);
            weaponOpen = weapon && !weaponOpen;
            moreOpen = !weapon && !moreOpen;
            return;
        }
        // Choosing a weapon category closes the list; the category key is still sent below.
        if ((b.ctx & WEAP) != 0) weaponOpen = false;
        // Both the enter-car and exit-car buttons send F, so each press flips manualCar while the
        // game has not answered.
        if (b.keycode == KeyEvent.KEYCODE_F && !stateKnown) {
            // Entering or leaving a car, tracked by hand while the game has not answered.
            manualCar = !manualCar;
        }
        // In toggle mode each press flips the right button, and release() ignores the aim button,
        // so the aim stays held between taps.
        if (aimToggle && "aim".equals(b.icon)) {
            aimLatched = !aimLatched;
            mouseButton(MOUSE_RIGHT, aimLatched, lastMouseX, lastMouseY);
            return;
        }
        // Both run buttons (the car one is labelled differently) send Shift through setRun. Shift
        // then stays down while the stick still asks for running.
        if (b.mouseButton != 0) mouseButton(b.mouseButton, true, lastMouseX, lastMouseY);
        else if (b.keycode == KeyEvent.KEYCODE_SHIFT_LEFT) setRun(stickRun, true);
        else key(b.keycode, true);
    }

    /**
     * The pointer entry is removed first. pointer = -1 also tells a pending delayed release that
     * the button is free.
     */
    private void release(Button b) {
        pointerButton.remove(b.pointer);
        b.pointer = -1;
        if (b.keycode == 0 && b.mouseButton == 0) return;
        // Pause in the game sends its key up at once, releases everything else and switches to the
        // menu. The next poll then tells the engine through nativeSetCameraMode.
        if (b.keycode == KeyEvent.KEYCODE_ESCAPE && gameMode) {
            key(b.keycode, false);
            releaseAll();
            // Pause opens the game's menu.
            gameMode = false;
            return;
        }
        // The car state follows a hand-tracked F press at once, instead of waiting for the next
        // poll.
        if (b.keycode == KeyEvent.KEYCODE_F && !stateKnown) inCar = manualCar;
        if (aimToggle && "aim".equals(b.icon)) return;
        // A very short press is held until MIN_HOLD_MS has passed.
        long held = SystemClock.uptimeMillis() - b.downAt;
        // For example, a tap held for 30 ms has its up sent after another 70 ms. If the same
        // button is pressed again first, pointer is no longer -1 and the delayed up is skipped, so
        // the new press keeps holding.
        if (held < MIN_HOLD_MS) {
            postDelayed(() -> { if (b.pointer < 0) releaseInput(b); }, MIN_HOLD_MS - held);
        } else releaseInput(b);
    }

    /**
     * The dispatch matches press(): the mouse button, Shift through setRun, or the plain key.
     */
    private void releaseInput(Button b) {
        if (b.mouseButton != 0) mouseButton(b.mouseButton, false, lastMouseX, lastMouseY);
        else if (b.keycode == KeyEvent.KEYCODE_SHIFT_LEFT) setRun(stickRun, false);
        else key(b.keycode, false);
    }

    // Shift is held while either the stick or the run button asks for it.
    private void setRun(boolean stick, boolean button) {
        // Both flags are stored even when Shift does not change, so a later call with the other
        // source off sees the right state.
        stickRun = stick;
        runButtonHeld = button;
        boolean want = stick || button;
        if (want == shiftDown) return;
        shiftDown = want;
        key(KeyEvent.KEYCODE_SHIFT_LEFT, want);
    }

    /**
     * dx, dy are measured from the centre where the finger landed, not from the home position.
     */
    private void updateStick(float x, float y) {
        float dx = x - stickX, dy = y - stickY;
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        // For example, with stickR 170 and the finger 340 px away, dx and dy are halved, so the
        // knob sits on the rim.
        if (d > stickR) {
            dx *= stickR / d;
            dy *= stickR / d;
        }
        knobX = stickX + dx;
        knobY = stickY + dy;
        // A direction key is pressed once its axis passes 30% of the radius; with stickR 170 that
        // is 51 px. Diagonals press two keys.
        float dead = stickR * 0.3f;
        // On foot with analog walking on, the stick position goes to the engine instead
        // of direction keys.
        boolean drive = analogWalk && gameMode && !inCar && stickPointer >= 0;
        // Analog driving sends a position scaled to −1..1 with up as positive y. When it stops,
        // one more call with active = false clears it. If the native call is missing, this falls
        // back to direction keys.
        if (drive || analogSent) {
            float fx = drive ? dx / stickR : 0, fy = drive ? -dy / stickR : 0;
            try {
                nativeSetStick(drive, fx, fy);
                analogSent = drive;
            } catch (UnsatisfiedLinkError e) {
                drive = false;
            }
        }
        boolean[] want = drive
                // Up, left, down, right, matching DIR_KEYS.
                ? new boolean[] {false, false, false, false}
                : new boolean[] {dy < -dead, dx < -dead, dy > dead, dx > dead};
        // Only changed directions are sent, so holding the stick still sends no repeat key events.
        for (int i = 0; i < 4; i++) {
            if (want[i] == dirDown[i]) continue;
            dirDown[i] = want[i];
            key(DIR_KEYS[i], want[i]);
        }
        // Running starts near the rim and stops a little further in.
        boolean run = autoRun && !inCar && stickPointer >= 0 && d > stickR * (stickRun ? 0.85f : 0.95f);
        if (run != stickRun) setRun(run, runButtonHeld);
    }

    /**
     * Clearing the pointer before the update at the centre makes updateStick release every
     * direction key, end analog input and stop stick running in one pass.
     */
    private void releaseStick() {
        stickPointer = -1;
        updateStick(stickX, stickY);
        stickX = knobX = stickHomeX;
        stickY = knobY = stickHomeY;
    }

    /**
     * This lets go of every input this class may hold: buttons, latched aim, stick, Shift and the
     * menu cursor press. Mode switches, the panel and editing call it so nothing stays down.
     */
    private void releaseAll() {
        for (Button b : buttons) if (b.pointer >= 0) release(b);
        if (aimLatched) { aimLatched = false; mouseButton(MOUSE_RIGHT, false, lastMouseX, lastMouseY); }
        if (stickPointer >= 0) releaseStick();
        setRun(false, false);
        // In menus the look finger holds the left mouse button down, so it is released here; in
        // the game the look finger presses nothing.
        if (lookPointer >= 0 && !gameMode) mouseButton(MOUSE_LEFT, false, lookX, lookY);
        lookPointer = -1;
    }

    /**
     * The More and weapon lists show only on foot (weapons also in a car) while their list is
     * open. In edit mode they always show, so they can be placed.
     */
    private boolean visible(Button b) {
        if (isSteer(b) && !steerButtons) return false;
        int ctx = context();
        boolean show = (b.ctx & ctx) != 0
                // the buttons behind More, on foot
                || ((b.ctx & MORE) != 0 && ctx == FOOT && (moreOpen || editing))
                // and the weapon categories
                || ((b.ctx & WEAP) != 0 && (ctx == FOOT || ctx == CAR) && (weaponOpen || editing));
        // In edit mode the pad-hiding and movie-hiding rules are ignored, so every button of the
        // current set can be placed.
        if (editing) return show;
        return show && !controlsHidden() && !movieHidden();
    }

    // Layout edit mode. Drag anything to place it; the last one grabbed is selected, and
    // the size buttons apply to it.
    private Button selected;
    /**
     * Exactly one of selected and selectedStick is set after a grab; the size pills act on
     * whichever is set.
     */
    private boolean selectedStick;
    /**
     * The element under the drag finger, if any. It differs from selected because a lift clears it
     * but keeps the selection.
     */
    private Button dragButton;
    private boolean dragStick;
    // The grab point's offset from the centre, so the element does not jump to the finger.
    private float dragDx, dragDy;
    /**
     * The stick's rest position. releaseStick returns it here, and the edit mode drags it.
     */
    private float stickHomeX, stickHomeY;

    /**
     * Held inputs are let go first, so no key stays down while the game is hidden behind the
     * editor.
     */
    private void startEditing() {
        releaseAll();
        panelOpen = false;
        editing = true;
    }

    /**
     * Each tap is tested against the done, reset and size pills first, in that order, and only
     * then against the buttons and the stick.
     */
    private void editTouch(MotionEvent e, int action, int pid, float x, float y) {
        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                // With no drag in progress, dragPointer is -1, findPointerIndex returns -1, and
                // the move is ignored.
                int i = e.findPointerIndex(dragPointer);
                if (i < 0) return;
                // Kept on the screen.
                float w = getWidth(), h = getHeight();
                // The clamped centre is stored both in pixels and as a screen fraction, so
                // saveLayout and a later relayout put it in the same place.
                float tx = Math.max(0, Math.min(w, e.getX(i) + dragDx));
                float ty = Math.max(0, Math.min(h, e.getY(i) + dragDy));
                if (dragButton != null) {
                    dragButton.cx = tx;
                    dragButton.cy = ty;
                    dragButton.customX = tx / w;
                    dragButton.customY = ty / h;
                } else if (dragStick) {
                    knobX = stickX = stickHomeX = tx;
                    knobY = stickY = stickHomeY = ty;
                    stickCustomX = tx / w;
                    stickCustomY = ty / h;
                }
                break;
            }
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only one element can be dragged at a time; a second finger is ignored until the
                // first lifts.
                if (dragPointer >= 0) break;
                if (doneRect.contains(x, y)) {
                    saveLayout();
                    editing = false;
                    buzz();
                    break;
                }
                if (resetRect.contains(x, y)) {
                    resetLayout();
                    buzz();
                    break;
                }
                // The size buttons are checked before anything under them can be grabbed.
                if ((selected != null || selectedStick)
                        && (smallerRect.contains(x, y) || biggerRect.contains(x, y))) {
                    // The step is 10%, clamped to 60–200%. For example, 1.9 becomes 2.0, and a
                    // further tap leaves it at 2.0.
                    float delta = biggerRect.contains(x, y) ? 0.1f : -0.1f;
                    if (selected != null) selected.size =
                            Math.max(0.6f, Math.min(2f, selected.size + delta));
                    else stickSize = Math.max(0.6f, Math.min(2f, stickSize + delta));
                    // An unplaced stick keeps its current centre while it is resized.
                    float hx = stickHomeX, hy = stickHomeY;
                    layoutButtons(getWidth(), getHeight());
                    if (stickCustomX < 0) {
                        knobX = stickX = stickHomeX = hx;
                        knobY = stickY = stickHomeY = hy;
                    }
                    buzz();
                    break;
                }
                // The first visible button in array order that is hit wins when buttons overlap.
                for (Button b : buttons) {
                    if (!visible(b) || !b.hit(x, y)) continue;
                    dragButton = b;
                    dragDx = b.cx - x;
                    dragDy = b.cy - y;
                    break;
                }
                if (dragButton == null) {
                    // The stick is grabbed by its home circle, tested against stickR without the
                    // button's enlarged hit area.
                    float dx = x - stickHomeX, dy = y - stickHomeY;
                    if (dx * dx + dy * dy <= stickR * stickR) {
                        dragStick = true;
                        dragDx = stickHomeX - x;
                        dragDy = stickHomeY - y;
                    }
                }
                // A miss keeps the current selection.
                if (dragButton == null && !dragStick) break;
                dragPointer = pid;
                selected = dragButton;
                selectedStick = dragStick;
                buzz();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only the dragging finger ends the drag, while a cancel always ends it. The
                // selection survives, so the size pills keep working after the lift.
                if (action != MotionEvent.ACTION_CANCEL && pid != dragPointer) break;
                dragPointer = -1;
                dragButton = null;
                dragStick = false;
                break;
        }
    }

    /**
     * When the panel is open or the editor is active, every event goes to that handler and is
     * consumed, so nothing reaches the game underneath.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        int idx = e.getActionIndex();
        int pid = e.getPointerId(idx);
        float x = e.getX(idx), y = e.getY(idx);

        if (panelOpen) {
            // The panel acts only on ACTION_UP, the last finger lifting, so a tap lands where it
            // ends.
            if (action == MotionEvent.ACTION_UP) panelTap(x, y);
            invalidate();
            return true;
        }
        if (editing) {
            editTouch(e, action, pid, x, y);
            invalidate();
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // The gear is checked first and works even while the controls are hidden for a
                // gamepad.
                if (gearRect.contains(x, y)) {
                    gearPointer = pid;
                    break;
                }
                if (!controlsHidden() && modeRect.contains(x, y)) {
                    modePointer = pid;
                    break;
                }
                // This is read before the timer is extended, so the first touch during a movie
                // only reveals the controls and presses nothing.
                boolean frozen = movieHidden();
                // A touch during a movie shows the controls for a while.
                if (movie) showDuringMovieUntil = System.currentTimeMillis() + 4000;
                Button fresh = null;
                for (Button b : buttons) {
                    if (frozen) break;
                    // A button already held by another finger cannot be taken over; the touch
                    // falls through to the stick or look area.
                    if (!visible(b) || b.pointer >= 0) continue;
                    if (b.hit(x, y)) {
                        fresh = b;
                        break;
                    }
                }
                if (fresh != null) {
                    fresh.fx = x;
                    fresh.fy = y;
                    press(fresh, pid);
                    break;
                }
                // With steering buttons the stick area does nothing in a car.
                if (steerHere() && !controlsHidden()
                        && x < getWidth() * 0.4f && y > getHeight() * 0.35f) {
                    break;
                }
                // The stick is floating: its centre goes where the finger lands, and only one
                // finger can hold it.
                if (gameMode && !controlsHidden() && stickPointer < 0
                        && x < getWidth() * 0.4f && y > getHeight() * 0.35f) {
                    stickPointer = pid;
                    stickX = x;
                    stickY = y;
                    updateStick(x, y);
                    break;
                }
                // Any other touch becomes the look finger if none is active.
                if (lookPointer < 0) {
                    lookPointer = pid;
                    lookX = x;
                    lookY = y;
                    // In menus the finger is the mouse cursor, pressed down.
                    if (!gameMode) {
                        mouseMoveTo(x, y);
                        mouseButton(MOUSE_LEFT, true, x, y);
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // A move event carries every pointer, so each one is routed by its id: held
                // button, then stick, then look finger.
                for (int i = 0; i < e.getPointerCount(); i++) {
                    int p = e.getPointerId(i);
                    float px = e.getX(i), py = e.getY(i);
                    Button held = pointerButton.get(p);
                    if (held != null) {
                        held.fx = px;
                        held.fy = py;
                    } else if (p == stickPointer) updateStick(px, py);
                    else if (p == lookPointer) {
                        float inv = invertY ? -1 : 1;
                        // At 100% camera speed, a 10 px drag sends 15 units of mouse motion.
                        float gain = camGain * 1.5f;
                        float mx = (px - lookX) * gain, my = (py - lookY) * gain;
                        if (gameMode) {
                            noteSource(false, mx, my);
                            mouseMoveBy(mx, my * inv);
                        } else {
                            mouseMoveTo(px, py);
                        }
                        lookX = px; lookY = py;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // The order of checks matters: the gear and mode fingers are never in
                // pointerButton, so they must be tested before it.
                if (pid == gearPointer) {
                    gearPointer = -1;
                    // Opens only if the finger is lifted over the gear.
                    if (gearRect.contains(x, y)) {
                        releaseAll();
                        panelOpen = true;
                        buzz();
                    }
                } else if (pid == modePointer) {
                    modePointer = -1;
                    if (modeRect.contains(x, y)) {
                        releaseAll();
                        // The mode switches at once; the next poll sends the new camera mode to
                        // the engine.
                        gameMode = !gameMode;
                        buzz();
                    }
                } else if (pointerButton.containsKey(pid)) {
                    release(pointerButton.get(pid));
                } else if (pid == stickPointer) {
                    releaseStick();
                } else if (pid == lookPointer) {
                    lookPointer = -1;
                    if (!gameMode) mouseButton(MOUSE_LEFT, false, x, y);
                }
                break;

            // A cancel releases every finger's input together, because no per-pointer up will
            // follow.
            case MotionEvent.ACTION_CANCEL:
                releaseAll();
                gearPointer = -1;
                modePointer = -1;
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Called from outside this class when the driver changes, so the panel shows its restart pill
     * on the next draw.
     */
    void driverChanged() {
        restartNeeded = true;
        invalidate();
    }

    /**
     * A tap outside the panel or on close dismisses it. After that, the restart, layout, logs and
     * support areas, the tabs and finally the value arrows are tested in order, and the first
     * match ends the tap.
     */
    private void panelTap(float x, float y) {
        if (closeRect.contains(x, y) || !panel.contains(x, y)) {
            panelOpen = false;
            return;
        }
        // restartRect is always laid out, but a tap on it only counts while a restart is pending.
        if (restartNeeded && restartRect.contains(x, y)) {
            restartApp();
            return;
        }
        if (layoutRect.contains(x, y)) {
            startEditing();
            return;
        }
        if (logsRect.contains(x, y)) {
            LogSender.send(getContext());
            return;
        }
        if (supportRect.contains(x, y)) {
            SetupActivity.openSupport(getContext());
            return;
        }
        for (int i = 0; i < tabRects.length; i++) {
            RectF t = tabRects[i];
            if (t != null && t.contains(x, y)) {
                panelTab = i;
                buzz();
                return;
            }
        }
        for (int i = 0; i < settings.length; i++) {
            int step = 0;
            if (leftArrows.get(i).contains(x, y)) step = -1;
            else if (rightArrows.get(i).contains(x, y)) step = 1;
            if (step == 0) continue;
            Setting s = settings[i];
            // The GPU driver entry does not cycle. drawPanel sets its index from whether the
            // custom file exists.
            if (i == 22) {
                // The GPU driver: picks a driver file when none is installed, removes it
                // otherwise.
                buzz();
                // Outside a GameActivity the tap only vibrates.
                if (!(getContext() instanceof GameActivity)) return;
                GameActivity ga = (GameActivity) getContext();
                File c = ga.customDriver();
                if (c == null) ga.pickDriver();
                else {
                    c.delete();
                    restartNeeded = true;
                }
                return;
            }
            // For example, index 0 with step −1 over four values gives (0 − 1 + 4) % 4 = 3, so the
            // arrows wrap in both directions.
            s.index = (s.index + step + s.values.length) % s.values.length;
            prefs.edit().putInt(s.key, s.index).apply();
            buzz();
            // the FPS limit is applied to the running game; other engine settings need a restart
            if (s.key.equals("fps_limit")) {
                nativeSetFpsLimit(s.value());
            } else if (s.engine) {
                restartNeeded = true;
            }
            if (s.engine) writeEngineSettings();
            // applyUiSettings runs for engine settings too; it also relayouts and clears the
            // picture cache.
            applyUiSettings();
            return;
        }
    }

    // Rewrites the engine settings in evmetix.ini and keeps any other lines already there.
    private void writeEngineSettings() {
        // Without external storage there is no directory, so nothing is written.
        File d = getContext().getExternalFilesDir(null);
        if (d == null) return;
        File ini = new File(d, "evmetix.ini");
        StringBuilder out = new StringBuilder();
        try {
            if (ini.exists()) {
                // A line's key is the trimmed text before the first '='. Lines whose key belongs
                // to an engine setting are dropped, as are blank lines; everything else is kept in
                // order.
                for (String line : new String(Files.readAllBytes(ini.toPath()),
                        StandardCharsets.UTF_8).split("\n")) {
                    String k = line.split("=", 2)[0].trim();
                    boolean owned = false;
                    for (Setting s : settings) if (s.engine && s.key.equals(k)) owned = true;
                    if (!owned && !line.trim().isEmpty()) out.append(line).append('\n');
                }
            }
            // Each engine setting is appended in array order, for example "render_height = 720".
            for (Setting s : settings) {
                if (!s.engine) continue;
                out.append(s.key).append(" = ").append(s.value()).append('\n');
            }
            // Read and write failures are swallowed, so a failed write leaves no sign in the
            // panel.
            try (FileWriter w = new FileWriter(ini)) { w.write(out.toString()); }
        } catch (Exception ignored) {
        }
    }

    private void restartApp() {
        Context c = getContext();
        // Relaunch is scheduled before the process exits.
        PendingIntent relaunch = PendingIntent.getActivity(c, 0,
                new Intent(c, SetupActivity.class),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // The alarm fires 400 ms after now on the wall clock; System.exit below ends the process
        // before that.
        if (am != null) am.set(AlarmManager.RTC, System.currentTimeMillis() + 400, relaunch);
        if (c instanceof Activity) ((Activity) c).finishAffinity();
        System.exit(0);
    }

    /**
     * For example, CREAM (alpha 255) with a = 0.35 and opacity 1 gives alpha 89.
     */
    private int alpha(int color, float a) {
        int al = Math.round(Color.alpha(color) * a * opacity);
        return Color.argb(al, Color.red(color), Color.green(color), Color.blue(color));
    }

    // Sets path to the button outline, a circle.
    private void circle(float cx, float cy, float r) {
        path.reset();
        path.addCircle(cx, cy, r, Path.Direction.CW);
    }

    /**
     * Draws only the corner marks: two lines of length len at each of the four corners.
     */
    private void brackets(Canvas canvas, RectF r, float len, Paint paint) {
        canvas.drawLine(r.left, r.top, r.left + len, r.top, paint);
        canvas.drawLine(r.left, r.top, r.left, r.top + len, paint);
        canvas.drawLine(r.right, r.top, r.right - len, r.top, paint);
        canvas.drawLine(r.right, r.top, r.right, r.top + len, paint);
        canvas.drawLine(r.left, r.bottom, r.left + len, r.bottom, paint);
        canvas.drawLine(r.left, r.bottom, r.left, r.bottom - len, paint);
        canvas.drawLine(r.right, r.bottom, r.right - len, r.bottom, paint);
        canvas.drawLine(r.right, r.bottom, r.right, r.bottom - len, paint);
    }

    /**
     * A button shows as on while a finger holds it, or while its list or aim latch is active. The
     * cache key includes the on state and the radius, so each state and size gets its own bitmap.
     */
    private void drawButton(Canvas canvas, Button b) {
        boolean on = b.pointer >= 0
                || ("more".equals(b.icon) && moreOpen)
                || ("weapon".equals(b.icon) && weaponOpen)
                || ("aim".equals(b.icon) && aimLatched);
        // The label, state and radius decide the picture, so they key the cache.
        String key = b.label + (on ? ":1:" : ":0:") + b.r;
        // The bitmap's half-size is the radius plus 12 dp, leaving room for the 4 dp glow stroke
        // and its 6 dp blur.
        blitCentered(canvas, cached(key, b.r + 12 * density,
                (c, cx, cy) -> paintButton(c, b, cx, cy, on)), b.cx, b.cy);
    }

    /**
     * Draws at (cx, cy) inside the cache bitmap, not at the button's screen position.
     */
    private void paintButton(Canvas canvas, Button b, float cx, float cy, boolean on) {
        circle(cx, cy, b.r);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(alpha(on ? 0xd08c1414 : 0xa00b0b0b, 1f));
        canvas.drawPath(path, fill);
        glow.setStrokeWidth(4 * density);
        glow.setColor(alpha(on ? 0xffc02020 : CREAM, on ? 1f : 0.35f));
        canvas.drawPath(path, glow);
        edge.setStrokeWidth(1.8f * density);
        edge.setColor(alpha(on ? 0xffffe8dc : CREAM, 1f));
        canvas.drawPath(path, edge);
        // inner ring
        circle(cx, cy, b.r * 0.78f);
        edge.setStrokeWidth(0.8f * density);
        edge.setColor(alpha(CREAM_DIM, 0.9f));
        canvas.drawPath(path, edge);

        // Buttons marked "txt" draw their translated label inside the circle; the others draw an
        // icon with an optional label beneath.
        if ("txt".equals(b.icon)) {
            // The text paint is shared with the panel and the editor, so its size, colour and
            // alignment are saved and restored around this label.
            float ts = text.getTextSize();
            int tc = text.getColor();
            Paint.Align ta = text.getTextAlign();
            text.setTextAlign(Paint.Align.CENTER);
            text.setTextSize(b.r * 0.42f);
            text.setColor(on ? 0xffffffff : 0xfff5e6c0);
            canvas.drawText(tr(b.label), cx, cy + b.r * 0.15f, text);
            text.setTextSize(ts);
            text.setColor(tc);
            text.setTextAlign(ta);
        } else {
            drawIcon(canvas, b.icon, cx, cy, b.r * 0.46f, on ? 0xffffffff : 0xfff5e6c0);
            if (showLabels) {
                float ts = text.getTextSize();
                int tc = text.getColor();
                Paint.Align ta = text.getTextAlign();
                text.setTextAlign(Paint.Align.CENTER);
                // For example, with r = 93.5 px and density 2.75 the label is max(22, 31.8) = 31.8
                // px.
                text.setTextSize(Math.max(8 * density, b.r * 0.34f));
                text.setColor(alpha(0xfff5e6c0, 0.9f));
                text.setShadowLayer(2 * density, 0, 0, 0xff000000);
                canvas.drawText(tr(b.label), cx, cy + b.r + text.getTextSize(), text);
                text.clearShadowLayer();
                text.setTextSize(ts);
                text.setColor(tc);
                text.setTextAlign(ta);
            }
        }
    }

    // Button icons, drawn from vectors in the given colour.
    private void drawIcon(Canvas canvas, String icon, float cx, float cy, float s, int color) {
        // The edge stroke grows with the icon, but never below 1.5 dp. Round caps and joins are
        // undone at the end of this method.
        edge.setColor(alpha(color, 1f));
        edge.setStrokeWidth(Math.max(1.5f * density, s * 0.16f));
        edge.setStrokeCap(Paint.Cap.ROUND);
        edge.setStrokeJoin(Paint.Join.ROUND);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(alpha(color, 1f));
        ip.reset();
        // An icon name with no case draws nothing.
        switch (icon) {
            case "hand":
                // open palm
                ir.set(cx - s * 0.6f, cy - s * 0.1f, cx + s * 0.55f, cy + s * 0.9f);
                canvas.drawRoundRect(ir, s * 0.3f, s * 0.3f, edge);
                for (int i = 0; i < 4; i++) {
                    float fx = cx - s * 0.45f + i * s * 0.3f;
                    float h = i == 0 || i == 3 ? 0.6f : 0.9f;
                    canvas.drawLine(fx, cy - s * 0.1f, fx, cy - s * h, edge);
                }
                break;
            case "fist":
                // a star-shaped burst
                for (int i = 0; i < 16; i++) {
                    // Sixteen points alternate between radius 0.95 and 0.45 around the centre,
                    // giving an eight-pointed star.
                    double a = i * Math.PI / 8;
                    float r = s * (i % 2 == 0 ? 0.95f : 0.45f);
                    float px = cx + (float) Math.cos(a) * r, py = cy + (float) Math.sin(a) * r;
                    if (i == 0) ip.moveTo(px, py); else ip.lineTo(px, py);
                }
                ip.close();
                canvas.drawPath(ip, fill);
                break;
            case "run":
                // two chevrons
                for (int i = 0; i < 2; i++) {
                    // The two chevrons are offset by ±0.35 s from the centre.
                    float ox = cx + (i - 0.5f) * s * 0.7f;
                    ip.moveTo(ox - s * 0.3f, cy - s * 0.6f);
                    ip.lineTo(ox + s * 0.3f, cy);
                    ip.lineTo(ox - s * 0.3f, cy + s * 0.6f);
                }
                canvas.drawPath(ip, edge);
                break;
            case "crouch":
            case "jump":
                // an arrow to a bar, pointing down for crouch and up for jump
                float dir = icon.equals("jump") ? -1f : 1f;
                ip.moveTo(cx - s * 0.6f, cy - dir * s * 0.05f);
                ip.lineTo(cx, cy + dir * s * 0.6f);
                ip.lineTo(cx + s * 0.6f, cy - dir * s * 0.05f);
                canvas.drawPath(ip, edge);
                canvas.drawLine(cx, cy + dir * s * 0.6f, cx, cy - dir * s * 0.6f, edge);
                canvas.drawLine(cx - s * 0.7f, cy - dir * s * 0.85f,
                        cx + s * 0.7f, cy - dir * s * 0.85f, edge);
                break;
            case "cover":
                // a brick wall with a head behind it
                ir.set(cx - s * 0.9f, cy - s * 0.3f, cx + s * 0.9f, cy + s * 0.8f);
                canvas.drawRect(ir, edge);
                canvas.drawLine(ir.left, cy + s * 0.25f, ir.right, cy + s * 0.25f, edge);
                canvas.drawLine(cx - s * 0.3f, ir.top, cx - s * 0.3f, cy + s * 0.25f, edge);
                canvas.drawLine(cx + s * 0.45f, ir.top, cx + s * 0.45f, cy + s * 0.25f, edge);
                canvas.drawLine(cx + s * 0.1f, cy + s * 0.25f, cx + s * 0.1f, ir.bottom, edge);
                canvas.drawCircle(cx, cy - s * 0.7f, s * 0.22f, fill);
                break;
            case "reload":
                // circular arrow
                ir.set(cx - s * 0.7f, cy - s * 0.7f, cx + s * 0.7f, cy + s * 0.7f);
                // A 290° arc starting at −60° leaves a gap at the top right, where the arrowhead
                // is drawn.
                ip.addArc(ir, -60, 290);
                canvas.drawPath(ip, edge);
                ip.reset();
                float ax = cx + s * 0.35f, ay = cy - s * 0.6f;
                ip.moveTo(ax + s * 0.45f, ay - s * 0.25f);
                ip.lineTo(ax, ay);
                ip.lineTo(ax + s * 0.3f, ay + s * 0.42f);
                canvas.drawPath(ip, edge);
                break;
            case "weapon":
                // pistol
                ip.moveTo(cx - s * 0.9f, cy - s * 0.55f);
                ip.lineTo(cx + s * 0.95f, cy - s * 0.55f);
                ip.lineTo(cx + s * 0.95f, cy - s * 0.1f);
                ip.lineTo(cx - s * 0.2f, cy - s * 0.1f);
                ip.lineTo(cx - s * 0.35f, cy + s * 0.8f);
                ip.lineTo(cx - s * 0.9f, cy + s * 0.8f);
                ip.lineTo(cx - s * 0.65f, cy - s * 0.1f);
                ip.close();
                canvas.drawPath(ip, fill);
                break;
            case "car":
                // side-view car
                ir.set(cx - s, cy - s * 0.1f, cx + s, cy + s * 0.5f);
                canvas.drawRoundRect(ir, s * 0.2f, s * 0.2f, fill);
                ip.moveTo(cx - s * 0.55f, cy - s * 0.1f);
                ip.lineTo(cx - s * 0.3f, cy - s * 0.6f);
                ip.lineTo(cx + s * 0.35f, cy - s * 0.6f);
                ip.lineTo(cx + s * 0.6f, cy - s * 0.1f);
                canvas.drawPath(ip, edge);
                // The fill colour is switched to INK for the wheels; the next drawIcon call sets
                // it again at the start.
                fill.setColor(alpha(INK, 1f));
                canvas.drawCircle(cx - s * 0.55f, cy + s * 0.5f, s * 0.28f, fill);
                canvas.drawCircle(cx + s * 0.55f, cy + s * 0.5f, s * 0.28f, fill);
                canvas.drawCircle(cx - s * 0.55f, cy + s * 0.5f, s * 0.24f, edge);
                canvas.drawCircle(cx + s * 0.55f, cy + s * 0.5f, s * 0.24f, edge);
                break;
            case "exit":
                // door with an arrow out
                canvas.drawRect(cx - s * 0.8f, cy - s * 0.85f, cx + s * 0.05f, cy + s * 0.85f, edge);
                canvas.drawLine(cx - s * 0.25f, cy, cx + s * 0.95f, cy, edge);
                ip.moveTo(cx + s * 0.55f, cy - s * 0.4f);
                ip.lineTo(cx + s * 0.95f, cy);
                ip.lineTo(cx + s * 0.55f, cy + s * 0.4f);
                canvas.drawPath(ip, edge);
                break;
            case "brake":
                // circle with P
                canvas.drawCircle(cx, cy, s * 0.85f, edge);
                // This changes the shared text paint; the label code in paintButton sets its own
                // size and colour afterwards.
                text.setTextSize(s * 1.15f);
                text.setColor(alpha(color, 1f));
                canvas.drawText("P", cx, cy + s * 0.4f, text);
                break;
            case "map":
                // folded map
                ip.moveTo(cx - s, cy - s * 0.6f);
                ip.lineTo(cx - s * 0.33f, cy - s * 0.85f);
                ip.lineTo(cx + s * 0.33f, cy - s * 0.6f);
                ip.lineTo(cx + s, cy - s * 0.85f);
                ip.lineTo(cx + s, cy + s * 0.6f);
                ip.lineTo(cx + s * 0.33f, cy + s * 0.85f);
                ip.lineTo(cx - s * 0.33f, cy + s * 0.6f);
                ip.lineTo(cx - s, cy + s * 0.85f);
                ip.close();
                canvas.drawPath(ip, edge);
                canvas.drawLine(cx - s * 0.33f, cy - s * 0.85f, cx - s * 0.33f, cy + s * 0.6f, edge);
                canvas.drawLine(cx + s * 0.33f, cy - s * 0.6f, cx + s * 0.33f, cy + s * 0.85f, edge);
                break;
            case "up":
            case "down":
            case "left":
            case "right":
                // a chevron pointing in the direction
                float vx = icon.equals("left") ? -1 : icon.equals("right") ? 1 : 0;
                float vy = icon.equals("up") ? -1 : icon.equals("down") ? 1 : 0;
                float tx = cx + vx * s * 0.45f, ty = cy + vy * s * 0.45f;
                float bx = tx - vx * s * 0.6f, by = ty - vy * s * 0.6f;
                canvas.drawLine(tx, ty, bx - vy * s * 0.6f, by - vx * s * 0.6f, edge);
                canvas.drawLine(tx, ty, bx + vy * s * 0.6f, by + vx * s * 0.6f, edge);
                break;
            case "horn":
                // a speaker with sound arcs
                ip.moveTo(cx - s * 0.9f, cy - s * 0.3f);
                ip.lineTo(cx - s * 0.5f, cy - s * 0.3f);
                ip.lineTo(cx, cy - s * 0.75f);
                ip.lineTo(cx, cy + s * 0.75f);
                ip.lineTo(cx - s * 0.5f, cy + s * 0.3f);
                ip.lineTo(cx - s * 0.9f, cy + s * 0.3f);
                ip.close();
                canvas.drawPath(ip, fill);
                for (int i = 1; i <= 2; i++) {
                    // The arcs have radii 0.5 s and 0.9 s, each spanning 80° around the right-hand
                    // direction.
                    float rr = s * (0.1f + i * 0.4f);
                    ir.set(cx - rr + s * 0.1f, cy - rr, cx + rr + s * 0.1f, cy + rr);
                    canvas.drawArc(ir, -40, 80, false, edge);
                }
                break;
            case "limiter":
                // speedometer arc with a needle
                ir.set(cx - s * 0.9f, cy - s * 0.75f, cx + s * 0.9f, cy + s * 1.05f);
                canvas.drawArc(ir, 180, 180, false, edge);
                canvas.drawLine(cx, cy + s * 0.15f, cx + s * 0.55f, cy - s * 0.4f, edge);
                canvas.drawLine(cx - s * 0.9f, cy + s * 0.6f, cx + s * 0.9f, cy + s * 0.6f, edge);
                break;
            case "grenade":
                // round body with pin
                canvas.drawCircle(cx, cy + s * 0.25f, s * 0.6f, edge);
                canvas.drawRect(cx - s * 0.25f, cy - s * 0.65f, cx + s * 0.25f, cy - s * 0.35f, fill);
                canvas.drawCircle(cx + s * 0.5f, cy - s * 0.65f, s * 0.22f, edge);
                break;
            case "pause":
                // two bars
                float h = s * 0.7f;
                canvas.drawRect(cx - s * 0.6f, cy - h, cx - s * 0.2f, cy + h, fill);
                canvas.drawRect(cx + s * 0.2f, cy - h, cx + s * 0.6f, cy + h, fill);
                break;
            case "ok":
                // check mark
                ip.moveTo(cx - s * 0.7f, cy);
                ip.lineTo(cx - s * 0.2f, cy + s * 0.55f);
                ip.lineTo(cx + s * 0.75f, cy - s * 0.6f);
                canvas.drawPath(ip, edge);
                break;
            case "more":
                // three dots
                for (int i = -1; i <= 1; i++) {
                    canvas.drawCircle(cx + i * s * 0.6f, cy, s * 0.17f, fill);
                }
                break;
            case "fire":
                // bullet
                ir.set(cx - s * 0.32f, cy - s * 0.95f, cx + s * 0.32f, cy - s * 0.3f);
                ip.addArc(ir, 180, 180);
                ip.lineTo(cx + s * 0.32f, cy + s * 0.6f);
                ip.lineTo(cx - s * 0.32f, cy + s * 0.6f);
                ip.close();
                canvas.drawPath(ip, fill);
                canvas.drawRect(cx - s * 0.4f, cy + s * 0.72f, cx + s * 0.4f, cy + s * 0.95f, fill);
                break;
            case "aim":
                // crosshair
                canvas.drawCircle(cx, cy, s * 0.6f, edge);
                canvas.drawLine(cx, cy - s, cx, cy - s * 0.3f, edge);
                canvas.drawLine(cx, cy + s, cx, cy + s * 0.3f, edge);
                canvas.drawLine(cx - s, cy, cx - s * 0.3f, cy, edge);
                canvas.drawLine(cx + s, cy, cx + s * 0.3f, cy, edge);
                break;
        }
        // edge is also used for outlines elsewhere, so the default cap and join are put back.
        edge.setStrokeCap(Paint.Cap.BUTT);
        edge.setStrokeJoin(Paint.Join.MITER);
    }

    /**
     * Both cache keys include stickR, so resizing the stick renders new pictures, and the knob has
     * one picture for each pressed state.
     */
    private void drawStick(Canvas canvas) {
        blitCentered(canvas, cached("stick:" + stickR, stickR + 12 * density, this::paintStickBase),
                stickX, stickY);
        boolean active = stickPointer >= 0;
        // The knob bitmap's half-size is half the stick radius plus 4 dp, which fits the 0.42
        // stickR circle and its stroke.
        blitCentered(canvas, cached("knob:" + active + stickR,
                stickR * 0.5f + 4 * density, (c, cx, cy) -> paintKnob(c, cx, cy, active)),
                knobX, knobY);
    }

    private void paintKnob(Canvas canvas, float cx, float cy, boolean active) {
        circle(cx, cy, stickR * 0.42f);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(alpha(active ? 0xe08c1414 : 0xa0201c18, 1f));
        canvas.drawPath(path, fill);
        edge.setStrokeWidth(1.6f * density);
        edge.setColor(alpha(CREAM, 1f));
        canvas.drawPath(path, edge);
    }

    /**
     * Twelve ticks sit every 30°, and every third one (at 0°, 90°, 180° and 270°) is longer,
     * starting at 80% of the radius instead of 88%.
     */
    private void paintStickBase(Canvas canvas, float cx, float cy) {
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(alpha(0x700b0b0b, 1f));
        canvas.drawCircle(cx, cy, stickR, fill);
        glow.setStrokeWidth(4 * density);
        glow.setColor(alpha(CREAM, 0.5f));
        canvas.drawCircle(cx, cy, stickR, glow);
        edge.setStrokeWidth(1.6f * density);
        edge.setColor(alpha(CREAM, 0.9f));
        canvas.drawCircle(cx, cy, stickR, edge);
        for (int i = 0; i < 12; i++) {
            double a = i * Math.PI / 6;
            float r1 = stickR * (i % 3 == 0 ? 0.80f : 0.88f);
            canvas.drawLine(cx + (float) Math.cos(a) * r1, cy + (float) Math.sin(a) * r1,
                    cx + (float) Math.cos(a) * stickR, cy + (float) Math.sin(a) * stickR, edge);
        }
    }

    /**
     * The label is centred by the shared text paint's alignment, so callers leave it at CENTER
     * before calling.
     */
    private void drawPill(Canvas canvas, RectF r, String label, boolean highlight) {
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(alpha(highlight ? 0xc08c1414 : 0xa00b0b0b, 1f));
        canvas.drawRect(r, fill);
        edge.setStrokeWidth(1.5f * density);
        edge.setColor(alpha(CREAM, 1f));
        brackets(canvas, r, 9 * density, edge);
        text.setTextSize(14 * density);
        text.setColor(alpha(0xfff5e6c0, 1f));
        canvas.drawText(label, r.centerX(), r.centerY() + 5 * density, text);
    }

    /**
     * It is drawn directly each frame and not cached: eight spokes from r to 1.35 r, with r at 32%
     * of the gear width.
     */
    private void drawGear(Canvas canvas) {
        float cx = gearRect.centerX(), cy = gearRect.centerY();
        float r = gearRect.width() * 0.32f;
        edge.setStrokeWidth(2.2f * density);
        edge.setColor(alpha(CREAM, 1f));
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4;
            canvas.drawLine(cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r,
                    cx + (float) Math.cos(a) * r * 1.35f, cy + (float) Math.sin(a) * r * 1.35f, edge);
        }
        canvas.drawCircle(cx, cy, r, edge);
        canvas.drawCircle(cx, cy, r * 0.4f, edge);
    }

    // Frame rate, frame time and memory, as the native side reports them.
    private void drawPerf(Canvas canvas) {
        float fps, ms;
        int mb;
        // Without the native library the readout is skipped for this frame.
        try {
            fps = nativeFps();
            ms = nativeFrameMs();
            mb = nativeMemoryMiB();
        } catch (UnsatisfiedLinkError e) {
            return;
        }
        String s = String.format("%.0f FPS  %.1f MS  %d MB", fps, ms, mb);
        text.setTextSize(13 * density);
        text.setTextAlign(Paint.Align.LEFT);
        // 50 FPS and above draws green, 28 up to 50 amber, and below 28 red.
        text.setColor(fps >= 50 ? 0xff7dff7a : fps >= 28 ? 0xffffd060 : 0xffff5a4a);
        canvas.drawText(s, 16 * density, 74 * density, text);
        // The alignment is reset to CENTER because other drawing code relies on it.
        text.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Besides drawing, this lays out every rectangle that panelTap tests, so the panel must be
     * drawn before a tap can hit anything in it.
     */
    private void drawPanel(Canvas canvas) {
        canvas.drawColor(0x99000000);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(0xf00b0b0b);
        canvas.drawRect(panel, fill);
        edge.setStrokeWidth(3 * density);
        edge.setColor(0x60e6dcc6);
        canvas.drawRect(panel, edge);
        edge.setStrokeWidth(2 * density);
        edge.setColor(CREAM);
        brackets(canvas, panel, 22 * density, edge);

        float pad = 22 * density;
        text.setTextSize(20 * density);
        text.setColor(CREAM);
        canvas.drawText(tr("НАСТРОЙКИ"), panel.centerX(), panel.top + 36 * density, text);

        // the credit on the left, the support and log links on the right
        text.setTextSize(11 * density);
        text.setColor(0xffa09880);
        text.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("Mafia II Android port by Example Dev", panel.left + pad, panel.top + 34 * density, text);
        text.setTextAlign(Paint.Align.RIGHT);
        text.setColor(0xffffc04d);
        String support = tr("Поддержать на Patreon");
        canvas.drawText(support, panel.right - pad, panel.top + 34 * density, text);
        // The support link's measured width places the logs link 20 dp to its left, and both hit
        // rectangles are padded by 8 dp.
        float sw = text.measureText(support);
        supportRect.set(panel.right - pad - sw - 8 * density, panel.top + 14 * density,
                panel.right - pad + 8 * density, panel.top + 44 * density);
        text.setColor(0xccffffff);
        String logs = tr("Отправить логи");
        float lx = panel.right - pad - sw - 28 * density;
        canvas.drawText(logs, lx, panel.top + 34 * density, text);
        logsRect.set(lx - text.measureText(logs) - 8 * density, panel.top + 14 * density,
                lx + 8 * density, panel.top + 44 * density);
        text.setTextAlign(Paint.Align.CENTER);

        text.setTextSize(14 * density);
        float tabTop = panel.top + 50 * density, tabH = 32 * density;
        // The tabs split the panel's inner width equally; with four tabs each gets a quarter.
        float tabW = (panel.width() - pad * 2) / TABS.length;
        for (int t = 0; t < TABS.length; t++) {
            RectF r = new RectF(panel.left + pad + t * tabW, tabTop,
                    panel.left + pad + (t + 1) * tabW, tabTop + tabH);
            tabRects[t] = r;
            boolean sel = t == panelTab;
            text.setColor(sel ? 0xffffffff : 0xffa09880);
            canvas.drawText(tr(TAB_NAMES[t]), r.centerX(), r.centerY() + 5 * density, text);
            edge.setStrokeWidth(sel ? 2.5f * density : 0.6f * density);
            edge.setColor(sel ? CREAM : 0x40e6dcc6);
            canvas.drawLine(r.left + 4 * density, r.bottom, r.right - 4 * density, r.bottom, edge);
        }

        // The tab's settings in two columns.
        int[] items = TABS[panelTab];
        // Items fill columns top to bottom. The Controls tab's nine items give five rows, five on
        // the left and four on the right; the two-item tab still uses two rows in one column.
        int rows = Math.max(2, (items.length + 1) / 2);
        float top = tabTop + tabH + 8 * density;
        // The rows must end above the bottom pill row, 70 dp above the panel bottom.
        float bottomReserve = panel.bottom - 36 * density - 34 * density; // rows' lower limit
        // Row height is capped at 52 dp and shrinks when a tab has more rows than fit.
        float rowH = Math.min(52 * density, (bottomReserve - top) / rows);
        float colW = (panel.width() - pad * 3) / 2;
        // One empty rectangle per setting is created each draw, and only the shown tab's entries
        // are then filled in.
        leftArrows.clear();
        rightArrows.clear();
        for (int i = 0; i < settings.length; i++) {
            leftArrows.add(new RectF());
            rightArrows.add(new RectF());
        }
        // The driver setting shows whether a custom driver is installed.
        File custom = getContext() instanceof GameActivity
                ? ((GameActivity) getContext()).customDriver() : null;
        // The driver entry is recomputed from the file each draw, so it matches what exists on
        // disk.
        settings[22].index = custom == null ? 0 : 1;
        text.setTextSize(Math.min(16 * density, rowH * 0.42f));
        for (int n = 0; n < items.length; n++) {
            int i = items[n];
            Setting s = settings[i];
            int col = n / rows, row = n % rows;
            float x0 = panel.left + pad + col * (colW + pad);
            float x1 = x0 + colW, midY = top + row * rowH + rowH / 2;
            text.setTextAlign(Paint.Align.LEFT);
            text.setColor(0xfff0e4c8);
            // An asterisk marks settings that apply after a restart; the FPS limit is applied live
            // and has none.
            canvas.drawText(tr(s.label) + (s.engine && !s.key.equals("fps_limit") ? " *" : ""), x0, midY + 5 * density, text);
            float valueX = x1 - 62 * density;
            // The arrow hit areas span the full row height, each 32 dp wide on either side of the
            // value.
            RectF lb = new RectF(valueX - 64 * density, midY - rowH / 2, valueX - 32 * density, midY + rowH / 2);
            RectF rb = new RectF(valueX + 32 * density, midY - rowH / 2, valueX + 64 * density, midY + rowH / 2);
            leftArrows.set(i, lb);
            rightArrows.set(i, rb);
            text.setTextAlign(Paint.Align.CENTER);
            text.setColor(CREAM);
            canvas.drawText("\u2039", lb.centerX(), midY + 6 * density, text);
            canvas.drawText("\u203a", rb.centerX(), midY + 6 * density, text);
            text.setColor(0xffffffff);
            // The value is shrunk to fit between the arrows.
            String val = tr(s.names[s.index]);
            float vs = text.getTextSize(), cap = 60 * density;
            float vw = text.measureText(val);
            // For example, with a 60 dp cap and a value 90 dp wide, the text size is scaled by
            // 60/90 for this value only and then restored.
            if (vw > cap) text.setTextSize(vs * cap / vw);
            canvas.drawText(val, valueX, midY + 5 * density, text);
            text.setTextSize(vs);
            edge.setStrokeWidth(0.6f * density);
            edge.setColor(0x40e6dcc6);
            canvas.drawLine(x0, rb.bottom, x1, rb.bottom, edge);
        }
        // Notes on the driver and renderer settings, below the grid.
        if (panelTab == 3) {
            text.setTextAlign(Paint.Align.LEFT);
            text.setTextSize(12 * density);
            text.setColor(0xffa09880);
            float y = top + rows * rowH + 18 * density;
            canvas.drawText(tr("Свой драйвер: файл .so или .zip (PanVK для Mali, Turnip для Adreno)"),
                    panel.left + pad, y, text);
            canvas.drawText(tr("Рендер «Для старых GPU»: если игра не запускается или картинка с мусором; Авто выбирает сам"),
                    panel.left + pad, y + 18 * density, text);
        }

        text.setTextAlign(Paint.Align.CENTER);
        float by = panel.bottom - 36 * density;
        float bw = 150 * density, gap = 12 * density;
        float mid = panel.centerX();
        // The layout, restart and close pills sit side by side, 150 dp wide and 12 dp apart,
        // around the panel centre.
        layoutRect.set(mid - bw * 1.5f - gap, by - 18 * density, mid - bw * 0.5f - gap, by + 18 * density);
        drawPill(canvas, layoutRect, tr("РАСКЛАДКА"), false);
        closeRect.set(mid + bw * 0.5f + gap, by - 18 * density, mid + bw * 1.5f + gap, by + 18 * density);
        drawPill(canvas, closeRect, tr("ЗАКРЫТЬ"), false);

        // The restart rectangle is always laid out, but it is drawn as a pill and accepted by
        // panelTap only when a restart is pending.
        restartRect.set(mid - bw * 0.5f, by - 18 * density, mid + bw * 0.5f, by + 18 * density);
        if (restartNeeded) {
            drawPill(canvas, restartRect, tr("ПЕРЕЗАПУСК"), true);
            return;
        }
        text.setTextSize(11 * density);
        text.setColor(0xffa09880);
        canvas.drawText(tr("* после перезапуска"), restartRect.centerX(), by + 4 * density, text);
    }

    /**
     * The editor draws its own stick and buttons instead of the normal frame, so no gear, mode
     * pill or panel appears while editing.
     */
    private void drawEditor(Canvas canvas) {
        canvas.drawColor(0x66000000);
        drawStick(canvas);
        // While editing, visible() also shows the More and weapon buttons of the current set, so
        // they can be moved.
        for (Button b : buttons) if (visible(b)) drawButton(canvas, b);

        float cx = getWidth() * 0.38f;
        float top = 16 * density;
        text.setTextSize(15 * density);
        text.setColor(0xfff5e6c0);
        canvas.drawText(tr("Перетаскивайте кнопки и стик, нажмите на кнопку, чтобы изменить её размер"),
                cx, top + 70 * density, text);

        resetRect.set(cx - 162 * density, top, cx - 12 * density, top + 38 * density);
        doneRect.set(cx + 12 * density, top, cx + 162 * density, top + 38 * density);
        drawPill(canvas, resetRect, tr("СБРОС"), false);
        drawPill(canvas, doneRect, tr("ГОТОВО"), true);

        // With nothing selected the size pills are emptied, so a tap there falls through to the
        // elements underneath.
        if (selected == null && !selectedStick) {
            smallerRect.setEmpty();
            biggerRect.setEmpty();
            return;
        }

        // ring around the selected element
        float markX = selected != null ? selected.cx : stickHomeX;
        float markY = selected != null ? selected.cy : stickHomeY;
        float markR = selected != null ? selected.r : stickR;
        edge.setStrokeWidth(2.5f * density);
        edge.setColor(0xffffffff);
        canvas.drawCircle(markX, markY, markR + 6 * density, edge);

        float y2 = top + 96 * density;
        float cur = selected != null ? selected.size : stickSize;
        smallerRect.set(cx - 150 * density, y2, cx - 60 * density, y2 + 38 * density);
        biggerRect.set(cx + 60 * density, y2, cx + 150 * density, y2 + 38 * density);
        drawPill(canvas, smallerRect, "\u2212", false);
        drawPill(canvas, biggerRect, "+", false);
        text.setTextSize(15 * density);
        text.setColor(0xfff5e6c0);
        // For example, size 1.2 shows "120%" after the element's translated label.
        canvas.drawText(tr(selected != null ? selected.label : "СТИК") + "  " + Math.round(cur * 100) + "%",
                cx, y2 + 25 * density, text);
    }

    /**
     * The screenshot poll and the device listener follow attachment. The listener registered in
     * the constructor is registered again here after any detach.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postDelayed(uiShotPoll, 1000);
        // Listens again after a detach; a second registration is ignored.
        InputManager im = (InputManager) getContext().getSystemService(Context.INPUT_SERVICE);
        if (im != null) im.registerInputDeviceListener(this, null);
        // The pad list is rescanned, because devices may have changed while the view was detached.
        updatePads();
    }

    /**
     * Both the screenshot poll and the device listener are stopped before the view detaches.
     */
    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(uiShotPoll);
        // The input listener would otherwise keep this view and its activity alive.
        InputManager im = (InputManager) getContext().getSystemService(Context.INPUT_SERVICE);
        if (im != null) im.unregisterInputDeviceListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * The mode pill, gear, FPS readout, stick and buttons are drawn first and the panel last, so
     * it covers them. The gear is drawn even when the controls are hidden.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (editing) {
            drawEditor(canvas);
            return;
        }
        boolean hidden = controlsHidden() || movieHidden();
        if (!hidden) drawPill(canvas, modeRect, tr(!gameMode ? "МЕНЮ"
                : inCar ? "АВТО" : "ИГРА"), gameMode);
        drawGear(canvas);
        if (showFps) drawPerf(canvas);

        // The stick is drawn only in the game, only when not hidden, and not while steering
        // buttons replace it.
        if (gameMode && !hidden && !steerHere()) drawStick(canvas);

        for (Button b : buttons) if (visible(b)) drawButton(canvas, b);

        if (panelOpen) drawPanel(canvas);
    }

    /**
     * These are implemented in the game's native library. Every call site except nativeSetFpsLimit
     * catches UnsatisfiedLinkError.
     */
    static native void nativeSetCameraMode(boolean on);
    static native void nativeSetFpsLimit(int fps);
    static native void nativeSetStick(boolean active, float x, float y);

    /**
     * This is read four times a second by pollState; its bits are the GAME_* constants.
     */
    static native int nativeGameState();

    static native float nativeFps();

    static native float nativeFrameMs();
    static native int nativeMemoryMiB();

    /**
     * One on-screen control: its fixed binding, default anchor and contexts, plus layout and touch
     * state that change at runtime.
     */
    private static final class Button {
        final String label;
        final String icon;
        final int keycode;
        /**
         * A key code of 0 together with a mouse button of 0 marks a panel-opening button.
         */
        final int mouseButton;      // SDL button mask, or 0 for a key
        final boolean fromRight;
        /**
         * The distance in dp from the right or left edge (per fromRight) to the centre; dy works
         * the same from the bottom or top.
         */
        final float dx;
        final boolean fromBottom;
        final float dy;
        /**
         * The radius in dp before the size setting and the edit-mode factor are applied.
         */
        final float sizeDp;
        final int ctx;
        /**
         * The radius in pixels, computed in layoutButtons.
         */
        float r;
        float cx, cy;
        float customX = -1, customY = -1;   // fraction of the screen, or -1 for the default
        float size = 1;                     // edit-mode scale factor
        /**
         * The id of the finger holding the button, or -1 when it is free.
         */
        int pointer = -1;
        /**
         * The press time in uptime milliseconds; release() compares against it to keep the input
         * down for at least MIN_HOLD_MS.
         */
        long downAt;
        float fx, fy;    // last position of the finger holding it

        Button(String label, String icon, int keycode, int mouseButton,
                boolean fromRight, float dx, boolean fromBottom, float dy, float sizeDp, int ctx) {
            this.label = label;
            this.icon = icon;
            this.keycode = keycode;
            this.mouseButton = mouseButton;
            this.fromRight = fromRight;
            this.dx = dx;
            this.fromBottom = fromBottom;
            this.dy = dy;
            this.sizeDp = sizeDp;
            this.ctx = ctx;
        }

        /**
         * The touch area is a circle whose radius is √1.25 ≈ 1.12 times the drawn radius. For r =
         * 100 px, a touch up to about 111.8 px from the centre still hits.
         */
        boolean hit(float x, float y) {
            float dx = x - cx, dy = y - cy;
            // A little larger than the drawn button.
            return dx * dx + dy * dy <= r * r * 1.25f;
        }
    }
}
