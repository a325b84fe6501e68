package com.zebra.zq110;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zebra.zq110.print.BarCodeManager;
import com.zebra.zq110.print.BitmapManager;
import com.zebra.zq110.property.CodePageManager;
import com.zebra.zq110.service.ServiceManager;
import com.zebra.zq110.utility.Command;
import com.zebra.zq110.utility.TripleDes;

import io.sentry.android.core.SentryLogcatAdapter;

import java.nio.ByteBuffer;

public class ZQ110 {

    public static final String TAG = "ZQ110";
    /**
     * Static, so it switches verbose logging for every instance at once. It is false unless set.
     */
    public static boolean D;

    /**
     * Raster images taller than this many rows are split into chunks of at most this height.
     */
    private static final int MAX_BITMAP_HEIGHT = 1662;
    /**
     * Byte limit on converted NV image data. It is also the largest unsigned 16-bit value.
     */
    private static final int MAX_NV_GRAPHIC_SIZE = 65535;

    private ServiceManager mServiceManager = null;
    private Handler mApplicationHandler = null;

    public static final String KEY_STRING_TOAST = "toast";
    public static final String KEY_STRING_DEVICE_NAME = "device_name";
    public static final String KEY_STRING_PRINTER_ID = "printer_id";
    public static final String KEY_STRING_CODE_PAGE = "code_page";
    public static final String KEY_STRING_DIRECT_IO = "direct_io";
    public static final String EXECUTE_DIRECT_IO = "EXECUTE_DIRECT_IO";
    public static final String KEY_STRING_MSR_TRACK1 = "msr_track1";
    public static final String KEY_STRING_MSR_TRACK2 = "msr_track2";
    public static final String KEY_STRING_MSR_TRACK3 = "msr_track3";
    public static final String NV_IMAGE_KEY_CODES = "nv_image_key_codes";
    /**
     * Width selectors for printBitmap and defineNvImage. Any positive width is used as given,
     * capped at the printer maximum.
     */
    public static final int BITMAP_WIDTH_NONE = 0;
    public static final int BITMAP_WIDTH_FULL = -1;
    public static final int AZTEC_DATA_MODE = 0;
    public static final int AZTEC_GS1_MODE = 1;
    public static final int AZTEC_UNICODE_MODE = 2;
    /** Message types received from the service  */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_LOG = 6;
    public static final int MESSAGE_BLUETOOTH_DEVICE_SET = 7;
    public static final int MESSAGE_NETWORK_DEVICE_SET = 12;
    public static final int MESSAGE_USB_DEVICE_SET = 10;
    /** Return at print complete  */
    public static final int MESSAGE_PRINT_COMPLETE = 8;
    /** Error messages  */
    public static final int MESSAGE_ERROR_INVALID_ARGUMENT = 13;
    public static final int MESSAGE_ERROR_OUT_OF_MEMORY = 14;
    public static final int MESSAGE_ERROR_NV_MEMORY_CAPACITY = 15;
    /** Text emphasized  */
    public static final int TEXT_ATTRIBUTE_EMPHASIZED = 0x10;
    /**
     * Font B (1) and C (2) are bits, like underline (4, 8), emphasized (0x10) and reverse (0x20),
     * so attributes combine with OR. Font A is the absence of both font bits.
     */
    public static final int TEXT_ATTRIBUTE_FONT_A = 0;
    public static final int TEXT_ATTRIBUTE_FONT_B = 1;
    public static final int TEXT_ATTRIBUTE_FONT_C = 2;
    public static final int TEXT_ATTRIBUTE_REVERSE = 0x20;
    public static final int TEXT_ATTRIBUTE_UNDERLINE1 = 4;
    public static final int TEXT_ATTRIBUTE_UNDERLINE2 = 8;
    /** Vertical magnification (1~8)  */
    public static final int TEXT_SIZE_VERTICAL1 = 0;
    public static final int TEXT_SIZE_VERTICAL2 = 1;
    public static final int TEXT_SIZE_VERTICAL3 = 2;
    public static final int TEXT_SIZE_VERTICAL4 = 3;
    public static final int TEXT_SIZE_VERTICAL5 = 4;
    public static final int TEXT_SIZE_VERTICAL6 = 5;
    public static final int TEXT_SIZE_VERTICAL7 = 6;
    public static final int TEXT_SIZE_VERTICAL8 = 7;
    /** Horizontal magnification (1~8)  */
    public static final int TEXT_SIZE_HORIZONTAL1 = 0;
    /**
     * Horizontal sizes fill the high nibble and vertical sizes the low nibble, so one of each is
     * ORed into a single textSize.
     */
    public static final int TEXT_SIZE_HORIZONTAL2 = 0x10;
    public static final int TEXT_SIZE_HORIZONTAL3 = 0x20;
    public static final int TEXT_SIZE_HORIZONTAL4 = 0x30;
    public static final int TEXT_SIZE_HORIZONTAL5 = 0x40;
    public static final int TEXT_SIZE_HORIZONTAL6 = 0x50;
    public static final int TEXT_SIZE_HORIZONTAL7 = 0x60;
    public static final int TEXT_SIZE_HORIZONTAL8 = 0x70;
    /** Alignment  */
    public static final int ALIGNMENT_LEFT = 0;
    public static final int ALIGNMENT_CENTER = 1;
    public static final int ALIGNMENT_RIGHT = 2;
    /** Direction  */
    public static final int DIRECTION_0_DEGREE_ROTATION = 0;
    public static final int DIRECTION_90_DEGREE_ROTATION = 1;
    public static final int DIRECTION_180_DEGREE_ROTATION = 2;
    public static final int DIRECTION_270_DEGREE_ROTATION = 3;
    /** Code pages  */
    public static final byte CODE_PAGE_437_USA = 0x00;
    public static final byte CODE_PAGE_1252_LATIN1 = 0x10;
    public static final byte CODE_PAGE_850_MULTILINGUAL = 0x02;
    public static final byte CODE_PAGE_KATAKANA = 0x01;
    public static final byte CODE_PAGE_860_PORTUGUESE = 0x03;
    public static final byte CODE_PAGE_863_CANADIAN_FRENCH = 0x04;
    public static final byte CODE_PAGE_865_NORDIC = 0x05;
    public static final byte CODE_PAGE_FARSI = 0x1B;
    public static final byte CODE_PAGE_737_GREEK = 0x1D;
    public static final byte CODE_PAGE_1251_CYRILLIC = 0x1C;
    public static final byte CODE_PAGE_866_CYRILLIC2 = 0x11;
    public static final byte CODE_PAGE_852_LATIN2 = 0x12;
    public static final byte CODE_PAGE_858_EURO = 0x13;
    public static final byte CODE_PAGE_THAI42 = 0x17;
    public static final byte CODE_PAGE_1253_GREEK = 0x18;
    public static final byte CODE_PAGE_1254_TURKISH = 0x19;
    public static final byte CODE_PAGE_1257_BALTIC = 0x1A;
    public static final byte CODE_PAGE_1250_CZECH = 0x2F;
    public static final byte CODE_PAGE_857_TURKISH = 0x25;
    public static final byte CODE_PAGE_THAI14 = 0x1F;
    public static final byte CODE_PAGE_775_BALTIC = 0x1E;
    public static final byte CODE_PAGE_1255_HEBREW_NEW_CODE = 0x21;
    public static final byte CODE_PAGE_THAI11 = 0x22;
    public static final byte CODE_PAGE_THAI18 = 0x23;
    public static final byte CODE_PAGE_855_CYRILLIC = 0x24;
    public static final byte CODE_PAGE_928_GREEK = 0x26;
    public static final byte CODE_PAGE_862_HEBREW_DOS_CODE = 0x15;
    public static final byte CODE_PAGE_864_ARABIC = 0x16;
    public static final byte CODE_PAGE_THAI16 = 0x27;
    public static final byte CODE_PAGE_1256_ARABIC = 0x28;
    public static final byte CODE_PAGE_1258_VIETNAM = 0x29;
    public static final byte CODE_PAGE_KHMER_CAMBODIA = 0x2A;
    public static final byte CODE_PAGE_LATIN9 = 0x30;
    /** Hri character (barcode)  */
    public static final int HRI_CHARACTER_NOT_PRINTED = 0;
    public static final int HRI_CHARACTERS_ABOVE_BAR_CODE = 1;
    public static final int HRI_CHARACTERS_BELOW_BAR_CODE = 2;
    public static final int HRI_CHARACTERS_ABOVE_AND_BELOW_BAR_CODE = 3;
    /** 1D Barcode mode  */
    public static final int BAR_CODE_UPC_A = 65;
    public static final int BAR_CODE_UPC_E = 66;
    public static final int BAR_CODE_EAN13 = 67;
    public static final int BAR_CODE_EAN8 = 68;
    public static final int BAR_CODE_CODE39 = 69;
    public static final int BAR_CODE_ITF = 70;
    public static final int BAR_CODE_CODABAR = 71;
    public static final int BAR_CODE_CODE93 = 72;
    /**
     * UPC_A (65) through this value bound the range print1dBarcode accepts. Any type outside 65 to
     * 73 is dropped there.
     */
    public static final int BAR_CODE_CODE128 = 73;

