/*
 * Adds the app's request framing and its recovery policy to TcpClientBase. requestInfo builds the
 * frame body and leaves delivery to send, while answers arrive through ReceiveHandler. After a
 * failed connect, onConnectResult and reset show the state and schedule a reconnect. Both go
 * through the listener, which must be a MainActivity.InfoListener or the cast throws.
 */
package app.tcp;

import com.ralnovan.bbtracecodeinfo.MainActivity;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;

/**
 * Session with the scan backend. A request is a type 1 frame whose UTF-8 payload is
 * siteId TAB lang TAB content; each answer is handed to the listener on the handler thread.
 */
public final class ScanSession extends TcpClientBase {
    /**
     * Delay before restartTask reconnects a session that failed.
     */
    private static final long RESTART_DELAY_MS = 5000;

    public interface Listener {
        void onInfoReceived(DecodeResult result);
    }

    public final Listener listener;

    public ScanSession(String host, int port, ExecutorService executorService, Listener listener) {
        super(host, port, executorService);
        this.listener = listener;
    }

    public void requestInfo(int siteId, String lang, String content) {
        // For example, siteId 1, lang "EN" and content "4006381333931" give the payload
        // "1\tEN\t4006381333931", which is 18 bytes, so data is 19 bytes with the type byte 1
        // first.
        byte[] payload = (siteId + "\t" + lang + "\t" + content).getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[payload.length + 1];
        data[0] = 1;
        System.arraycopy(payload, 0, data, 1, payload.length);
        send(data);
    }

    /**
     * The status icon follows the connection: 2 once it stands, 0 when the connect failed, which
     * then restarts like any failed session.
     */
    @Override
    public void onConnectResult(ConnectResult result) {
        // The icon and the check below read state only after super has handled the result.
        super.onConnectResult(result);
        ((MainActivity.InfoListener) listener).activity.updateStatusIcon(state);
        if (state == DISCONNECTED) {
            reset();
        }
    }

    /**
     * Called once the session failed. The pending request is lost with the connection, and
     * restartTask reconnects after a delay.
     */
    public void reset() {
        MainActivity.InfoListener infoListener = (MainActivity.InfoListener) listener;
        // The activity's pending text is cleared so that no answer is expected from the connection
        // that was lost.
        infoListener.activity.pendingText = null;
        infoListener.handler.postDelayed(infoListener.restartTask, RESTART_DELAY_MS);
    }
}
