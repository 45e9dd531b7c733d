package com.google.android.gms.internal.vision;

/**
 * Stand-in for the Play Services barcode detector options.
 */
public class BarcodeDetectorOptions {
    /** The mask of the formats to detect. */
    public int formats;
}
