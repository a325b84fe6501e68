/*
 * Builds complete ESC/POS byte blocks for barcodes. get1DBarCode checks the data against a
 * per-type pattern and emits alignment, width, height, text position and the GS k command. The 2D
 * methods check their parameters and pass their settings to symbol, which wraps each setting, the
 * stored data and the print request as GS ( k functions through function, each prefixed with its
 * two-byte length. No state is kept, so blocks can be built on any thread and sent as they are.
 */
package com.zebra.zq110.print;

import com.zebra.zq110.ZQ110;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * ESC/POS command blocks of barcodes. Each method returns null for arguments it can't encode.
 */
public final class BarCodeManager {

    private static final int GS = 0x1d;

    /** Data of the GS k types 65 (UPC-A) to 73 (CODE128). */
    private static final String[] PATTERNS = {
            "\\d{11,12}", "\\d{6}|0\\d{6,7}|0\\d{10,11}", "\\d{12,13}", "\\d{7,8}",
            "[0-9A-Z $%*+\\-./]+", "(\\d\\d)+", "[A-Da-d][0-9$+\\-./:]+[A-Da-d]",
            "[\\x00-\\x7f]+", "\\{[ABC][\\x00-\\x7f]*" };

    /**
     * ESC a alignment, GS w width (2-6), GS h height (1-255), GS H hri (0-3) and GS k type n data.
     * CODE128 data without a code set gets code set B ("{B").
     */
    public static byte[] get1DBarCode(byte[] data, int type, int width, int height, int alignment, int hri) {
        // The code-set prefix is added before validation, so the length check counts it: 254 data
        // bytes become 256 and fail.
        if (type == ZQ110.BAR_CODE_CODE128 && data.length > 0 && data[0] != '{') {
            data = ("{B" + new String(data, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
        }
        // ISO-8859-1 maps every byte to one char of the same value, so the pattern sees the raw
        // bytes; every pattern needs at least one character, so empty data gives null.
        if (type < ZQ110.BAR_CODE_UPC_A || type > ZQ110.BAR_CODE_CODE128 || width < 2 || width > 6
                || height < 1 || height > 255 || hri < ZQ110.HRI_CHARACTER_NOT_PRINTED
                || hri > ZQ110.HRI_CHARACTERS_ABOVE_AND_BELOW_BAR_CODE || data.length > 255
                || !new String(data, StandardCharsets.ISO_8859_1).matches(PATTERNS[type - ZQ110.BAR_CODE_UPC_A])) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1b); out.write('a');
        // Any alignment value other than center or right is sent as left.
        out.write(alignment == ZQ110.ALIGNMENT_CENTER || alignment == ZQ110.ALIGNMENT_RIGHT ? alignment : ZQ110.ALIGNMENT_LEFT);
        out.write(GS); out.write('w'); out.write(width);
        out.write(GS); out.write('h'); out.write(height);
        out.write(GS); out.write('H'); out.write(hri);
        // This is the GS k form with a single length byte, which is why data is limited to 255
        // bytes above.
        out.write(GS); out.write('k'); out.write(type); out.write(data.length);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    /** Module width and row height 2-8. */
    public static byte[] getPdf417(byte[] data, int width, int height) {
        if (width < 2 || width > 8 || height < 2 || height > 8) return null;
        return symbol(48, data, new byte[] { 67, (byte) width }, new byte[] { 68, (byte) height });
    }

    /**
     * @param model                QR_CODE_MODEL1 (49) or QR_CODE_MODEL2 (50)
     * @param errorCorrectionLevel 48 (L) to 51 (H)
     * @param modelN2              second byte of the model function, 0
     */
    public static byte[] getQrCode(byte[] data, int moduleSize, int model, int errorCorrectionLevel, int modelN2) {
        // The 7089-byte bound is stricter than symbol's 65532, so it is the one that applies;
        // modelN2 is passed on unchecked.
        if (model < ZQ110.QR_CODE_MODEL1 || model > ZQ110.QR_CODE_MODEL2 || moduleSize < 1 || moduleSize > 16
                || errorCorrectionLevel < ZQ110.QR_CODE_ERROR_CORRECTION_LEVEL_L
                || errorCorrectionLevel > ZQ110.QR_CODE_ERROR_CORRECTION_LEVEL_H || data.length > 7089) {
            return null;
        }
        return symbol(49, data, new byte[] { 65, (byte) model, (byte) modelN2 }, new byte[] { 67, (byte) moduleSize },
                new byte[] { 69, (byte) errorCorrectionLevel });
    }

    /** ECC 200, square, size chosen by the printer; module size 2-16. */
    public static byte[] getDataMatrix(byte[] data, int moduleSize) {
        if (moduleSize < 2 || moduleSize > 16) return null;
        return symbol(54, data, new byte[] { 66, 48, 0, 0 }, new byte[] { 67, (byte) moduleSize });
    }

    /**
     * GS h height, then the GS1 DataBar symbol (module width 2-8) whose stored data starts with
     * the barcode type (ZQ110.GS1_DATABAR_*).
     */
    public static byte[] getGs1Databar(byte[] data, int width, int height, int barcodeType) {
        if (width < 2 || width > 8 || height < 1 || height > 255 || barcodeType < 50 || barcodeType > 61
                || barcodeType == 54 || barcodeType == 55) {
            return null;
        }
        // The type byte goes in front of the data, so even empty data gives a one-byte store and
        // passes symbol's empty check.
        byte[] typed = new byte[data.length + 1];
        typed[0] = (byte) barcodeType;
        System.arraycopy(data, 0, typed, 1, data.length);
        byte[] symbol = symbol(51, typed, new byte[] { 67, (byte) width });
        if (symbol == null) return null;
        byte[] block = new byte[3 + symbol.length];
        block[0] = GS;
        block[1] = 'h';
        block[2] = (byte) height;
        System.arraycopy(symbol, 0, block, 3, symbol.length);
        return block;
    }

    /** @param model ZQ110.AZTEC_DATA_MODE, AZTEC_GS1_MODE or AZTEC_UNICODE_MODE; module size 2-16 */
    public static byte[] getAztec(byte[] data, int moduleSize, int model) {
        if (moduleSize < 2 || moduleSize > 16 || model < ZQ110.AZTEC_DATA_MODE || model > ZQ110.AZTEC_UNICODE_MODE) return null;
        return symbol(53, data, new byte[] { 66, (byte) model, 0 }, new byte[] { 67, (byte) moduleSize });
    }

    /**
     * GS ( k pL pH cn fn ... for each setting, then store (fn 80) the data and print it (fn 81).
     */
    private static byte[] symbol(int cn, byte[] data, byte[]... settings) {
        // 65532 is the most data that fits: the store adds two bytes and function counts cn, so
        // 65532 + 3 = 65535, the largest two-byte length.
        if (data.length == 0 || data.length > 65532) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Settings go first, then the store, then the print request, so the printer has every
        // setting before it renders the stored data.
        for (byte[] f : settings) {
            function(out, cn, f);
        }
        byte[] store = new byte[data.length + 2];
        store[0] = 80;
        store[1] = 48;
        System.arraycopy(data, 0, store, 2, data.length);
        function(out, cn, store);
        function(out, cn, new byte[] { 81, 48 });
        return out.toByteArray();
    }

    private static void function(ByteArrayOutputStream out, int cn, byte[] f) {
        // n counts cn and the function bytes; 300 data bytes give a 302-byte store, so n = 303,
        // written as pL 47 and pH 1.
        int n = f.length + 1;
        out.write(GS); out.write('('); out.write('k'); out.write(n % 256); out.write(n / 256); out.write(cn);
        out.write(f, 0, f.length);
    }

    private BarCodeManager() {
    }
}
