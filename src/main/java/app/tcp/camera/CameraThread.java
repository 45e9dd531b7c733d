/*
 * Runs the legacy Android Camera API on its own looper thread and streams NV21 preview frames into
 * a Play Services vision Detector. Callers start the thread, then call requestOpen, which waits
 * until onLooperPrepared has published threadHandler and sends message 1; the handler dispatches
 * codes 1 to 4 to open, start capture, terminate and refocus. The open result goes back on the
 * caller's UI handler, where CameraCreatedTask sizes the preview views and then calls the owner's
 * onFrameReady, while a failed open posts CameraErrorTask. shutdown sends the terminate message
 * and joins the thread, and terminate releases the camera and drops any pending open report.
 */
package app.tcp.camera;

import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import app.tcp.Size;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.ralnovan.bbtracecodeinfo.MainActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class CameraThread extends HandlerThread {

    public interface CameraDevice {

    }

    /**
     * Created on this thread in onLooperPrepared and cleared in terminate; reads and writes go
     * through this object's monitor so requestOpen and shutdown see a consistent value.
     */
    public Handler threadHandler = null;
    /**
     * Opened in createCamera and released in terminate, both on this thread.
     */
    public Camera camera = null;
    public CameraOwner owner = null;
    public Handler uiHandler = null;
    /**
     * The last open report posted to uiHandler, kept so terminate can remove it if it has not run
     * yet.
     */
    public Runnable pendingCreated = null;

    public CameraThread() {
        super("CameraThread");
    }

    /**
     * Pairs an opened camera with its id, since the id is needed again to look up the sensor
     * orientation.
     */
    public static class CameraWrapper implements CameraDevice {
        public Camera camera;
        public int cameraId;

        public CameraWrapper(Camera camera, int cameraId) {
            this.camera = camera;
            this.cameraId = cameraId;
        }

        /**
         * Sensor mounting angle in degrees, read from the static camera info for this id.
         */
        public int getOrientation() {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(this.cameraId, info);
                return info.orientation;
        }
    }

    /**
     * Everything startCapture needs: the opened camera, the detector that receives frames, the
     * texture to draw on, the rotation applied to picture and display, and the preview size.
     */
    public static final class CaptureRequest {
        public final CameraDevice cameraWrapper;
        public final Detector<?> callback;
        public final SurfaceTexture surfaceTexture;
        public final int rotation;
        public final Size previewSize;

        public CaptureRequest(CameraDevice cameraWrapper, Size previewSize, int rotation, SurfaceTexture texture, Detector<?> result) {
            this.cameraWrapper = cameraWrapper;
            this.previewSize = previewSize;
            this.rotation = rotation;
            this.surfaceTexture = texture;
            this.callback = result;
        }
    }

    public static final class OpenRequest {
        public final int cameraId;
        public final CameraOwner owner;
        public final Handler handler;

        public OpenRequest(int cameraId, CameraOwner owner, Handler handler) {
            this.cameraId = cameraId;
            this.owner = owner;
            this.handler = handler;
        }
    }

    public static final class FocusRequest {
        public FocusRequest(Rect rect) {}
    }


    public interface CameraOwner {
        void onFrameReady(Size size, CameraDevice device, Size viewSize, int orientation);
    }


    /**
     * Turns each filled preview buffer into a vision Frame and hands it to the detector on the
     * camera's callback thread.
     */
    public static final class FrameCallback implements Camera.PreviewCallback {

        /**
         * One builder is reused for every frame, so each call overwrites the previous frame's
         * image data.
         */
        public final Frame.Builder frameHolder = new Frame.Builder();

        public final int width;
        public final int height;
        public final Detector<?> callback;

        public FrameCallback(byte[][] frameBuffers, Detector<?> callback, Size previewSize) {
            this.callback = callback;
            this.width = previewSize.width;
            this.height = previewSize.height;
        }


        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // The camera fills data in NV21 at the preview size set in startCapture, so width and
            // height here must match that size.
            this.frameHolder.setImageData(ByteBuffer.wrap(data), this.width, this.height, ImageFormat.NV21);
            Frame image = frameHolder.frame;
            if (image.imageData == null && image.bitmap == null) {
                throw new IllegalStateException("Missing image data.  Call either setBitmap or setImageData to specify the image");
            }
            // The buffer goes back to the camera's queue only after receiveFrame returns, so it is
            // not refilled while the detector call is still running.
            callback.receiveFrame(image);

            camera.addCallbackBuffer(data);
        }
    }

    /**
     * Runs on the UI thread. It sizes the preview views, then starts the preview. The weak
     * reference lets an owner torn down before this runs be skipped instead of kept alive. The
     * camera is held strongly, as nothing else holds its fresh wrapper.
     */
    public static class CameraCreatedTask implements Runnable {
        public final CameraDevice camera;
        public final WeakReference<CameraOwner> ownerRef;

        public CameraCreatedTask(CameraDevice camera, CameraOwner owner) {
            this.camera = camera;
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void run() {
            // An owner already collected skips all sizing and never reaches onFrameReady.
            CameraOwner owner = ownerRef.get();
            if (owner != null) {
                MainActivity.FrameCallback listener = (MainActivity.FrameCallback) owner;
                Log.i("MainActivity", "cameraCreated");
                listener.activity.cameraState = MainActivity.CAMERA_OPENED;
                MainActivity activity = listener.activity;
                // getRotation gives the display's quarter turns, 0 to 3, hence the multiplication
                // by 90 before comparing with the sensor angle in degrees.
                activity.rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                CameraWrapper wrapper = (CameraWrapper) camera;
                activity.sensorOrientation = wrapper.getOrientation();
                int rotationDiff = MainActivity.getRelativeRotation(activity.sensorOrientation, activity.rotation * 90);
                Log.i("MainActivity", "cameraCreated rotation diff = " + rotationDiff);
                List<Camera.Size> supportedPreviewSizes = wrapper.camera.getParameters().getSupportedPreviewSizes();
                ArrayList<Size> sizes = new ArrayList<>();
                for (Camera.Size size : supportedPreviewSizes) {
                    sizes.add(new Size(size.width, size.height));
                }
                Size previewSize;
                Size textureSize;
                // Swap the view's dimensions when camera and display are rotated by 90 or 270 degrees
                if (rotationDiff % 180 != 0) {
                    // For example, if rotationDiff is 90, the view's height is matched against
                    // preview widths, and a chosen 1280x720 preview gives a 720x1280 texture in
                    // screen terms.
                    previewSize = MainActivity.selectPreviewSize(sizes, activity.cameraView.getHeight(), activity.cameraView.getWidth());
                    textureSize = new Size(previewSize.height, previewSize.width);
                } else {
                    previewSize = MainActivity.selectPreviewSize(sizes, activity.cameraView.getWidth(), activity.cameraView.getHeight());
                    textureSize = new Size(previewSize.width, previewSize.height);
                }
                Log.i("MainActivity", "cameraCreated: preview size = " + previewSize);
                Log.i("MainActivity", "cameraCreated: texture size = " + textureSize);
                int width = activity.cameraView.getWidth();
                int height = activity.cameraView.getHeight();
                float viewWidth = width;
                float viewHeight = height;
                float aspectRatio = (float) textureSize.width / textureSize.height;
                // Fit the preview into the view while keeping its aspect ratio
                Size viewSize;
                // Example: a 1080x1800 view (ratio 0.6) and a 720x1280 texture (ratio 0.5625) take
                // the first branch, giving 1012x1800 after truncating 1012.5; a view narrower than
                // the texture keeps its width and shrinks its height instead.
                if (viewWidth / viewHeight >= aspectRatio) {
                    viewSize = new Size((int) (aspectRatio * viewHeight), height);
                } else {
                    viewSize = new Size(width, (int) (viewWidth / aspectRatio));
                }
                Log.i("MainActivity", "cameraCreated: viewSize = " + viewSize);
                // In landscape the preview sits at the end edge, centred vertically; in portrait
                // it sits at the top, centred horizontally.
                int gravity = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                        ? Gravity.END | Gravity.CENTER_VERTICAL
                        : Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                // The same layout params go to the camera view and the overlay, so both keep the
                // same size and position.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(viewSize.width, viewSize.height, gravity);
                activity.cameraView.setLayoutParams(params);
                // An identity transform clears any scaling left on the texture view from earlier
                // sizing.
                activity.cameraView.setTransform(new Matrix());
                activity.overlayView.setLayoutParams(params);
                activity.overlayView.requestLayout();
                activity.cameraView.requestLayout();
                // Posting to the view defers onFrameReady to a later UI message, after the layout
                // requests above; it receives the texture size, the camera, the preview size and
                // rotationDiff, in that order.
                activity.cameraView.post(() -> listener.onFrameReady(textureSize, camera, previewSize, rotationDiff));
            }
        }
    }

    /**
     * Posted to the UI handler when Camera.open fails; it marks the activity's camera closed if
     * the owner still exists.
     */
    public static class CameraErrorTask implements Runnable {
        public WeakReference<CameraOwner> ownerRef;

        public CameraErrorTask(CameraOwner owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void run() {
            CameraOwner owner = ownerRef.get();
            if (owner != null) {
                ((MainActivity.FrameCallback) owner).activity.cameraState = MainActivity.CAMERA_CLOSED;
            }
        }
    }

    private static final String TAG = "CameraThread";
    public static void terminateOn(CameraThread cameraThread) {
        cameraThread.terminate();
    }

    /**
     * The terminate message quits the looper, which lets join return. With no handler yet, no
     * camera can be open, so the looper is quit directly.
     */
    public void shutdown() {
        // The monitor orders this check against onLooperPrepared and terminate, which set and
        // clear threadHandler.
        synchronized (this) {
            if (threadHandler != null) {
                threadHandler.sendMessage(threadHandler.obtainMessage(3));
            } else {
                quit();
            }
        }
        try {
            // Blocks until the looper has quit and the thread ends, so this must not be called on
            // this thread itself, where join would never return.
            join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it, and returns without waiting
            // further.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs on this thread just before its loop starts; the handler built here is bound to this
     * looper, so every request runs on the camera thread in the order it was sent.
     */
    @Override
    public void onLooperPrepared() {
        Handler handler = new Handler(getLooper()) { // Associando a thread a um Handler que processará as mensagens.
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case 1: {
                        openCameraOn(CameraThread.this, (OpenRequest) message.obj);
                        break;
                    }
                    case 2: {
                        startCaptureOn(CameraThread.this, (CaptureRequest) message.obj);
                        break;
                    }
                    case 3: {
                        terminateOn(CameraThread.this);
                        break;
                    }
                    // Focus request: cancels any running focus, runs one auto-focus pass, and
                    // setContinuousFocus then returns the camera to continuous-picture mode; with
                    // no open camera or no auto mode, nothing happens.
                    case 4: {
                        Camera camera = CameraThread.this.camera;
                        FocusRequest request = (FocusRequest) message.obj;
                        if (camera != null) {
                            camera.cancelAutoFocus();
                            Camera.Parameters parameters = camera.getParameters();
                            if (parameters.getSupportedFocusModes().
                                    contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                                camera.setParameters(parameters);
                                camera.autoFocus(CameraThread::setContinuousFocus);
                            }
                        }
                        break;
                    } default: {
                        // Codes other than 1 to 4 throw on this thread.
                        throw new RuntimeException("Unexpected message");
                    }
                }
            }
        };
        // Publishing under the monitor and waking all waiters releases any requestOpen call
        // blocked in wait.
        synchronized (this) {
            threadHandler = handler;
            notifyAll();    // threadHandler != null
        }
    }

    /**
     * Auto-focus completion callback, delivered on this thread because the camera was opened here.
     * It ignores the focus result and switches to continuous-picture mode only when that mode is
     * supported and not already set.
     */
    public static void setContinuousFocus(boolean success, Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        if (!parameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            if (parameters.getSupportedFocusModes().
                    contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
        }
    }

    /**
     * Runs on this thread for message 3. The preview callback is cleared before stopping the
     * preview so no further frame reaches the detector, then the camera is released.
     */
    public final void terminate() {
        Log.i(TAG, "onTerminate");

        if (camera != null) {
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }

        // Removing pendingCreated keeps a CameraCreatedTask that has not run yet from using the
        // released camera.
        if (uiHandler != null && owner != null) {
            uiHandler.removeCallbacks(pendingCreated);
            uiHandler = null;
            owner = null;
        }

        synchronized (this) {
            // quitSafely, available from API 18, lets messages already due finish first; older
            // devices fall back to quit, which drops all pending messages.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                quitSafely();
            } else {
                quit();
            }
            // With threadHandler cleared under the monitor, a later shutdown quits the looper
            // directly instead of sending a message.
            threadHandler = null;
        }
    }


    public static void openCameraOn(CameraThread cameraThread, OpenRequest request) {
        cameraThread.createCamera(request);
    }

    public static void startCaptureOn(CameraThread cameraThread, CaptureRequest request) {
        cameraThread.startCapture(request);
    }

    /**
     * Called from another thread; it blocks until onLooperPrepared has published threadHandler, so
     * the thread must already be started. The while loop guards against spurious wakeups.
     */
    public void requestOpen(int cameraId, CameraOwner owner, Handler handler) {
        synchronized (this) {
            while (threadHandler == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // On interrupt the flag is restored and the open request is dropped without
                    // being sent.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            threadHandler.sendMessage(threadHandler.obtainMessage(1, new OpenRequest(cameraId, owner, handler)));
        }
    }

    /**
     * Runs on this thread for message 1. Records the owner and UI handler for terminate, then
     * opens the camera; each outcome is reported by posting to that handler, not by a direct call.
     */
    public final void createCamera(OpenRequest request) {
        Log.i(TAG, "onCreateCamera");
        this.owner = request.owner;
        this.uiHandler = request.handler;
        this.camera = null;

        try {
            // Camera.open throws a RuntimeException when the camera is in use or cannot be
            // reached, which becomes a CameraErrorTask on the UI thread.
            this.camera = Camera.open(request.cameraId);
        } catch (RuntimeException e) {
            uiHandler.post(new CameraErrorTask(owner));
        }

        if (camera != null) {
            pendingCreated = new CameraCreatedTask(new CameraWrapper(camera, request.cameraId), owner);
            uiHandler.post(pendingCreated);
        }
    }

    /**
     * Runs on this thread for message 2 and needs a prior successful open, as the request's
     * wrapper holds the opened camera.
     */
    public final void startCapture(CaptureRequest request) {

        Log.i(TAG, "onStartCapture");

        // NV21 reports 12 bits per pixel, rounded up here to 2 whole bytes, so a 1280x720 preview
        // gets two buffers of 1,843,200 bytes each, each large enough for one frame.
        byte[][] buffers = new byte[2][(ImageFormat.getBitsPerPixel(ImageFormat.NV21) + 7) / 8 * request.previewSize.width * request.previewSize.height];

        CameraWrapper wrapper = (CameraWrapper) request.cameraWrapper;
        Camera camera = wrapper.camera;

        try {
            camera.setPreviewTexture(request.surfaceTexture);
        } catch (IOException e) {
            // A failure to attach the texture is rethrown unchecked on this thread.
            throw new RuntimeException(e);
        }

        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getSupportedFocusModes().
                contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        parameters.setRotation(request.rotation);
        parameters.setPreviewFormat(ImageFormat.NV21);
        parameters.setPreviewSize(request.previewSize.width, request.previewSize.height);
        // getSupportedSceneModes can return null when scene modes are not supported, hence the
        // null check before asking for barcode mode.
        List<String> sceneModes = parameters.getSupportedSceneModes();
        if (sceneModes != null && sceneModes.
                contains(Camera.Parameters.SCENE_MODE_BARCODE)) {
            parameters.setSceneMode(Camera.Parameters.SCENE_MODE_BARCODE);
        }
        // All parameters are applied in one call; a rejected set is logged and rethrown on this
        // thread.
        try {
            camera.setParameters(parameters);
        } catch (Exception ex) {
            Log.e(TAG, "onStartCapture error", ex);
            throw ex;
        }
        // The same rotation sets both the captured picture's rotation and the on-screen preview
        // orientation.
        camera.setDisplayOrientation(request.rotation);

        // Two buffers let the camera fill one while the detector reads the other; a frame arriving
        // with no free buffer is discarded by the camera.
        camera.addCallbackBuffer(buffers[0]);
        camera.addCallbackBuffer(buffers[1]);
        // The callback is installed before startPreview so the first frames already reach the
        // detector.
        camera.setPreviewCallbackWithBuffer(new FrameCallback(buffers, request.callback, request.previewSize));
        camera.startPreview();
    }
}
