package com.ralnovan.bbtracecodeinfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.zxing.BarcodeFormat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScanSessionTest {
    ServerSocket server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startConnected() throws Exception {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        server.setSoTimeout(5000);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_ip", "127.0.0.1")
                .putString("server_port", Integer.toString(server.getLocalPort()))
                .commit();
        controller = Phone.startCapture();
        activity = controller.get();
    }

    @After
    public void stop() throws Exception {
        controller.pause();
        server.close();
    }

    Socket acceptConnected() throws Exception {
        Socket client = server.accept();
        client.setSoTimeout(5000);
        Phone.until(() -> icon() == R.drawable.ic_signal_wifi_4_bar_lock_white_24dp);
        return client;
    }

    int icon() {
        return shadowOf(activity.statusIcon.getDrawable().getCurrent()).getCreatedFromResId();
    }

    void scan(BarcodeFormat format, String text) throws Exception {
        Camera.Size size = activity.cameraThread.camera.getParameters().getPreviewSize();
        shadowOf(activity.cameraThread.camera).invokePreviewCallback(Phone.frame(format, text, size.width, size.height));
        Phone.until(() -> activity.codeInfo != null && activity.codeInfo.content.equals(text));
    }

    static String readFrame(InputStream in) throws Exception {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int value;
        do {
            value = in.read();
            frame.write(value);
        } while (value != 3);
        return frame.toString(StandardCharsets.UTF_8);
    }

    static void answer(OutputStream out, String text) throws Exception {
        out.write(("\u0002\u0001" + text + "\u0003").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    @Test
    public void scannedCodeIsAskedAboutAndTheAnswerShownAndKept() throws Exception {
        Socket client = acceptConnected();
        scan(BarcodeFormat.EAN_13, "4006381333931");
        assertEquals("\u0002\u00011\tEN\t4006381333931\u0003", readFrame(client.getInputStream()));

        answer(client.getOutputStream(), "# Product\nName\tPencil\nMaker\tACME\n\nStock\t12\n\n\tboxed\n");
        Phone.until(() -> activity.contentView.getText().toString().startsWith("Product:"));
        String shown = activity.contentView.getText().toString();
        assertTrue(shown, shown.contains("Name    Pencil\nMaker   ACME\n\nStock   12\n\n   boxed\n\n\nCode:"));

        controller.recreate();
        activity = controller.get();
        assertEquals(shown, activity.contentView.getText().toString());
    }

    @Test
    public void staleAnswerAsksForTheCurrentCode() throws Exception {
        Socket client = acceptConnected();
        scan(BarcodeFormat.EAN_13, "4006381333931");
        readFrame(client.getInputStream());
        scan(BarcodeFormat.EAN_8, "96385074");

        answer(client.getOutputStream(), "# Product\nName\tPencil\n");
        Phone.until(() -> "96385074".equals(activity.pendingText));
        assertEquals("\u0002\u00011\tEN\t96385074\u0003", readFrame(client.getInputStream()));
        assertNull(activity.codeInfo.decodeResult);
    }

    @Test
    public void requestLostToPauseLeavesLaterCodesAskedAbout() throws Exception {
        Socket client = acceptConnected();
        scan(BarcodeFormat.EAN_13, "4006381333931");
        readFrame(client.getInputStream());

        controller.pause().resume();
        Phone.until(() -> activity.cameraThread.camera != null && shadowOf(activity.cameraThread.camera).isPreviewing());
        client = acceptConnected();
        scan(BarcodeFormat.EAN_8, "96385074");
        assertEquals("\u0002\u00011\tEN\t96385074\u0003", readFrame(client.getInputStream()));
    }

    @Test
    public void badFrameOrClosedServerTurnsIconOffAndReconnects() throws Exception {
        Socket client = acceptConnected();
        client.getOutputStream().write('X');
        Phone.until(() -> icon() == R.drawable.ic_signal_wifi_off_white_24dp);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        client = acceptConnected();
        client.close();
        Phone.until(() -> icon() == R.drawable.ic_signal_wifi_off_white_24dp);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        acceptConnected();
    }
}
