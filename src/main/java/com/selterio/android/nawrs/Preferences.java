package com.selterio.android.nawrs;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.selterio.R;

// The settings screen; every value goes to the default shared preferences.
public class Preferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
