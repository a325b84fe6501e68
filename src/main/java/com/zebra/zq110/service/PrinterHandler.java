package com.zebra.zq110.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zebra.zq110.ZQ110;
import com.zebra.zq110.property.MsrManager;
import com.zebra.zq110.utility.Command;
import com.zebra.zq110.utility.Utility;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Turns printer replies into application messages according to mCurrentProcess, the request
 * awaiting a reply. Results carry the printer object hash code as obj.
 */
public final class PrinterHandler extends Handler {
    private static final String TAG = "PrinterHandler";
    private static final boolean D = ZQ110.D;

    private static final int RECEIVE_BUFFER_CAPACITY = 1024;

    private static final byte[] NORMAL_STATUS = new byte[] { (byte) 0x10, (byte) 0x00, (byte) 0x00, (byte) 0x0f };

    private int mCurrentProcess;

    private ByteBuffer mReceiveBuffer;
    private int mStatus;
    private byte[] mAutoStatusBack = new byte[NORMAL_STATUS.length];
    private MsrManager mMsrManager;

    private ServiceManager mServiceManager;
    private Handler mApplicationHandler;

    /**
     * Without a looper argument the handler binds to the calling thread's looper.
     */
    public PrinterHandler(ServiceManager serviceManager, Context applicationContext, Handler applicationHandler) {
        mServiceManager = serviceManager;
        mApplicationHandler = applicationHandler;
        mCurrentProcess = 0;
        mMsrManager = new MsrManager();

        for (int i = 0; i < mAutoStatusBack.length; i++) {
            mAutoStatusBack[i] = NORMAL_STATUS[i];
        }

        mReceiveBuffer = ByteBuffer.allocate(RECEIVE_BUFFER_CAPACITY);
    }

    public PrinterHandler(ServiceManager serviceManager, Context applicationContext, Handler applicationHandler, Looper looper) {
        super(looper);

        mServiceManager = serviceManager;
        mApplicationHandler = applicationHandler;
        mCurrentProcess = 0;
        mMsrManager = new MsrManager();

        for (int i = 0; i < mAutoStatusBack.length; i++) {
            mAutoStatusBack[i] = NORMAL_STATUS[i];
        }

        mReceiveBuffer = ByteBuffer.allocate(RECEIVE_BUFFER_CAPACITY);
    }

    int getCurrentProcess() {
        return mCurrentProcess;
    }

    /**
     * Clearing drops leftover bytes so a new request's reply is not parsed together with the
     * previous one.
     */
    void setCurrentProcess(int process) {
        mCurrentProcess = process;
        ((Buffer) mReceiveBuffer).clear();
    }

    /**
     * Resetting the baseline makes the next non-normal status block be reported again. The receive
     * buffer is left as is.
     */
    void initialize() {
        mCurrentProcess = 0;
        for (int i = 0; i < mAutoStatusBack.length; i++) {
            mAutoStatusBack[i] = NORMAL_STATUS[i];
        }
    }

