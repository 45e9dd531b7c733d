package b.c.a.a.l.c;

import android.util.SparseArray;

import b.c.a.a.h.f.v1;

/**
 * Stand-in for the Play Services vision BarcodeDetector: a Detector of Barcodes found by its
 * engine.
 */
public class b_2 extends b.c.a.a.l.a_2<a_2> {
    public final v1 engine;

    public b_2(v1 engine, Object unused) {
        this.engine = engine;
    }

    @Override
    public SparseArray<a_2> detect(b.c.a.a.l.b_2 frame) {
        SparseArray<a_2> barcodes = new SparseArray<>();
        for (a_2 barcode : engine.a(frame)) {
            barcodes.append(barcodes.size(), barcode);
        }
        return barcodes;
    }
}
