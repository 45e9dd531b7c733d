/*
 * Keeps one TCP connection to host:port and exchanges messages over it, each framed by a start
 * byte and an end byte. Blocking work runs as SocketTask objects on the supplied executor. Each
 * task's result is posted through handler back to the thread that built the client, so
 * onConnectResult and state changes happen on that thread. A successful connect starts a
 * ReceiverThread that parses incoming frames into ServerMessage objects for a ReceiveHandler.
 * Calls go connectAsync, then send once connected, then disconnect; a failed write disconnects and
 * resets the activity's scanner status.
 */
package app.tcp;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralnovan.bbtracecodeinfo.MainActivity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class TcpClientBase {
    private static final String TAG = "TCPClientBase";
    /**
     * Writes waiting behind the running one; each successful WriteTask polls the next from here
     * and submits it.
     */
    public final Queue<WriteTask> pendingWrites = new ArrayDeque<>();
    /**
     * Values of state; only connectAsync, onConnectResult and disconnect change it.
     */
    public static final int DISCONNECTED = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;
    public final String host;
    public final int port;
    public Handler handler;
    public int state = DISCONNECTED;
    public ExecutorService executor;
    public ProtocolBytes protocolBytes = null;
    public Socket socket = null;
    public OutputStream outputStream = null;
    /**
     * The task whose completion is still expected; disconnect flags it cancelled so its result is
     * dropped, and SocketTask.run clears it before onComplete.
     */
    public SocketTask currentTask = null;
    public ReceiverThread receiver = null;

    /**
     * Frame delimiters: send wraps each payload in them and ReceiverThread splits the incoming
     * stream on them.
     */
    public static final class ProtocolBytes {
        public final byte startByte;
        public final byte endByte;

        public ProtocolBytes(byte start, byte end) {
            this.startByte = start;
            this.endByte = end;
        }
    }

    /**
     * What one receive attempt produced, passed to ReceiveHandler.handle: a parsed message, or an
     * error whose exception is not kept.
     */
    public abstract static class ReceiveResult {
        public static final class ReceiveMessage extends ReceiveResult {
            public final ServerMessage message;
            public ReceiveMessage(ServerMessage message) {
                this.message = message;
            }
        }

        public static final class ReceiveError extends ReceiveResult {
            public ReceiveError(Exception ignored) { }
        }
    }

    public static final class ServerMessage {
        public final int type;
        public final ByteBuffer payload;
        public ServerMessage(int type, ByteBuffer payload) {
            this.type = type;
            this.payload = payload;
        }
    }

    public interface MessageListener {}

    /**
     * Outcome of ConnectTask, built on the executor thread and handed to onConnectResult on the
     * handler's thread; a failure keeps no cause.
     */
    public abstract static class ConnectResult {
        public static final class ConnectSuccess extends ConnectResult {
            public final Socket socket;
            public final InputStream input;
            public final OutputStream output;
            public ConnectSuccess(Socket socket, InputStream input, OutputStream output) {
                this.socket = socket;
                this.input = input;
                this.output = output;
            }
        }
        public static final class ConnectFailure extends ConnectResult {
            public ConnectFailure(IOException ignored) { }
        }
    }

    public TcpClientBase(String host, int port, ExecutorService executorService) {
        this.host = host;
        this.port = port;
        this.executor = executorService;
        // Must run on a thread with a Looper, because every task completion is posted to this
        // handler.
        this.handler = new Handler(Looper.myLooper());
        this.protocolBytes = new ProtocolBytes((byte) 2, (byte) 3);
    }

    /**
     * Runs on the handler's thread via ConnectTask.onComplete. On success it keeps the socket and
     * output stream for writes and starts the reader before marking CONNECTED. On failure it only
     * returns to DISCONNECTED, so connectAsync may be called again.
     */
    public void onConnectResult(ConnectResult result) {
        if (result instanceof ConnectResult.ConnectFailure) {
            this.state = DISCONNECTED;
        } else {
            ConnectResult.ConnectSuccess success = (ConnectResult.ConnectSuccess) result;
            this.socket = success.socket;
            this.outputStream = success.output;
            // Assumes this client is a ScanSession; for any other subclass the cast throws
            // ClassCastException.
            ReceiveHandler listener = new ReceiveHandler((ScanSession) this);
            this.receiver = new ReceiverThread(listener, protocolBytes, new BufferedInputStream(success.input)
            );
            receiver.start();
            this.state = CONNECTED;
        }
    }

    /**
     * Tears down in an order that lets the receiver exit: cancel the pending task, ask the
     * receiver to stop, close the socket, then wait for the receiver to finish. Every step checks
     * for null, so calling it on an already disconnected client does nothing harmful.
     */
    public void disconnect() {
        Log.v(TAG, "disconnect");

        if (currentTask != null) {
            // A cancelled task skips onComplete even if its blocking call has already finished.
            currentTask.cancelled = true;
            currentTask = null;
        }
        if (receiver != null) {
            receiver.stopReceiving();
        }
        outputStream = null;
        // Closing the socket makes a read blocked in the receiver fail with an exception, which
        // ends its loop; interrupting the thread alone does not unblock a socket read.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close socket error", e);
            }
        }
        if (receiver != null) {
            try {
                // Blocks the calling thread until the receiver's run loop returns; an interrupt
                // here is ignored and the reference is dropped anyway.
                receiver.join();
            } catch (InterruptedException e) {
                // no-op
            } finally {
                receiver = null;
            }
        }
        socket = null;
        state = DISCONNECTED;
    }

    public void connectAsync() {
        Log.v(TAG, "connectAsync");
        // Only one connection attempt may be in flight; CONNECTING and CONNECTED both reject the
        // call.
        if (this.state != DISCONNECTED) {
            Log.d(TAG, "connect called on already connecting/connected client");
            return;
        }
        state = CONNECTING;
        // InetSocketAddress resolves the host name when constructed, so any lookup happens here on
        // the calling thread.
        InetSocketAddress address = new InetSocketAddress(host, port);
        currentTask = new ConnectTask(this, address);
        executor.submit(currentTask);

    }

    /**
     * Frames data as start byte, payload, end byte; a 3-byte payload becomes 5 bytes: start, d0,
     * d1, d2, end. The write is queued, taken straight back as the current task and run on the
     * executor, using the output stream held at this moment, so the client should already be
     * CONNECTED.
     */
    public void send(byte[] data) {
        byte[] rawData = new byte[data.length + 2];
        rawData[0] = protocolBytes.startByte;
        System.arraycopy(data, 0, rawData, 1, data.length);
        rawData[rawData.length - 1] = protocolBytes.endByte;
        pendingWrites.add(new WriteTask(this, outputStream, rawData));
        currentTask = pendingWrites.remove();
        executor.execute(currentTask);
    }


    /**
     * Runs call() on an executor thread, then hands its result to onComplete on the owner's
     * handler thread. The owner is held weakly so a pending task does not keep a discarded client
     * alive; a collected owner or a set cancelled flag drops the result.
     */
    public abstract static class SocketTask<ResultT> implements Runnable {
        public WeakReference<TcpClientBase> owner;
        public volatile boolean cancelled = false;

        public SocketTask(TcpClientBase owner) {
            this.owner = new WeakReference<>(owner);
        }

        public abstract ResultT call();

        public abstract void onComplete(TcpClientBase client, ResultT result);

        @Override
        public void run() {
            final ResultT result = call();

            // cancelled is checked here and again on the handler thread, because disconnect may
            // set it between the post and the callback.
            if (cancelled) { return; }

            final TcpClientBase runnerRef = owner.get();
            if (runnerRef == null) { return; }

            runnerRef.handler.post(
                    () -> {
                        // Cleared, unless a newer task has become current, before onComplete so
                        // that onComplete can install the next task.
                        if (runnerRef.currentTask == this) {
                            runnerRef.currentTask = null;
                        }
                        if (!cancelled) {
                            onComplete(runnerRef, result);
                        }
                    }
            );
        }
    }

    public static final class ConnectTask extends SocketTask<ConnectResult> {
        public final InetSocketAddress address;

        public ConnectTask(TcpClientBase runner, InetSocketAddress address) {
            super(runner);
            this.address = address;
        }

        @Override
        public ConnectResult call() {
            Socket socket = new Socket();
            ConnectResult result;
            try {
                // Waits at most 5000 ms for the connection; a timeout or refusal both end as
                // ConnectFailure.
                socket.connect(address, 5000);
                InputStream input = socket.getInputStream();
                OutputStream output = socket.getOutputStream();
                result = new ConnectResult.ConnectSuccess(socket, input, output);
            } catch (IOException ex) {
                Log.e(TAG, "connect error:" + address.getAddress() + "-" + address.getPort());
                result = new ConnectResult.ConnectFailure(ex);
            }
            return result;
        }

        @Override
        public void onComplete(TcpClientBase client, ConnectResult result) {
            client.onConnectResult(result);
        }
    }

    public static final class WriteTask extends SocketTask<IOException> {
        public final OutputStream stream;
        public final byte[] data;

        public WriteTask(TcpClientBase runner, OutputStream stream, byte[] data) {
            super(runner);
            this.stream = stream;
            this.data = data;
        }

        /**
         * Returns the write error instead of throwing, so onComplete on the handler thread decides
         * what to do; null means all bytes were written and flushed.
         */
        @Override
        public IOException call() {
            IOException error = null;
            try {
                stream.write(data);
                stream.flush();
            } catch (IOException ex) {
                error = ex;
            }
            return error;
        }


        @Override
        public void onComplete(TcpClientBase client, IOException error) {
            // On failure the connection is closed and the activity is updated: its pending restart
            // callback is removed, its status icon shows DISCONNECTED and its scanner is reset.
            // This assumes a ScanSession whose listener is a MainActivity.InfoListener.
            if (error != null) {
                client.disconnect();
                MainActivity.InfoListener listener = (MainActivity.InfoListener)((ScanSession) client).listener;
                listener.handler.removeCallbacks(listener.restartTask);
                listener.activity.updateStatusIcon(DISCONNECTED);
                listener.activity.scanner.reset();
            } else {
                // On success the next queued write, if any, becomes current, so writes run
                // strictly one after another.
                client.currentTask = client.pendingWrites.poll();
                if (client.currentTask != null) {
                    client.executor.submit(client.currentTask);
                }
            }
        }
    }

    /**
     * Reads frames from the socket on its own thread until stopped, until a read fails, or until
     * the handler returns false.
     */
    public static class ReceiverThread extends Thread {
        public final MessageListener listener;
        public final InputStream input;
        public final byte protocolStart;
        public final byte protocolEnd;
        /**
         * Cleared by stopReceiving or by a false return from handle; checked once per frame.
         */
        public AtomicBoolean running = new AtomicBoolean(true);

        public ReceiverThread(MessageListener listener, ProtocolBytes protocolBytes, InputStream stream) {
            this.listener = listener;
            this.protocolStart = protocolBytes.startByte;
            this.protocolEnd = protocolBytes.endByte;
            this.input = new BufferedInputStream(stream, 1024);
        }

        public void stopReceiving() {
            this.running.set(false);
            this.interrupt();   // may run in receiver thread
        }

        @Override
        public void run() {
            // Each pass reads exactly one frame or fails. After a failure stopReceiving has
            // already cleared running, so the error reaches the handler once and the loop then
            // exits.
            while (running.get() && !isInterrupted()) {
                ReceiveResult result;
                try {
                    ServerMessage message = readMessage(input);
                    result = new ReceiveResult.ReceiveMessage(message);
                } catch (Exception ex) {
                    Log.i("ReceiverThread", "readServerMessageResult Exception \"" + ex.getLocalizedMessage() + "\"");
                    stopReceiving();
                    result = new ReceiveResult.ReceiveError(ex);
                }
                // The listener must be a ReceiveHandler; its boolean return says whether to keep
                // reading.
                if (!((ReceiveHandler) listener).handle(result)) {
                    // closing
                    running.set(false);
                }
            }
        }

        /**
         * Parses one frame: start byte, type byte, then payload bytes up to the end byte. Zero
         * bytes are skipped at every position, so neither the type nor any payload byte can be 0.
         * End of stream or a first byte other than the start byte throws
         * MalformedMessageException; an end byte right after the type gives an empty payload.
         */
        public final ServerMessage readMessage(InputStream input) throws MalformedMessageException, IOException {
            int value;

            // seek for protocol start
            do {
                value = input.read();
            } while (value == 0);
            // End of stream reads as -1, which differs from the start byte set in the constructor,
            // so it fails this check too.
            if (value != protocolStart) {
                throw new MalformedMessageException();
            }

            // read type
            do {
                value = input.read();
            } while (value == 0);
            if (value == -1) {
                throw new MalformedMessageException();
            }
            int type = value;

            // check empty message
            do {
                value = input.read();
            } while (value == 0);
            if (value == -1) {
                throw new MalformedMessageException();
            }
            if (value == protocolEnd) {
                return new ServerMessage(type, ByteBuffer.allocate(0));
            }

            // read payload
            ByteBuffer payload = ByteBuffer.allocate(1024);
            // The byte already read is stored first, then the next one is fetched and tested, so
            // the end byte itself is never stored.
            do {
                payload.put((byte) value);
                do {
                    value = input.read();
                } while (value == 0);
                if (value == -1) {
                    throw new MalformedMessageException();
                }
                if (value == protocolEnd) {
                    break;
                }
                // Growth happens only when another byte must be stored, after the end byte test,
                // so a payload of exactly the current capacity never reallocates.
                if (!payload.hasRemaining()) {
                    // Grows by about half: 1024 becomes (1024*3+1)/2 = 1536, then 1536 becomes
                    // 2304.
                    ByteBuffer newBuffer = ByteBuffer.allocate(((payload.capacity() * 3 + 1) / 2));
                    // A full buffer has its limit at capacity, so rewinding and putting copies
                    // every stored byte to the start of the larger buffer.
                    payload.rewind();
                    newBuffer.put(payload);
                    payload = newBuffer;
                }
            } while (true);

            // flip sets the limit to the payload length and the position to 0; the read-only view
            // keeps the handler from changing the buffer's contents.
            payload.flip();
            return new ServerMessage(type, payload.asReadOnlyBuffer());
        }
    }

}
