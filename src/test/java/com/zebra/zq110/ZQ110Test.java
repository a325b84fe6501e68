/*
 * Drives the ZQ110 SDK over TCP against a PrinterStandIn server on a loopback port. Each test
 * connects, waits for the state-change message, calls the SDK and then checks one of two things:
 * the exact byte sequences the server received, or the Handler messages posted to the main looper.
 * SDK results arrive only as messages, so await idles the looper while polling, and awaitBytes
 * polls the server's received buffer. tearDown disconnects the SDK before stopping the server.
 */
package com.zebra.zq110;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zebra.zq110.utility.Command;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import printer.PrinterStandIn;

/** The SDK against the printer stand-in over TCP on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ZQ110Test {

    /**
     * Holds copies of every message the handler saw, in arrival order.
     */
    private final List<Message> messages = new ArrayList<>();
    private PrinterStandIn printer;
    private ZQ110 zq;

    private void connect(String model) throws Exception {
        printer = new PrinterStandIn(model);
        // Port 0 lets the system choose a free port, and start returns the port actually bound.
        int port = printer.start(0);
        Handler app = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message, because the original is recycled after
                // handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
        zq = new ZQ110(RuntimeEnvironment.getApplication(), app, null);
        // The connection is made to the port chosen above, with a 2000 ms timeout.
        zq.connect("127.0.0.1", port, 2000);
    }

    @After
    public void tearDown() throws Exception {
        zq.disconnect();
        printer.stop();
    }

    /** Runs the main looper until the application got message what/arg1. */
    private Message await(int what, int arg1) throws InterruptedException {
        // Polls every 10 ms for up to 10 s. Each pass idles the main looper so that posted
        // messages reach the handler, then returns the first matching message.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : messages) {
                if (m.what == what && m.arg1 == arg1) return m;
            }
        }
        throw new AssertionError("no message " + what + "/" + arg1 + " in " + messages);
    }

    private void awaitBytes(byte[] expected) throws InterruptedException {
        // The bytes arrive asynchronously, so the full received buffer is searched again on each
        // pass until the deadline.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            if (indexOf(printer.received(), expected) >= 0) return;
        }
        throw new AssertionError("the printer did not receive the expected bytes");
    }

    /**
     * A plain search that returns the first offset where part occurs in data, or -1. An empty part
     * matches at 0, and a part longer than data gives -1.
     */
    private static int indexOf(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i <= data.length - part.length; i++) {
            for (int k = 0; k < part.length; k++) if (data[i + k] != part[k]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] bytes(Object... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            // A Character is written as its code, and an Integer as one byte holding its low eight
            // bits. Strings are written as ISO-8859-1 and anything else must be a byte[], or the
            // cast throws.
            if (p instanceof Character) p = (int) (Character) p;
            if (p instanceof Integer) out.write((Integer) p);
            else out.write(p instanceof String ? ((String) p).getBytes("ISO-8859-1") : (byte[]) p);
        }
        return out.toByteArray();
    }

    @Test
    public void connectedIsReportedOnlyAfterTheModelAnswerAndTheSentinels() throws Exception {
        connect("ZQ110");
        await(ZQ110.MESSAGE_STATE_CHANGE, ZQ110.STATE_CONNECTED);
        byte[] got = printer.received();
        // The model query must come before the sentinel query, so connecting waits for the model
        // answer first.
        int model = indexOf(got, Command.PRINTER_ID_PRINTER_MODEL);
        assertTrue(model >= 0);
        assertTrue(indexOf(got, Command.SENTINEL_CHARACTER_TRACK3) > model);
    }

    @Test
    public void anUnknownModelIsDisconnectedWithoutConnectedMessage() throws Exception {
        connect("TM-T88");
        await(ZQ110.MESSAGE_STATE_CHANGE, ZQ110.STATE_CONNECTING);
        await(ZQ110.MESSAGE_STATE_CHANGE, ZQ110.STATE_NONE);
        // None of the recorded messages may report STATE_CONNECTED.
        for (Message m : messages) assertTrue(m.what != 1 || m.arg1 != ZQ110.STATE_CONNECTED);
        // An unknown model is dropped before any sentinel is requested.
        assertTrue(indexOf(printer.received(), Command.SENTINEL_CHARACTER_TRACK1) < 0);
    }

    /** The text is longer than 256 bytes: the whole command arrives in one piece. */
    @Test
    public void printTextSendsItsAttributesAndTheTextInTheCodePage() throws Exception {
        connect("ZQ110");
        await(ZQ110.MESSAGE_STATE_CHANGE, ZQ110.STATE_CONNECTED);
        zq.setSingleByteFont(ZQ110.CODE_PAGE_1252_LATIN1);
        // "Grüße " is 6 characters and is followed by 300 x's, giving 306 characters.
        String text = "Grüße " + "x".repeat(300);
        zq.printText(text, ZQ110.ALIGNMENT_CENTER, ZQ110.TEXT_ATTRIBUTE_FONT_B | ZQ110.TEXT_ATTRIBUTE_EMPHASIZED,
                ZQ110.TEXT_SIZE_HORIZONTAL2 | ZQ110.TEXT_SIZE_VERTICAL2, false);
        // In windows-1252 ü and ß are one byte each, so the text is 306 bytes, followed by a
        // terminating 0.
        awaitBytes(bytes(0x1b, 't', 0x10, 0x1b, 'a', 1, 0x1b, 'M', 1, 0x1b, '-', 0, 0x1b, 'E', 1, 0x1d, 'B', 0,
                0x1d, '!', 0x11, text.getBytes("windows-1252"), 0));
    }

    @Test
    public void barcodeAndQrBlocksAndAnArgumentNoBarcodeCanEncode() throws Exception {
        connect("ZQ110");
        await(ZQ110.MESSAGE_STATE_CHANGE, ZQ110.STATE_CONNECTED);
        // Module width 3 and height 100 appear as the bytes 3 and 100 in the expected sequence
        // below, followed by the data length 13.
        zq.print1dBarcode("4006381333931", ZQ110.BAR_CODE_EAN13, 3, 100, ZQ110.ALIGNMENT_CENTER,
                ZQ110.HRI_CHARACTERS_BELOW_BAR_CODE, false);
        zq.printQrCode("https://example.org", ZQ110.ALIGNMENT_RIGHT, 4, ZQ110.QR_CODE_MODEL2, false);
        awaitBytes(bytes(0x1b, 'a', 1, 0x1d, 'w', 3, 0x1d, 'h', 100, 0x1d, 'H', 2, 0x1d, 'k', 67, 13, "4006381333931"));
        // The data block length 22 is the 19 bytes of the URL plus 3.
        awaitBytes(bytes(0x1b, 'a', 2, 0x1d, "(k", 4, 0, 49, 65, 50, 0, 0x1d, "(k", 3, 0, 49, 67, 4,
                0x1d, "(k", 3, 0, 49, 69, 48, 0x1d, "(k", 22, 0, 49, 80, 48, "https://example.org",
                0x1d, "(k", 3, 0, 49, 81, 48));
        // A letter among the digits cannot be encoded as EAN-13, so an error message is posted
        // instead.
        zq.print1dBarcode("40063813339X1", ZQ110.BAR_CODE_EAN13, 3, 100, ZQ110.ALIGNMENT_CENTER, 0, false);
        // The error message carries the printer object's hashCode as obj.
        assertEquals(zq.hashCode(), await(ZQ110.MESSAGE_ERROR_INVALID_ARGUMENT, 0).obj);
    }

    @Test
    public void aBitmapTallerThan1662RowsGoesOutInChunks() throws Exception {
        connect("ZQ110");
        await(ZQ110.MESSAGE_STATE_CHANGE, ZQ110.STATE_CONNECTED);
        // 16 pixels make 2 bytes per row. 1700 rows are split into 1662 and 38, and all-black
        // pixels give bytes of 0xff.
        Bitmap bitmap = Bitmap.createBitmap(16, 1700, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        zq.printBitmap(bitmap, ZQ110.ALIGNMENT_LEFT, ZQ110.BITMAP_WIDTH_NONE, 0, false);
        byte[] black1 = new byte[2 * 1662], black2 = new byte[2 * 38];
        Arrays.fill(black1, (byte) 0xff);
        Arrays.fill(black2, (byte) 0xff);
        // The height is sent low byte first, so 1662 is sent as 126 and 6 (6 × 256 + 126).
        awaitBytes(bytes(0x1b, 'a', 0, 0x1d, 'v', '0', 0, 2, 0, 1662 % 256, 1662 / 256, black1,
                0x1b, 'a', 0, 0x1d, 'v', '0', 0, 2, 0, 38, 0, black2));
    }

    @Test
    public void statusAutoStatusBackAndBatteryBecomeHandlerMessages() throws Exception {
        connect("ZQ110");
        await(ZQ110.MESSAGE_STATE_CHANGE, ZQ110.STATE_CONNECTED);
        printer.setStatus(true, false, true);
        zq.automateStatusBack(true);
        // The same printer state is reported differently for each query, so auto status and
        // getStatus are checked against different flag sets.
        assertEquals(ZQ110.AUTO_STATUS_COVER_OPEN | ZQ110.AUTO_STATUS_OFF_LINE | ZQ110.AUTO_STATUS_NO_PAPER,
                await(ZQ110.MESSAGE_READ, ZQ110.PROCESS_AUTO_STATUS_BACK).arg2);
        zq.getStatus();
        assertEquals(ZQ110.STATUS_COVER_OPEN | ZQ110.STATUS_PAPER_NOT_PRESENT,
                await(ZQ110.MESSAGE_READ, ZQ110.PROCESS_GET_STATUS).arg2);
        // The battery level is set directly on the printer's public field before it is queried.
        printer.battery = ZQ110.STATUS_BATTERY_MIDDLE;
        zq.getBatteryStatus();
        assertEquals(ZQ110.STATUS_BATTERY_MIDDLE, await(ZQ110.MESSAGE_READ, ZQ110.PROCESS_GET_BATTERY_STATUS).arg2);
    }

    /** The stand-in frames track 3 with '+', which only the sentinels it reported tell. */
    @Test
    public void aSwipeIsSplitIntoTracksByTheReportedSentinels() throws Exception {
        connect("ZQ110");
        await(ZQ110.MESSAGE_STATE_CHANGE, ZQ110.STATE_CONNECTED);
        zq.setMsrReaderMode();
        // Waiting until the reader-mode command has arrived keeps the swipe from being sent before
        // the reader is on.
        awaitBytes(Command.MSR_SET_123TRACK_READER_MODE);
        printer.swipe("B4111111111111111^DOE/JOHN^2512", "4111111111111111=2512", null);
        Message m = await(ZQ110.MESSAGE_READ, ZQ110.PROCESS_MSR_TRACK);
        assertEquals("B4111111111111111^DOE/JOHN^2512", new String(m.getData().getByteArray(ZQ110.KEY_STRING_MSR_TRACK1)));
        assertEquals("4111111111111111=2512", new String(m.getData().getByteArray(ZQ110.KEY_STRING_MSR_TRACK2)));
        // No track 3 was swiped, so the bundle has no array for it.
        assertNull(m.getData().getByteArray(ZQ110.KEY_STRING_MSR_TRACK3));
    }

    /** A printer answering after the search posted its empty result ends the WLAN search, which frees port 9000. */
    @Test
    public void aLateReplyToTheNetworkSearchIsDropped() throws Exception {
        connect("ZQ110");
        // The search waits for 1000 ms and reports its result with MESSAGE_NETWORK_DEVICE_SET.
        zq.findNetworkPrinters(1000);
        // The unbound socket takes an ephemeral port, so only port 9000 on the SDK side is
        // involved.
        DatagramSocket printerSide = new DatagramSocket();
        // Gives the search time to bind port 9000 before anything is sent to it.
        Thread.sleep(300);
        // Not a reply; it only keeps the WLAN search waiting past the search timeout.
        printerSide.send(new DatagramPacket(new byte[1], 1, InetAddress.getLoopbackAddress(), 9000));
        // No printer answered in time, so the search posts a null result.
        assertNull(await(ZQ110.MESSAGE_NETWORK_DEVICE_SET, 0).obj);
        // Arrays.copyOf pads the reply with zero bytes up to 28.
        byte[] reply = Arrays.copyOf("__[I_F]__[REG_RSP]".getBytes(), 28);
        printerSide.send(new DatagramPacket(reply, reply.length, InetAddress.getLoopbackAddress(), 9000));
        printerSide.close();
        // The test passes once port 9000 can be bound again. The socket closes right away, and a
        // BindException is rethrown only after 3 s.
        for (long end = System.currentTimeMillis() + 3000; ; Thread.sleep(50)) {
            try (DatagramSocket next = new DatagramSocket(9000)) {
                return;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }
}
