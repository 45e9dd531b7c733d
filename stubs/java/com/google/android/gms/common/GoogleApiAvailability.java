package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for Play Services GoogleApiAvailability. The vision stand-ins are in the app, so the
 * services are always available.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Always returns 0, meaning success, unlike Play Services, which checks the device and can
     * report an error code.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }

    public Dialog getErrorDialog(Activity activity, int code, int requestCode, DialogInterface.OnCancelListener listener) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + code)
                .setOnCancelListener(listener)
                .create();
    }
}
