/*
 * Provides number formats for weights and euro amounts; each call returns a new instance.
 */
package com.tormetra.android.pos.util;

import android.content.res.Configuration;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;

public class WiposUtils {

    /** Weights in kg with three decimals, e.g. "1,250 kg". */
    public static NumberFormat getWeightFormatteKG() {
        return new DecimalFormat("#,##0.000 kg");
    }

    public static NumberFormat getWeightFormatter() {
        // Uses the default locale with at most three decimals, so 1.23456 prints as 1.235 in an
        // English locale.
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(3);
        return format;
    }

    /** Euro amounts in the configuration's locale. */
    public static NumberFormat getCurrencyFormatter(Configuration configuration) {
        // The layout follows the configuration's first locale while the currency is always euro;
        // an English US locale prints 12.5 as €12.50.
        NumberFormat format = NumberFormat.getCurrencyInstance(configuration.getLocales().get(0));
        format.setCurrency(Currency.getInstance("EUR"));
        return format;
    }
}