    /**
     * These values overlap the QR constants: 50 is also QR_CODE_MODEL2 and error level Q. Each
     * constant is meaningful only for its own method's parameter.
     */
    public static final int GS1_DATABAR_RSS14 = 50;
    public static final int GS1_DATABAR_RSS14_TRUNCATED = 51;
    public static final int GS1_DATABAR_RSS14_STACKED = 52;
    public static final int GS1_DATABAR_RSS14_STACKED_OMNI = 53;
    public static final int GS1_DATABAR_UPC_A = 56;
    public static final int GS1_DATABAR_UPC_E = 57;
    public static final int GS1_DATABAR_EAN13 = 58;
    public static final int GS1_DATABAR_EAN8 = 59;
    public static final int GS1_DATABAR_UCC_EAN128_CC_A_B = 60;
    public static final int GS1_DATABAR_UCC_EAN128_CC_C = 61;

    public static final int QR_CODE_MODEL1 = 49;
    public static final int QR_CODE_MODEL2 = 50;
    /** Error correction levei of QrCode */
    public static final int QR_CODE_ERROR_CORRECTION_LEVEL_L = 48;
    public static final int QR_CODE_ERROR_CORRECTION_LEVEL_M = 49;
    public static final int QR_CODE_ERROR_CORRECTION_LEVEL_Q = 50;
    public static final int QR_CODE_ERROR_CORRECTION_LEVEL_H = 51;
    /** Process status */
    public static final int PROCESS_NONE = 0;
    public static final int PROCESS_RESPONSE = 1;
    public static final int PROCESS_GET_STATUS = 2;
    public static final int PROCESS_GET_STATUS1 = 3;
    public static final int PROCESS_GET_STATUS2 = 4;
    public static final int PROCESS_GET_PRINTER_ID = 5;
    public static final int PROCESS_AUTO_STATUS_BACK = 6;
    public static final int PROCESS_EXECUTE_DIRECT_IO = 7;
    public static final int PROCESS_SET_SINGLE_BYTE_FONT = 8;
    public static final int PROCESS_GET_NV_IMAGE_KEY_CODES = 9;
    public static final int PROCESS_DEFINE_NV_IMAGE = 10;
    public static final int PROCESS_REMOVE_NV_IMAGE = 11;
    public static final int PROCESS_UPDATE_FIRMWARE = 12;
    public static final int PROCESS_CONNECTED = 13;
    public static final int PROCESS_MSR_TRACK = 14;
    public static final int PROCESS_GET_BATTERY_STATUS = 15;
    public static final int PROCESS_GET_MSR_MODE = 16;
    public static final int PROCESS_GET_SENTINEL_CHARACTER1 = 17;
    public static final int PROCESS_GET_SENTINEL_CHARACTER2 = 18;
    public static final int PROCESS_GET_SENTINEL_CHARACTER3 = 19;
    /** Number of identification information */
    public static final int PRINTER_ID_FIRMWARE_VERSION = 65;
    public static final int PRINTER_ID_MANUFACTURER = 66;
    public static final int PRINTER_ID_PRINTER_MODEL = 67;
    public static final int PRINTER_ID_CODE_PAGE = 69;
    /** Status of ASB */
    public static final int STATUS_NORMAL = 0;
    /**
     * 0x60 is 0x20 | 0x40, so a plain bit test for PRINTING_STOPPED or ERROR_OCCURRED also matches
     * it.
     */
    public static final int STATUS_PAPER_NOT_PRESENT = 0x60;
    public static final int STATUS_COVER_OPEN = 0x04;
    public static final int STATUS_PAPER_FED = 0x08;
    /**
     * 0x0C shares both bits with COVER_OPEN (0x04) and PAPER_FED (0x08), so a single-bit test for
     * either also matches it.
     */
    public static final int STATUS_PAPER_NEAR_END = 0x0C;
    public static final int STATUS_PRINTING_STOPPED = 0x20;
    public static final int STATUS_ERROR_OCCURRED = 0x40;

    public static final int STATUS_BATTERY_FULL = 0x30;
    public static final int STATUS_BATTERY_HIGH = 0x31;
    public static final int STATUS_BATTERY_MIDDLE = 0x32;
    public static final int STATUS_BATTERY_LOW = 0x33;

    /**
     * Constants for status from automated status back
     */
    public static final int AUTO_STATUS_AUTO_RECOVERABLE_ERROR = 0x04;
    public static final int AUTO_STATUS_COVER_OPEN = 0x20;
    public static final int AUTO_STATUS_OFF_LINE = 0x08;
    /**
     * 0x0C is AUTO_RECOVERABLE_ERROR (0x04) | OFF_LINE (0x08), so a single-bit test for either
     * also matches it.
     */
    public static final int AUTO_STATUS_NO_PAPER = 0x0C;
    public static final int AUTO_STATUS_UNRECOVERABLE_ERROR = 0x02;
    public static final int AUTO_STATUS_PAPER_FED = 0x40;

    /**
     * Constants for MSR track parsing method
     */
    public static final int MSR_MODE_TRACK123_COMMAND = 0x41;
    public static final int MSR_MODE_TRACK1_AUTO = 0x42;
    public static final int MSR_MODE_TRACK2_AUTO = 0x43;
    public static final int MSR_MODE_TRACK3_AUTO = 0x44;
    public static final int MSR_MODE_TRACK12_AUTO = 0x45;
    public static final int MSR_MODE_TRACK23_AUTO = 0x46;
    public static final int MSR_MODE_TRACK123_AUTO = 0x47;
    public static final int MSR_MODE_NOT_USED = 0x48;

    public static final int STATE_NONE = 0;         // we're doing nothing
    public static final int STATE_CONNECTING = 1;   // now connecting
    public static final int STATE_CONNECTED = 2;    // now connected to a remote device

