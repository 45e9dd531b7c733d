/*
 * Robolectric tests of the app's screens. They launch MainActivity through the launcher intent,
 * edit settings in SettingsActivity and check that MainActivity's config picks them up after
 * resuming, and check that the activity finishes when camera permission is denied. Activities are
 * built through Robolectric controllers, and the main looper is idled by hand wherever a dialog
 * has to appear or go away.
 */
package com.ralnovan.bbtracecodeinfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void launcherStartsMainActivityWithItsScreen() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.ralnovan.bbtracecodeinfo");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertNotNull(activity.cameraView);
        assertNotNull(activity.overlayView);
        assertNotNull(activity.findViewById(R.id.btnSettings));
        // The status icon starts out as the disconnected drawable. getCurrent resolves a container
        // drawable to the drawable actually shown.
        assertEquals(R.drawable.ic_signal_wifi_off_white_24dp,
                shadowOf(activity.statusIcon.getDrawable().getCurrent()).getCreatedFromResId());
    }

    @Test
    public void settingsTakeNumbersAndReachConfigOnResume() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.btnSettings).performClick();
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        // Pausing and stopping the main activity here matches it going to the background while
        // settings are open, so that resuming it later runs onResume again.
        main.pause().stop();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        assertTrue((settings.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        SettingsActivity.NumericSettingsFragment fragment = (SettingsActivity.NumericSettingsFragment)
                settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        String[] keys = {settings.getString(R.string.prefkey_ip), settings.getString(R.string.prefkey_port),
                settings.getString(R.string.prefkey_site), settings.getString(R.string.prefkey_infolang)};
        String[] values = {"127.0.0.1", "4711", "7", "DE"};
        for (int i = 0; i < keys.length; ++i) {
            EditTextPreference preference = fragment.findPreference(keys[i]);
            // Only port (index 1) and site (index 2) are checked for a number-only input field.
            // The ip and language values are set without opening their dialogs.
            if (i == 1 || i == 2) {
                fragment.onDisplayPreferenceDialog(preference);
                // Idling lets the fragment transaction that shows the dialog run before the dialog
                // is looked up by tag, which is the tag the androidx preference fragment uses for
                // its dialogs.
                shadowOf(Looper.getMainLooper()).idle();
                DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager()
                        .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
                EditText field = dialog.getDialog().findViewById(android.R.id.edit);
                assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType());
                dialog.dismiss();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // EditTextPreference stores the text in shared preferences, where MainActivity reads
            // it back on resume.
            preference.setText(values[i]);
        }

        // The values were stored as text, yet port and site must come back in config as the ints
        // 4711 and 7.
        MainActivity activity = main.restart().start().resume().get();
        assertEquals("127.0.0.1", activity.config.ip);
        assertEquals(4711, activity.config.port);
        assertEquals(7, activity.config.siteId);
        assertEquals("DE", activity.config.infoLang);
        main.pause();
    }

    @Test
    public void deniedCameraFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The request code is taken from the shadow so that the answer matches the request the
        // activity actually made.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }
}
