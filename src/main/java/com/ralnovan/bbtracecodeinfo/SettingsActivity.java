/*
 * Hosts the settings screen. onCreate puts a preference fragment into the settings container and
 * turns on the action bar's up button. The fragment loads the preferences from XML and sets a
 * digits-only keyboard on the port and site fields. The values are still stored as strings, and
 * MainActivity parses them with Integer.parseInt.
 */
package com.ralnovan.bbtracecodeinfo;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        // Show the settings fragment in the settings container
        FragmentTransaction fts = getSupportFragmentManager().beginTransaction();
        // Replace, not add, so the container never holds two copies of the fragment.
        fts.replace(R.id.settings, new NumericSettingsFragment(), null);
        fts.commit();

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }


    public static class NumericSettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
            ((EditTextPreference) findPreference(getString(R.string.prefkey_port)))
                    .setOnBindEditTextListener(NumericSettingsFragment::setNumericInput);
            ((EditTextPreference) findPreference(getString(R.string.prefkey_site)))
                    .setOnBindEditTextListener(NumericSettingsFragment::makeNumeric);
        }

        public static void setNumericInput(EditText txt) {
            // TYPE_CLASS_NUMBER without extra flags allows neither a sign nor a decimal point.
            txt.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        public static void makeNumeric(EditText txt) {
            // Does the same as setNumericInput; it is used for the site field.
            txt.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }
}
