/*
 * Turns raw bytes from a printer connection into typed notifications for an application Handler,
 * and runs the multi-step request and reply exchanges that the service starts. mCurrentProcess
 * records which request is waiting for a reply, and dispatchMessage picks its parser from it. Most
 * processes gather chunks in mReceiveBuffer until a complete reply is recognised, then go back to
 * PROCESS_NONE. After connecting, a model query and, for models other than MODEL_EM220, three
 * sentinel queries must finish before the connected state reaches the application. Each message
 * sent to the application carries the value of getPrinterObjectHashCode as obj.
 */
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
 * Its state is not synchronised, so it relies on the Android Handler model, where every message is
 * handled in turn on the looper's thread.
 */
public final class PrinterHandler extends Handler {
    private static final String TAG = "PrinterHandler";
    private static final boolean D = ZQ110.D;

    /**
     * Largest reply that can be gathered; a single chunk larger than this is cut to this many
     * bytes.
     */
    private static final int RECEIVE_BUFFER_CAPACITY = 1024;

    /**
     * Four-byte automatic status frame that counts as the normal, no-condition state; also the
     * first baseline for change detection.
     */
    private static final byte[] NORMAL_STATUS = new byte[] { (byte) 0x10, (byte) 0x00, (byte) 0x00, (byte) 0x0f };

    /**
     * Id of the request that owns incoming replies; PROCESS_NONE means incoming data is treated as
     * MSR track data.
     */
    private int mCurrentProcess;

    /**
     * Gathers reply chunks across reads; position() is the number of valid bytes and get(0) is the
     * first reply byte.
     */
    private ByteBuffer mReceiveBuffer;
    /**
     * Holds STATUS_ flags between the first and second status replies; reset to 0 once the
     * combined value has been reported.
     */
    private int mStatus;
    /**
     * Last automatic status frame seen; a frame is reported only when it differs from this one.
     */
    private byte[] mAutoStatusBack = new byte[NORMAL_STATUS.length];
    private MsrManager mMsrManager;

    private ServiceManager mServiceManager;
    private Handler mApplicationHandler;

    /**
     * Without a Looper argument, android.os.Handler binds to the looper of the calling thread, so
     * this must be built on a thread that has one.
     */
    public PrinterHandler(ServiceManager serviceManager, Context applicationContext, Handler applicationHandler) {
        mServiceManager = serviceManager;
        mApplicationHandler = applicationHandler;
        mCurrentProcess = ZQ110.PROCESS_NONE;
        mMsrManager = new MsrManager();

        for (int i = 0; i < mAutoStatusBack.length; i++) {
            mAutoStatusBack[i] = NORMAL_STATUS[i];
        }

        mReceiveBuffer = ByteBuffer.allocate(RECEIVE_BUFFER_CAPACITY);
    }

