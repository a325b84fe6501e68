/*
 * Builds a number format that prints percent values as given, with at most two decimals.
 */
package com.tormetra.android.pos.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class WiposAppUtils {

    /** Percentages given as numbers of percent: 10 gives "10 %". */
    public static NumberFormat getPercentageFormatter() {
        // The quoted % is a literal, so DecimalFormat does not multiply the value by 100.
        return new DecimalFormat("#,##0.## '%'");
    }
}
