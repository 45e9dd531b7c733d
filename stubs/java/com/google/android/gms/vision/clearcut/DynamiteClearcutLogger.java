package com.google.android.gms.vision.clearcut;

import android.util.Log;

import b.c.a.a.h.f.a0;

/**
 * Stand-in for the Play Services vision analytics logger: it only logs the event code.
 */
public class DynamiteClearcutLogger {
    public static DynamiteClearcutLogger zza(DynamiteClearcutLogger logger) {
        return logger;
    }

    public void zzb(int eventCode, a0 event) {
        Log.i("DynamiteClearcutLogger", "event " + eventCode);
    }
}
