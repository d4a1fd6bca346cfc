/*
 * Connects natively to the AISStream WebSocket over TLS, subscribes to vessel messages inside a
 * bounding box supplied by page script, and merges them per MMSI into a shared pending map. A
 * Worker thread does the handshake and frame loop and reconnects after a delay that doubles from 2
 * s up to 30 s. A companion thread drains the map every 1.5 s into one aisPush call on the UI
 * thread, and status text goes to aisStatus. start replaces any running worker, update resends the
 * subscription, and stop shuts the worker down and discards unsent targets.
 */
package com.telromex.app;

import android.app.Activity;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ponte nativa do AISStream. Mantém o WebSocket numa thread própria, com
 * reconexão com backoff, independente do WebView. O JS apenas recebe o
 * status da conexão e os alvos acumulados (~1,5s).
 */
public class AisBridge {
    private final Activity act;
    private final WebView web;
    /**
     * Volatile because the JavaScript interface methods run off the UI thread and must see the
     * current worker.
     */
    private volatile Worker worker;
    /**
     * Keyed by MMSI string and guarded by its own monitor: handle writes it on the reading thread,
     * flush drains it, stop clears it.
     */
    private final Map<String, JSONObject> pending = new HashMap<>();

    public AisBridge(Activity act, WebView web) { this.act = act; this.web = web; }

    @JavascriptInterface
    public void start(String key, String bboxJson) {
        // Stopping first keeps a single live connection; targets queued by the old worker are
        // dropped.
        stop();
        worker = new Worker(key, bboxJson);
        worker.start();
    }

    @JavascriptInterface
    public void update(String bboxJson) {
        Worker w = worker;
        // With no worker the box is ignored; it only takes effect through a later start.
        if (w != null) w.setBbox(bboxJson);
    }

    @JavascriptInterface
    public void stop() {
        Worker w = worker;
        // The field is cleared before shutdown so later update calls cannot reach the stopping
        // worker.
        worker = null;
        if (w != null) w.shutdown();
        synchronized (pending) { pending.clear(); }
    }

    private void js(final String code) {
        // evaluateJavascript must run on the UI thread; any failure there is swallowed.
        act.runOnUiThread(new Runnable() { public void run() {
            try { web.evaluateJavascript(code, null); } catch (Exception ignored) {}
        }});
    }

    private void status(String s) {
        // quote turns the text into a JS string literal, and the guard skips the call when the
        // page has not defined aisStatus.
        js("window.aisStatus&&window.aisStatus(" + JSONObject.quote(s) + ")");
    }

    private class Worker extends Thread {
        private final String key;
        /**
         * Written by setBbox on the JavaScript thread and read by subscription on the worker
         * thread.
         */
        private volatile String bbox;
        private volatile boolean running = true;
        private volatile Socket sock;
        private OutputStream out;
        private final SecureRandom rnd = new SecureRandom();

        Worker(String k, String b) { key = k; bbox = b; setDaemon(true); }

        void setBbox(String b) {
            bbox = b;
            // Failures are ignored: a bbox that does not parse makes subscription throw, and
            // sendFrame does nothing while out is null.
            try { sendText(subscription()); } catch (Exception ignored) {}
        }

        void shutdown() {
            running = false;
            // Closing the socket makes the blocked read in connectAndRead throw, and run then
            // exits because running is false.
            try { if (sock != null) sock.close(); } catch (Exception ignored) {}
        }

        String subscription() throws Exception {
            JSONObject s = new JSONObject();
            s.put("APIKey", key);
            // bbox must parse as a JSON array, or a JSONException is thrown.
            s.put("BoundingBoxes", new JSONArray(bbox));
            // Only these three types are requested, matching the two branches in handle.
            s.put("FilterMessageTypes", new JSONArray("[\"PositionReport\",\"StandardClassBPositionReport\",\"ShipStaticData\"]"));
            return s.toString();
        }

