package a.e.e;

import android.content.Context;

/**
 * Stand-in for androidx ContextCompat, handing on to the framework permission check.
 */
public class a_2 {
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
