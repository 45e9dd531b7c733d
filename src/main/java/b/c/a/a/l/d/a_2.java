package b.c.a.a.l.d;

import b.c.a.a.h.f.a0;

import com.google.android.gms.vision.clearcut.DynamiteClearcutLogger;

public final class a_2 implements Runnable {

    public final DynamiteClearcutLogger d;
    public final int b;
    public final a0 c;

    public a_2(DynamiteClearcutLogger logger, int eventCode, a0 event) {
        this.d = logger;
        this.b = eventCode;
        this.c = event;
    }

    @Override
    public final void run() {
        // Runs the stored logger call later, with the event code and event fixed at construction.
        DynamiteClearcutLogger.zza(d).zzb(b, c);
    }
}
