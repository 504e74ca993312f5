package org.lorvolin.evmetix;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import io.avm.r7.s;

public final class Entry {

    private static boolean toastShown;
    private static boolean bannerStarted;

    /**
     * Shows the toast and starts the update check, each only once per
     * process. Failures in the update check are logged and ignored.
     */
    public static void onVisible(Activity activity) {
        // The flags are static, so later calls in the same process skip both steps.
        if (!toastShown) {
            Toast.makeText(activity, "MODSITE.EXAMPLE", Toast.LENGTH_LONG).show();
            toastShown = true;
        }
        if (!bannerStarted) {
            // Set before calling s.g so that a call which throws is not retried on later visits.
            bannerStarted = true;
            try {
                s.g(activity);
            } catch (Throwable t) {
                Log.w("AV-EVMETIX", "Update check unavailable", t);
            }
        }
    }
}
