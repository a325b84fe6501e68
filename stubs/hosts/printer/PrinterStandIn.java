package printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.TreeSet;

/**
 * Stands in for a Zebra ZQ110 receipt printer on its raw TCP port, as the bundled ZQ110 SDK
 * (com.zebra.zq110) talks to it. It records every byte it receives, walks the ESC/POS stream and
 * answers the queries from its own state: GS I (printer id), DLE EOT 2 and 4 (real-time status),
 * GS a (automatic status back, sent again on each change), GS ( L (NV images it keeps) and the
 * GS ( E extensions (battery, MSR mode, track sentinels, card reader mode, swipes).
 * Listens on the loopback address only. Run: java stubs/hosts/printer/PrinterStandIn.java [port]
 */
public class PrinterStandIn {

    /** Model name answered to GS I 67, without the leading '_' and the NUL. */
    public volatile String model;
    /** 0x30 (full) to 0x33 (low). */
    public volatile int battery = 0x30;
    private int codePage;
    private boolean coverOpen, paperNearEnd, paperOut, asb, reader;
    private final byte[] start = { '%', ';', '+' }, end = { '?', '?', '?' };
    private final TreeSet<String> nvImages = new TreeSet<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private ServerSocket server;
    private OutputStream out;

    public PrinterStandIn(String model) {
        this.model = model;
    }

    public static void main(String[] args) throws IOException {
        int port = new PrinterStandIn("ZQ110").start(args.length > 0 ? Integer.parseInt(args[0]) : 9100);
        System.out.println("ZQ110 printer stand-in listening on 127.0.0.1:" + port);
    }

    /** Serves one connection at a time; port 0 picks a free port. Returns the port. */
    public synchronized int start(int port) throws IOException {
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    serve(s);
                } catch (IOException e) {
                    // closed by stop() or by the client
                }
            }
        }, "PrinterStandIn").start();
        return server.getLocalPort();
    }

    public synchronized void stop() throws IOException {
        server.close();
        if (out != null) out.close();
    }

    /** Every byte received so far, over all connections. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    public synchronized void setStatus(boolean coverOpen, boolean paperNearEnd, boolean paperOut) throws IOException {
        this.coverOpen = coverOpen;
        this.paperNearEnd = paperNearEnd;
        this.paperOut = paperOut;
        if (asb) sendAsb();
    }

    /** A card swipe, sent only in card reader mode; null for a track not read. */
    public synchronized void swipe(String track1, String track2, String track3) throws IOException {
        if (!reader) return;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        String[] tracks = { track1, track2, track3 };
        for (int t = 0; t < 3; t++) {
            b.write(start[t]);
            if (tracks[t] != null) b.write(tracks[t].getBytes());
            b.write(end[t]);
        }
        send(b.toByteArray());
    }

    private void serve(Socket s) throws IOException {
        synchronized (this) {
            out = s.getOutputStream();
            asb = reader = false;
        }
        InputStream in = s.getInputStream();
        byte[] pending = new byte[0];
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) >= 0) {
            byte[] all = new byte[pending.length + n];
            System.arraycopy(pending, 0, all, 0, pending.length);
            System.arraycopy(buf, 0, all, pending.length, n);
            int i = 0, len;
            synchronized (this) {
                received.write(buf, 0, n);
                while (i < all.length && (len = command(all, i, all.length - i)) > 0) i += len;
            }
            pending = Arrays.copyOfRange(all, i, all.length);
        }
    }

    /** Handles the command at b[i]; returns its length, or 0 while it is incomplete. */
    private int command(byte[] b, int i, int left) throws IOException {
        int c = b[i];
        if (c == 0x10) { // DLE EOT n
            if (left < 3) return 0;
            if (b[i + 2] == 2) send(0x12 | (coverOpen ? 0x04 : 0) | (paperOut ? 0x20 : 0));
            if (b[i + 2] == 4) send(0x12 | (paperNearEnd ? 0x0c : 0) | (paperOut ? 0x60 : 0));
            return 3;
        }
        if (c == 0x1b) { // ESC
            if (left < 2) return 0;
            int d = b[i + 1];
            int len = d == '@' || d == 'L' || d == 'S' ? 2 : d == '$' ? 4 : d == 'W' ? 10 : 3;
            if (left < len) return 0;
            if (d == 't') codePage = b[i + 2] & 0xff;
            return len;
        }
        if (c != 0x1d) return 1; // text, LF, FF, ACK
        if (left < 3) return 0;
        int d = b[i + 1], p = b[i + 2] & 0xff, len = 3;
        if (d == 'v') len = left < 8 ? 8 : 8 + u(b, i + 4) * u(b, i + 6);
        if (d == '(') len = left < 5 ? 5 : 5 + u(b, i + 3);
        if (d == 'k') len = p >= 65 ? 4 + (left < 4 ? 0 : b[i + 3] & 0xff) : nul(b, i + 3, left);
        if (d == '$') len = 4;
        if (len <= 0 || left < len) return 0;
        if (d == 'I') printerId(p);
        if (d == 'a') {
            asb = p != 0;
            if (asb) sendAsb();
        }
        if (d == '(' && p == 'L') nvGraphics(b, i + 5);
        if (d == '(' && p == 'E') extension(b, i + 5);
        return len;
    }

    private void printerId(int n) throws IOException {
        String id = n == 65 ? "1.00" : n == 66 ? "Zebra Technologies" : n == 67 ? model : n == 69 ? String.valueOf(codePage) : null;
        if (id != null) send(("_" + id + "\0").getBytes());
    }

    /** GS ( L m fn ...: define (67), remove (66), remove all (65), list key codes (64). */
    private void nvGraphics(byte[] b, int f) throws IOException {
        int fn = b[f + 1];
        if (fn == 67) nvImages.add(new String(b, f + 3, 2));
        if (fn == 66) nvImages.remove(new String(b, f + 2, 2));
        if (fn == 65) nvImages.clear();
        if (fn == 64) send(("7r@" + String.join("", nvImages) + "\0").getBytes());
    }

    private void extension(byte[] b, int f) throws IOException {
        int fn = b[f] & 0xff;
        if (fn == 0x45) send(0x37, 0x45, battery, 0);
        if (fn == 0x80) send(0x37, 0x80, 0x41, 0); // tracks 1 to 3 on command
        if (fn == 0x81) send(0x37, 0x81, b[f + 1], start[b[f + 1] - '1'], end[b[f + 1] - '1'], 0);
        if (fn == 0x82) reader = b[f + 1] == '1';
    }

    private void sendAsb() throws IOException {
        boolean offline = coverOpen || paperOut;
        send((offline ? 0x18 : 0x10) | (coverOpen ? 0x20 : 0), 0,
                (paperNearEnd ? 0x03 : 0) | (paperOut ? 0x0c : 0), 0x0f);
    }

    private void send(int... bytes) throws IOException {
        byte[] a = new byte[bytes.length];
        for (int k = 0; k < a.length; k++) a[k] = (byte) bytes[k];
        send(a);
    }

    private synchronized void send(byte[] a) throws IOException {
        if (out == null) return;
        out.write(a);
        out.flush();
    }

    private static int u(byte[] b, int i) {
        return (b[i] & 0xff) + 256 * (b[i + 1] & 0xff);
    }

    private static int nul(byte[] b, int i, int left) {
        for (int k = i; k < i + left - 3; k++) if (b[k] == 0) return k - i + 4;
        return 0;
    }
}
