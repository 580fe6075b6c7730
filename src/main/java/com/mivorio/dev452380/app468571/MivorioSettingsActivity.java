/*
 * Hosts the preferences fragment as the activity's whole content.
 */
package com.mivorio.dev452380.app468571;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/** Hosts MivorioPreferencesFragment, the settings screen opened from the launcher's menu. */
public class MivorioSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment itself, so this runs only on
        // a fresh start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new MivorioPreferencesFragment()).commit();
        }
    }
}
