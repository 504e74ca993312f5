package com.evmetix.game;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.system.ErrnoException;
import android.system.Os;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

public class GameActivity extends SDLActivity {
    private TouchControls controls;

    /// SDL2, then the DXVK build (1.9 or regular), then the game; CPUs without atomics+lrcpc get main_v80 when it is shipped.
    @Override
    protected String[] getLibraries() {
        boolean hasV80 = new File(getApplicationInfo().nativeLibraryDir, "libmain_v80.so").exists();
        String dxvk = vulkan11Only() ? "dxvk_d3d9_19" : "dxvk_d3d9";
        // Libraries load in array order. main_v80 is used only when the CPU check fails and the
        // file is shipped; otherwise main is loaded.
        if (!modernCpu() && hasV80) return new String[]{"SDL2", dxvk, "main_v80"};
        return new String[]{"SDL2", dxvk, "main"};
    }

    /// Whether to load the DXVK 1.9 build; sets EVMETIX_DXVK19=1 when it does.
    private boolean vulkan11Only() {
        if (!new File(getApplicationInfo().nativeLibraryDir, "libdxvk_d3d9_19.so").exists()) return false;
        String version = iniValue("dxvk_version");
        /// dxvk_version=2 forces the regular build.
        if (version.equals("2")) return false;
        /// On Qualcomm (kgsl) devices only vulkan_driver=system may get the 1.9 build.
        if (new File("/dev/kgsl-3d0").exists() && !iniValue("vulkan_driver").equals("system")) return false;
        File externalDir = getExternalFilesDir(null);
        boolean auto = externalDir != null && new File(externalDir, "dxvk19_auto").exists();
        boolean manual = version.equals("19") || version.equals("1.9");
        /// Unless 1.9 is asked for in the ini, or auto-selected without a custom driver, use it only on
        /// non-Qualcomm devices without a custom driver whose Vulkan is 1.1 but not 1.3.
        if (!manual && (!auto || Os.getenv("EVMETIX_CUSTOM_DRIVER") != null)) {
            if (new File("/dev/kgsl-3d0").exists() || Os.getenv("EVMETIX_CUSTOM_DRIVER") != null) {
                return false;
            }
            PackageManager pm = getPackageManager();
            // 0x401000 is (1 << 22) | (1 << 12), which is Vulkan 1.1.0 in the standard packing.
            // The check passes when the device reports that version or later.
            boolean legacy = pm.hasSystemFeature("android.hardware.vulkan.version", 0x401000) /// 1.1
                    && !pm.hasSystemFeature("android.hardware.vulkan.version", 0x403000);     /// not 1.3
            if (!legacy) return false;
        }
        try {
            // The variable is set before returning true. If setenv fails, returning false sends
            // the loader to the regular build instead.
            Os.setenv("EVMETIX_DXVK19", "1", true);
            return true;
        } catch (ErrnoException e) {
            return false;
        }
    }

    /// True if /proc/cpuinfo has at least one Features line and every one lists both atomics and lrcpc.
    private static boolean modernCpu() {
        try (java.io.BufferedReader cpuinfo = new java.io.BufferedReader(new java.io.FileReader("/proc/cpuinfo"))) {
            int cores = 0;
            String line;
            while ((line = cpuinfo.readLine()) != null) {
                if (!line.startsWith("Features")) continue;
                // Takes the text after the colon and splits it on whitespace: "Features : fp asimd
                // atomics lrcpc" gives [fp, asimd, atomics, lrcpc].
                java.util.List<String> flags = java.util.Arrays.asList(line.substring(line.indexOf(':') + 1).trim().split("\\s+"));
                if (!flags.contains("atomics") || !flags.contains("lrcpc")) return false;
                cores++;
            }
            // No Features line at all, or an unreadable file, counts as not modern.
            return cores > 0;
        } catch (IOException e) {
            return false;
        }
    }

