package a.l;

import android.preference.PreferenceFragment;

/**
 * Stand-in for androidx PreferenceFragmentCompat: the framework preference fragment, which saves
 * to the default shared preferences.
 */
public abstract class f extends PreferenceFragment {
}
