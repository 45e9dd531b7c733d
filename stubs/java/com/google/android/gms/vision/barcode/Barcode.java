package com.google.android.gms.vision.barcode;

import android.graphics.Point;

/**
 * Stand-in for the Play Services vision Barcode.
 */
public class Barcode {
    /** 1 Code128, 16 DataMatrix, 32 EAN-13, 64 EAN-8. */
    public int format;
    public String rawValue;
    public String displayValue;
    public int valueFormat;
    /** In frame pixels. */
    public Point[] cornerPoints;
}
