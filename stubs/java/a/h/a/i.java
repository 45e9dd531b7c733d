package a.h.a;

import android.app.FragmentManager;

/**
 * Stand-in for androidx FragmentManager, handing on to the framework fragment manager.
 */
public class i {
    public final FragmentManager manager;

    public i(FragmentManager manager) {
        this.manager = manager;
    }

    /** Begins a transaction. */
    public s a() {
        return new s(manager.beginTransaction());
    }
}