    /// One value from evmetix.ini in the external files dir, or "" if it is missing.
    private String iniValue(String key) {
        File dir = getExternalFilesDir(null);
        if (dir == null) return "";
        try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.FileReader(new File(dir, "evmetix.ini")))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // Everything from the first # or ; on is dropped, so "dxvk_version = 19 ; test"
                // yields "19". The first matching key wins, and a line starting with = is skipped.
                line = line.split("[#;]", 2)[0];
                int equals = line.indexOf('=');
                if (equals > 0 && line.substring(0, equals).trim().equals(key)) return line.substring(equals + 1).trim();
            }
        } catch (IOException ignored) {
        }
        return "";
    }

    private static final int PICK_DRIVER = 7;

    /// The first .so in driver/, or null if there is none.
    File customDriver() {
        File dir = getExternalFilesDir(null);
        // listFiles gives no order guarantee, so with several .so files the one returned depends
        // on the file system.
        File[] sos = dir == null ? null : new File(dir, "driver").listFiles((d, n) -> n.endsWith(".so"));
        return sos == null || sos.length == 0 ? null : sos[0];
    }

    /// System file picker; the chosen .so lands in driver/custom.so.
    void pickDriver() {
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        try {
            startActivityForResult(pick, PICK_DRIVER);
        } catch (ActivityNotFoundException noPicker) {
            Toast.makeText(this, "No file picker on this phone", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Ignores other requests, cancelled picks and results without a Uri.
        if (code != PICK_DRIVER || result != RESULT_OK || data == null || data.getData() == null) return;
        File dir = new File(getExternalFilesDir(null), "driver");
        dir.mkdirs();
        File dst = new File(dir, "custom.so");
        File tmp = new File(dir, "custom.tmp");
        boolean ok = false;
        try (InputStream raw = getContentResolver().openInputStream(data.getData());
             BufferedInputStream in = new BufferedInputStream(raw)) {
            // mark(4) with reset() rewinds after the first four bytes are checked, so the copy
            // below still starts at byte 0. If the first read returns fewer than four bytes, both
            // flags stay false and nothing is installed.
            in.mark(4);
            byte[] magic = new byte[4];
            /// Accept a raw ELF (the .so itself) or a .zip containing one.
            int magicRead = in.read(magic);
            in.reset();
            boolean zip = magicRead == 4 && magic[0] == 'P' && magic[1] == 'K';
            boolean elf = magicRead == 4 && magic[0] == 0x7f && magic[1] == 'E' && magic[2] == 'L' && magic[3] == 'F';
            InputStream source = null;
            if (zip) {
                java.util.zip.ZipInputStream archive = new java.util.zip.ZipInputStream(in);
                for (java.util.zip.ZipEntry entry; (entry = archive.getNextEntry()) != null; ) {
                    if (!entry.isDirectory() && entry.getName().endsWith(".so")) {
                        // The ZipInputStream now sits at the first .so entry. Reading it yields
                        // that entry's bytes up to its end, not the rest of the archive. Later .so
                        // entries are ignored.
                        source = archive;
                        break;
                    }
                }
            } else if (elf) {
                source = in;
            }
            if (source != null) {
                // The copy goes to custom.tmp first. That name does not end in .so, so
                // customDriver() never returns a half-written file.
                try (OutputStream out = new FileOutputStream(tmp)) {
                    for (byte[] buf = new byte[65536]; ; ) {
                        int read = source.read(buf);
                        if (read <= 0) break;
                        out.write(buf, 0, read);
                    }
                }
                // Removes the driver customDriver() would pick, which may be custom.so itself, so
                // the renamed file takes its place.
                File stale = customDriver();
                if (stale != null) stale.delete();
                ok = tmp.renameTo(dst);
            }
        } catch (IOException | SecurityException e) {
            ok = false;
        }
        // After a successful rename there is nothing left to delete. After any failure this
        // removes the partial copy.
        tmp.delete();
        if (ok && controls != null) /// Let the controls know the driver changed.
            controls.driverChanged();
        Toast.makeText(this, ok ? "GPU driver installed: restart the game to use it"
                : "Not a Vulkan driver (.so) or a .zip with one", Toast.LENGTH_LONG).show();
    }

    @Override
    protected SDLSurface createSDLSurface(Context context) {
        return new GameSurface(context);
    }

    @Override
    protected void onDestroy() {
        /// A finishing activity takes the whole process down with it.
        if (isFinishing()) android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }

    /// Prefer the display mode at the current resolution whose refresh rate is closest to 90 Hz when
    /// fps_limit is 2, else to 60 Hz.
    private void pickRefreshRate() {
        @SuppressWarnings("deprecation")
        android.view.Display display = getWindowManager().getDefaultDisplay();
        if (display == null) return;
        int limit = getSharedPreferences("controls", MODE_PRIVATE).getInt("fps_limit", 0);
        // fps_limit 2 targets 90 Hz; any other value, including the default 0, targets 60 Hz.
        float want = limit == 2 ? 90f : 60f;
        android.view.Display.Mode cur = display.getMode();
        android.view.Display.Mode best = null;
        for (android.view.Display.Mode m : display.getSupportedModes()) {
            // Only modes at the current physical size count, so a rate change never switches
            // resolution. Because the test is strict, the earlier mode wins a tie. With 60, 90 and
            // 120 Hz and a 90 Hz target, 90 wins.
            if (m.getPhysicalWidth() != cur.getPhysicalWidth() || m.getPhysicalHeight() != cur.getPhysicalHeight()) continue;
            if (best == null || Math.abs(m.getRefreshRate() - want) < Math.abs(best.getRefreshRate() - want)) best = m;
        }
        if (best != null) {
            android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.preferredDisplayModeId = best.getModeId();
            getWindow().setAttributes(lp);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /// Hand the native side its library dir, credit line, data dir and custom driver, if any.
        try {
            Os.setenv("EVMETIX_NATIVE_LIB_DIR", getApplicationInfo().nativeLibraryDir, true);
            Os.setenv("EVMETIX_CREDIT", "Mafia II Android port by ExampleDev", true);
            File ext = getExternalFilesDir(null);
            if (ext != null) Os.setenv("EVMETIX_DATA_DIR", ext.getAbsolutePath(), true);
            File driver = customDriver();
            if (driver != null) Os.setenv("EVMETIX_CUSTOM_DRIVER", driver.getAbsolutePath(), true);
        } catch (ErrnoException ignored) {
        }
        super.onCreate(savedInstanceState);
        /// Keep the screen on while the game runs.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        pickRefreshRate();
        /// The on-screen controls are an overlay on top of the game's content view.
        addContentView(controls = new TouchControls(this),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        /// Credit: a toast plus a faint persistent watermark at the top of the screen.
        Toast.makeText(this, "Mafia II Android port by ExampleDev",
                Toast.LENGTH_LONG).show();
        android.widget.TextView credit = new android.widget.TextView(this);
        credit.setText("Mafia II Android port by ExampleDev");
        credit.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 8);
        // Alpha 0x99 is 153 of 255, about 60% opaque white.
        credit.setTextColor(0x99FFFFFF);
        credit.setShadowLayer(3, 1, 1, 0xCC000000);
        credit.setClickable(false);
        credit.setFocusable(false);
        // Converts 6 dp to pixels: density 2.75 gives 16 px after truncation.
        int pad = (int) (getResources().getDisplayMetrics().density * 6);
        credit.setPadding(pad, pad, pad, pad);
        addContentView(credit, new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL));
    }

    @Override
    public void onBackPressed() {
        /// Back is sent to the game as Escape.
        SDLActivity.onNativeKeyDown(KeyEvent.KEYCODE_ESCAPE);
        SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_ESCAPE);
    }
}
