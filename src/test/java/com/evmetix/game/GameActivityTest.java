/*
 * Robolectric tests of GameActivity's startup and panel actions. They check which native libraries
 * it asks SDL to load, which environment variables it sets, how the GPU driver row installs or
 * deletes a picked file, and how the logs button builds and shares a zip. Each test prepares
 * files, preferences or shipped libraries before calling start(), because the activity reads them
 * while it starts. Results are read back from the SDL log, the process environment, toasts and
 * started intents.
 */
package com.evmetix.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.system.Os;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class GameActivityTest extends GameTestBase {
    /**
     * Toast text expected when a picked file is neither an ELF library nor a zip holding a .so.
     */
    static final String DRIVER_REFUSED = "Not a Vulkan driver (.so) or a .zip with one";

    @Test
    public void startKeepsScreenOnAndLaysControlsAndCreditOverSdl() {
        start();
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ViewGroup content = game.findViewById(android.R.id.content);
        // The SDL surface sits inside the first content child, the touch controls come second and
        // the credit text view third, on top; the same credit is also shown as a toast.
        assertTrue(find(content.getChildAt(0), GameSurface.class) != null);
        assertSame(controls, content.getChildAt(1));
        assertEquals("Mafia II Android port by ExampleDev", ((TextView) content.getChildAt(2)).getText().toString());
        assertEquals("Mafia II Android port by ExampleDev", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshRateIs90HzForFpsLimitIndex2Else60() {
        Display.Mode cur = app().getSystemService(WindowManager.class).getDefaultDisplay().getMode();
        int w = cur.getPhysicalWidth(), h = cur.getPhysicalHeight();
        // Four modes: three at full size (60, 90 and 120 Hz) and a half-size 90 Hz one, which must
        // not be chosen even though its rate matches.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(11, w, h, 60),
                new Display.Mode(12, w, h, 90), new Display.Mode(13, w, h, 120), new Display.Mode(14, w / 2, h / 2, 90));
        // Index 2 yields the full-size 90 Hz mode 12 and index 3 the 60 Hz mode 11; the 120 Hz
        // mode is never preferred here.
        pref("fps_limit", 2);
        assertEquals(12, start().getWindow().getAttributes().preferredDisplayModeId);
        pref("fps_limit", 3);
        assertEquals(11, start().getWindow().getAttributes().preferredDisplayModeId);
    }

    /// The libraries SDL was handed, in order.
    static List<String> libraries() {
        List<String> out = new ArrayList<>();
        // The SDL shadow logs each load as "loadLibrary <name>"; the prefix is 12 characters, so
        // substring(12) leaves the bare name, e.g. "dxvk_d3d9".
        for (String m : sdl()) if (m.startsWith("loadLibrary ")) out.add(m.substring(12));
        return out;
    }

    static void ship(String... libraries) throws Exception {
        // Points nativeLibraryDir at a cache folder and writes each named file there holding only
        // the ELF magic, so the activity sees which builds exist; called with no arguments, the
        // folder holds none.
        File dir = new File(app().getCacheDir(), "lib");
        app().getApplicationInfo().nativeLibraryDir = dir.getPath();
        for (String library : libraries) write(new File(dir, library), "\177ELF");
    }

    @Test
    public void dxvkVersionInTheIniPicksTheBuild() throws Exception {
        ship("libdxvk_d3d9_19.so");
        // Each pair is the ini text and the middle library expected. A trailing ; comment is
        // ignored, 1.9 counts as 19 and a # line is skipped. The first dxvk_version line wins, and
        // a line with no key is passed over.
        String[][] cases = {
                {"dxvk_version = 19 ; test", "dxvk_d3d9_19"}, {"dxvk_version=1.9", "dxvk_d3d9_19"},
                {"dxvk_version = 2", "dxvk_d3d9"}, {"# dxvk_version = 19", "dxvk_d3d9"},
                {"dxvk_version = 2\ndxvk_version = 19", "dxvk_d3d9"}, {"= 19\ndxvk_version = 19", "dxvk_d3d9_19"},
        };
        for (String[] c : cases) {
            write(ext("evmetix.ini"), c[0]);
            // start() builds a fresh activity each time, so every case rereads the ini.
            start();
            assertEquals(c[0], Arrays.asList("SDL2", c[1], "main"), libraries());
        }
    }

    @Test
    public void dxvk19AskedForButNotShippedGivesTheRegularBuild() throws Exception {
        // Nothing is shipped, so the request for 19 falls back to the regular build and the flag
        // variable stays unset.
        ship();
        write(ext("evmetix.ini"), "dxvk_version = 19");
        start();
        assertEquals(Arrays.asList("SDL2", "dxvk_d3d9", "main"), libraries());
        assertNull(Os.getenv("EVMETIX_DXVK19"));
    }

    @Test
    public void dxvk19AutoPicksTheOldBuildWithoutACustomDriver() throws Exception {
        ship("libdxvk_d3d9_19.so");
        // The empty dxvk19_auto marker alone selects the _19 build and sets EVMETIX_DXVK19 to 1.
        write(ext("dxvk19_auto"), "");
        start();
        assertEquals(Arrays.asList("SDL2", "dxvk_d3d9_19", "main"), libraries());
        assertEquals("1", Os.getenv("EVMETIX_DXVK19"));
    }

    @Test
    public void anInstalledDriverIsHandedOnAndKeepsDxvk19AutoAway() throws Exception {
        ship("libdxvk_d3d9_19.so");
        write(ext("dxvk19_auto"), "");
        // A driver file under driver/ wins over the marker: the regular build loads and the
        // driver's absolute path is passed in EVMETIX_CUSTOM_DRIVER.
        File driver = write(ext("driver/turnip.so"), "\177ELF");
        start();
        assertEquals(Arrays.asList("SDL2", "dxvk_d3d9", "main"), libraries());
        assertEquals(driver.getAbsolutePath(), Os.getenv("EVMETIX_CUSTOM_DRIVER"));
    }

    /// Opens the driver row, checks it starts the document picker, and answers with these bytes.
    void pickDriver(byte[] bytes) throws Exception {
        start();
        openPanel();
        panelTab(3);
        // Tab 3, row 22: the right arrow must launch ACTION_OPEN_DOCUMENT for a result.
        arrow(22, true);
        Intent pick = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        File chosen = new File(app().getCacheDir(), "chosen");
        Files.write(chosen.toPath(), bytes);
        // The result is fed back through the same intent, so its request code matches, with a
        // file: Uri to the chosen bytes.
        shadowOf(game).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
    }

    @Test
    public void driverRowInstallsARawElfAndOffersRestart() throws Exception {
        // The bytes start with the ELF magic, so they are copied byte for byte to
        // driver/custom.so.
        byte[] elf = {0x7f, 'E', 'L', 'F', 2, 1, 1};
        pickDriver(elf);
        assertArrayEquals(elf, Files.readAllBytes(ext("driver/custom.so").toPath()));
        // restartNeeded is read by reflection; it must turn true once a driver is installed.
        assertEquals(true, field(controls, "restartNeeded"));
        assertEquals("GPU driver installed: restart the game to use it", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void driverRowInstallsTheFirstSoOfAZip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The readme comes first and is skipped; of the two .so entries only the first, inside
            // a subfolder, is installed.
            for (String[] e : new String[][]{{"readme.txt", "hi"}, {"lib/vulkan.turnip.so", "first"}, {"b.so", "second"}}) {
                zip.putNextEntry(new ZipEntry(e[0]));
                zip.write(e[1].getBytes());
            }
        }
        pickDriver(bytes.toByteArray());
        assertEquals("first", read(ext("driver/custom.so")));
    }

    @Test
    public void driverRowRefusesAnythingElse() throws Exception {
        pickDriver("not a driver".getBytes());
        assertFalse(ext("driver/custom.so").exists());
        // After a refusal neither the final file nor custom.tmp may remain.
        assertFalse(ext("driver/custom.tmp").exists());
        assertEquals(DRIVER_REFUSED, ShadowToast.getTextOfLatestToast());
        assertEquals(false, field(controls, "restartNeeded"));
    }

    @Test
    public void cancelledPicksAndOtherRequestsDoNothing() throws Exception {
        start();
        Intent data = new Intent().setData(Uri.fromFile(write(new File(app().getCacheDir(), "x.so"), "\177ELF")));
        // Request code 7 with RESULT_CANCELED and request code 8 with RESULT_OK both leave the
        // driver uninstalled; the latest toast is still the credit from start.
        game.onActivityResult(7, Activity.RESULT_CANCELED, data);
        game.onActivityResult(8, Activity.RESULT_OK, data);
        assertFalse(ext("driver/custom.so").exists());
        assertEquals("Mafia II Android port by ExampleDev", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void driverRowDeletesAnInstalledDriver() throws Exception {
        File driver = write(ext("driver/custom.so"), "\177ELF");
        start();
        openPanel();
        panelTab(3);
        // The left arrow on the driver row deletes the installed file and must not open the
        // picker.
        arrow(22, false);
        assertFalse(driver.exists());
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    @Test
    public void backSendsEscapeToTheGame() {
        start();
        // Clears the startup messages so only the back press's events remain.
        sdl();
        game.onBackPressed();
        // Back reaches the game as one full Escape press and release.
        assertEquals(keys(KeyEvent.KEYCODE_ESCAPE), sdl());
    }

    @Test
    public void supportLinkOpensTheSupportPage() {
        start();
        openPanel();
        // supportRect is read from the controls by reflection and tapped at its centre.
        tap(rect("supportRect"));
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.patreon.com/ExampleDev", view.getDataString());
    }

    @Test
    public void sendLogsZipsWhatExistsAndSharesItReadOnly() throws Exception {
        write(ext("evmetix.ini"), "fps_limit = 30");
        write(ext("mafia2-native.log"), "log");
        write(ext("userdata/2K Games/Mafia II/Saves/videoconfig.cfg"), "cfg");
        start();
        openPanel();
        tap(rect("logsRect"));
        Intent chooser = null;
        // The tap does not start the chooser at once, so the loop runs the main looper every 50
        // ms, up to 100 times, until it appears.
        for (int i = 0; i < 100 && (chooser = shadowOf(game).getNextStartedActivity()) == null; i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The app's content provider serves the zip under one fixed name.
        assertEquals("content://com.evmetix.game.logs/mafia2-logs.zip", uri.toString());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        List<String> names = new ArrayList<>();
        String device = null;
        try (ZipInputStream zip = new ZipInputStream(game.getContentResolver().openInputStream(uri))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                names.add(e.getName());
                if (e.getName().equals("device.txt")) device = new String(zip.readAllBytes(), "UTF-8");
            }
        }
        // Only files that exist go in, in this order, with device.txt added last; videoconfig.cfg
        // is stored under its bare name, without its folder path.
        assertEquals(Arrays.asList("mafia2-native.log", "evmetix.ini", "videoconfig.cfg", "device.txt"), names);
        assertTrue(device, device.endsWith("\napp 1.0\n"));
        // The provider answers an OpenableColumns query with the name and the cache file's current
        // length.
        try (Cursor c = game.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("mafia2-logs.zip", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(new File(game.getCacheDir(), "mafia2-logs.zip").length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        // Opening in rw mode must fail with an IOException, either at open or at write; reaching
        // fail means the file was writable.
        try (ParcelFileDescriptor fd = game.getContentResolver().openFileDescriptor(uri, "rw");
             FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
            out.write(1);
            fail("served for writing");
        } catch (IOException expected) {
        }
        try {
            // Any name other than the zip's is refused with FileNotFoundException.
            game.getContentResolver().openFileDescriptor(Uri.parse("content://com.evmetix.game.logs/other.zip"), "r");
            fail("served another name");
        } catch (FileNotFoundException expected) {
        }
    }
}
