package com.zebra.zq110.property;

import java.nio.charset.Charset;

public final class CodePageManager {

    /**
     * Encodes text in the Java charset of a printer code page (the ESC t value, see
     * ZQ110.CODE_PAGE_*). -1 (undefined), a page without a Java charset (Farsi, Khmer) or a
     * charset the platform lacks give the default charset.
     */
    public static byte[] getBytes(String text, int codePage) {
        String name;
        switch (codePage) {
            case 0x00: name = "IBM437"; break;
            case 0x01: name = "JIS_X0201"; break;
            case 0x02: name = "IBM850"; break;
            case 0x03: name = "IBM860"; break;
            case 0x04: name = "IBM863"; break;
            case 0x05: name = "IBM865"; break;
            case 0x10: name = "windows-1252"; break;
            case 0x11: name = "IBM866"; break;
            case 0x12: name = "IBM852"; break;
            case 0x13: name = "IBM00858"; break;
            case 0x15: name = "IBM862"; break;
            case 0x16: name = "IBM864"; break;
            case 0x17: case 0x1F: case 0x22: case 0x23: case 0x27: name = "TIS-620"; break;
            case 0x18: name = "windows-1253"; break;
            case 0x19: name = "windows-1254"; break;
            case 0x1A: name = "windows-1257"; break;
            case 0x1C: name = "windows-1251"; break;
            case 0x1D: name = "x-IBM737"; break;
            case 0x1E: name = "IBM775"; break;
            case 0x21: name = "windows-1255"; break;
            case 0x24: name = "IBM855"; break;
            case 0x25: name = "IBM857"; break;
            case 0x26: name = "ISO-8859-7"; break;
            case 0x28: name = "windows-1256"; break;
            case 0x29: name = "windows-1258"; break;
            case 0x2F: name = "windows-1250"; break;
            case 0x30: name = "ISO-8859-15"; break;
            default: return text.getBytes();
        }
        try {
            return text.getBytes(Charset.forName(name));
        } catch (RuntimeException e) {
            return text.getBytes();
        }
    }

    private CodePageManager() {
    }
}
