/*
 * Robolectric tests of MainActivity's camera handling, using Phone to register shadow cameras,
 * hand over a preview surface and idle the main looper. They cover opening the back camera at the
 * chosen preview size and releasing it on pause, a garbage collection during startup, following
 * display rotation until destroy, tap-to-focus, the case with no back camera, and decoding
 * generated frames into the overlay and the text view.
 */
package com.ralnovan.bbtracecodeinfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import app.tcp.Size;
import app.tcp.camera.CameraThread;

import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    @Test
    public void resumeWithBackCameraStartsCaptureAtChosenSize() throws Exception {
        MainActivity activity = Phone.startCapture().get();
        Camera camera = activity.cameraThread.camera;
        // Phone.startCapture registers front camera 0 and back camera 1, so opening id 1 shows
        // that the back-facing camera was picked.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(MainActivity.CAMERA_OPENED, activity.cameraState);

        List<Size> sizes = new ArrayList<>();
        for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
            sizes.add(new Size(size.width, size.height));
        }
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        View content = activity.findViewById(android.R.id.content);
        // The expected size is recomputed with the same selectPreviewSize, from the supported
        // sizes and the content view's size. This checks that the chosen size was applied, not
        // which size is the right one.
        Size chosen = MainActivity.selectPreviewSize(sizes, content.getWidth(), content.getHeight());
        assertEquals(chosen.toString(), previewSize.width + "x" + previewSize.height);
        // Exactly two callback buffers must be queued for preview frames.
        assertEquals(2, shadowOf(camera).getAddedCallbackBuffers().size());

        activity.onPause();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void garbageCollectedBeforeTheUiRunsLeavesThePreviewStarting() throws Exception {
        Phone.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        MainActivity activity = Phone.startWithCamera().get();
        // Polls without idling the main looper, so System.gc runs after pendingCreated is set but
        // before the main looper has handled anything further.
        while (activity.cameraThread.pendingCreated == null) {
            Thread.sleep(10);
        }
        System.gc();
        // Phone.until now idles the main looper and fails if the preview has not started after 500
        // rounds.
        Phone.until(() -> shadowOf(activity.cameraThread.camera).isPreviewing());
        assertEquals(MainActivity.CAMERA_OPENED, activity.cameraState);
    }

    @Test
    public void halfTurnOfTheDisplayIsFollowedUntilDestroy() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Display display = activity.getWindowManager().getDefaultDisplay();
        shadowOf(display).setRotation(Surface.ROTATION_180);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling delivers the display change to the activity, which records it in rotation.
        assertEquals(Surface.ROTATION_180, activity.rotation);

        controller.pause().stop().destroy();
        shadowOf(display).setRotation(Surface.ROTATION_0);
        shadowOf(Looper.getMainLooper()).idle();
        // After destroy, a change back to ROTATION_0 must no longer reach the activity, so
        // rotation keeps 180.
        assertEquals(Surface.ROTATION_180, activity.rotation);
    }

    @Test
    public void tapOnOverlayFocuses() throws Exception {
        MainActivity activity = Phone.startCapture().get();
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 10) on the overlay must be enough to request autofocus.
        activity.overlayView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Phone.until(() -> shadowOf(activity.cameraThread.camera).hasRequestedAutoFocus());
    }

    @Test
    public void withoutBackCameraNothingOpens() throws Exception {
        Phone.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        MainActivity activity = Phone.startWithCamera().get();
        // With only a front camera registered, the state stays closed and no camera is opened.
        assertEquals(MainActivity.CAMERA_CLOSED, activity.cameraState);
        assertNull(activity.cameraThread.camera);
    }

    @Test
    public void frameWithCodeShowsItAndBlankFrameClearsOutline() throws Exception {
        MainActivity activity = Phone.startCapture().get();
        Camera.Size size = activity.cameraThread.camera.getParameters().getPreviewSize();
        ShadowCamera camera = shadowOf(activity.cameraThread.camera);

        // Phone.frame draws the EAN-13 code in the middle of an otherwise white NV21 frame of the
        // preview size.
        camera.invokePreviewCallback(Phone.frame(BarcodeFormat.EAN_13, "4006381333931", size.width, size.height));
        Phone.until(() -> activity.overlayView.linePoints != null);
        String shown = activity.contentView.getText().toString();
        assertTrue(shown, shown.contains("EAN-13") && shown.contains("4006381333931"));

        camera.invokePreviewCallback(Phone.frame(null, null, size.width, size.height));
        // A blank frame must clear linePoints again.
        Phone.until(() -> activity.overlayView.linePoints == null);
    }
}
