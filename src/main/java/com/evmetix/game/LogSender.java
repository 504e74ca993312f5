/*
 * Zips the game's native logs, its ini, the video config, a logcat dump and a device summary into
 * one file in the cache dir, then offers it to other apps through a share chooser. send runs
 * collect on a worker thread and posts the chooser back to the main thread. The chooser carries a
 * content Uri built from AUTHORITY and ZIP, which this provider answers by opening the same cache
 * file read-only. Collection and serving share only that cache path, so each send overwrites the
 * previous zip.
 */
package com.evmetix.game;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/// Packs the game's logs into a zip in the cache dir and serves it to share targets by content Uri.
public class LogSender extends ContentProvider {
    /**
     * AUTHORITY and ZIP together make up the shared Uri; openFile checks only its last path
     * segment against ZIP.
     */
    static final String AUTHORITY = "com.evmetix.game.logs";
    static final String ZIP = "mafia2-logs.zip";

    /// Build the zip in the background and open the system share sheet.
    static void send(Context context) {
        // The toast is made on the calling thread, so send must be called from a thread with a
        // Looper, normally the main thread.
        Toast.makeText(context, "Собираю логи...", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                collect(context);
                Intent share = new Intent(Intent.ACTION_SEND).setType("application/zip")
                        .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + AUTHORITY + "/" + ZIP))
                        .putExtra(Intent.EXTRA_SUBJECT, "Mafia II Android logs").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                /// Put the uri on ClipData too so the read grant reaches the chosen app.
                share.setClipData(ClipData.newRawUri(ZIP, share.getParcelableExtra(Intent.EXTRA_STREAM)));
                /// Started from a plain context, so it needs NEW_TASK; posted to the main thread.
                Intent chooser = Intent.createChooser(share, "Отправить логи")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                new Handler(Looper.getMainLooper()).post(() -> {
                    try { context.startActivity(chooser); } catch (Exception e) { Toast.makeText(context, "Логи: " + e, Toast.LENGTH_LONG).show(); }
                });
            } catch (Exception e) {
                /// Show the failure rather than swallow it.
                String why = e + (e.getCause() != null ? " / " + e.getCause() : "");
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "Не удалось собрать логи: " + why, Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * A file that is missing, unreadable or fails mid-copy is logged and skipped, and a logcat
     * failure is handled the same way. Only a failure to open the output zip or to build
     * device.txt (such as the package lookup) escapes to the caller, who then shows it in a toast.
     */
    static File collect(Context context) throws Exception {
        File ext = context.getExternalFilesDir(null);
        File out = new File(context.getCacheDir(), ZIP);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
            for (String name : Arrays.asList("mafia2-native.log", "mafia2-native.prev.log", "app_process64_d3d9.log",
                    "evmetix.ini", "userdata/2K Games/Mafia II/Saves/videoconfig.cfg")) {
                File src = new File(ext, name);
                if (!src.isFile() || !src.canRead()) continue;
                try (InputStream in = new FileInputStream(src)) {
                    // The entry keeps only the base name, so the nested videoconfig.cfg is stored
                    // at the zip root.
                    zip.putNextEntry(new ZipEntry(src.getName()));
                    copy(in, zip);
                    zip.closeEntry();
                } catch (Exception e) {
                    Log.w("evmetix", "logs: " + name + ": " + e);
                }
            }
            try {
                // -d dumps the buffer and exits instead of following it, and -t keeps only the
                // last 40000 lines, so the read below ends.
                Process logcat = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "threadtime", "-t", "40000"});
                zip.putNextEntry(new ZipEntry("logcat.txt"));
                try (InputStream in = logcat.getInputStream()) {
                    copy(in, zip);
                }
                zip.closeEntry();
            } catch (Exception e) {
                Log.w("evmetix", "logs: logcat: " + e);
            }
            // device.txt has two lines: maker, model, Android release, API level, SoC or hardware
            // name and primary ABI, then the app's versionName.
            String info = Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                    + " (API " + Build.VERSION.SDK_INT + "), "
                    /// SOC_MODEL is API 31+.
                    + (Build.VERSION.SDK_INT >= 31 ? Build.SOC_MODEL : Build.HARDWARE) + ", " + Build.SUPPORTED_ABIS[0]
                    + "\n"
                    + "app " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + "\n";
            zip.putNextEntry(new ZipEntry("device.txt"));
            zip.write(info.getBytes("UTF-8"));
            zip.closeEntry();
        }
        return out;
    }

    /**
     * Stops at the first read that returns zero or less; it neither closes the streams nor ends
     * the zip entry, so callers do that.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        for (byte[] buf = new byte[65536]; ; ) {
            int n = in.read(buf);
            if (n <= 0) break;
            out.write(buf, 0, n);
        }
    }

    private File file() {
        return new File(getContext().getCacheDir(), ZIP);
    }

    @Override
    public String getType(Uri uri) {
        return "application/zip";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any other name gets FileNotFoundException, and the requested mode is ignored, so the
        // file is always opened read-only.
        if (!ZIP.equals(uri.getLastPathSegment())) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file(), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Share targets read the display name and size from here; the projection is ignored, and
        // File.length reports 0 if the zip has not been built yet.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{ZIP, file().length()});
        return cursor;
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up, since every path is derived from the context when it is needed.
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The provider is read-only: delete, update and insert change nothing.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }
}
