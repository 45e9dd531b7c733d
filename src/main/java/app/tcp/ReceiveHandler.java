/*
 * Turns what the receive loop delivers into work on the session's handler thread. A message's
 * UTF-8 payload is parsed here, on the receiver thread, and only the finished DecodeResult is
 * posted to the listener. Any other result posts a teardown in a fixed order: disconnect, cancel a
 * queued restart, show the disconnected icon, then reset, which queues a fresh restart. Both posts
 * compare session.receiver with the thread captured at entry.
 */
package app.tcp;

import com.ralnovan.bbtracecodeinfo.MainActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs on the receiver thread and hands what it gets over to the session's handler thread. Results
 * of a receiver that the session no longer holds, as after the app's own disconnect, are dropped.
 */
public final class ReceiveHandler implements TcpClientBase.MessageListener {
    public final ScanSession session;

    public ReceiveHandler(ScanSession session) {
        this.session = session;
    }

    /**
     * True keeps the receive loop going. A ReceiveError tears the session down the way a failed
     * write does and ends the loop.
     */
    public boolean handle(TcpClientBase.ReceiveResult result) {
        // This must be captured here, because inside the posted lambdas currentThread would be the
        // handler thread.
        final Thread receiver = Thread.currentThread();
        if (result instanceof TcpClientBase.ReceiveResult.ReceiveMessage) {
            TcpClientBase.ServerMessage message = ((TcpClientBase.ReceiveResult.ReceiveMessage) result).message;
            final DecodeResult answer = parse(StandardCharsets.UTF_8.decode(message.payload).toString());
            session.handler.post(() -> {
                if (session.receiver == receiver) {
                    session.listener.onInfoReceived(answer);
                }
            });
            return true;
        }
        session.handler.post(() -> {
            if (session.receiver == receiver) {
                session.disconnect();
                // The session's listener must be a MainActivity.InfoListener; any other listener
                // would throw ClassCastException here on the handler thread.
                MainActivity.InfoListener listener = (MainActivity.InfoListener) session.listener;
                // Removing any queued restart before reset posts a new one leaves at most one
                // restart pending.
                listener.handler.removeCallbacks(listener.restartTask);
                listener.activity.updateStatusIcon(TcpClientBase.DISCONNECTED);
                session.reset();
            }
        });
        return false;
    }

    /**
     * A line "# title" opens a section, an empty line ends a table, and every other line is a
     * table row whose cells are separated by TABs.
     */
    public static DecodeResult parse(String text) {
        List<DecodeResult.Section> sections = new ArrayList<>();
        List<DecodeResult.Table> tables = new ArrayList<>();
        List<String[]> rows = new ArrayList<>();
        String title = null;
        // The closing heading ends the last section and is itself dropped
        for (String line : (text + "\n# ").split("\n", -1)) {
            if (line.isEmpty() || line.startsWith("# ")) {
                if (!rows.isEmpty()) {
                    // Rows are turned into a table only when there are some, so several empty
                    // lines in a row never produce empty tables.
                    tables.add(new DecodeResult.Table(rows.toArray(new String[0][])));
                    rows.clear();
                }
                if (!line.isEmpty()) {
                    // Rows that come before any heading form a section titled "". A heading with
                    // no rows under it still yields a section with no tables once the next heading
                    // arrives. For example, "# A\nx\ty\n\nz" gives a single section "A" with two
                    // tables: [[x, y]] and [[z]].
                    if ((title != null) || !tables.isEmpty()) {
                        sections.add(new DecodeResult.Section((title != null) ? title : "",
                                tables.toArray(new DecodeResult.Table[0])));
                    }
                    title = line.substring(2);
                    tables.clear();
                }
            } else {
                // Any line that is not empty and does not start with "# " is a row, including
                // "#title" written without the space. The -1 limit keeps empty cells, so "\tboxed"
                // gives the two cells "" and "boxed".
                rows.add(line.split("\t", -1));
            }
        }
        return new DecodeResult(sections.toArray(new DecodeResult.Section[0]));
    }
}
