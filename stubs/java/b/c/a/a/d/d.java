package b.c.a.a.d;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for Play Services GoogleApiAvailability. The vision stand-ins are in the app, so the
 * services are always available.
 */
public class d {
    public static final d d_3 = new d();

    public int a(Context context) {
        return 0;
    }

    public Dialog a(Activity activity, int code, int requestCode, DialogInterface.OnCancelListener listener) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + code)
                .setOnCancelListener(listener)
                .create();
    }
}
