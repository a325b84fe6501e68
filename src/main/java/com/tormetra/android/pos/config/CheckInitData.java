/*
 * Names the synctypes that a new device skips on its first download.
 */
package com.tormetra.android.pos.config;

import java.util.Arrays;
import java.util.List;

/** Synctypes whose rows the device creates itself: a new device downloads none of them. */
public class CheckInitData {

    /**
     * Matching is by exact, case-sensitive name, so a differently cased name or null makes
     * isExcluded return false.
     */
    public static final List<String> DEVICE_SYNCTYPES = Arrays.asList("Cashbook", "Signcreator", "Publickey", "Productorder",
            "Productorderitem", "ProductorderPaymenttype", "Productorderloyalty", "Paymentservicetransaction",
            "Inventoryorder", "Inventoryorderitem");

    public static boolean isExcluded(String synctype) {
        return DEVICE_SYNCTYPES.contains(synctype);
    }
}