    /**
     * Same setup as the other constructor, but messages are handled on the given looper's thread.
     */
    public PrinterHandler(ServiceManager serviceManager, Context applicationContext, Handler applicationHandler, Looper looper) {
        super(looper);

        mServiceManager = serviceManager;
        mApplicationHandler = applicationHandler;
        mCurrentProcess = ZQ110.PROCESS_NONE;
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
     * Clearing the buffer here means a new request never parses bytes left over from an earlier
     * reply.
     */
    void setCurrentProcess(int process) {
        mCurrentProcess = process;
        ((Buffer) mReceiveBuffer).clear();
    }

    /**
     * Resets the process and the auto-status baseline, so the next non-normal frame is reported
     * again; mReceiveBuffer and mStatus are left as they are.
     */
    void initialize() {
        mCurrentProcess = ZQ110.PROCESS_NONE;
        for (int i = 0; i < mAutoStatusBack.length; i++) {
            mAutoStatusBack[i] = NORMAL_STATUS[i];
        }
    }

    void clearMsrData() {
        mMsrManager.clearMsrData();
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.what values not listed below are dropped without notice.
        switch (msg.what) {
        // State change
        case ZQ110.MESSAGE_STATE_CHANGE:
            if (D)
                Log.d(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);

            // The connected state is held back here. It is reported only after the model
            // query: directly for model 220, after the three sentinel replies otherwise, and never
            // if the model is rejected.
            if (msg.arg1 == ZQ110.STATE_CONNECTED) {
                // Connected: query the printer model before reporting the connection
                try {
                    // If the wait is interrupted, the trace is printed and the model query is
                    // still sent.
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mServiceManager.executeCommand(ZQ110.PROCESS_CONNECTED, Command.PRINTER_ID_PRINTER_MODEL);
                return;
            }

            mApplicationHandler.obtainMessage(msg.what, msg.arg1, msg.arg2, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
            break;

        // Device name
        case ZQ110.MESSAGE_DEVICE_NAME:
            // The device name is copied into a fresh Bundle, so the application's message does not
            // share the incoming message's data.
            Message m1 = obtainMessage(ZQ110.MESSAGE_DEVICE_NAME, mServiceManager.getPrinterObjectHashCode());

            Bundle b1 = new Bundle();
            b1.putString(ZQ110.KEY_STRING_DEVICE_NAME, msg.getData().getString(ZQ110.KEY_STRING_DEVICE_NAME));
            m1.setData(b1);

            mApplicationHandler.sendMessage(m1);
            break;

        // Data read
        case ZQ110.MESSAGE_READ:
            // arg1 is the number of valid bytes in obj; zero or a negative count is ignored.
            if (0 < msg.arg1) {
                byte[] readBuf = (byte[]) msg.obj;

                if (D) {
                    Log.d(TAG, "[" + msg.arg1 + "] MESSAGE_READ: " + Utility.toHexString(Utility.copyOfRange(readBuf, 0, msg.arg1)) + "\nreadMessage: " + new String(readBuf, 0, msg.arg1));
                }

                // A leading four-byte status frame is removed from the chunk, and only the bytes
                // after it go on, e.g. a 7-byte read passes bytes 4 to 6 to dispatchMessage.
                if (handleAutoStatusBack(readBuf, msg.arg1)) {
                    if (4 < msg.arg1) {
                        dispatchMessage(Utility.copyOfRange(readBuf, 4, msg.arg1));
                    }
                    return;
                }

                dispatchMessage(Utility.copyOfRange(readBuf, 0, msg.arg1));
            }
            break;

        case ZQ110.MESSAGE_WRITE:
            // Only a firmware update is notified here; other processes ignore this message.
            if (mCurrentProcess == ZQ110.PROCESS_UPDATE_FIRMWARE) {
                mCurrentProcess = ZQ110.PROCESS_NONE;
                mApplicationHandler.obtainMessage(ZQ110.MESSAGE_WRITE, ZQ110.PROCESS_UPDATE_FIRMWARE, -1, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
            }
            break;

        // Toast
        case ZQ110.MESSAGE_TOAST:
            Message m2 = obtainMessage(ZQ110.MESSAGE_TOAST, mServiceManager.getPrinterObjectHashCode());

            Bundle b2 = new Bundle();
            b2.putString(ZQ110.KEY_STRING_TOAST, msg.getData().getString(ZQ110.KEY_STRING_TOAST));
            m2.setData(b2);

            mApplicationHandler.sendMessage(m2);
            break;

        // Log
        case ZQ110.MESSAGE_LOG:
            if (D)
                Log.d(TAG, (String) msg.obj);
            break;

        case ZQ110.MESSAGE_BLUETOOTH_DEVICE_SET:
        case ZQ110.MESSAGE_USB_DEVICE_SET:
        case ZQ110.MESSAGE_NETWORK_DEVICE_SET:
            mApplicationHandler.obtainMessage(msg.what, msg.obj).sendToTarget();
            break;
        }
    }

    /**
     * Returns true for any chunk that starts with a frame of the form xx 00 xx 0f, even one that
     * matches the previous frame, so that frame is never passed on as reply data.
     */
    private boolean handleAutoStatusBack(byte[] readBuf, int len) {
        int printerStatus = 0;

        // Only bytes 1 and 3 are checked to recognise a frame; bytes 0 and 2 carry the condition
        // bits decoded below.
        if (4 <= len && readBuf[1] == 0x00 && readBuf[3] == 0x0f) {
            byte[] buf = Utility.copyOfRange(readBuf, 0, 4);

            // Example: a frame 28 00 00 0f after the normal baseline has bits 0x08 and 0x20 set in
            // byte 0, so OFF_LINE and COVER_OPEN are reported together.
            if (!Arrays.equals(buf, mAutoStatusBack)) {
                mAutoStatusBack = buf;

                if ((mAutoStatusBack[0] & 0x08) == 0x08) {
                    printerStatus |= ZQ110.AUTO_STATUS_OFF_LINE;
                }

                if ((mAutoStatusBack[0] & 0x20) == 0x20) {
                    printerStatus |= ZQ110.AUTO_STATUS_COVER_OPEN;
                }

                if ((mAutoStatusBack[0] & 0x40) == 0x40) {
                    printerStatus |= ZQ110.AUTO_STATUS_PAPER_FED;
                }

                if ((mAutoStatusBack[1] & 0x20) == 0x20) {
                    printerStatus |= ZQ110.AUTO_STATUS_UNRECOVERABLE_ERROR;
                }

                if ((mAutoStatusBack[1] & 0x40) == 0x40) {
                    printerStatus |= ZQ110.AUTO_STATUS_AUTO_RECOVERABLE_ERROR;
                }

                // Both bits of 0x0c must be set; a byte 2 with only 0x04 or only 0x08 set does not
                // report NO_PAPER.
                if ((mAutoStatusBack[2] & 0x0c) == 0x0c) {
                    printerStatus |= ZQ110.AUTO_STATUS_NO_PAPER;
                }

                // The decoded flags travel in arg2; a changed frame with none of the tested bits
                // set is reported with 0.
                mApplicationHandler.obtainMessage(ZQ110.MESSAGE_READ, ZQ110.PROCESS_AUTO_STATUS_BACK, printerStatus, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
            }

            return true;
        }

        return false;
    }

    /**
     * For most processes the chunk is first added to mReceiveBuffer, and then the branch for
     * mCurrentProcess checks whether a full reply has arrived.
     */
    public void dispatchMessage(byte[] writeResponse) {
        int i;

        // These processes work on the single response chunk instead of the accumulated buffer
        if (mCurrentProcess != ZQ110.PROCESS_RESPONSE && mCurrentProcess != ZQ110.PROCESS_GET_STATUS1 && mCurrentProcess != ZQ110.PROCESS_GET_STATUS2
                && mCurrentProcess != ZQ110.PROCESS_EXECUTE_DIRECT_IO && mCurrentProcess != ZQ110.PROCESS_DEFINE_NV_IMAGE && mCurrentProcess != ZQ110.PROCESS_REMOVE_NV_IMAGE) {
            // If the chunk does not fit, earlier bytes are dropped, e.g. at position 1000 a
            // 50-byte chunk clears the buffer and is stored from index 0.
            if (writeResponse.length > mReceiveBuffer.remaining()) {
                ((Buffer) mReceiveBuffer).clear();
            }
            // The min keeps put from throwing BufferOverflowException when a single chunk is
            // larger than the whole capacity.
            mReceiveBuffer.put(writeResponse, 0, Math.min(writeResponse.length, mReceiveBuffer.remaining()));
        }

        if (D) {
            Log.d(TAG, "dispatchMessage(" + Utility.toHexString(writeResponse) + ")");
            Log.d(TAG, "CurrentProcess: " + mCurrentProcess + ", ReceiveBuffer: " + Utility.toHexString(Utility.copyOfRange(mReceiveBuffer.array(), 0, mReceiveBuffer.position())));
        }

        switch (mCurrentProcess) {
        // No pending request: the data is MSR track data
        case ZQ110.PROCESS_NONE:
            // The whole gathered buffer is parsed each time, so track data split across chunks
            // builds up until the parser accepts it.
            byte[] readBuffer = Utility.copyOfRange(mReceiveBuffer.array(), 0, mReceiveBuffer.position());
            boolean ret;

            // The model set while connecting decides which MSR parser is used.
            if (mServiceManager.getPrinterModel() == ServiceManager.MODEL_EM220) {
                ret = mMsrManager.handleMsrData(readBuffer);
            } else {
                ret = mMsrManager.handleMultiByteSentinelMode(readBuffer);
            }

            if (D) {
                Log.i(TAG, "MSR data: " + ret);
            }

            // The buffer is cleared only after a successful parse; rejected bytes stay and are
            // parsed again together with the next chunk.
            if (ret) {
                Message m = obtainMessage(ZQ110.MESSAGE_READ, ZQ110.PROCESS_MSR_TRACK, -1, mServiceManager.getPrinterObjectHashCode());

                Bundle b = new Bundle();
                byte[][] d = mMsrManager.getTrackDatas();
                b.putByteArray(ZQ110.KEY_STRING_MSR_TRACK1, d[0]);
                b.putByteArray(ZQ110.KEY_STRING_MSR_TRACK2, d[1]);
                b.putByteArray(ZQ110.KEY_STRING_MSR_TRACK3, d[2]);
                m.setData(b);

                mApplicationHandler.sendMessage(m);
                ((Buffer) mReceiveBuffer).clear();
            }
            break;

        case ZQ110.PROCESS_RESPONSE:
            // Decoded with the platform default charset and compared after trim; because chunks
            // are not gathered here, a reply split across two reads never matches.
            String s = new String(writeResponse);
            if (s.trim().equals("_Zebra Technologies")) {
                mCurrentProcess = ZQ110.PROCESS_NONE;
                mApplicationHandler.obtainMessage(ZQ110.MESSAGE_PRINT_COMPLETE, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
            }
            break;

        // Status, first response
        case ZQ110.PROCESS_GET_STATUS1:
            // Replies of any length other than one byte are ignored, and the process keeps
            // waiting.
            if (writeResponse.length == 1) {
                byte flags = writeResponse[0];

                if ((flags & 0x04) == 0x04) {
                    mStatus |= ZQ110.STATUS_COVER_OPEN;
                }

                if ((flags & 0x08) == 0x08) {
                    mStatus |= ZQ110.STATUS_PAPER_FED;
                }

                if ((flags & 0x20) == 0x20) {
                    mStatus |= ZQ110.STATUS_PRINTING_STOPPED;
                }

                if ((flags & 0x40) == 0x40) {
                    mStatus |= ZQ110.STATUS_ERROR_OCCURRED;
                }

                // The process is set before the second query is sent so its reply is parsed as
                // PROCESS_GET_STATUS2.
                mCurrentProcess = ZQ110.PROCESS_GET_STATUS2;
                mServiceManager.executeCommand(ZQ110.PROCESS_GET_STATUS2, 0);
            }
            break;

        // Status, second response
        case ZQ110.PROCESS_GET_STATUS2:
            // Bits 0x20 and 0x40 must both be set to report STATUS_PAPER_NOT_PRESENT.
            if (writeResponse.length == 1) {
                byte flags = writeResponse[0];

                if ((flags & 0x60) == 0x60) {
                    mStatus |= ZQ110.STATUS_PAPER_NOT_PRESENT;
                }

                mCurrentProcess = ZQ110.PROCESS_NONE;
                mApplicationHandler.obtainMessage(ZQ110.MESSAGE_READ, ZQ110.PROCESS_GET_STATUS, mStatus, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
                // Reset after sending, so the next status request starts from no flags.
                mStatus = 0;
            }
            break;

        // Printer ID: '_' followed by a NUL-terminated string
        case ZQ110.PROCESS_GET_PRINTER_ID:
            // Waits until the gathered reply starts with '_' and ends in a NUL; until then each
            // chunk just adds to the buffer.
            if (mReceiveBuffer.get(0) == '_' && mReceiveBuffer.get(mReceiveBuffer.position() - 1) == 0x00) {
                mCurrentProcess = ZQ110.PROCESS_NONE;

                // Sized position() - 1, so unused tail bytes stay zero; String.trim removes them
                // because NUL is below the space character. Example: "_ABC" plus NUL gives length
                // 4 and "ABC".
                byte[] buf = new byte[mReceiveBuffer.position() - 1];
                for (i = 1; mReceiveBuffer.get(i) != 0x00 && i < mReceiveBuffer.position(); i++) {
                    buf[i - 1] = mReceiveBuffer.get(i);
                }

                String printerId = new String(buf).trim();

                Message m = mApplicationHandler.obtainMessage(ZQ110.MESSAGE_READ, ZQ110.PROCESS_GET_PRINTER_ID, -1, mServiceManager.getPrinterObjectHashCode());

                Bundle b = new Bundle();
                b.putString(ZQ110.KEY_STRING_PRINTER_ID, printerId);
                m.setData(b);

                mApplicationHandler.sendMessage(m);

                ((Buffer) mReceiveBuffer).clear();
            }
            break;

        // Printer model, queried right after connecting
        case ZQ110.PROCESS_CONNECTED:
            // Built from the whole backing array, not just the first position() bytes, and
            // trimmed.
            String printerID = new String(mReceiveBuffer.array()).trim();

            if (mReceiveBuffer.get(0) == '_' && mReceiveBuffer.get(mReceiveBuffer.position() - 1) == 0x00) {
                // A model that setPrinterModel rejects ends the connection, and STATE_CONNECTED is
                // never sent.
                if (mServiceManager.setPrinterModel(printerID)) {
                    if (mServiceManager.getPrinterModel() == ServiceManager.MODEL_EM220) {
                        mApplicationHandler.obtainMessage(ZQ110.MESSAGE_STATE_CHANGE, ZQ110.STATE_CONNECTED, -1, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
                    } else {
                        // Any model other than 220 first fetches the sentinel characters for
                        // tracks 1, 2 and 3.
                        mCurrentProcess = ZQ110.PROCESS_GET_SENTINEL_CHARACTER1;
                        byte[] command = Command.SENTINEL_CHARACTER_TRACK1;
                        mServiceManager.executeCommand(command, false);
                    }
                } else {
                    mCurrentProcess = ZQ110.PROCESS_NONE;
                    mServiceManager.disconnect();
                }

                ((Buffer) mReceiveBuffer).clear();
            }
            break;

        case ZQ110.PROCESS_GET_BATTERY_STATUS:
            // Accepts only a reply of exactly four bytes; byte 2 is sent as arg2 after sign
            // extension from byte to int.
            if (4 == mReceiveBuffer.position() && mReceiveBuffer.get(0) == 0x37 && mReceiveBuffer.get(1) == 0x45 && mReceiveBuffer.get(3) == 0x00) {
                byte value = mReceiveBuffer.get(2);

                mCurrentProcess = ZQ110.PROCESS_NONE;
                mApplicationHandler.obtainMessage(ZQ110.MESSAGE_READ, ZQ110.PROCESS_GET_BATTERY_STATUS, value, mServiceManager.getPrinterObjectHashCode()).sendToTarget();

                ((Buffer) mReceiveBuffer).clear();
            }
            break;

        // MSR mode
        case ZQ110.PROCESS_GET_MSR_MODE:
            // Unlike the battery case, the reply length is not checked here; any gathered reply
            // with these header bytes and a zero at index 3 is accepted.
            if (mReceiveBuffer.get(0) == 0x37 && (0xff & mReceiveBuffer.get(1)) == 0x80 && mReceiveBuffer.get(3) == 0x00) {
                mCurrentProcess = ZQ110.PROCESS_NONE;
                // Sign-extended as in PROCESS_GET_BATTERY_STATUS, so values from 0x80 arrive negative.
                int msrMode = mReceiveBuffer.get(2);

                mApplicationHandler.obtainMessage(ZQ110.MESSAGE_READ, ZQ110.PROCESS_GET_MSR_MODE, msrMode, mServiceManager.getPrinterObjectHashCode()).sendToTarget();

                ((Buffer) mReceiveBuffer).clear();
            }
            break;

        // Sentinel characters, track 1
        case ZQ110.PROCESS_GET_SENTINEL_CHARACTER1:
            // The track digit at index 2 must match the step, so a reply for another track leaves
            // this step waiting and keeps gathering.
            if (mReceiveBuffer.get(0) == 0x37 && (0xff & mReceiveBuffer.get(1)) == 0x81 && mReceiveBuffer.get(2) == '1' && mReceiveBuffer.get(mReceiveBuffer.position() - 1) == 0x00) {
                // The whole reply, header and trailing NUL included, goes to MsrManager for track
                // 1.
                mMsrManager.setSentinelCharacter(Utility.copyOfRange(mReceiveBuffer.array(), 0, mReceiveBuffer.position()), 1);

                mCurrentProcess = ZQ110.PROCESS_GET_SENTINEL_CHARACTER2;
                ((Buffer) mReceiveBuffer).clear();
                mServiceManager.executeCommand(Command.SENTINEL_CHARACTER_TRACK2, false);
            }
            break;

        // Sentinel characters, track 2
        case ZQ110.PROCESS_GET_SENTINEL_CHARACTER2:
            // Same check as track 1, with '2' at index 2; success moves on to the track 3 query.
            if (mReceiveBuffer.get(0) == 0x37 && (0xff & mReceiveBuffer.get(1)) == 0x81 && mReceiveBuffer.get(2) == '2' && mReceiveBuffer.get(mReceiveBuffer.position() - 1) == 0x00) {
                mMsrManager.setSentinelCharacter(Utility.copyOfRange(mReceiveBuffer.array(), 0, mReceiveBuffer.position()), 2);

                mCurrentProcess = ZQ110.PROCESS_GET_SENTINEL_CHARACTER3;
                ((Buffer) mReceiveBuffer).clear();
                mServiceManager.executeCommand(Command.SENTINEL_CHARACTER_TRACK3, false);
            }
            break;

        // Sentinel characters, track 3; connection setup is complete afterwards
        case ZQ110.PROCESS_GET_SENTINEL_CHARACTER3:
            // Only this last sentinel reply sends STATE_CONNECTED for models other than
            // MODEL_EM220.
            if (mReceiveBuffer.get(0) == 0x37 && (0xff & mReceiveBuffer.get(1)) == 0x81 && mReceiveBuffer.get(2) == '3' && mReceiveBuffer.get(mReceiveBuffer.position() - 1) == 0x00) {
                mMsrManager.setSentinelCharacter(Utility.copyOfRange(mReceiveBuffer.array(), 0, mReceiveBuffer.position()), 3);

                mCurrentProcess = ZQ110.PROCESS_NONE;
                ((Buffer) mReceiveBuffer).clear();
                mApplicationHandler.obtainMessage(ZQ110.MESSAGE_STATE_CHANGE, ZQ110.STATE_CONNECTED, -1, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
            }
            break;

        // Direct I/O
        case ZQ110.PROCESS_EXECUTE_DIRECT_IO:
            // Only the first chunk after the request is forwarded; later chunks fall to PROCESS_NONE
            // and are parsed as MSR data.
            mCurrentProcess = ZQ110.PROCESS_NONE;
            // The raw chunk is forwarded unparsed, even if it holds only part of the printer's
            // reply.
            Message m = mApplicationHandler.obtainMessage(ZQ110.MESSAGE_READ, ZQ110.PROCESS_EXECUTE_DIRECT_IO, -1, mServiceManager.getPrinterObjectHashCode());
            Bundle b = new Bundle();
            b.putByteArray(ZQ110.KEY_STRING_DIRECT_IO, writeResponse);
            m.setData(b);
            mApplicationHandler.sendMessage(m);
            break;

        // NV image key codes: pairs of ASCII digits after "7r@", NUL-terminated
        case ZQ110.PROCESS_GET_NV_IMAGE_KEY_CODES:
            // Needs at least four bytes: the three header bytes plus the final NUL.
            if (mReceiveBuffer.position() >= 4 && mReceiveBuffer.get(0) == 0x37 && mReceiveBuffer.get(1) == 0x72
                    && mReceiveBuffer.get(2) == 0x40 && mReceiveBuffer.get(mReceiveBuffer.position() - 1) == 0x00) {
                mCurrentProcess = ZQ110.PROCESS_NONE;
                // A one-byte reply is written to the printer before the codes are parsed, and
                // parsing does not wait for it.
                mServiceManager.executeCommand(new byte[]{0x06}, false);
                ArrayList<Integer> list = new ArrayList<>();

                // Each code is two ASCII digits, e.g. bytes '0','3','1','2' then NUL give 3 and
                // 12; an odd digit count reads the terminator as a second digit.
                for (i = 3; i < mReceiveBuffer.position() - 1 && mReceiveBuffer.get(i) != 0x00; i += 2) {
                    list.add((mReceiveBuffer.get(i) - '0') * 10 + (mReceiveBuffer.get(i + 1) - '0'));
                }

                m = mApplicationHandler.obtainMessage(ZQ110.MESSAGE_READ, ZQ110.PROCESS_GET_NV_IMAGE_KEY_CODES, -1, mServiceManager.getPrinterObjectHashCode());
                // With no codes the message is sent without a Bundle, so the receiver must handle
                // missing NV_IMAGE_KEY_CODES data.
                if (list.size() > 0) {
                    int[] keyCodes = new int[list.size()];
                    for (i = 0; i < keyCodes.length; i++) {
                        keyCodes[i] = list.get(i);
                    }

                    // Sorted ascending, so the order the printer sent them in is lost.
                    Arrays.sort(keyCodes);

                    b = new Bundle();
                    b.putIntArray(ZQ110.NV_IMAGE_KEY_CODES, keyCodes);
                    m.setData(b);
                }

                mApplicationHandler.sendMessage(m);

                ((Buffer) mReceiveBuffer).clear();
            }
            break;

        // Any reply chunk counts as completion and is reported as MESSAGE_WRITE; its content is
        // not checked.
        case ZQ110.PROCESS_DEFINE_NV_IMAGE:
            mCurrentProcess = ZQ110.PROCESS_NONE;
            mApplicationHandler.obtainMessage(ZQ110.MESSAGE_WRITE, ZQ110.PROCESS_DEFINE_NV_IMAGE, -1, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
            break;

        // Same as defining an image: the first chunk after the request ends the process whatever
        // it contains.
        case ZQ110.PROCESS_REMOVE_NV_IMAGE:
            mCurrentProcess = ZQ110.PROCESS_NONE;
            mApplicationHandler.obtainMessage(ZQ110.MESSAGE_WRITE, ZQ110.PROCESS_REMOVE_NV_IMAGE, -1, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
            break;
        }
    }
}
