/*
 * Spaces around the code are ignored. At most 18 digits always fit a long, so " P0042 " gives 42
 * and no input can overflow.
 */
package com.tormetra.base;

public class BarcodeUtils {

    /** The person id a staff card's code holds: "P" and the id, or the id alone. Null for any other code. */
    public static Long getPersonId(String barcodeContent) {
        if (barcodeContent == null || !barcodeContent.trim().matches("[Pp]?\\d{1,18}")) {
            return null;
        }
        return Long.valueOf(barcodeContent.trim().replaceFirst("^[Pp]", ""));
    }
}