        public void run() {
            // descarrega alvos acumulados a cada ~1.5s pra reduzir chamadas JS
            final Thread flusher = new Thread(new Runnable() { public void run() {
                while (running) {
                    // An interrupt from the end of run stops it at once; otherwise the loop ends
                    // once running turns false.
                    try { Thread.sleep(1500); } catch (InterruptedException e) { return; }
                    flush();
                }
            }});
            flusher.setDaemon(true);
            flusher.start();

            // The delay grows 2000, 4000, 8000, 16000, then stays at the 30000 cap.
            int backoff = 2000;
            while (running) {
                try {
                    status("conectando");
                    connectAndRead();
                } catch (Exception e) {
                    // Suppressed during shutdown, since stop's socket close also lands here.
                    if (running) status("reconectando: " + e.getMessage());
                } finally {
                    // Each attempt closes its socket before the next one replaces it.
                    try { if (sock != null) sock.close(); } catch (Exception ignored) {}
                }
                if (!running) break;
                try { Thread.sleep(backoff); } catch (InterruptedException e) { break; }
                backoff = Math.min(backoff * 2, 30000);
            }
            flusher.interrupt();
        }

        private String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int c;
            // Reads one byte at a time: LF ends the line and CR is dropped.
            while ((c = in.read()) != -1) {
                if (c == '\n') break;
                if (c != '\r') b.write(c);
            }
            // A partial line at end of stream is returned; an empty one throws, so the header loop
            // cannot spin on a closed stream.
            if (c == -1 && b.size() == 0) throw new IOException("fechado");
            return b.toString("UTF-8");
        }

        private void connectAndRead() throws Exception {
            sock = SSLSocketFactory.getDefault().createSocket("stream.aisstream.io", 443);
            // A shutdown before this point saw no socket to close; the finally in run closes it.
            if (!running) return;
            // If no bytes arrive for 90 s the read throws, which sends run into another attempt.
            sock.setSoTimeout(90000);
            out = sock.getOutputStream();
            InputStream in = new BufferedInputStream(sock.getInputStream());
            // Sixteen random bytes encode to the 24-character Sec-WebSocket-Key.
            byte[] nonce = new byte[16]; rnd.nextBytes(nonce);
            String key64 = Base64.encodeToString(nonce, Base64.NO_WRAP);
            String req = "GET /v0/stream HTTP/1.1\r\nHost: stream.aisstream.io\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: " + key64 + "\r\nSec-WebSocket-Version: 13\r\nUser-Agent: TelroMex/1.0\r\n\r\n";
            out.write(req.getBytes("UTF-8")); out.flush();
            String status = readLine(in);
            // The status line must carry 101 (Switching Protocols).
            if (!status.contains("101")) throw new IOException("handshake " + status);
            // Response headers are skipped up to the blank line.
            while (!readLine(in).isEmpty()) { /* cabeçalhos */ }
            sendText(subscription());
            status("conectado");
            final ByteArrayOutputStream acc = new ByteArrayOutputStream();
            while (running) {
                // The first byte holds FIN (0x80) and the opcode (low nibble); the second holds
                // the mask bit and a 7-bit length.
                int b0 = in.read(), b1 = in.read();
                if (b0 < 0 || b1 < 0) throw new IOException("fechado");
                boolean fin = (b0 & 0x80) != 0;
                int opcode = b0 & 0x0F;
                long len = b1 & 0x7F;
                // 126 means a 16-bit big-endian length follows and 127 a 64-bit one; bytes 0x01
                // 0x2C give 300.
                if (len == 126) len = ((in.read() & 0xFF) << 8) | (in.read() & 0xFF);
                else if (len == 127) { len = 0; for (int i = 0; i < 8; i++) len = (len << 8) | (in.read() & 0xFF); }
                byte[] mask = null;
                // Server frames are usually unmasked, but a mask is applied when present.
                if ((b1 & 0x80) != 0) { mask = new byte[4]; readFully(in, mask); }
                byte[] payload = readPayload(in, len);
                if (mask != null) for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
                // A close frame ends this connection through the exception path, so run
                // reconnects.
                if (opcode == 8) throw new IOException("servidor fechou " + new String(payload, "UTF-8"));
                if (opcode == 9) { sendFrame(10, payload); continue; } // ping -> pong
                if (opcode == 10) continue; // pong
                // Fragments build up in acc until a FIN frame, then the whole message is decoded
                // as one UTF-8 string.
                acc.write(payload);
                if (fin) { handle(acc.toString("UTF-8")); acc.reset(); }
            }
        }

