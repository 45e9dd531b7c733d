package a.b.k;

import android.app.ActionBar;
import android.app.Activity;

/**
 * Stand-in for androidx AppCompatActivity: a framework Activity with the members the app calls.
 */
public class l extends Activity {
    /** The fragment manager. */
    public a.h.a.i g() {
        return new a.h.a.i(getFragmentManager());
    }

    /** The action bar, or null where the theme has none. */
    public a_2 l() {
        ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new a_2(actionBar);
    }
}
