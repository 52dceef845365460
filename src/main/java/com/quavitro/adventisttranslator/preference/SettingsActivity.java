package com.quavitro.adventisttranslator.preference;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.quavitro.adventisttranslator.R;

/**
 * The hidden settings screen, over the keys that Settings and the app read.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
