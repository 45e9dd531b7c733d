package b.c.a.a.l;

import android.util.SparseArray;

/**
 * Stand-in for the Play Services vision Detector: detects in a frame and hands the results to its
 * processor on the calling thread.
 */
public abstract class a_2<T> {
    public b_2<T> processor;

    public abstract SparseArray<T> detect(b.c.a.a.l.b_2 frame);

    /** Sets the processor. */
    public void a(b_2<T> processor) {
        this.processor = processor;
    }

    /** Detects in the frame and hands the detections to the processor. */
    public void a(b.c.a.a.l.b_2 frame) {
        SparseArray<T> items = detect(frame);
        if (processor != null) {
            processor.a(new a_3<>(items));
        }
    }

    /** The processor. */
    public interface b_2<T> {
        void a(a_3<T> detections);

        void b();
    }

    /** The detections of one frame. */
    public static class a_3<T> {
        public final SparseArray<T> a;

        public a_3(SparseArray<T> items) {
            this.a = items;
        }
    }
}
