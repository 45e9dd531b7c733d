package a.h.a;

import android.app.Fragment;
import android.app.FragmentTransaction;

/**
 * Stand-in for androidx FragmentTransaction, handing on to the framework transaction.
 */
public class s {
    public final FragmentTransaction transaction;

    public s(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /** Op 2 replaces what the container holds; any other op adds the fragment to it. */
    public s a(int containerId, Fragment fragment, String tag, int op) {
        if (op == 2) {
            transaction.replace(containerId, fragment, tag);
        } else {
            transaction.add(containerId, fragment, tag);
        }
        return this;
    }

    /** Commits. */
    public int a() {
        return transaction.commit();
    }
}
