package ru.taltenor.eksisandroidlab;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Print settings: the PrintPreferences keys, edited in the default shared preferences.
 */
public class GraphicSettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.activity_graphic_settings);
    }
}
