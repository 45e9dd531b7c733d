/*
 * Stand-in for the scan backend, which can't be had: a small TCP server on 127.0.0.1 that speaks
 * the app's protocol (README) and answers each request from the request itself. It is not part of
 * the app's build. Start it with: java stubs/backend/ScanBackend.java <port>
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ScanBackend {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("Scan backend stand-in listening on 127.0.0.1:" + port);
            // Clients one after another, until stopped
            while (true) {
                try (Socket client = server.accept()) {
                    System.out.println("Client " + client.getRemoteSocketAddress());
                    serve(client.getInputStream(), client.getOutputStream());
                } catch (IOException e) {
                    System.out.println("Client gone: " + e.getMessage());
                }
            }
        }
    }

    /** Frames are 0x02, a type byte, the payload, 0x03; zero bytes between them are skipped. */
    static void serve(InputStream in, OutputStream out) throws IOException {
        int value;
        while ((value = in.read()) != -1) {
            if (value != 2) {
                continue;
            }
            int type = in.read();
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            while ((value = in.read()) != 3) {
                if (value == -1) {
                    return;
                }
                if (value != 0) {
                    payload.write(value);
                }
            }
            if (type != 1) {
                continue;
            }
            String request = payload.toString(StandardCharsets.UTF_8);
            System.out.println("Request " + request.replace('\t', '|'));
            String[] fields = request.split("\t", 3);
            String content = fields.length > 2 ? fields[2] : "";
            String answer = "# Scan backend\n"
                    + "Site\t" + fields[0] + "\n"
                    + "Language\t" + (fields.length > 1 ? fields[1] : "") + "\n"
                    + "Content\t" + content + "\n"
                    + "Length\t" + content.length() + "\n";
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            out.write(2);
            out.write(1);
            out.write(body);
            out.write(3);
            out.flush();
        }
    }
}
