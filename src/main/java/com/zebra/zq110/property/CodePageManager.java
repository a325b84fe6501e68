/*
 * Maps a printer code page number to a Java charset name in a switch and encodes the text with
 * that charset, so the bytes match the table the printer uses once ESC t selects that page.
 * Unlisted numbers return straight away, and a name the runtime cannot resolve is caught; both
 * fall back to the platform default charset.
 */
package com.zebra.zq110.property;

import com.zebra.zq110.ZQ110;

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
            case ZQ110.CODE_PAGE_437_USA: name = "IBM437"; break;
            case ZQ110.CODE_PAGE_KATAKANA: name = "JIS_X0201"; break;
            case ZQ110.CODE_PAGE_850_MULTILINGUAL: name = "IBM850"; break;
            case ZQ110.CODE_PAGE_860_PORTUGUESE: name = "IBM860"; break;
            case ZQ110.CODE_PAGE_863_CANADIAN_FRENCH: name = "IBM863"; break;
            case ZQ110.CODE_PAGE_865_NORDIC: name = "IBM865"; break;
            case ZQ110.CODE_PAGE_1252_LATIN1: name = "windows-1252"; break;
            case ZQ110.CODE_PAGE_866_CYRILLIC2: name = "IBM866"; break;
            case ZQ110.CODE_PAGE_852_LATIN2: name = "IBM852"; break;
            case ZQ110.CODE_PAGE_858_EURO: name = "IBM00858"; break;
            case ZQ110.CODE_PAGE_862_HEBREW_DOS_CODE: name = "IBM862"; break;
            case ZQ110.CODE_PAGE_864_ARABIC: name = "IBM864"; break;
            // All five Thai pages share TIS-620, so they encode identically here.
            case ZQ110.CODE_PAGE_THAI42: case ZQ110.CODE_PAGE_THAI14: case ZQ110.CODE_PAGE_THAI11:
            case ZQ110.CODE_PAGE_THAI18: case ZQ110.CODE_PAGE_THAI16: name = "TIS-620"; break;
            case ZQ110.CODE_PAGE_1253_GREEK: name = "windows-1253"; break;
            case ZQ110.CODE_PAGE_1254_TURKISH: name = "windows-1254"; break;
            case ZQ110.CODE_PAGE_1257_BALTIC: name = "windows-1257"; break;
            case ZQ110.CODE_PAGE_1251_CYRILLIC: name = "windows-1251"; break;
            case ZQ110.CODE_PAGE_737_GREEK: name = "x-IBM737"; break;
            case ZQ110.CODE_PAGE_775_BALTIC: name = "IBM775"; break;
            case ZQ110.CODE_PAGE_1255_HEBREW_NEW_CODE: name = "windows-1255"; break;
            case ZQ110.CODE_PAGE_855_CYRILLIC: name = "IBM855"; break;
            case ZQ110.CODE_PAGE_857_TURKISH: name = "IBM857"; break;
            case ZQ110.CODE_PAGE_928_GREEK: name = "ISO-8859-7"; break;
            case ZQ110.CODE_PAGE_1256_ARABIC: name = "windows-1256"; break;
            case ZQ110.CODE_PAGE_1258_VIETNAM: name = "windows-1258"; break;
            case ZQ110.CODE_PAGE_1250_CZECH: name = "windows-1250"; break;
            case ZQ110.CODE_PAGE_LATIN9: name = "ISO-8859-15"; break;
            // text.getBytes() uses the platform default charset, so the result can differ from one
            // device to another.
            default: return text.getBytes();
        }
        try {
            // Characters the charset cannot map are replaced with its default replacement bytes
            // rather than raising an error.
            return text.getBytes(Charset.forName(name));
        } catch (RuntimeException e) {
            return text.getBytes();
        }
    }

    private CodePageManager() {
    }
}
