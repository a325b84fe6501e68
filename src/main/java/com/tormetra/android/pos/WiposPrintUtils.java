/*
 * Builds the text for a receipt's online QR code from the licence.
 */
package com.tormetra.android.pos;

import com.tormetra.android.pos.repository.LicenceRepository;

import de.tormetra.kmp.core.license.domain.model.License;

public class WiposPrintUtils {

    /** The online receipt's address is the licence's cloud device and the receipt; null without a licence. */
    public static String getOnlineReceiptQRCodeString(LicenceRepository licenceRepository, String receiptref) {
        License license = licenceRepository.getLicense();
        if (license == null || license.getWicloudDeviceId() == null) {
            return null;
        }
        // Example: cloud device id D1 and receipt reference R9 give D1/R9. The result is null when
        // there is no licence or no device id.
        return license.getWicloudDeviceId() + "/" + receiptref;
    }
}
