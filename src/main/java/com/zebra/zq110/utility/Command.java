/*
 * Public constant byte arrays for ESC/POS commands; callers send them as they are or append the
 * parameter bytes named in the comments. In the GS ( forms, the two bytes after the function
 * letter are pL and pH, which count every byte that follows them. The raster header's xL xH give
 * bytes per row, as BitmapManager.bytesOfWidth computes, and yL yH give the number of rows. The
 * arrays are shared, so their elements must not be changed.
 */
package com.zebra.zq110.utility;

/**
 * ESC/POS byte sequences. Alternatives that ZQ110 puts into one buffer slot (alignments, fonts,
 * underline, emphasis, reverse) have equal lengths. The ZQ110 extensions (battery, MSR, paper
 * mode) share the frame GS ( E pL pH fn [m]; the printer answers 37h fn ... NUL.
 */
public final class Command {

    /**
     * The prefix bytes that nearly every command here starts with.
     */
    private static final byte ESC = 0x1b, GS = 0x1d, DLE = 0x10;

    public static final byte[] INITIALIZATION = { ESC, '@' };
    public static final byte[] LINE_FEED = { 0x0a };
    public static final byte[] FORM_FEED = { 0x0c };

    public static final byte[] ALIGNMENT_LEFT = { ESC, 'a', 0 };
    public static final byte[] ALIGNMENT_CENTER = { ESC, 'a', 1 };
    public static final byte[] ALIGNMENT_RIGHT = { ESC, 'a', 2 };
    public static final byte[] DEVICE_FONT_A = { ESC, 'M', 0 };
    public static final byte[] DEVICE_FONT_B = { ESC, 'M', 1 };
    public static final byte[] DEVICE_FONT_C = { ESC, 'M', 2 };
    public static final byte[] UNDERLINE_OFF = { ESC, '-', 0 };
    public static final byte[] UNDERLINE_1DOT_THICK = { ESC, '-', 1 };
    public static final byte[] UNDERLINE_2DOT_THICK = { ESC, '-', 2 };
    public static final byte[] EMPHASIZED_OFF = { ESC, 'E', 0 };
    public static final byte[] EMPHASIZED_ON = { ESC, 'E', 1 };
    public static final byte[] REVERSE_OFF = { GS, 'B', 0 };
    public static final byte[] REVERSE_ON = { GS, 'B', 1 };
    /** Followed by one size byte. */
    public static final byte[] CHARACTER_SIZE = { GS, '!' };
    /** Followed by one code page byte. */
    public static final byte[] CHARACTER_CODE_PAGE = { ESC, 't' };

    /** GS v 0 m, followed by xL xH yL yH and the rows. */
    public static final byte[] RASTER_BIT_IMAGE_NORMAL = { GS, 'v', '0', 0 };

    /**
     * The parameters are appended by the caller: ESC W takes eight bytes, and ESC $ and GS $ take
     * two each.
     */
    public static final byte[] PAGE_MODE = { ESC, 'L' };
    public static final byte[] STANDARD_MODE = { ESC, 'S' };
    public static final byte[] PRINT_AREA = { ESC, 'W' };
    public static final byte[] PRINT_DIRECION_LEFT_TO_RIGHT = { ESC, 'T', 0 };
    public static final byte[] PRINT_DIRECION_BOTTOM_TO_TOP = { ESC, 'T', 1 };
    public static final byte[] PRINT_DIRECION_RIGHT_TO_LEFT = { ESC, 'T', 2 };
    public static final byte[] PRINT_DIRECION_TOP_TO_BOTTOM = { ESC, 'T', 3 };
    public static final byte[] ABSOLUTE_POSITION = { ESC, '$' };
    public static final byte[] ABSOLUTE_VERTICAL_POSITION = { GS, '$' };

    /**
     * DLE EOT n asks for one real-time status byte; n selects which status is returned.
     */
    public static final byte[] REAL_TIME_OFF_LINE_STATUS = { DLE, 0x04, 2 };
    public static final byte[] REAL_TIME_PAPER_ROLL_SENSOR_STATUS = { DLE, 0x04, 4 };
    /** GS a n: status changes of drawer, off-line, error and paper sensor. */
    public static final byte[] ENABLE_ASB = { GS, 'a', 0x0f };
    public static final byte[] DISABLE_ASB = { GS, 'a', 0 };

