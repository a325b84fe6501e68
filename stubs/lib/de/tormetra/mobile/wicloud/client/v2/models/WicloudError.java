package de.tormetra.mobile.wicloud.client.v2.models;

/** Stands in for the wicloud client library's error answer. */
public class WicloudError {

    private final String errMsg;

    public WicloudError(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
