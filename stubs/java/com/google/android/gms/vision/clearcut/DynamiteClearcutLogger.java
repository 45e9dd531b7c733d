package com.google.android.gms.vision.clearcut;

import android.util.Log;

import com.google.android.gms.internal.vision.LogEvent;

/**
 * Stand-in for the Play Services vision analytics logger: it only logs the event code.
 */
public class DynamiteClearcutLogger {
    public static DynamiteClearcutLogger zza(DynamiteClearcutLogger logger) {
        return logger;
    }

    public void zzb(int eventCode, LogEvent event) {
        Log.i("DynamiteClearcutLogger", "event " + eventCode);
    }
}