    public ZQ110(Context context, Handler handler, Looper looper) {

        if (D) {
            Log.i(TAG, "+++ ZQ110 PRINTER +++");

            Log.d(TAG, "Build.VERSION.CODENAME: " + Build.VERSION.CODENAME
                    + "\nBuild.VERSION.INCREMENTAL: " + Build.VERSION.INCREMENTAL
                    + "\nBuild.VERSION.RELEASE: " + Build.VERSION.RELEASE
                    + "\nBuild.VERSION.SDK_INT: " + Build.VERSION.SDK_INT
                    + "\nBuild.BOARD: " + Build.BOARD
                    + "\nBuild.BOOTLOADER: " + Build.BOOTLOADER
                    + "\nBuild.BRAND: " + Build.BRAND
                    + "\nBuild.CPU_ABI: " + Build.CPU_ABI
                    + "\nBuild.CPU_ABI2: " + Build.CPU_ABI2
                    + "\nBuild.DEVICE: " + Build.DEVICE
                    + "\nBuild.DISPLAY: " + Build.DISPLAY
                    + "\nBuild.FINGERPRINT: " + Build.FINGERPRINT
                    + "\nBuild.HARDWARE: " + Build.HARDWARE
                    + "\nBuild.HOST: " + Build.HOST
                    + "\nBuild.ID: " + Build.ID
                    + "\nBuild.MANUFACTURER: " + Build.MANUFACTURER
                    + "\nBuild.MODEL: " + Build.MODEL
                    + "\nBuild.PRODUCT: " + Build.PRODUCT
                    + "\nBuild.SERIAL: " + Build.SERIAL
                    + "\nBuild.TAGS: " + Build.TAGS
                    + "\nBuild.TIME: " + Build.TIME
                    + "\nBuild.TYPE: " + Build.TYPE
                    + "\nBuild.USER: " + Build.USER
            );
        }

        this.mApplicationHandler = handler;
        // Error messages posted by this class carry this same hashCode() as their obj.
        mServiceManager = new ServiceManager(this.hashCode(), context, handler, looper);

    }

    /**
     * API for searching Bluetooth printers
     */
    public void findBluetoothPrinters() {
        if (D) Log.i(TAG, "++ findBluetoothPrinters() ++");
        mServiceManager.findBluetoothPrinters();
    }

    /**
     * API for connecting to Bluetooth address
     *
     * @param address Bluetooth MAC address
     */
    public void connect(String address) {
        if (D) Log.i(TAG, "++ connect(" + address + ") ++");
        mServiceManager.connect(address);
    }

    /**
     * API for connecting to network device
     *
     * @param ip      ip address of an target device
     * @param port    port No.
     * @param timeout timeout value(msec)
     */
    public void connect(String ip, int port, int timeout) {
        if (D) Log.i(TAG, "++ connect(" + ip + ", " + port + ", " + timeout + ") ++");
        mServiceManager.connect(ip, port, timeout);
    }

    /**
     * API for connecting without a given target
     */
    public void connect() {
        if (D) Log.i(TAG, "++ connect() ++");
        mServiceManager.connect();
    }

    /**
     * API for searching USB printers
     */
    public void findUsbPrinters() {
        if (D) Log.d(TAG, "++ findUsbPrinters() ++");
        mServiceManager.findUsbPrinters();
    }

    /**
     * API for connecting to USB device
     *
     * @param device target USB device
     */
    public void connect(UsbDevice device) {
        if (D) Log.i(TAG, "++ connect(" + device + ") ++");
        mServiceManager.connect(device);
    }

    /**
     * API for searching network device
     *
     * @param timeout timeout vale(msec)
     */
    public void findNetworkPrinters(int timeout) {
        mServiceManager.findNetworkPrinters(timeout);
    }

    /**
     * API for disconnecting
     */
    public void disconnect() {
        if (D) Log.i(TAG, "++ disconnect() ++");
        // Status back is switched off first, while the connection still exists to carry the
        // command.
        automateStatusBack(false);
        mServiceManager.disconnect();
    }

    /**
     * Inquire a printer status.(non-automatical status transmission)
     */
    public void getStatus() {
        if (D) Log.i(TAG, "++ getStatus() ++");
        // Uses PROCESS_GET_STATUS1, not PROCESS_GET_STATUS.
        mServiceManager.executeCommand(PROCESS_GET_STATUS1, 0);
    }

    /**
     * API for getting Mac address of the printer
     *
     * @return String
     */
    public String getMacAddress() {
        if (D) Log.i(TAG, "++ getMacAddress() ++");
        return mServiceManager.getMacAddress();
    }

    /**
     * API for getting battery status of mobile printers
     */
    public void getBatteryStatus() {
        if (D) Log.i(TAG, "++ getBatteryStatus() ++");
        mServiceManager.executeCommand(PROCESS_GET_BATTERY_STATUS, 0);
    }
    /**
     * API for printer initialization
     */
    public void initialize() {

        if (D) Log.i(TAG, "++ initialize() ++");
        mServiceManager.executeCommand(Command.INITIALIZATION, false);

    }

    /**
     * Send the specified command to printer immediately.
     *
     * @param command target command string to send.
     * @param sync    If you set true for this parameter, the function will
     *                return until response comes from printer for the request command.
     *                But if you set true for the parameter, the timing to execute this
     *                command may be changed if other asynchronous command(for example,
     *                automatical status transmission) is executed. Basically, you should
     *                set false for the parameter.
     */
    public void executeDirectIo(byte[] command, boolean sync) {

        if (D) Log.i(TAG, "++ directIo(" + command + ", " + sync + ") ++");

        // Null or empty commands are dropped without notice.
        if (command == null || command.length == 0) {

            return;

        }

        // With sync the command runs as PROCESS_EXECUTE_DIRECT_IO. Otherwise it is sent like print
        // data with syncTransmClose false.
        if (sync) {

            mServiceManager.executeCommand(PROCESS_EXECUTE_DIRECT_IO, command);

        } else {

            mServiceManager.executeCommand(command, false);
        }

    }

