package a.e.d;

import android.app.Activity;

/**
 * Stand-in for androidx ActivityCompat, handing on to the framework permission request.
 */
public class a_2 {
    /** Asks for the permissions; the answer comes to the activity's onRequestPermissionsResult. */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public interface b_2 {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
