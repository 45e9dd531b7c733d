package b.c.a.a.h.f;

/**
 * Stand-in for the Play Services barcode detector options: b is the format mask.
 */
public class b0 {
    public int b;
}