    /**
     * API printing text
     *
     * @param text          target text string
     * @param alignment     alignment
     * @param attribute     type face
     * @param textSize      vertical and horizontal character size
     * @param syncTransmClose true, If the function is set to transmit the print data
     *                      after transmitting for status back, remains with open the transmission route.
     *                      Set false to close the transmission route.
     */
    public void printText(String text, int alignment, int attribute, int textSize, boolean syncTransmClose) {

        if (D) Log.i(TAG, "++ printText(" + text + ", " + alignment + ", " + attribute + ", " + textSize + ", " + syncTransmClose + ") ++");

        // Null text sends nothing. An empty string still sends all the formatting commands.
        if (text == null) {

            return;

        }

        // Text is encoded with the code page the service manager holds at call time, not a fixed
        // charset.
        byte[] target = CodePageManager.getBytes(text, this.mServiceManager.getCodePage());
        byte[] security_code = null;
        // Sized from the left, font A and "off" command variants. The buffer fits only while every
        // alternative put below has the same length as the variant it replaces. The first 1 is the
        // size byte. The last 1 is never written, so the sent array ends in one zero byte from the
        // allocation.
        int length = Command.ALIGNMENT_LEFT.length
                + Command.DEVICE_FONT_A.length
                + Command.UNDERLINE_OFF.length
                + Command.EMPHASIZED_OFF.length
                + Command.REVERSE_OFF.length
                + Command.CHARACTER_SIZE.length
                + 1
                + target.length
                + 1;

        // In standard mode the security code goes first in the buffer. Page mode sends the
        // formatting commands without it.
        if (!mIsPageMode) {

            security_code = com.zebra.zq110.property.SecurityManager.getSecurityCode();
            length += security_code.length;

        }

        ByteBuffer buffer = ByteBuffer.allocate(length);

        if (!mIsPageMode) {

            buffer.put(security_code);

        }

        switch (alignment) {

            case ALIGNMENT_CENTER:

                buffer.put(Command.ALIGNMENT_CENTER);

                break;

            case ALIGNMENT_RIGHT:

                buffer.put(Command.ALIGNMENT_RIGHT);

                break;

            case ALIGNMENT_LEFT:
            default:

                buffer.put(Command.ALIGNMENT_LEFT);
        }

        // Font bits are tested B before C, so an attribute with both bits (3) selects font B. With
        // neither bit set, font A is used.
        if ((attribute & TEXT_ATTRIBUTE_FONT_B) == TEXT_ATTRIBUTE_FONT_B) {

            buffer.put(Command.DEVICE_FONT_B);

        } else if ((attribute & TEXT_ATTRIBUTE_FONT_C) == TEXT_ATTRIBUTE_FONT_C) {

            buffer.put(Command.DEVICE_FONT_C);

        } else {

            buffer.put(Command.DEVICE_FONT_A);
        }

        // When both underline bits are set, underline 1 (4) wins over underline 2 (8).
        if ((attribute & TEXT_ATTRIBUTE_UNDERLINE1) == TEXT_ATTRIBUTE_UNDERLINE1) {

            buffer.put(Command.UNDERLINE_1DOT_THICK);

        } else if ((attribute & TEXT_ATTRIBUTE_UNDERLINE2) == TEXT_ATTRIBUTE_UNDERLINE2) {

            buffer.put(Command.UNDERLINE_2DOT_THICK);

        } else {

            buffer.put(Command.UNDERLINE_OFF);
        }

        if ((attribute & TEXT_ATTRIBUTE_EMPHASIZED) == TEXT_ATTRIBUTE_EMPHASIZED) {

            buffer.put(Command.EMPHASIZED_ON);

        } else {

            buffer.put(Command.EMPHASIZED_OFF);
        }

        if ((attribute & TEXT_ATTRIBUTE_REVERSE) == TEXT_ATTRIBUTE_REVERSE) {

            buffer.put(Command.REVERSE_ON);

        } else {

            buffer.put(Command.REVERSE_OFF);
        }

        buffer.put(Command.CHARACTER_SIZE);
        // Low nibble is vertical magnification and high nibble horizontal, e.g.
        // TEXT_SIZE_HORIZONTAL2 | TEXT_SIZE_VERTICAL3 = 0x12. Only the low eight bits of textSize
        // are sent.
        buffer.put((byte) textSize);
        buffer.put(target);

        this.mServiceManager.executeCommand(buffer.array(), syncTransmClose);

    }

    /**
     * API printing barcode
     *
     * @param text          target text string
     * @param type          barcode type
     * @param width         barcode width
     * @param height        barcode height
     * @param alignment     barcode alignment
     * @param hri           hri type(bar chode)
     * @param syncTransmClose true, If the function is set to transmit the print data
     *                      after transmitting for status back, remains with open the transmission route.
     *                      Set false to close the transmission route.
     */
    public void print1dBarcode(String text, int type, int width, int height, int alignment, int hri, boolean syncTransmClose) {

        if (D)
            Log.i(TAG, "++ print1dBarcode(" + text + ", " + type + ", " + width + ", " + height + ", " + alignment + ", " + hri + ") ++");

        // Null or empty text returns without any message to the handler.
        if (text == null || text.length() == 0) {
            return;
        }

        // Only the 1D barcode types are accepted
        if (type < BAR_CODE_UPC_A || type > BAR_CODE_CODE128) {
            return;
        }

        // getBytes() uses the platform default charset, not the printer code page that printText
        // uses.
        byte[] barCode = BarCodeManager.get1DBarCode(text.getBytes(), type, width, height, alignment, hri);

        // A null result from BarCodeManager is reported as MESSAGE_ERROR_INVALID_ARGUMENT, and
        // nothing is sent.
        if (barCode == null) {

            mApplicationHandler.obtainMessage(MESSAGE_ERROR_INVALID_ARGUMENT, this.hashCode()).sendToTarget();

        } else {

            int barCodeLength = barCode.length;
            byte[] security_code = null;
            int length = barCodeLength;

            if (!mIsPageMode) {

                security_code = com.zebra.zq110.property.SecurityManager.getSecurityCode();
                length += security_code.length;

            }

            ByteBuffer buffer = ByteBuffer.allocate(length);

            if (!mIsPageMode) {

                buffer.put(security_code);
            }

            buffer.put(barCode);
            this.mServiceManager.executeCommand(buffer.array(), syncTransmClose);

        }

    }

    /**
     * API printing PDF417
     *
     * @param text          target text string
     * @param alignment     barcode alignment
     * @param width         barcode width
     * @param height        barcode height
     * @param syncTransmClose true, If the function is set to transmit the print data
     *                      after transmitting for status back, remains with open the transmission route.
     *                      Set false to close the transmission route.
     */
    public void printPdf417(String text, int alignment, int width, int height, boolean syncTransmClose) {

        if (D)
            Log.i(TAG, "++ printPdf417(" + text + ", " + alignment + ", " + width + ", " + height + ") ++");

        // Text is not checked, so null text throws NullPointerException here. No security code is
        // added in either mode.
        byte[] barCode = BarCodeManager.getPdf417(text.getBytes(), width, height);
        // Space for alignment is sized from the left-alignment command, so the center and right
        // commands must match its length.
        ByteBuffer buffer = ByteBuffer.allocate(Command.ALIGNMENT_LEFT.length + barCode.length);

        switch (alignment) {

            case ALIGNMENT_CENTER:

                buffer.put(Command.ALIGNMENT_CENTER);

                break;

            case ALIGNMENT_RIGHT:

                buffer.put(Command.ALIGNMENT_RIGHT);

                break;

            case ALIGNMENT_LEFT:
            default:

                buffer.put(Command.ALIGNMENT_LEFT);

        }

        buffer.put(barCode);
        this.mServiceManager.executeCommand(buffer.array(), syncTransmClose);

    }

    /**
     * API printing QR code
     *
     * @param text          target text string
     * @param alignment     alignment
     * @param moduleSize    module size
     * @param model         QRcode model1 or model2
     * @param syncTransmClose true, If the function is set to transmit the print data
     *                      after transmitting for status back, remains with open the transmission route.
     *                      Set false to close the transmission route.
     */
    public void printQrCode(String text, int alignment, int moduleSize, int model, boolean syncTransmClose) {

        if (D)
            Log.i(TAG, "++ printQrCode(" + text + ", " + alignment + ", " + moduleSize + ", " + model + ", " + syncTransmClose + ") ++");

        // Delegates with error correction level L (48).
        this.printQrCode(text, alignment, moduleSize, model, QR_CODE_ERROR_CORRECTION_LEVEL_L, syncTransmClose);

    }

