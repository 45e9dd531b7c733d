package com.google.android.gms.vision;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Stand-in for the Play Services vision Frame: image data or a bitmap, with the data's size; the
 * engine reads the data as NV21, the only format the camera hands it.
 */
public class Frame {
    public ByteBuffer imageData;
    public Bitmap bitmap;
    public int width;
    public int height;

    public static class Builder {
        /** The frame being built. */
        public final Frame frame = new Frame();

        /**
         * Ignores format; Play Services rejects any but NV16, NV21 and YV12.
         */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            frame.imageData = data;
            frame.width = width;
            frame.height = height;
            return this;
        }
    }
}
