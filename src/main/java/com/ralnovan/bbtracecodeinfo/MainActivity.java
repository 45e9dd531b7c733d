/*
 * Shows a live camera preview, finds barcodes in its frames, outlines the first code found and
 * asks a backend server for details about it. onCreate wires up the views and the display
 * listener. onResume reads the settings, starts a CameraThread and, if a server address is set, a
 * ScanSession. openCamera runs only once permission is granted, the preview surface exists and the
 * thread is running. The camera thread calls FrameCallback, which sends a capture request that
 * carries a new detector. Detections are posted back to the main handler, which maps the corners,
 * updates codeInfo and asks for info, and InfoListener matches each reply against pendingText.
 * onPause releases the camera and the connection.
 */
package com.ralnovan.bbtracecodeinfo;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.TextureView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.tcp.CodeInfo;
import app.tcp.DecodeResult;
import app.tcp.ScanSession;
import app.tcp.Size;
import app.tcp.camera.CameraThread;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.internal.vision.BarcodeDetectorOptions;
import com.google.android.gms.internal.vision.BarcodeEngine;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "MainActivity";

    /**
     * Filled from shared preferences in onResume; the field defaults apply when a key is absent.
     */
    public static class ScanConfig {
        public String ip = "";
        public int port = 0;
        public int siteId = 1;
        public String infoLang = "EN";
    }

    /**
     * Shared by every ScanSession: a work-stealing pool on API 24 and later, otherwise a single
     * worker thread.
     */
    public static final ExecutorService EXECUTOR =
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
        ? Executors.newWorkStealingPool()
        : Executors.newSingleThreadExecutor());

    public CameraThread cameraThread;
    public Handler handler;

    public CodeInfo codeInfo = null;
    /**
     * Content of the code whose info request is outstanding; null means none is in flight, so at
     * most one request is pending at a time.
     */
    public String pendingText = null;
    public ScanSession scanner;

    public int displayId = 0;
    public int rotation = 0;
    /**
     * Degrees; createDecoder combines it with the display rotation to choose the corner mapping.
     */
    public int sensorOrientation = 90;

    /**
     * openCamera moves CLOSED to OPENING, and releaseCamera resets the state to CLOSED; capture
     * and focus requests are sent only in OPENED.
     */
    public static final int CAMERA_CLOSED = 0;
    public static final int CAMERA_OPENING = 1;
    public static final int CAMERA_OPENED = 2;

    public int cameraState = CAMERA_CLOSED;
    /**
     * Set by SurfaceCallback. previewSize is the view size in pixels that createDecoder uses to
     * map corners, and it is non-null whenever surfaceReady is true.
     */
    public boolean surfaceReady = false;
    public Size previewSize = null;

    public final ScanConfig config = new ScanConfig();

    public TextView contentView;
    public TextureView cameraView;
    public CameraPreviewOverlayView overlayView;
    public ImageView statusIcon;

    public final CameraThread.CameraOwner frameCallback = new FrameCallback();

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");

        releaseCamera();

        if (scanner != null) {
            scanner.disconnect();
            scanner = null;
            // The request in flight, if any, is lost with the connection.
            pendingText = null;
        }

        // Drops any reconnect task or message still queued, so nothing touches the session while
        // the activity is paused.
        infoListener.handler.removeCallbacks(infoListener.restartTask);
        infoListener.handler.removeCallbacksAndMessages(null);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        // Shows the disconnected icon until the session reports another state.
        updateStatusIcon(ScanSession.DISCONNECTED);

        GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
        int code = gApi.isGooglePlayServicesAvailable(this);
        // A nonzero result means Play services is missing or unusable; cancelling the dialog
        // finishes the activity, and the return skips all camera and backend setup.
        if (code != 0) {
            Dialog diag = gApi.getErrorDialog(this, code, 0, null);
            diag.setOnCancelListener(dialog -> finish());
            diag.show();
            return;
        }

        // Get display ID and initial rotation
        Display display = getWindowManager().getDefaultDisplay();
        // Read again because the device may have been rotated while the activity was paused.
        displayId = display.getDisplayId();
        rotation = display.getRotation();

        Log.i(TAG, "onResume display rotation: " + (90 * rotation));

        // Launch camera thread
        cameraThread = new CameraThread();
        // A new thread is started on each resume, because releaseCamera shuts the old one down and
        // clears the field.
        cameraThread.start();

        // Read all scan-backend settings
        Resources resources = getResources();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        config.ip = pref.getString(resources.getString(R.string.prefkey_ip), "");
        // Port and site are stored as strings by the settings screen, so they are parsed here; the
        // default port comes from resources.
        config.port = Integer.parseInt(pref.getString(
            resources.getString(R.string.prefkey_port),
            resources.getString(R.string.pref_port_default)));
        config.infoLang = pref.getString(
            resources.getString(R.string.prefkey_infolang), config.infoLang);
        config.siteId = Integer.parseInt(pref.getString(
            resources.getString(R.string.prefkey_site), Integer.toString(config.siteId)));

        // Launch scan backend connection attempt, if a server address is set up
        if (!config.ip.isEmpty()) {
            scanner = new ScanSession(config.ip, config.port, EXECUTOR, infoListener);
            scanner.connectAsync();
        }

        // Request code 1 is matched in onRequestPermissionsResult. If the surface isn't ready yet,
        // openCamera returns at once and SurfaceCallback opens the camera later.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        else
            openCamera();

        // Shows again a code restored from saved state or kept from before the pause.
        if (this.codeInfo != null)
            showCodeInfo(this.codeInfo);
    }

    public final BarcodeDetector createDecoder() {
        // create the vision barcode detector for Code128, DataMatrix, EAN-13 and EAN-8
        BarcodeDetectorOptions barcodeOpts = new BarcodeDetectorOptions();
        // Bit mask 1 + 16 + 32 + 64 = 113, the same type values that showCodeInfo names.
        barcodeOpts.formats = 113;
        BarcodeEngine barcodeDetector = new BarcodeEngine(this, barcodeOpts);
        BarcodeDetector decoder = new BarcodeDetector(barcodeDetector, null);

        decoder.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if (barcodes.size() == 0) {
                    // No code in this frame, so the outline is cleared. Posting keeps all view and
                    // state changes on the thread that owns handler.
                    handler.post(() -> overlayView.setPoints(null));
                } else {
                    // Only the first detected code is used, even when a frame holds several.
                    final Barcode barcode = barcodes.valueAt(0);
                    handler.post(() -> {
                        final int width = previewSize.width;
                        final int height = previewSize.height;
                        // Adding 720 keeps the difference non-negative before the modulo. Example:
                        // sensor 90 with rotation 1 (90 degrees) gives 0, and with rotation 0
                        // gives 90.
                        final int orient = (sensorOrientation - rotation * 90 + 720) % 360;
                        // Map the detected corner points into view coordinates
                        for (int i = 0; i < barcode.cornerPoints.length; ++i) {
                            int x = barcode.cornerPoints[i].x;
                            int y = barcode.cornerPoints[i].y;
                            int swap;
                            // Combined with the swapped write-back below: case 0 leaves a point
                            // unchanged, and case 90 turns (x, y) into (width - y, x), so with
                            // width 1080 the corner (100, 200) becomes (880, 100). Any other angle
                            // maps to (0, 0).
                            switch (orient) {
                                 case 0:
                                     swap = x;
                                     x = y;
                                     y = swap;
                                     break;
                                 case 90:
                                     y = width - y;
                                     break;
                                 case 180:
                                     swap = width - x;
                                     x = height - y;
                                     y = swap;
                                     break;
                                 case 270:
                                     x = height - x;
                                     break;
                                 default:
                                     x = 0;
                                     y = 0;
                                     break;
                            }
                            // Writes back into barcode.cornerPoints, so the corner array now holds
                            // view coordinates.
                            barcode.cornerPoints[i].x = y;
                            barcode.cornerPoints[i].y = x;
                        }
                        overlayView.setPoints(barcode.cornerPoints);

                        // New code: request its info unless a request is already pending
                        if ((codeInfo == null) || !codeInfo.content.equals(barcode.rawValue)) {
                            codeInfo = new CodeInfo(barcode.format, barcode.valueFormat, barcode.rawValue, barcode.displayValue);
                            // If another request is pending, this one is skipped here;
                            // InfoListener asks for the current code once the earlier reply
                            // arrives.
                            if ((pendingText == null) && (scanner != null) && (scanner.state == ScanSession.CONNECTED)) {
                                pendingText = codeInfo.content;
                                scanner.requestInfo(config.siteId, config.infoLang, pendingText);
                            }
                            showCodeInfo(codeInfo);
                        }
                    });
                }
            }

            // The processor holds no resources of its own, so there is nothing to free.
            @Override
            public void release() {
            }
        });

        return decoder;
    }

    /**
     * Callback from the camera thread; starts capturing into the preview surface with a barcode detector.
     */
    public final class FrameCallback implements CameraThread.CameraOwner {
        public final MainActivity activity = MainActivity.this;

        @Override
        public void onFrameReady(Size size, CameraThread.CameraDevice device, Size viewSize, int orientation) {
            // Ignores frames that arrive after releaseCamera has cleared the thread, or before the
            // camera reaches OPENED.
            if ((cameraState == CAMERA_OPENED) && (cameraThread != null)) {
                SurfaceTexture tex = cameraView.getSurfaceTexture();
                // Sizes the texture buffers to the camera frame so the preview is not scaled to
                // another buffer size.
                tex.setDefaultBufferSize(size.width, size.height);
                // Each capture request gets its own new detector and processor.
                BarcodeDetector detector = createDecoder();
                Handler cameraHandler = cameraThread.threadHandler;
                // The request goes through the camera thread's handler, so the capture starts on
                // that thread, not here.
                cameraHandler.sendMessage(cameraHandler.obtainMessage(2,
                        new CameraThread.CaptureRequest(device, viewSize, orientation, tex, detector)));
            }
        }
    }

    /**
     * Server sections, if any, come first, followed by a blank line. Then comes a basic-info table
     * built here with the type name and the raw content; an unknown type value is shown as its
     * number.
     */
    public final void showCodeInfo(CodeInfo code) {
        SpannableStringBuilder buffer = new SpannableStringBuilder();
        if (code.decodeResult != null) {
            for (DecodeResult.Section section : code.decodeResult.sections) {
                appendSection(buffer, section);
            }
            buffer.append('\n');
        }

        Resources resources = getResources();
        final DecodeResult.Section section = new DecodeResult.Section(
                resources.getString(R.string.code_basic_info),
                new DecodeResult.Table[] {
                    new DecodeResult.Table(new String[][] {
                        { resources.getString(R.string.code_type_desc),
                            (code.type == 1)
                                ? "Code128"
                                : (code.type == 16)
                                    ? "DataMatrix"
                        : (code.type == 32)
                            ? "EAN-13"
                        : (code.type == 64)
                                ? "EAN-8"
                            : Integer.toString(code.type)
                        },
                        {
                            resources.getString(R.string.code_content_desc), code.content
                        }
                    }
                )
            });
        appendSection(buffer, section);
        contentView.setText(buffer);
    }

    /**
     * Writes a bold "title:" line and a blank line, then each table as aligned plain text. A
     * column's width is the longest cell in it across all rows. Rows of different lengths grow the
     * width array with zero-filled copies. Every cell but the last in a row is padded, and cells
     * are separated by three spaces. Example: rows {"Type","EAN-8"} and {"Content","1234"} give
     * width 7, so the first row reads "Type" plus nine spaces, then "EAN-8".
     */
    public static void appendSection(SpannableStringBuilder buffer, DecodeResult.Section section) {
        int temp = buffer.length();
        buffer.append(section.title); buffer.append(':');
        // The exclusive end keeps the appended newlines and table text out of the bold span.
        buffer.setSpan(new StyleSpan(Typeface.BOLD), temp, buffer.length(),
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        buffer.append("\n\n");
        for (DecodeResult.Table table : section.tables) {
            int[] width = new int[] {};
            // Compute column widths
            for (String[] row: table.rows) {
                if (row.length > width.length) {
                    width = Arrays.copyOf(width, row.length);
                }
                for (int i = 0; i < row.length; ++i) {
                    String item = row[i];
                    if (item.length() > width[i]) {
                        width[i] = item.length();
                    }
                }
            }
            for (String[] row: table.rows) {
                for (int i = 0; i < row.length - 1; ++i) {
                    // A column whose cells are all empty has width 0, which the format rejects.
                    buffer.append((width[i] > 0) ? String.format("%-" + width[i] + "s", row[i]) : row[i]);
                    buffer.append("   ");
                }
                if (row.length > 0) {
                    buffer.append(row[row.length - 1]);
                }
                buffer.append('\n');
            }
            buffer.append('\n');
        }
    }

    public final class SurfaceCallback implements TextureView.SurfaceTextureListener {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surf, int width, int height) {
            surfaceReady = true;
            previewSize = new Size(width, height);
            // This is the second path that can open the camera, since openCamera needs
            // surfaceReady.
            openCamera(); // Can open camera now
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surf) {
            surfaceReady = false;
            previewSize = null;
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }


        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surf, int width, int height) {
            Log.i(TAG, "surfaceChanged: " + width + "x" + height);
            previewSize = new Size(width, height);
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surf) {
            // Do nothing
        }
    }

    public final class InfoListener implements ScanSession.Listener {
        public final MainActivity activity = MainActivity.this;

        /**
         * Built with the activity, so it is bound to the looper of the thread that constructs the
         * activity.
         */
        public Handler handler = new Handler(Looper.myLooper());

        /**
         * Creates a session if none exists, otherwise disconnects the current one, then connects
         * it again. onPause removes it from the queue.
         */
        public Runnable restartTask = new Runnable() {
            @Override
            public void run() {
                if (scanner == null) {
                    scanner = new ScanSession(
                        config.ip, config.port, EXECUTOR, InfoListener.this);
                } else {
                    scanner.disconnect();
                }
                updateStatusIcon(ScanSession.DISCONNECTED);
                scanner.connectAsync();
            }
        };

        @Override
        public void onInfoReceived(DecodeResult result) {
            Log.i(TAG, "getInfoReceived");
            if (result == null) {
                return;
            }

            // A reply that arrives while no request is pending is dropped.
            if (pendingText == null) {
                return;
            }

            // Replies are matched only through pendingText. If the shown code changed while
            // waiting, the reply is discarded and a request goes out for the current code.
            if ((codeInfo != null) && pendingText.equals(codeInfo.content)) {
                codeInfo.decodeResult = result;
                pendingText = null;
                showCodeInfo(codeInfo);
            } else {
                // Request info for the current code instead
                pendingText = (codeInfo != null) ? codeInfo.content : null;
                if ((pendingText != null) && (scanner.state == ScanSession.CONNECTED))
                    scanner.requestInfo(config.siteId, config.infoLang, pendingText);
            }
        }
    }

    @Override
    public void onDestroy() {
        releaseCamera();
        ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE)).unregisterDisplayListener(displayListener);

        Log.i(TAG, "onDestroy " + this);
        super.onDestroy();
    }

    public final class DisplayChangeListener implements DisplayManager.DisplayListener {
            @Override
            public void onDisplayAdded(int displayId) {
            }

            @Override
            public void onDisplayChanged(int displayId) {
                Log.i(TAG, "Display #" + displayId + " changed.");
                if (displayId == MainActivity.this.displayId) {
                    DisplayManager dpyMgr = (DisplayManager) MainActivity.this.getSystemService(Context.DISPLAY_SERVICE);
                    int dpyOrient = rotation;
                    // The old value is kept so the change can be measured in quarter turns.
                    rotation = dpyMgr.getDisplay(displayId).getRotation();

                    Log.i(TAG, "onDisplayChanged display rotation: " + (90 * rotation));

                    // Rotation values count quarter turns, so a difference of 2 means a 180-degree
                    // flip, such as 1 to 3. The TextureView's current transform is then rotated
                    // about the preview's center.
                    if (Math.abs(dpyOrient - rotation) == 2) {
                        // Flip image ourselves

                        if (surfaceReady) {
                            Matrix m = new Matrix();
                            cameraView.getTransform(m);
                            m.postRotate(180, 0.5f * previewSize.width, 0.5f * previewSize.height);
                            cameraView.setTransform(m);
                        }
                    }
                }
            }
            @Override
            public void onDisplayRemoved(int displayId) {
            }
        };

    /**
     * Created with the activity, before onCreate runs, so every callback has one fixed listener
     * object.
     */
    public final DisplayManager.DisplayListener displayListener = new DisplayChangeListener();
    public final TextureView.SurfaceTextureListener surfaceListener = new SurfaceCallback();
    public final InfoListener infoListener = new InfoListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate " + this);
        setContentView(R.layout.activity_main);

        // A code saved in onSaveInstanceState is shown again by onResume.
        if (savedInstanceState != null)
            this.codeInfo = savedInstanceState.getParcelable("codeInfo");

        // Get display ID and initial rotation
        Display display = this.getWindowManager().getDefaultDisplay();
        displayId = display.getDisplayId();
        rotation = display.getRotation();

        // Register display listener to detect upside down rotation change
        DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        // Display callbacks are delivered on this thread's looper.
        displayManager.registerDisplayListener(displayListener,
            new Handler(Looper.myLooper()));

        // Open the settings screen from the settings button
        ImageButton settingsButton = findViewById(R.id.btnSettings);
        settingsButton.setOnClickListener(view -> {
            Intent preferenceIntent = new Intent(this, SettingsActivity.class);
            startActivity(preferenceIntent);
        });

        cameraView = findViewById(R.id.camera_view);
        cameraView.setSurfaceTextureListener(surfaceListener);

        overlayView = findViewById(R.id.preview_overlay);
        // The tap position is not used; every tap sends the same fixed square centered on the
        // origin.
        overlayView.setListener((x, y) -> {
            // Focus camera here
            if ((cameraThread != null) && (cameraState == CAMERA_OPENED)) {
                Rect area = new Rect(-50, -50, 50, 50);
                Handler cameraHandler = cameraThread.threadHandler;
                cameraHandler.sendMessage(cameraHandler.obtainMessage(4, new CameraThread.FocusRequest(area)));
            }
        });

        contentView = findViewById(R.id.txtContent);
        contentView.setMovementMethod(new ScrollingMovementMethod());

        statusIcon = findViewById(R.id.iconServerStatus);
    }

    /**
     * For an unknown state the method returns early and the current icon stays.
     */
    public final void updateStatusIcon(int connectionState) {
        final Resources res = getResources();
        final int imgId;
        // Icon by backend connection state
        switch (connectionState) {
            case ScanSession.DISCONNECTED:
                imgId = R.drawable.ic_signal_wifi_off_white_24dp;
                break;
            case ScanSession.CONNECTING:
                imgId = R.drawable.ic_signal_wifi_4_bar_white_24dp;
                break;
            case ScanSession.CONNECTED:
                imgId = R.drawable.ic_signal_wifi_4_bar_lock_white_24dp;
                break;
            default:
                return;
        }

        VectorDrawableCompat img = VectorDrawableCompat.create(res, imgId, null);
        statusIcon.setImageDrawable(img);
    }

    @Override
    public void onRestart() {
        super.onRestart();

        Log.i(TAG, "onRestart");
    }

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        // codeInfo may be null; the restore in onCreate then yields null as well.
        icicle.putParcelable("codeInfo", this.codeInfo);
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.i(TAG, "onStart");
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as from an interrupted request, counts as a denial and
                // finishes the activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else {
                    finish();
                }
                break;
        }
    }

    /**
     * Returns the largest-area size that fits both bounds, or null if none fits or the list is
     * empty. On equal areas the first size wins, and long arithmetic keeps width times height from
     * overflowing. Example: 1920x1080 and 1280x720 with bounds 1600x1200 give 1280x720.
     */
    public static Size selectPreviewSize(List<Size> list, int maxWidth, int maxHeight) {
        Size best = null;
        long bestArea = 0;
        for (int i = 0; i < list.size(); ++i) {
            int x = list.get(i).width;
            int y = list.get(i).height;
            long area = (long) x * y;
            if ((area > bestArea) && (x <= maxWidth) && (y <= maxHeight)) {
                best = list.get(i);
                bestArea = area;
            }
        }
        return best;
    }

    public static int getRelativeRotation(int orientVehicle, int orientDevice) {
        // Example: vehicle 90 and device 270 give (90 - 270 + 720) % 360 = 180.
        return (orientVehicle - orientDevice + 720) % 360;
    }

    public final void openCamera() {
        // Called from onResume, from the permission result and when the surface becomes available;
        // whichever of these happens last opens the camera, and the state check stops a second
        // open.
        if ((cameraState != CAMERA_CLOSED)
                || !surfaceReady
                || (cameraThread == null)) {
            return;
        }

        Log.i(TAG, "createCamera");

        Camera.CameraInfo info = new Camera.CameraInfo();

        // Find the first back-facing camera
        int cameraId = -1;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }

        // With no back-facing camera, the state stays CLOSED.
        if (cameraId < 0) {
            Log.e(TAG, "No back-facing camera available");
            return;
        }

        // Start opening the camera
        cameraState = CAMERA_OPENING;
        // A new handler is made per open; releaseCamera drops it together with any detection
        // updates still queued on it.
        this.handler = new Handler(Looper.myLooper());
        cameraThread.requestOpen(cameraId, frameCallback, handler);
    }

    /**
     * Can be called more than once; after it returns, no queued detection runnable runs against
     * the released state.
     */
    public final void releaseCamera() {
        if (cameraThread != null) {
            // Clears cameraThread so that later frame callbacks see null and do nothing.
            cameraThread.shutdown();
            cameraThread = null;
        }
        cameraState = CAMERA_CLOSED;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
}