    void clearMsrData() {
        mMsrManager.clearMsrData();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        // State change
        case 1:
            if (D)
                Log.d(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);

            // The connected state (arg1 2) is held back here. It is reported only after the model
            // query: directly for model 220, after the three sentinel replies otherwise, and never
            // if the model is rejected.
            if (msg.arg1 == 2) {
                // Connected: query the printer model before reporting the connection
                try {
                    // This blocks the handler thread for 100 ms; queued messages wait meanwhile.
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mServiceManager.executeCommand(13, Command.PRINTER_ID_PRINTER_MODEL);
                return;
            }

            mApplicationHandler.obtainMessage(msg.what, msg.arg1, msg.arg2, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
            break;

        // Device name
        case 4:
            // Obtained from this handler, but sendMessage retargets it to the application handler.
            Message m1 = obtainMessage(4, mServiceManager.getPrinterObjectHashCode());

            Bundle b1 = new Bundle();
            b1.putString("device_name", msg.getData().getString("device_name"));
            m1.setData(b1);

            mApplicationHandler.sendMessage(m1);
            break;

        // Data read
        case 2:
            // arg1 is the count of valid bytes; readBuf may be longer.
            if (0 < msg.arg1) {
                byte[] readBuf = (byte[]) msg.obj;

                if (D) {
                    Log.d(TAG, "[" + msg.arg1 + "] MESSAGE_READ: " + Utility.toHexString(Utility.copyOfRange(readBuf, 0, msg.arg1)) + "\nreadMessage: " + new String(readBuf, 0, msg.arg1));
                }

                // A leading 4-byte status block is stripped and only the remaining bytes are
                // dispatched, so a chunk holding nothing but status reaches no process.
                if (handleAutoStatusBack(readBuf, msg.arg1)) {
                    if (4 < msg.arg1) {
                        dispatchMessage(Utility.copyOfRange(readBuf, 4, msg.arg1));
                    }
                    return;
                }

                dispatchMessage(Utility.copyOfRange(readBuf, 0, msg.arg1));
            }
            break;

        case 3:
            // Only process 12 is notified here; other processes ignore this message.
            if (mCurrentProcess == 12) {
                mCurrentProcess = 0;
                mApplicationHandler.obtainMessage(3, 12, -1, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
            }
            break;

        // Toast
        case 5:
            Message m2 = obtainMessage(5, mServiceManager.getPrinterObjectHashCode());

            Bundle b2 = new Bundle();
            b2.putString("toast", msg.getData().getString("toast"));
            m2.setData(b2);

            mApplicationHandler.sendMessage(m2);
            break;

        // Log
        case 6:
            if (D)
                Log.d(TAG, (String) msg.obj);
            break;

        case 7:
        case 10:
        case 12:
            // Forwarded without the printer object hash code that other messages carry.
            mApplicationHandler.obtainMessage(msg.what, msg.obj).sendToTarget();
            break;
        }
    }

    private boolean handleAutoStatusBack(byte[] readBuf, int len) {
        int printerStatus = 0;

        // A status block is recognised only by byte 1 being 0x00 and byte 3 being 0x0f; bytes 0
        // and 2 are not checked. It is consumed (true) even when unchanged, so repeats are
        // stripped silently. Example: {0x48, 0x00, 0x0c, 0x0f} gives 0x08 | 0x40 | 0x0c = 0x4c.
        if (4 <= len && readBuf[1] == 0x00 && readBuf[3] == 0x0f) {
            byte[] buf = Utility.copyOfRange(readBuf, 0, 4);

            if (!Arrays.equals(buf, mAutoStatusBack)) {
                mAutoStatusBack = buf;

                if ((mAutoStatusBack[0] & 0x08) == 0x08) {
                    printerStatus |= 0x08;
                }

                if ((mAutoStatusBack[0] & 0x20) == 0x20) {
                    printerStatus |= 0x20;
                }

                if ((mAutoStatusBack[0] & 0x40) == 0x40) {
                    printerStatus |= 0x40;
                }

                if ((mAutoStatusBack[1] & 0x20) == 0x20) {
                    printerStatus |= 0x02;
                }

                if ((mAutoStatusBack[1] & 0x40) == 0x40) {
                    printerStatus |= 0x04;
                }

                // Both bits of 0x0c must be set; 0x04 or 0x08 alone adds nothing.
                if ((mAutoStatusBack[2] & 0x0c) == 0x0c) {
                    printerStatus |= 0x0c;
                }

                mApplicationHandler.obtainMessage(2, 6, printerStatus, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
            }

            return true;
        }

        return false;
    }

    /**
     * This overloads Handler.dispatchMessage(Message) by parameter type; it does not override it.
     */
    public void dispatchMessage(byte[] writeResponse) {
        int i;

        // These processes work on the single response chunk instead of the accumulated buffer
        if (mCurrentProcess != 1 && mCurrentProcess != 3 && mCurrentProcess != 4
                && mCurrentProcess != 7 && mCurrentProcess != 10 && mCurrentProcess != 11) {
            // On overflow the accumulated bytes are discarded, and a chunk longer than 1024 bytes
            // keeps only its first 1024.
            if (writeResponse.length > mReceiveBuffer.remaining()) {
                ((Buffer) mReceiveBuffer).clear();
            }
            mReceiveBuffer.put(writeResponse, 0, Math.min(writeResponse.length, mReceiveBuffer.remaining()));
        }

        if (D) {
            Log.d(TAG, "dispatchMessage(" + Utility.toHexString(writeResponse) + ")");
            Log.d(TAG, "CurrentProcess: " + mCurrentProcess + ", ReceiveBuffer: " + Utility.toHexString(Utility.copyOfRange(mReceiveBuffer.array(), 0, mReceiveBuffer.position())));
        }

        switch (mCurrentProcess) {
        // No pending request: the data is MSR track data
        case 0:
            // With no pending request, bytes are MSR data. They keep accumulating until the
            // manager reports a complete read, and only then is the buffer cleared.
            byte[] readBuffer = Utility.copyOfRange(mReceiveBuffer.array(), 0, mReceiveBuffer.position());
            boolean ret;

            if (mServiceManager.getPrinterModel() == 220) {
                ret = mMsrManager.handleMsrData(readBuffer);
            } else {
                ret = mMsrManager.handleMultiByteSentinelMode(readBuffer);
            }

            if (D) {
                Log.i(TAG, "MSR data: " + ret);
            }

            if (ret) {
                Message m = obtainMessage(2, 14, -1, mServiceManager.getPrinterObjectHashCode());

                Bundle b = new Bundle();
                byte[][] d = mMsrManager.getTrackDatas();
                b.putByteArray("msr_track1", d[0]);
                b.putByteArray("msr_track2", d[1]);
                b.putByteArray("msr_track3", d[2]);
                m.setData(b);

                mApplicationHandler.sendMessage(m);
                ((Buffer) mReceiveBuffer).clear();
            }
            break;

        case 1:
            // Compared against the whole chunk decoded with the platform charset, so a reply split
            // across chunks never matches.
            String s = new String(writeResponse);
            if (s.trim().equals("_Zebra Technologies")) {
                mCurrentProcess = 0;
                mApplicationHandler.obtainMessage(8, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
            }
            break;

        // Status, first response
        case 3:
            // Only a single-byte chunk advances; other lengths leave the process waiting. mStatus
            // accumulates across both replies and is reset only after the report.
            if (writeResponse.length == 1) {
                byte flags = writeResponse[0];

                if ((flags & 0x04) == 0x04) {
                    mStatus |= 0x04;
                }

                if ((flags & 0x08) == 0x08) {
                    mStatus |= 0x08;
                }

                if ((flags & 0x20) == 0x20) {
                    mStatus |= 0x20;
                }

                if ((flags & 0x40) == 0x40) {
                    mStatus |= 0x40;
                }

                // The process is set before the second query is sent so its reply is parsed as
                // process 4.
                mCurrentProcess = 4;
                mServiceManager.executeCommand(4, 0);
            }
            break;

        // Status, second response
        case 4:
            if (writeResponse.length == 1) {
                byte flags = writeResponse[0];

                if ((flags & 0x60) == 0x60) {
                    mStatus |= 0x60;
                }

                mCurrentProcess = 0;
                mApplicationHandler.obtainMessage(2, 2, mStatus, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
                mStatus = 0;
            }
            break;

        // Printer ID: '_' followed by a NUL-terminated string
        case 5:
            if (mReceiveBuffer.get(0) == '_' && mReceiveBuffer.get(mReceiveBuffer.position() - 1) == 0x00) {
                mCurrentProcess = 0;

                // Sized to hold every byte after '_'. The loop stops at the first NUL, and trim
                // removes the leftover zero bytes, e.g. "_ABC\0" gives "ABC".
                byte[] buf = new byte[mReceiveBuffer.position() - 1];
                for (i = 1; mReceiveBuffer.get(i) != 0x00 && i < mReceiveBuffer.position(); i++) {
                    buf[i - 1] = mReceiveBuffer.get(i);
                }

                String printerId = new String(buf).trim();

                Message m = mApplicationHandler.obtainMessage(2, 5, -1, mServiceManager.getPrinterObjectHashCode());

                Bundle b = new Bundle();
                b.putString("printer_id", printerId);
                m.setData(b);

                mApplicationHandler.sendMessage(m);

                ((Buffer) mReceiveBuffer).clear();
            }
            break;

        // Printer model, queried right after connecting
        case 13:
            // The whole 1024-byte array is converted, not just up to position; trim drops trailing
            // NULs, but the leading '_' stays in the string.
            String printerID = new String(mReceiveBuffer.array()).trim();

            if (mReceiveBuffer.get(0) == '_' && mReceiveBuffer.get(mReceiveBuffer.position() - 1) == 0x00) {
                if (mServiceManager.setPrinterModel(printerID)) {
                    if (mServiceManager.getPrinterModel() == 220) {
                        mApplicationHandler.obtainMessage(1, 2, -1, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
                    } else {
                        // Any model other than 220 first fetches the sentinel characters for
                        // tracks 1, 2 and 3 (processes 17 to 19).
                        mCurrentProcess = 17;
                        byte[] command = Command.SENTINEL_CHARACTER_TRACK1;
                        mServiceManager.executeCommand(command, false);
                    }
                } else {
                    // An unrecognised model ends the connection without any connected message.
                    mCurrentProcess = 0;
                    mServiceManager.disconnect();
                }

                ((Buffer) mReceiveBuffer).clear();
            }
            break;

        case 15:
            // The reply must be exactly 4 bytes. The byte is signed, so values from 0x80 reach
            // arg2 as negatives.
            if (4 == mReceiveBuffer.position() && mReceiveBuffer.get(0) == 0x37 && mReceiveBuffer.get(1) == 0x45 && mReceiveBuffer.get(3) == 0x00) {
                byte value = mReceiveBuffer.get(2);

                mCurrentProcess = 0;
                mApplicationHandler.obtainMessage(2, 15, value, mServiceManager.getPrinterObjectHashCode()).sendToTarget();

                ((Buffer) mReceiveBuffer).clear();
            }
            break;

        // Auto status back settings
        case 16:
            if (mReceiveBuffer.get(0) == 0x37 && (0xff & mReceiveBuffer.get(1)) == 0x80 && mReceiveBuffer.get(3) == 0x00) {
                mCurrentProcess = 0;
                // Sign-extended as in process 15, so values from 0x80 arrive negative.
                int statusBackSettings = mReceiveBuffer.get(2);

                mApplicationHandler.obtainMessage(2, 16, statusBackSettings, mServiceManager.getPrinterObjectHashCode()).sendToTarget();

                ((Buffer) mReceiveBuffer).clear();
            }
            break;

        // Sentinel characters, track 1
        case 17:
            if (mReceiveBuffer.get(0) == 0x37 && (0xff & mReceiveBuffer.get(1)) == 0x81 && mReceiveBuffer.get(2) == '1' && mReceiveBuffer.get(mReceiveBuffer.position() - 1) == 0x00) {
                // The full reply, header included, goes to the MSR manager. The buffer is cleared
                // before the next query so that reply starts at index 0.
                mMsrManager.setSentinelCharacter(Utility.copyOfRange(mReceiveBuffer.array(), 0, mReceiveBuffer.position()), 1);

                mCurrentProcess = 18;
                ((Buffer) mReceiveBuffer).clear();
                mServiceManager.executeCommand(Command.SENTINEL_CHARACTER_TRACK2, false);
            }
            break;

        // Sentinel characters, track 2
        case 18:
            if (mReceiveBuffer.get(0) == 0x37 && (0xff & mReceiveBuffer.get(1)) == 0x81 && mReceiveBuffer.get(2) == '2' && mReceiveBuffer.get(mReceiveBuffer.position() - 1) == 0x00) {
                mMsrManager.setSentinelCharacter(Utility.copyOfRange(mReceiveBuffer.array(), 0, mReceiveBuffer.position()), 2);

                mCurrentProcess = 19;
                ((Buffer) mReceiveBuffer).clear();
                mServiceManager.executeCommand(Command.SENTINEL_CHARACTER_TRACK3, false);
            }
            break;

        // Sentinel characters, track 3; connection setup is complete afterwards
        case 19:
            if (mReceiveBuffer.get(0) == 0x37 && (0xff & mReceiveBuffer.get(1)) == 0x81 && mReceiveBuffer.get(2) == '3' && mReceiveBuffer.get(mReceiveBuffer.position() - 1) == 0x00) {
                mMsrManager.setSentinelCharacter(Utility.copyOfRange(mReceiveBuffer.array(), 0, mReceiveBuffer.position()), 3);

                mCurrentProcess = 0;
                ((Buffer) mReceiveBuffer).clear();
                mApplicationHandler.obtainMessage(1, 2, -1, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
            }
            break;

        // Direct I/O
        case 7:
            // Only the first chunk after the request is forwarded; later chunks fall to process 0
            // and are parsed as MSR data.
            mCurrentProcess = 0;
            Message m = mApplicationHandler.obtainMessage(2, 7, -1, mServiceManager.getPrinterObjectHashCode());
            Bundle b = new Bundle();
            b.putByteArray("direct_io", writeResponse);
            m.setData(b);
            mApplicationHandler.sendMessage(m);
            break;

        // NV image key codes: pairs of ASCII digits after "7r@", NUL-terminated
        case 9:
            if (mReceiveBuffer.position() >= 4 && mReceiveBuffer.get(0) == 0x37 && mReceiveBuffer.get(1) == 0x72
                    && mReceiveBuffer.get(2) == 0x40 && mReceiveBuffer.get(mReceiveBuffer.position() - 1) == 0x00) {
                mCurrentProcess = 0;
                mServiceManager.executeCommand(new byte[]{0x06}, false);
                ArrayList<Integer> list = new ArrayList<>();

                // Digits come in pairs, e.g. "7r@0112\0" yields 1 and 12. They are sorted before
                // sending; with no pairs the message goes out without a bundle.
                for (i = 3; i < mReceiveBuffer.position() - 1 && mReceiveBuffer.get(i) != 0x00; i += 2) {
                    list.add((mReceiveBuffer.get(i) - '0') * 10 + (mReceiveBuffer.get(i + 1) - '0'));
                }

                m = mApplicationHandler.obtainMessage(2, 9, -1, mServiceManager.getPrinterObjectHashCode());
                if (list.size() > 0) {
                    int[] keyCodes = new int[list.size()];
                    for (i = 0; i < keyCodes.length; i++) {
                        keyCodes[i] = list.get(i);
                    }

                    Arrays.sort(keyCodes);

                    b = new Bundle();
                    b.putIntArray("nv_image_key_codes", keyCodes);
                    m.setData(b);
                }

                mApplicationHandler.sendMessage(m);

                ((Buffer) mReceiveBuffer).clear();
            }
            break;

        case 10:
            mCurrentProcess = 0;
            mApplicationHandler.obtainMessage(3, 10, -1, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
            break;

        case 11:
            mCurrentProcess = 0;
            mApplicationHandler.obtainMessage(3, 11, -1, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
            break;
        }
    }
}
