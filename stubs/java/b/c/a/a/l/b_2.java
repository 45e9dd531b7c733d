package b.c.a.a.l;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Stand-in for the Play Services vision Frame: image data (b) or a bitmap (c), with the data's
 * size and format.
 */
public class b_2 {
    public ByteBuffer b;
    public Bitmap c;
    public int width;
    public int height;
    public int format;

    /** The builder; a is the frame being built. */
    public static class a_2 {
        public final b_2 a = new b_2();

        public a_2 a(ByteBuffer data, int width, int height, int format) {
            a.b = data;
            a.width = width;
            a.height = height;
            a.format = format;
            return this;
        }
    }
}
