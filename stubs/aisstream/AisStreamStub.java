/*
 * Plays the AISStream WebSocket endpoint for the tests. Each accepted TLS connection gets its own
 * thread and an HTTP upgrade on /v0/stream. Every text frame after that is read as a subscription
 * and answered from the feed.
 */
package aisstream;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLServerSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the AISStream service, which can't be reached here. Serves its WebSocket over TLS
 * on 127.0.0.1:443 with the JVM's key store, accepts one API key and answers each subscription
 * with the messages of a feed file (one AISStream message per line) whose type and position match.
 */
public class AisStreamStub {
    private final String key;
    private final List<JSONObject> feed = new ArrayList<>();
    private final ServerSocket server;
    private final AtomicInteger open = new AtomicInteger();

    public AisStreamStub(String key, Path feedFile) throws Exception {
        this.key = key;
        for (String line : Files.readAllLines(feedFile)) if (!line.isBlank()) feed.add(new JSONObject(line));
        server = SSLServerSocketFactory.getDefault().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::accept);
        t.setDaemon(true);
        t.start();
    }

    public void close() throws IOException { server.close(); }

    /** Connections that the client has not closed yet. */
    public int open() { return open.get(); }

    private void accept() {
        while (true) {
            try {
                Socket s = server.accept();
                open.incrementAndGet();
                Thread t = new Thread(() -> serve(s));
                t.setDaemon(true);
                t.start();
            } catch (IOException e) { return; }
        }
    }

    private void serve(Socket s) {
        try (Socket sock = s) {
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            boolean path = readLine(in).startsWith("GET /v0/stream ");
            String wsKey = null;
            for (String h; !(h = readLine(in)).isEmpty(); )
                if (h.toLowerCase().startsWith("sec-websocket-key:")) wsKey = h.substring(18).trim();
            if (!path || wsKey == null) { out.write("HTTP/1.1 404 Not Found\r\n\r\n".getBytes(StandardCharsets.UTF_8)); return; }
            byte[] sha = MessageDigest.getInstance("SHA-1")
                .digest((wsKey + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                + Base64.getEncoder().encodeToString(sha) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // Each frame is handled alone and the FIN bit is ignored, so fragmented messages,
            // which RFC 6455 allows, are not reassembled here.
            while (true) {
                int b0 = in.read(), b1 = in.read();
                if (b0 < 0 || b1 < 0) return;
                long len = b1 & 0x7F;
                if (len == 126) len = ((in.read() & 0xFF) << 8) | (in.read() & 0xFF);
                else if (len == 127) { len = 0; for (int i = 0; i < 8; i++) len = (len << 8) | (in.read() & 0xFF); }
                // Client frames are always masked.
                byte[] mask = in.readNBytes(4);
                byte[] payload = in.readNBytes((int) len);
                for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
                int opcode = b0 & 0x0F;
                // A close frame ends the connection without sending a close frame back, whereas
                // RFC 6455 has the endpoint answer with its own close.
                if (opcode == 8) return;
                // Client pings get no pong here, although RFC 6455 requires one.
                if (opcode == 1) subscribe(new JSONObject(new String(payload, StandardCharsets.UTF_8)), out);
            }
        } catch (Exception ignored) {
        } finally { open.decrementAndGet(); }
    }

    /** Sends the matching feed, then a ping. A wrong key gets an error and the close; the client then closes the socket. */
    private void subscribe(JSONObject sub, OutputStream out) throws Exception {
        if (!key.equals(sub.optString("APIKey"))) {
            send(out, 1, new JSONObject().put("error", "Api Key Is Not Valid").toString());
            send(out, 8, "");
            return;
        }
        JSONArray boxes = sub.getJSONArray("BoundingBoxes");
        JSONArray types = sub.optJSONArray("FilterMessageTypes");
        for (JSONObject m : feed) {
            JSONObject meta = m.getJSONObject("MetaData");
            if ((types == null || has(types, m.getString("MessageType")))
                && inside(boxes, meta.getDouble("latitude"), meta.getDouble("longitude"))) send(out, 1, m.toString());
        }
        send(out, 9, "ping");
    }

    private static boolean has(JSONArray a, String s) {
        for (int i = 0; i < a.length(); i++) if (s.equals(a.optString(i))) return true;
        return false;
    }

    /** Each box is two corners [[lat, lon], [lat, lon]], in either order. */
    private static boolean inside(JSONArray boxes, double lat, double lon) throws Exception {
        for (int i = 0; i < boxes.length(); i++) {
            JSONArray p = boxes.getJSONArray(i).getJSONArray(0), q = boxes.getJSONArray(i).getJSONArray(1);
            if (lat >= Math.min(p.getDouble(0), q.getDouble(0)) && lat <= Math.max(p.getDouble(0), q.getDouble(0))
                && lon >= Math.min(p.getDouble(1), q.getDouble(1)) && lon <= Math.max(p.getDouble(1), q.getDouble(1))) return true;
        }
        return false;
    }

    /** Server frames go unmasked, in one piece. */
    private static void send(OutputStream out, int op, String text) throws IOException {
        byte[] p = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(0x80 | op);
        if (p.length < 126) f.write(p.length);
        else if (p.length < 0x10000) { f.write(126); f.write(p.length >> 8); f.write(p.length & 0xFF); }
        else { f.write(127); for (int i = 7; i >= 0; i--) f.write((int) (((long) p.length >> (8 * i)) & 0xFF)); }
        f.write(p);
        out.write(f.toByteArray());
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new IOException("closed");
            if (c != '\r') b.write(c);
        }
        return b.toString("UTF-8");
    }
}
