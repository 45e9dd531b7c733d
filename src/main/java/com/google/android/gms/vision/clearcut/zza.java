/*
 * Holds a logger, an event code and an event so that a single logging call can run later, on
 * whatever thread executes this Runnable. Nothing is checked or changed before run.
 */
package com.google.android.gms.vision.clearcut;

import com.google.android.gms.internal.vision.LogEvent;

public final class zza implements Runnable {

    public final DynamiteClearcutLogger logger;
    public final int eventCode;
    public final LogEvent event;

    public zza(DynamiteClearcutLogger logger, int eventCode, LogEvent event) {
        this.logger = logger;
        this.eventCode = eventCode;
        this.event = event;
    }

    @Override
    public final void run() {
        // Runs the stored logger call later, with the event code and event fixed at construction.
        DynamiteClearcutLogger.zza(logger).zzb(eventCode, event);
    }
}
