package com.google.android.gms.vision;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Stand-in for the Play Services vision Frame: image data or a bitmap, with the data's size and
 * format.
 */
public class Frame {
    public ByteBuffer imageData;
    public Bitmap bitmap;
    public int width;
    public int height;
    public int format;

    public static class Builder {
        /** The frame being built. */
        public final Frame frame = new Frame();

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            frame.imageData = data;
            frame.width = width;
            frame.height = height;
            frame.format = format;
            return this;
        }
    }
}
