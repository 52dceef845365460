/*
 * Builds its screen in code: a single centred TextView with the app name from resources and, on
 * the next line, the version name from the package manager.
 */
package com.quavitro.adventisttranslator;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String version = "";
        // If the lookup fails, version stays empty and the screen shows only the name and a blank
        // second line.
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText(getString(R.string.app_name) + "\n" + version);
        setContentView(text);
    }
}
