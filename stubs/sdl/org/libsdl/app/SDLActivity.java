// Stand-in for SDL2's Java activity (org.libsdl.app.SDLActivity), whose Java files are part of an
// app's sources and which no registry serves; its native side is the bridge into the game. Only
// the members the app calls: the libraries are logged, not loaded, and what the game would
// receive is logged under the tag "SDL".
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.Locale;

public class SDLActivity extends Activity {
    static final String TAG = "SDL";

    /// The native libraries to load, in order.
    protected String[] getLibraries() {
        return new String[]{"SDL2", "main"};
    }

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries()) Log.i(TAG, "loadLibrary " + library);
        FrameLayout layout = new FrameLayout(this);
        layout.addView(createSDLSurface(this));
        setContentView(layout);
    }

    public static void onNativeKeyDown(int keycode) {
        Log.i(TAG, "keyDown " + keycode);
    }

    public static void onNativeKeyUp(int keycode) {
        Log.i(TAG, "keyUp " + keycode);
    }

    public static void onNativeMouse(int button, int action, float x, float y, boolean relative) {
        Log.i(TAG, String.format(Locale.ROOT, "mouse %d %d %.1f %.1f %b", button, action, x, y, relative));
    }

    public static boolean setRelativeMouseEnabled(boolean enabled) {
        Log.i(TAG, "relativeMouse " + enabled);
        return true;
    }
}
