/* Stand-in for the maker's wicloud client library (not available): an error the wicloud answered with. */
package de.tormetra.mobile.wicloud.client.v2.models;

public class WicloudError {

    private final int errCode;
    private final String errMsg;

    public WicloudError(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
