/*
 * Register row linked to a device by device_id, with its desk number, serial number, and a Wicloud
 * report state and error that can only be read here.
 */
package com.tormetra.base.pojo;

public class Cashdesk {

    private long id;
    private long device_id;
    private long cashdesknumber;
    private String serialnumber;
    private int reportToWicloudState;
    private String reportToWicloudError;

    public Cashdesk() {
    }

    /**
     * Sets only the identity fields, so reportToWicloudState stays 0 and reportToWicloudError
     * stays null.
     */
    public Cashdesk(long id, long device_id, long cashdesknumber, String serialnumber) {
        this.id = id;
        this.device_id = device_id;
        this.cashdesknumber = cashdesknumber;
        this.serialnumber = serialnumber;
    }

    public long getId() {
        return id;
    }

    public long getCashdesknumber() {
        return cashdesknumber;
    }

    public String getSerialnumber() {
        return serialnumber;
    }

    public int getReportToWicloudState() {
        return reportToWicloudState;
    }

    public String getReportToWicloudError() {
        return reportToWicloudError;
    }
}
