/*
 * Test helper that stands in for the device. It registers shadow cameras, starts MainActivity with
 * camera permission and a ready SurfaceTexture, idles the main looper until a condition holds, and
 * draws barcodes into NV21 preview frames. startCapture chains the other helpers: it registers
 * front camera 0 and back camera 1, starts the activity, then waits until the preview runs.
 */
package com.ralnovan.bbtracecodeinfo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;


import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

/** What the phone does for the tests: cameras, the preview surface, frames and waiting. */
final class Phone {
    static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 0;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Starts MainActivity with the camera permission granted and its preview surface ready. */
    static ActivityController<MainActivity> startWithCamera() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        SurfaceTexture texture = new SurfaceTexture(0);
        // The texture is handed over by hand here, so the activity's surface listener is called
        // directly with the view's current size to start the preview path.
        activity.cameraView.setSurfaceTexture(texture);
        activity.surfaceListener.onSurfaceTextureAvailable(texture,
                activity.cameraView.getWidth(), activity.cameraView.getHeight());
        return controller;
    }

    /** Starts the activity with a back camera and waits until its capture runs. */
    static ActivityController<MainActivity> startCapture() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        ActivityController<MainActivity> controller = startWithCamera();
        MainActivity activity = controller.get();
        until(() -> activity.cameraThread.camera != null && shadowOf(activity.cameraThread.camera).isPreviewing());
        return controller;
    }

    /** Runs the main looper until the condition holds, as the phone's UI thread would. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds, each idling the main looper and then sleeping 10 ms, so at least
        // five seconds in which other threads such as the camera thread can post work.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The condition is checked once more so that a timeout fails the test with an assertion
        // instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    /** An NV21 frame showing the code, or a blank one for null text. */
    static byte[] frame(BarcodeFormat format, String text, int width, int height) throws Exception {
        // NV21 holds width*height luma bytes plus half as many chroma bytes, so 640x480 needs
        // 307200 + 153600 = 460800 bytes. Filling every byte with 255 makes the luma white.
        byte[] data = new byte[width * height * 3 / 2];
        Arrays.fill(data, (byte) 255);
        if (text != null) {
            BitMatrix code = new MultiFormatWriter().encode(text, format, width / 2, height / 2);
            for (int y = 0; y < code.getHeight(); ++y) {
                for (int x = 0; x < code.getWidth(); ++x) {
                    if (code.get(x, y)) {
                        // Dark modules go only into the Y plane, shifted by a quarter of the width
                        // and height. For 640x480 the code is requested at 320x240 and starts at
                        // (160, 120).
                        data[(y + height / 4) * width + x + width / 4] = 0;
                    }
                }
            }
        }
        return data;
    }
}
