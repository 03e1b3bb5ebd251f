package com.brivitec.aboutme;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings over the default shared preferences, which Preferences reads: the login preference
 * ("loginpref") that the login dialog follows at the next start.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
