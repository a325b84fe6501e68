/*
 * Built by CashdeskRepository.sendActiveExternalTSSData, one for each usage sent, so callers can
 * list failures together with their error text.
 */
package com.tormetra.android.pos.pojo;

import com.tormetra.base.pojo.Tseusing;

/** A TSE usage report with the wicloud's error, null when it was accepted. */
public class AddTseUsingWrapper {

    /**
     * The usage row as it was sent; on success its sent flag is already set.
     */
    private final Tseusing tseusing;
    private final String errorMsg;

    public AddTseUsingWrapper(Tseusing tseusing, String errorMsg) {
        this.tseusing = tseusing;
        this.errorMsg = errorMsg;
    }

    public Tseusing getTseusing() {
        return tseusing;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
