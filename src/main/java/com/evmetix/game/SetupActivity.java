/*
 * Launches the game: onCreate starts GameActivity and finishes at once, so the launcher never
 * shows. openSupport sends a view intent for the support page and shows a toast when no app can
 * open it.
 */
package com.evmetix.game;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/// The launcher: starts the game and steps aside.
public class SetupActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, GameActivity.class));
        // Finishing here keeps the launcher out of the back stack, so leaving the game does not
        // land on it.
        finish();
    }

    /// The support page, in a browser.
    static void openSupport(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.patreon.com/ExampleDev")));
        } catch (ActivityNotFoundException noBrowser) {
            Toast.makeText(context, "No browser on this phone", Toast.LENGTH_LONG).show();
        }
    }
}
