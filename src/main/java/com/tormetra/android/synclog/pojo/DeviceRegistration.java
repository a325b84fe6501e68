/*
 * Holds the device's registration row, whose fields the helper and Gson fill by name. Ids from
 * nextid through idpoolend, both ends included, are still free.
 */
package com.tormetra.android.synclog.pojo;

/** This device's registration at the sync server, with the pool of ids it may give new rows. */
public class DeviceRegistration {

    private long id;
    private long device_id;
    private String deviceuid;
    private long idpoolstart;
    private long idpoolend;
    /**
     * The next id to give out; it reaches idpoolend + 1 once the pool is used up.
     */
    private long nextid;

    public long getDevice_id() {
        return device_id;
    }

    public long getIdpoolend() {
        return idpoolend;
    }

    public long getNextid() {
        return nextid;
    }

    public void setNextid(long nextid) {
        this.nextid = nextid;
    }

    /** The one row of the table; the pool starts unused. */
    public void init() {
        id = 1;
        nextid = idpoolstart;
    }
}