    /**
     * API printing QR code
     *
     * @param text            target text string
     * @param alignment       alignment
     * @param moduleSize      module size
     * @param modelType       QRcode model1 or model2
     * @param correctionLevel error correction level
     * @param syncTransmClose true, If the function is set to transmit the print data
     *                      after transmitting for status back, remains with open the transmission route.
     *                      Set false to close the transmission route.
     */
    public void printQrCode(String text, int alignment, int moduleSize, int modelType, int correctionLevel, boolean syncTransmClose) {

        if (D)
            Log.i(TAG, "++ printQrCode(" + text + ", " + alignment + ", " + moduleSize + ", " + modelType + ", " + correctionLevel + ", " + syncTransmClose + ") ++");

        // Null text throws NullPointerException here. A null code from BarCodeManager is reported
        // as an invalid argument.
        byte[] qrCode = BarCodeManager.getQrCode(text.getBytes(), moduleSize, modelType, correctionLevel, 0);

        if (qrCode == null) {
            this.mApplicationHandler.obtainMessage(MESSAGE_ERROR_INVALID_ARGUMENT, this.hashCode()).sendToTarget();
            return;
        }

        int qrCodeLength = qrCode.length;

        // Page mode adds no alignment command, so the alignment argument has no effect there.
        if (!mIsPageMode) {
            qrCodeLength += Command.ALIGNMENT_LEFT.length;
        }

        ByteBuffer buffer = ByteBuffer.allocate(qrCodeLength);

        if (!mIsPageMode) {

            switch (alignment) {

                case ALIGNMENT_CENTER:

                    buffer.put(Command.ALIGNMENT_CENTER);

                    break;

                case ALIGNMENT_RIGHT:

                    buffer.put(Command.ALIGNMENT_RIGHT);

                    break;

                case ALIGNMENT_LEFT:
                default:

                    buffer.put(Command.ALIGNMENT_LEFT);

            }

        }

        buffer.put(qrCode);
        this.mServiceManager.executeCommand(buffer.array(), syncTransmClose);

    }

    /**
     * API printing date matrix
     *
     * @param data            target text string
     * @param alignment       alignment
     * @param moduleSize      module size
     * @param syncTransmClose true, If the function is set to transmit the print data
     *                      after transmitting for status back, remains with open the transmission route.
     *                      Set false to close the transmission route.
     */
    public void printDataMatrix(String data, int alignment, int moduleSize, boolean syncTransmClose) {

        if (D)
            Log.i(TAG, "++ printDataMatrix(" + data + ", " + alignment + ", " + moduleSize + ") ++");

        // Null data throws NullPointerException here. No security code is added in either mode.
        byte[] dataMatrix = BarCodeManager.getDataMatrix(data.getBytes(), moduleSize);
        ByteBuffer buffer = ByteBuffer.allocate(Command.ALIGNMENT_LEFT.length + dataMatrix.length);

        switch (alignment) {

            case ALIGNMENT_CENTER:

                buffer.put(Command.ALIGNMENT_CENTER);

                break;

            case ALIGNMENT_RIGHT:

                buffer.put(Command.ALIGNMENT_RIGHT);

                break;

            case ALIGNMENT_LEFT:
            default:

                buffer.put(Command.ALIGNMENT_LEFT);

        }

        buffer.put(dataMatrix);
        this.mServiceManager.executeCommand(buffer.array(), syncTransmClose);

    }

    /**
     * API printing GS1 databar
     *
     * @param data            target text string
     * @param alignment       alignment
     * @param width           width
     * @param height          height
     * @param barcodeType     barcode type
     * @param syncTransmClose true, If the function is set to transmit the print data
     *                      after transmitting for status back, remains with open the transmission route.
     *                      Set false to close the transmission route.
     */
    public void printGs1Databar(String data, int alignment, int width, int height, int barcodeType, boolean syncTransmClose) {

        if (D)
            Log.i(TAG, "++ printGs1Databar(" + data + ", " + alignment + ", " + width + ", " + height + ", " + barcodeType + ", " + syncTransmClose + ") ++");

        // Null data throws NullPointerException here. No security code is added in either mode.
        byte[] gs1Databar = BarCodeManager.getGs1Databar(data.getBytes(), width, height, barcodeType);
        ByteBuffer buffer = ByteBuffer.allocate(Command.ALIGNMENT_LEFT.length + gs1Databar.length);

        switch (alignment) {

            case ALIGNMENT_CENTER:

                buffer.put(Command.ALIGNMENT_CENTER);

                break;

            case ALIGNMENT_RIGHT:

                buffer.put(Command.ALIGNMENT_RIGHT);

                break;

            case ALIGNMENT_LEFT:
            default:

                buffer.put(Command.ALIGNMENT_LEFT);

        }

        buffer.put(gs1Databar);
        this.mServiceManager.executeCommand(buffer.array(), syncTransmClose);


    }

    /**
     * Print AZTEC
     *
     * @param text            target text string
     * @param alignment       alignment
     * @param moduleSize      module size
     * @param model           type model
     * @param syncTransmClose true, If the function is set to transmit the print data
     *                      after transmitting for status back, remains with open the transmission route.
     *                      Set false to close the transmission route.
     */
    public void printAztec(String text, int alignment, int moduleSize, int model, boolean syncTransmClose) {

        if (D)
            Log.i(TAG, "++ printAztec(" + text + ", " + alignment + ", " + moduleSize + ", " + model + ", " + syncTransmClose + ") ++");

        // Null text throws NullPointerException here. No security code is added in either mode.
        byte[] aztec = BarCodeManager.getAztec(text.getBytes(), moduleSize, model);
        ByteBuffer buffer = ByteBuffer.allocate(Command.ALIGNMENT_LEFT.length + aztec.length);

        switch (alignment) {

            case ALIGNMENT_CENTER:

                buffer.put(Command.ALIGNMENT_CENTER);

                break;

            case ALIGNMENT_RIGHT:

                buffer.put(Command.ALIGNMENT_RIGHT);

                break;

            case ALIGNMENT_LEFT:
            default:

                buffer.put(Command.ALIGNMENT_LEFT);

        }

        buffer.put(aztec);
        this.mServiceManager.executeCommand(buffer.array(), syncTransmClose);


    }

    /**
     * API for line feed
     *
     * @param count           feed count
     * @param syncTransmClose true, If the function is set to transmit the print data
     *                      after transmitting for status back, remains with open the transmission route.
     *                      Set false to close the transmission route.
     */
    public void lineFeed(int count, boolean syncTransmClose) {

        if (D)
            Log.i(TAG, "++ lineFeed(" + count + ", " + syncTransmClose + ") ++");

        // Allocates one byte per feed, which holds only while Command.LINE_FEED is a single byte.
        // A negative count throws IllegalArgumentException from allocate. Zero sends an empty
        // array.
        ByteBuffer buffer = ByteBuffer.allocate(count);

        for (int index = 0; index < count; index++) {

            buffer.put(Command.LINE_FEED);

        }

        this.mServiceManager.executeCommand(buffer.array(), syncTransmClose);

    }

    /**
     * API printing bitmap from file
     *
     * @param fileName        target file name
     * @param alignment       alignment
     * @param width           width
     * @param delflag         bit map data process setup
     * @param syncTransmClose true, If the function is set to transmit the print data
     *                      after transmitting for status back, remains with open the transmission route.
     *                      Set false to close the transmission route.
     */
    public void printBitmap(String fileName, int alignment, int width, int delflag, boolean syncTransmClose) {

        if (D)
            Log.i(TAG, "++ printBitmap(" + fileName + ", " + alignment + ", " + width + ", " + delflag + ") ++");

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // RGB_565 takes two bytes per pixel instead of four for ARGB_8888, halving decode memory.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap;

        try {

            // decodeFile returns null for a file it cannot decode, and the Bitmap overload then
            // returns without sending or reporting anything.
            bitmap = BitmapFactory.decodeFile(fileName, options);
            this.printBitmap(bitmap, alignment, width, delflag, syncTransmClose);

        } catch (OutOfMemoryError e) {

            e.printStackTrace();
            // An OutOfMemoryError in decoding or printing is turned into
            // MESSAGE_ERROR_OUT_OF_MEMORY instead of propagating.
            mApplicationHandler.obtainMessage(MESSAGE_ERROR_OUT_OF_MEMORY, this.hashCode()).sendToTarget();

        }

    }

