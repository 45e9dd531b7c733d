package com.ralnovan.bbtracecodeinfo;

import a.b.k.l;
import a.h.a.s;
import a.l.f;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.widget.EditText;

public class SettingsActivity extends l {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        // Show the settings fragment in the settings container
        s fts = g().a();
        fts.a(R.id.settings, new NumericSettingsFragment(), null, 2);
        fts.a();

        a.b.k.a_2 ab = l();
        if (ab != null) {
            ab.c(true);
        }
    }


    /**
     * Both helpers restrict an EditText to unsigned whole numbers, the only form Integer.parseInt
     * accepts for the port and site values read in MainActivity.
     */
    public static class NumericSettingsFragment extends f {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            setNumericInput(((EditTextPreference) findPreference(getString(R.string.prefkey_port))).getEditText());
            makeNumeric(((EditTextPreference) findPreference(getString(R.string.prefkey_site))).getEditText());
        }

        public static void setNumericInput(EditText txt) {
            txt.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        public static void makeNumeric(EditText txt) {
            txt.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }
}
