package b.c.a.a.l.c;

import android.graphics.Point;

/**
 * Stand-in for the Play Services vision Barcode.
 */
public class a_2 {
    /** Format: 1 Code128, 16 DataMatrix, 32 EAN-13, 64 EAN-8. */
    public int b;
    /** Raw value. */
    public String c;
    /** Display value. */
    public String d;
    /** Value format. */
    public int e;
    /** Corner points in frame pixels. */
    public Point[] f;
}