    /**
     * API printing bitmap
     *
     * @param bitmap          target bitmap
     * @param alignment       alignment
     * @param width           width
     * @param delflag         bit map data process setup
     * @param syncTransmClose true, If the function is set to transmit the print data
     *                      after transmitting for status back, remains with open the transmission route.
     *                      Set false to close the transmission route.
     */
    public void printBitmap(Bitmap bitmap, int alignment, int width, int delflag, boolean syncTransmClose) {

        if (D)
            Log.i(TAG, "++ printBitmap(" + bitmap + ", " + alignment + ", " + width + ", " + delflag + ") ++");

        if (bitmap == null) {

            return;

        }

        int maxDotWidth = this.mServiceManager.getMaxWidth();

        // BITMAP_WIDTH_FULL (-1) means the printer's maximum width. Zero or any other negative
        // value means the bitmap's own width. Any result wider than getMaxWidth() is clamped, e.g.
        // 800 becomes 576 on a printer reporting 576.
        if (width == BITMAP_WIDTH_FULL) {

            width = maxDotWidth;

        } else if (width == BITMAP_WIDTH_NONE || width < 0) {

            width = bitmap.getWidth();

        }

        if (width > maxDotWidth) {

            width = maxDotWidth;

        }

        byte[] data;

        try {

            // Any RuntimeException from conversion is reported as MESSAGE_ERROR_OUT_OF_MEMORY,
            // whatever its cause, and nothing is sent.
            data = BitmapManager.bitmap2printerData(bitmap, width, delflag, 0);

        } catch (RuntimeException e) {

            e.printStackTrace();

            SentryLogcatAdapter.e(TAG, e.toString());
            mApplicationHandler.obtainMessage(MESSAGE_ERROR_OUT_OF_MEMORY, this.hashCode()).sendToTarget();

            return;
        }

        // Height is taken at the target width, so it matches the rows in data.
        int height = BitmapManager.getBitmapHeight(bitmap, width);
        printRasterBitImage(data, width, height, alignment, syncTransmClose);

    }