    /** GS I n; the extended ones are answered with '_', the text and NUL. */
    public static final byte[] PRINTER_ID_MODEL_ID = { GS, 'I', 1 };
    public static final byte[] PRINTER_ID_FIRMWARE_VERSION = { GS, 'I', 65 };
    public static final byte[] PRINTER_ID_MANUFACTURER = { GS, 'I', 66 };
    public static final byte[] PRINTER_ID_PRINTER_MODEL = { GS, 'I', 67 };
    public static final byte[] PRINTER_ID_CODE_PAGE = { GS, 'I', 69 };

    /**
     * pL 2 and pH 0: the two bytes after them are the self-test parameters.
     */
    public static final byte[] SELF_TEST = { GS, '(', 'A', 2, 0, 0, 2 };

    /** GS ( L pL pH 48 67 48, followed by kc1 kc2 b xL xH yL yH c and the data. */
    public static final byte[] NV_IMAGE_DEFINITION = { GS, '(', 'L' };
    /**
     * With d image bytes, the caller writes pL and pH for 3 + 8 + d: these three function bytes,
     * kc1 through c, and the data.
     */
    public static final byte[] NV_IMAGE_DEFINITION_FUNCTION = { 48, 67, 48 };
    /**
     * pL 6 counts 48 69, the two key code bytes the caller appends, and the two footer bytes.
     */
    public static final byte[] NV_IMAGE_PRINT = { GS, '(', 'L', 6, 0, 48, 69 };
    public static final byte[] NV_IMAGE_PRINT_FOOTER = { 1, 1 };
    /**
     * pL 4 counts 48 66 and the two key code bytes the caller appends; ALL_REMOVAL's pL 5 and
     * KEY_CODE_LIST's pL 4 cover exactly their own bytes.
     */
    public static final byte[] NV_IMAGE_REMOVAL = { GS, '(', 'L', 4, 0, 48, 66 };
    public static final byte[] NV_IMAGE_ALL_REMOVAL = { GS, '(', 'L', 5, 0, 48, 65, 'C', 'L', 'R' };
    /** Answered with 37h 72h 40h, the key codes and NUL. */
    public static final byte[] NV_IMAGE_KEY_CODE_LIST = { GS, '(', 'L', 4, 0, 48, 64, 'K', 'C' };

    /**
     * pL 1 means only the function byte follows; the two-byte variants below add one parameter
     * byte, sent as an ASCII digit.
     */
    public static final byte[] BATTERY_STATUS = { GS, '(', 'E', 1, 0, 0x45 };
    public static final byte[] MSR_SETTING_VALUE = { GS, '(', 'E', 1, 0, (byte) 0x80 };
    /**
     * In the reply, the fourth and fifth bytes are the start and end sentinels that
     * MsrManager.setSentinelCharacter reads.
     */
    public static final byte[] SENTINEL_CHARACTER_TRACK1 = { GS, '(', 'E', 2, 0, (byte) 0x81, '1' };
    public static final byte[] SENTINEL_CHARACTER_TRACK2 = { GS, '(', 'E', 2, 0, (byte) 0x81, '2' };
    public static final byte[] SENTINEL_CHARACTER_TRACK3 = { GS, '(', 'E', 2, 0, (byte) 0x81, '3' };
    public static final byte[] MSR_SET_123TRACK_READER_MODE = { GS, '(', 'E', 2, 0, (byte) 0x82, '1' };
    public static final byte[] MSR_CANCEL_READER_MODE = { GS, '(', 'E', 2, 0, (byte) 0x82, '0' };
    public static final byte[] RECEIPT_MODE = { GS, '(', 'E', 2, 0, (byte) 0x84, '0' };
    public static final byte[] BLACK_MARK_MODE = { GS, '(', 'E', 2, 0, (byte) 0x84, '1' };
    public static final byte[] AUTOMATIC_CALIBRATION = { GS, '(', 'E', 1, 0, (byte) 0x85 };

    private Command() {
    }
}