        private byte[] readPayload(InputStream in, long len) throws IOException {
            // Rejects negative lengths, which a 64-bit length with its top bit set produces, and
            // sizes beyond array capacity.
            if (len < 0 || len > Integer.MAX_VALUE - 8) throw new IOException("frame inválido " + len);
            ByteArrayOutputStream b = new ByteArrayOutputStream((int) Math.min(len, 8192));
            byte[] buf = new byte[8192];
            long left = len;
            while (left > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) throw new IOException("fechado");
                b.write(buf, 0, n);
                left -= n;
            }
            return b.toByteArray();
        }

        private void readFully(InputStream in, byte[] buf) throws IOException {
            int off = 0;
            while (off < buf.length) {
                int n = in.read(buf, off, buf.length - off);
                if (n < 0) throw new IOException("fechado");
                off += n;
            }
        }

        void sendText(String s) throws IOException { sendFrame(1, s.getBytes("UTF-8")); }

        /**
         * Synchronized so a pong from the reading thread and a subscription from the JavaScript
         * thread cannot interleave their bytes.
         */
        synchronized void sendFrame(int op, byte[] payload) throws IOException {
            if (out == null) return;
            ByteArrayOutputStream h = new ByteArrayOutputStream();
            h.write(0x80 | (op & 0x0F));
            // Client frames set the mask bit; a 300-byte payload gets 0xFE, 0x01, 0x2C.
            if (payload.length < 126) h.write(0x80 | payload.length);
            else if (payload.length < 0x10000) { h.write(0x80 | 126); h.write(payload.length >> 8); h.write(payload.length & 0xFF); }
            else { h.write(0x80 | 127); for (int i = 7; i >= 0; i--) h.write((int) (((long) payload.length >> (8 * i)) & 0xFF)); }
            byte[] mask = new byte[4]; rnd.nextBytes(mask);
            h.write(mask);
            // Each payload byte is XORed with the mask byte at index i mod 4.
            for (int i = 0; i < payload.length; i++) h.write(payload[i] ^ mask[i % 4]);
            out.write(h.toByteArray()); out.flush();
        }
    }

    private void handle(String msg) {
        try {
            JSONObject m = new JSONObject(msg);
            // A server error only updates the status; no target is stored.
            if (m.has("error")) { status("erro: " + m.optString("error")); return; }
            String type = m.optString("MessageType");
            JSONObject meta = m.optJSONObject("MetaData");
            JSONObject payload = m.optJSONObject("Message");
            if (meta == null || payload == null) return;
            // A missing MMSI becomes 0, so such messages merge under the key "0".
            String mmsi = String.valueOf(meta.optLong("MMSI"));
            synchronized (pending) {
                JSONObject t = pending.get(mmsi);
                // Later messages for the same MMSI merge into this object until flush hands it
                // off.
                if (t == null) { t = new JSONObject(); t.put("m", mmsi); pending.put(mmsi, t); }
                String nm = meta.optString("ShipName", "").trim();
                if (!nm.isEmpty()) t.put("n", nm);
                JSONObject body = payload.optJSONObject(type);
                // By this point the entry may already hold only m and n, and it stays queued.
                if (body == null) return;
                if (type.equals("ShipStaticData")) {
                    t.put("t", body.optInt("Type"));
                    t.put("d", body.optString("Destination", "").trim());
                    t.put("cs", body.optString("CallSign", "").trim());
                    JSONObject dim = body.optJSONObject("Dimension");
                    // Length is the sum of the A and B dimension fields.
                    if (dim != null) t.put("len", dim.optInt("A") + dim.optInt("B"));
                } else {
                    t.put("la", meta.optDouble("latitude"));
                    t.put("lo", meta.optDouble("longitude"));
                    t.put("s", body.optDouble("Sog", 0));
                    t.put("c", body.optDouble("Cog", 0));
                    int th = body.optInt("TrueHeading", 511);
                    // 511 is treated as no heading, so h is left unset.
                    if (th != 511) t.put("h", th);
                    if (body.has("NavigationalStatus")) t.put("ns", body.optInt("NavigationalStatus"));
                }
            }
        } catch (Exception ignored) {}
    }

    private void flush() {
        JSONArray arr = new JSONArray();
        synchronized (pending) {
            for (JSONObject t : pending.values()) arr.put(t);
            // Clearing hands the objects to this batch; later messages for the same vessel start
            // fresh entries.
            pending.clear();
        }
        // No JavaScript call is made when nothing arrived since the last flush.
        if (arr.length() > 0) js("window.aisPush&&window.aisPush(" + arr.toString() + ")");
    }
}
