package com.google.android.gms.vision.barcode;

import android.util.SparseArray;

import com.google.android.gms.internal.vision.BarcodeEngine;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

/**
 * Stand-in for the Play Services vision BarcodeDetector: a Detector of Barcodes found by its
 * engine.
 */
public class BarcodeDetector extends Detector<Barcode> {
    public final BarcodeEngine engine;

    /**
     * The second argument is ignored; Play Services builds detectors through
     * BarcodeDetector.Builder.
     */
    public BarcodeDetector(BarcodeEngine engine, Object unused) {
        this.engine = engine;
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        for (Barcode barcode : engine.detect(frame)) {
            barcodes.append(barcodes.size(), barcode);
        }
        return barcodes;
    }
}
