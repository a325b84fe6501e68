/*
 * Shows the typical ZQ110 call sequence against a PrinterStandIn server: connect, wait for the
 * connected state, print text and a QR code, request status, disconnect, then dump what the server
 * received as hex. Every handler message is printed and recorded in seen, and waitFor blocks until
 * a given what/arg1 pair has appeared.
 */
package com.zebra.zq110;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zebra.zq110.utility.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import printer.PrinterStandIn;

/**
 * Example: connects to the printer stand-in by IP, prints a line and a QR code, reads the
 * status, disconnects and prints what came back. Run: mvn -B test -Dtest=Zq110Example
 */
@RunWith(RobolectricTestRunner.class)
public class Zq110Example {

    /**
     * Keys have the form "what/arg1". Only the handler writes to this set, and it runs when
     * waitFor idles the looper on the test thread.
     */
    private final Set<String> seen = new HashSet<>();

    @Test
    public void run() throws Exception {
        PrinterStandIn standIn = new PrinterStandIn("ZQ110");
        // Port 0 lets the server pick a free port, which is then handed to connect.
        int port = standIn.start(0);
        ZQ110 printer = new ZQ110(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                System.out.println("message " + msg.what + ", arg1 " + msg.arg1 + ", arg2 " + msg.arg2 + ", " + msg.getData());
                seen.add(msg.what + "/" + msg.arg1);
            }
        }, null);
        printer.connect("127.0.0.1", port, 3000);
        // Printing is only started after the connected state has been reported.
        waitFor(ZQ110.MESSAGE_STATE_CHANGE, ZQ110.STATE_CONNECTED);
        printer.printText("Hello from the ZQ110 SDK\n", ZQ110.ALIGNMENT_LEFT, ZQ110.TEXT_ATTRIBUTE_FONT_A,
                ZQ110.TEXT_SIZE_HORIZONTAL1, false);
        printer.printQrCode("https://example.org", ZQ110.ALIGNMENT_CENTER, 4, ZQ110.QR_CODE_MODEL2, false);
        printer.getStatus();
        // The status reply doubles as a sign that the earlier print commands have been handled in
        // order.
        waitFor(ZQ110.MESSAGE_READ, ZQ110.PROCESS_GET_STATUS);
        printer.disconnect();
        waitFor(ZQ110.MESSAGE_STATE_CHANGE, ZQ110.STATE_NONE);
        // Pauses briefly before reading the received buffer, so that bytes still in transit can
        // arrive.
        Thread.sleep(200);
        System.out.println("the printer received: " + Utility.toHexString(standIn.received()));
        standIn.stop();
    }

    private void waitFor(int what, int arg1) throws InterruptedException {
        // The set is checked before each idle, so a message already seen returns at once.
        // Otherwise the loop fails after 10 s.
        for (long end = System.currentTimeMillis() + 10000; !seen.contains(what + "/" + arg1); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no message " + what + "/" + arg1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
