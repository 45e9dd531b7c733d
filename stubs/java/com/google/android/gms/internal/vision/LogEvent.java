package com.google.android.gms.internal.vision;

/**
 * Stand-in for a Play Services vision analytics event.
 */
public class LogEvent {
}
