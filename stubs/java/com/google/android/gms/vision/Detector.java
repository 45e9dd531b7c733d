package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Stand-in for the Play Services vision Detector: detects in a frame and hands the results to its
 * processor on the calling thread.
 */
public abstract class Detector<T> {
    public Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Detects in the frame and hands the detections to the processor. */
    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        // Without a processor, detections are dropped here; Play Services throws
        // IllegalStateException instead.
        if (processor != null) {
            processor.receiveDetections(new Detections<>(items));
        }
    }

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    /** The detections of one frame. */
    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }
}