    /**
     * API printing raster bit image
     *
     * @param data            target data
     * @param width           width
     * @param height          height
     * @param alignment       alignment
     * @param syncTransmClose true, If the function is set to transmit the print data
     *                      after transmitting for status back, remains with open the transmission route.
     *                      Set false to close the transmission route.
     */
    private void printRasterBitImage(byte[] data, int width, int height, int alignment, boolean syncTransmClose) {

        int division = 1;

        if (height > MAX_BITMAP_HEIGHT) {

            // Rounds up so a partial last chunk still counts. Height 4000 gives (3999 / 1662) + 1
            // = 3 chunks of 1662, 1662 and 676 rows. Any height up to 1662 stays a single chunk.
            division = (height - 1) / MAX_BITMAP_HEIGHT + 1;

        }

        int bytesOfWidth = BitmapManager.bytesOfWidth(width);

        for (int n = 0; n < division; n++) {

            int dotHeight;

            // Every chunk but the last is a full 1662 rows. The last takes the remainder, e.g.
            // 4000 - 1662 * 2 = 676.
            if (height > MAX_BITMAP_HEIGHT * (n + 1)) {

                dotHeight = MAX_BITMAP_HEIGHT;

            } else {

                dotHeight = height - MAX_BITMAP_HEIGHT * n;

            }

            byte[] target = new byte[bytesOfWidth * dotHeight];

            // Each chunk starts n * 1662 rows into the data, which holds bytesOfWidth bytes per
            // row, one row after another. The copy length is the chunk's own row count times that
            // row size.
            System.arraycopy(data, n * MAX_BITMAP_HEIGHT * bytesOfWidth, target, 0, bytesOfWidth * dotHeight);
            // Space for alignment is sized from the left-alignment command, so the center and
            // right commands must have the same length.
            ByteBuffer buffer = ByteBuffer.allocate(Command.ALIGNMENT_LEFT.length
                    + Command.RASTER_BIT_IMAGE_NORMAL.length
                    + 4
                    + (bytesOfWidth * dotHeight));

            switch (alignment) {

                case ALIGNMENT_CENTER:

                    buffer.put(Command.ALIGNMENT_CENTER);

                    break;

                case ALIGNMENT_RIGHT:

                    buffer.put(Command.ALIGNMENT_RIGHT);

                    break;

                case ALIGNMENT_LEFT:
                default:

                    buffer.put(Command.ALIGNMENT_LEFT);

            }

            buffer.put(Command.RASTER_BIT_IMAGE_NORMAL);
            // Width in bytes and height in dots are sent as two-byte little-endian pairs, low byte
            // first. For example, 676 rows become 0xA4, 0x02.
            buffer.put((byte) (bytesOfWidth % 256));
            buffer.put((byte) (bytesOfWidth / 256));
            buffer.put((byte) (dotHeight % 256));
            buffer.put((byte) (dotHeight / 256));
            buffer.put(target);
            boolean sync = false;

            // Only the last chunk carries the caller's sync flag. Earlier chunks always go out
            // with false.
            if (n >= division - 1) {

                sync = syncTransmClose;

            }

            this.mServiceManager.executeCommand(buffer.array(), sync);

            // Pause after each image chunk
            try {
                // Blocks the calling thread for five seconds after every chunk, the last one
                // included. A three-chunk image holds the caller for fifteen seconds.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * API for defining NV image
     *
     * @param fileName   target file name
     * @param width      width
     * @param delflag    Bit map data process setup
     * @param keyCode Key code of this bitmap
     */
    public void defineNvImage(String fileName, int width, int delflag, int keyCode) {

        if (D)
            Log.i(TAG, "++ defineNvImage(" + fileName + ", " + width + ", " + delflag + ", " + keyCode + ") ++");

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // Unlike printBitmap(String, ...), this catches no OutOfMemoryError. A file that fails to
        // decode yields null, and nothing is defined.
        Bitmap bitmap = BitmapFactory.decodeFile(fileName, options);

        this.defineNvImage(bitmap, width, delflag, keyCode);

    }

    /**
     * API for defining NV image
     *
     * @param bitmap     target bitmap
     * @param width      width
     * @param delflag    Bit map data process setup
     * @param keyCode Key code of this bitmap
     */
    public void defineNvImage(Bitmap bitmap, int width, int delflag, int keyCode) {

        if (D)
            Log.i(TAG, "++ defineNvImage(" + bitmap + ", " + width + ", " + delflag + ", " + keyCode + ") ++");

        if (bitmap == null) {

            return;

        }

        int maxDotWidth = this.mServiceManager.getMaxWidth();

        if (width == BITMAP_WIDTH_FULL) {

            width = maxDotWidth;

        } else if (width == BITMAP_WIDTH_NONE || width < 0) {

            width = bitmap.getWidth();

        }

        // Same width rules as printBitmap: -1 means full width, 0 or another negative means the
        // bitmap width, and the result is capped at getMaxWidth().
        if (width > maxDotWidth) {

            width = maxDotWidth;

        }

        byte[] data;

        try {

            data = BitmapManager.bitmap2printerData(bitmap, width, delflag, 0);

        } catch (RuntimeException e) {

            e.printStackTrace();

            SentryLogcatAdapter.e(TAG, e.toString());
            mApplicationHandler.obtainMessage(MESSAGE_ERROR_OUT_OF_MEMORY, this.hashCode()).sendToTarget();

            return;
        }

        // Converted data over 65535 bytes is rejected with MESSAGE_ERROR_NV_MEMORY_CAPACITY and
        // nothing is sent.
        if (data.length > MAX_NV_GRAPHIC_SIZE) {

            mApplicationHandler.obtainMessage(MESSAGE_ERROR_NV_MEMORY_CAPACITY, this.hashCode()).sendToTarget();

        } else {

            int height = BitmapManager.getBitmapHeight(bitmap, width);

            if (D) {

                Log.d(TAG, "data.length: " + data.length
                        + ", width: " + width
                        + ", height: " + height);

            }

            int commandLength = Command.NV_IMAGE_DEFINITION.length + 2;
            // The two 4s cover the eight bytes written between the function code and the data: two
            // key digits, one byte, two width bytes, two height bytes and one more byte.
            int parameterLength = Command.NV_IMAGE_DEFINITION_FUNCTION.length
                    + 4
                    + 4
                    + data.length;
            int capacity = commandLength + parameterLength;

            if (D) {

                Log.d(TAG, "capacity: " + capacity);

            }

            ByteBuffer buffer = ByteBuffer.allocate(capacity);

            buffer.put(Command.NV_IMAGE_DEFINITION);
            // The count skips the first five bytes of the buffer. Those five are the header plus
            // this two-byte field only while NV_IMAGE_DEFINITION is three bytes long.
            int length = capacity - 5;
            buffer.put((byte) (length % 256));
            buffer.put((byte) (length / 256));
            buffer.put(Command.NV_IMAGE_DEFINITION_FUNCTION);
            // The key code is sent as two ASCII digits: 7 gives '0','7' and 42 gives '4','2'. Only
            // 0 to 99 yields two decimal digits. printNvImage and removeNvImage encode it the same
            // way, so the same number addresses the same image.
            buffer.put((byte) (keyCode / 10 + '0'));
            buffer.put((byte) (keyCode % 10 + '0'));
            buffer.put((byte) 1);

            // Width and height are little-endian, low byte first.
            buffer.put((byte) (width % 256));
            buffer.put((byte) (width / 256));
            buffer.put((byte) (height % 256));
            buffer.put((byte) (height / 256));
            buffer.put((byte) 49);

            buffer.put(data);
            this.mServiceManager.executeCommand(PROCESS_DEFINE_NV_IMAGE, buffer.array());

        }

    }

    /**
     * API printing NV image
     *
     * @param keyCode         KeyCode of this bitmap
     * @param syncTransmClose true, If the function is set to transmit the print data
     *                      after transmitting for status back, remains with open the transmission route.
     *                      Set false to close the transmission route.
     */
    public void printNvImage(int keyCode, boolean syncTransmClose) {

        if (D)
            Log.i(TAG, "++ printNvImage(" + keyCode + ", " + syncTransmClose + ") ++");

        int capacity = Command.NV_IMAGE_PRINT.length + 2 + Command.NV_IMAGE_PRINT_FOOTER.length;
        ByteBuffer buffer = ByteBuffer.allocate(capacity);
        buffer.put(Command.NV_IMAGE_PRINT);
        buffer.put((byte) (keyCode / 10 + '0'));
        buffer.put((byte) (keyCode % 10 + '0'));

        buffer.put(Command.NV_IMAGE_PRINT_FOOTER);
        this.mServiceManager.executeCommand(buffer.array(), syncTransmClose);

    }

    /**
     * API for removing NV bitmap
     *
     * @param keyCode KeyCode of this bitmap
     */
    public void removeNvImage(int keyCode) {

        if (D)
            Log.i(TAG, "++ removeNvImage(" + keyCode + ") ++");

        int capacity = Command.NV_IMAGE_REMOVAL.length + 2;
        ByteBuffer buffer = ByteBuffer.allocate(capacity);
        buffer.put(Command.NV_IMAGE_REMOVAL);
        buffer.put((byte) (keyCode / 10 + '0'));
        buffer.put((byte) (keyCode % 10 + '0'));

        this.mServiceManager.executeCommand(PROCESS_REMOVE_NV_IMAGE, buffer.array());

    }

    /**
     * API for removing all NV bitmap
     */
    public void removeAllNvImage() {

        if (D) Log.i(TAG, "++ removeAllNvImage() ++");

        this.mServiceManager.executeCommand(PROCESS_REMOVE_NV_IMAGE, Command.NV_IMAGE_ALL_REMOVAL);

    }

    /**
     * Get the key codes of defined NV images of a printer.
     */
    public void getDefinedNvImageKeyCodes() {

        if (D)
            Log.i(TAG, "++ getDefinedNvImageKeyCodes() ++");

        this.mServiceManager.executeCommand(PROCESS_GET_NV_IMAGE_KEY_CODES, 0);

    }

    /**
     * API for set single font
     *
     * @param sbFontType Single byte code type
     */
    public void setSingleByteFont(int sbFontType) {

        if (D)
            Log.i(TAG, "++ setSingleByteFont(" + sbFontType + ") ++");

        this.mServiceManager.executeCommand(PROCESS_SET_SINGLE_BYTE_FONT, sbFontType);

    }

    /**
     * API for getting printer ID
     *
     * @param record record of printer ID
     *                 <list>
     *               <li>PRINTER_ID_FIRMWARE_VERSION</li>
     *               <li>PRINTER_ID_MANUFACTURER</li>
     *               <li>PRINTER_ID_PRINTER_MODEL</li>
     *               <li>PRINTER_ID_CODE PAGE</li>
     *                 </list>
     */
    public void getPrinterId(int record) {

        if (D)
            Log.i(TAG, "++ getPrinterId(" + record + ") ++");

        this.mServiceManager.executeCommand(PROCESS_GET_PRINTER_ID, record);

    }

    /**
     * API for setup automate status back
     *
     * @param switchAsbOnOff directs automate status back on/off (true: ON, false: OFF)
     */
    public void automateStatusBack(boolean switchAsbOnOff) {

        if (D)
            Log.i(TAG, "++ automateStatusBack(" + switchAsbOnOff + ") ++");

        if (switchAsbOnOff) {

            this.mServiceManager.executeCommand(Command.ENABLE_ASB, false);

        } else {

            this.mServiceManager.executeCommand(Command.DISABLE_ASB, false);

        }

    }

    /**
     * API for form feed
     *
     * @param syncTransmClose true, If the function is set to transmit the print data
     *                      after transmitting for status back, remains with open the transmission route.
     *                      Set false to close the transmission route.
     */
    public void formFeed(boolean syncTransmClose) {

        if (D)
            Log.i(TAG, "++ formFeed(" + syncTransmClose + ") ++");

        // Leaving page mode here means later calls on this instance prepend the security code
        // again, and printQrCode sends its alignment command again.
        if (mIsPageMode) {

            mIsPageMode = false;

        }

        this.mServiceManager.executeCommand(Command.FORM_FEED, syncTransmClose);

    }

    /**
     * Set page mode
     */
    public void setPageMode() {

        if (D)
            Log.i(TAG, "++ setPageMode() ++");

        // The flag is set before the command is queued. From here on, printText and print1dBarcode
        // omit the security code and printQrCode omits alignment.
        mIsPageMode = true;
        this.mServiceManager.executeCommand(Command.PAGE_MODE, false);

    }

    /**
     * Set standard mode
     */
    public void setStandardMode() {

        if (D)
            Log.i(TAG, "++ setStandardMode() ++");

        // Clearing the flag restores the security code prefix and QR alignment for later prints.
        mIsPageMode = false;

        this.mServiceManager.executeCommand(Command.STANDARD_MODE, false);

    }

    /**
     * API for setting print area
     * Unit of each parameter is dot and bounded by 0 to 65,535
     *
     * @param areaX area x
     * @param areaY area y
     * @param areaWidth area width
     * @param areaHeight area height
     */
    public void setPrintArea(int areaX, int areaY, int areaWidth, int areaHeight) {

        if (D)
            Log.i(TAG, "++ setPrintArea(" + areaX + ", " + areaY + ", " + areaWidth + ", " + areaHeight + ") ++");

        // Outside page mode the call sends nothing.
        if (mIsPageMode) {

            ByteBuffer buffer = ByteBuffer.allocate(Command.PRINT_AREA.length + 8);

            buffer.put(Command.PRINT_AREA);
            // Each value is sent low byte, then high byte: 600 becomes 0x58, 0x02. Values must
            // stay within 0 to 65535 to survive the split.
            buffer.put((byte) (areaX % 256));
            buffer.put((byte) (areaX / 256));
            buffer.put((byte) (areaY % 256));
            buffer.put((byte) (areaY / 256));
            buffer.put((byte) (areaWidth % 256));
            buffer.put((byte) (areaWidth / 256));
            buffer.put((byte) (areaHeight % 256));
            buffer.put((byte) (areaHeight / 256));

            this.mServiceManager.executeCommand(buffer.array(), false);

        }

    }

    /**
     * API for setting print direction in page mode
     *
     * @param direction print direction
     */
    public void setPrintDirection(int direction) {

        if (D)
            Log.i(TAG, "++ setPrintDirection(" + direction + ") ++");

        if (mIsPageMode) {

            // DIRECTION_0_DEGREE_ROTATION and any other value fall through to left to right.
            switch (direction) {

                case DIRECTION_90_DEGREE_ROTATION:
                    this.mServiceManager.executeCommand(Command.PRINT_DIRECION_BOTTOM_TO_TOP, false);
                    break;

                case DIRECTION_180_DEGREE_ROTATION:
                    this.mServiceManager.executeCommand(Command.PRINT_DIRECION_RIGHT_TO_LEFT, false);
                    break;

                case DIRECTION_270_DEGREE_ROTATION:
                    this.mServiceManager.executeCommand(Command.PRINT_DIRECION_TOP_TO_BOTTOM, false);
                    break;

                default:
                    this.mServiceManager.executeCommand(Command.PRINT_DIRECION_LEFT_TO_RIGHT, false);

            }

        }

    }

    /**
     * API for setting absolute print position
     * Unit of the parameter is dot and bounded by 0 to 65,535
     *
     * @param position print position
     */
    public void setAbsolutePrintPosition(int position) {

        if (D)
            Log.i(TAG, "++ setAbsolutePrintPosition(" + position + ") ++");

        // Sent in either mode, unlike the vertical position, which only page mode sends. The value
        // is split low byte first.
        ByteBuffer buffer = ByteBuffer.allocate(Command.ABSOLUTE_POSITION.length + 2);

        buffer.put(Command.ABSOLUTE_POSITION);
        buffer.put((byte) (position % 256));
        buffer.put((byte) (position / 256));

        this.mServiceManager.executeCommand(buffer.array(), false);

    }

    /**
     * API for setting absolute vertical print position
     * Unit of the parameter is dot and bounded by 0 to 65,535
     * This function is enabled in page mode
     *
     * @param position vertical print position
     */
    public void setAbsoluteVerticalPrintPosition(int position) {

        if (D)
            Log.i(TAG, "++ setAbsoluteVerticalPrintPosition(" + position + ") ++");

        if (mIsPageMode) {

            ByteBuffer buffer = ByteBuffer.allocate(Command.ABSOLUTE_VERTICAL_POSITION.length + 2);

            buffer.put(Command.ABSOLUTE_VERTICAL_POSITION);
            buffer.put((byte) (position % 256));
            buffer.put((byte) (position / 256));

            this.mServiceManager.executeCommand(buffer.array(), false);

        }

    }


    /**
     * API for setting MSR reader to receive track1/2/3 data
     */
    public void setMsrReaderMode() {

        if (D)
            Log.i(TAG, "++ setMsrReaderMode() ++");

        this.mServiceManager.executeCommand(Command.MSR_SET_123TRACK_READER_MODE, false);

    }

    /**
     * API for canceling MSR reader mode
     */
    public void cancelMsrReaderMode() {

        if (D)
            Log.i(TAG, "++ cancelMsrReaderMode() ++");

        this.mServiceManager.executeCommand(Command.MSR_CANCEL_READER_MODE, false);

    }

    /**
     * API for reading mrs mode
     */
    public void getMsrMode() {

        if (D)
            Log.i(TAG, "++ getMsrMode() ++");

        this.mServiceManager.executeCommand(PROCESS_GET_MSR_MODE, 0);

    }

    /**
     * Delete stored MSR data
     */
    public void clearMsrData() {

        if (D)
            Log.i(TAG, "++ clearMsrData() ++");

        this.mServiceManager.clearMsrData();

    }

    /**
     * Decrypt MSR data with the key of the printer model
     *
     * @param encrypted target data string
     * @return result decrypted data string
     */
    public byte[] decryptTrackData(byte[] encrypted) {

        if (D)
            Log.i(TAG, "++ decryptMsrData(" + encrypted + ") ++");

        int model = this.mServiceManager.getPrinterModel();

        // The EM220 always returns null, before any key lookup.
        if (model == ServiceManager.MODEL_EM220) {

            return null;

        }

        String key = TripleDes.getKey(this.mServiceManager.getPrinterModel());

        // A model with no key also returns null. Only with a key is the data decrypted.
        if (key == null) {

            return null;

        }

        return TripleDes.decrypt(encrypted, key);

    }

    /**
     * This command configures the printer to print on sensor based marks on
     * labels.
     */
    public void setBlackMarkMode() {

        if (D)
            Log.i(TAG, "++ setBlackMarkMode() ++");

        this.mServiceManager.executeCommand(Command.BLACK_MARK_MODE, false);

    }

    /**
     * This command configures the printer to print on sensor based marks on
     * receipts.
     */
    public void setReceiptMode() {

        if (D)
            Log.i(TAG, "++ setReceiptMode() ++");

        this.mServiceManager.executeCommand(Command.RECEIPT_MODE, false);

    }

    /**
     * API for activating auto calibration
     */
    public void executeAutomaticCalibration() {

        if (D)
            Log.i(TAG, "++ executeAutoCalibration() ++");

        this.mServiceManager.executeCommand(Command.AUTOMATIC_CALIBRATION, false);

    }

    /**
     * API for update firmware
     *
     * @param firmwarePath Firmware path and file name
     */
    public void updateFirmware(String firmwarePath) {

        if (D)
            Log.i(TAG, "++ updateFirmware(" + firmwarePath + ") ++");

        // Null firmwarePath throws NullPointerException. The path is encoded with the platform
        // default charset.
        this.mServiceManager.executeCommand(PROCESS_UPDATE_FIRMWARE, firmwarePath.getBytes());

    }

    /**
     * API for printing self-test page
     *
     * @param syncTransmClose true, If the function is set to transmit the print data
     *                      after transmitting for status back, remains with open the transmission route.<br>
     *                      Set false to close the transmission route.
     */
    public void printSelfTest(boolean syncTransmClose) {

        if (D)
            Log.i(TAG, "++ printSelfTest ++");

        this.mServiceManager.executeCommand(Command.SELF_TEST, syncTransmClose);

    }
    /**
     * Flag for printing mode(page mode or standard mode)
     */
    private boolean mIsPageMode = false;

}
