/*
 * Cash book period of one cashdesk, holding start and end times and the first and last receipt
 * numbers; everything is settable, and only the id is read-only.
 */
package com.tormetra.base.pojo;

public class Cashbook {

    private long id;
    private long cashdesk_id;
    /**
     * These are plain longs, so an unset time reads as 0 and never as null.
     */
    private long starttime;
    private long endtime;
    /**
     * Boxed, so a period without a receipt number yet can hold null instead of 0.
     */
    private Long startreceiptnumber;
    private Long endreceiptnumber;

    public long getId() {
        return id;
    }

    public void setCashdesk_id(long cashdesk_id) {
        this.cashdesk_id = cashdesk_id;
    }

    public long getStarttime() {
        return starttime;
    }

    public void setStarttime(long starttime) {
        this.starttime = starttime;
    }

    public long getEndtime() {
        return endtime;
    }

    public void setEndtime(long endtime) {
        this.endtime = endtime;
    }

    public Long getStartreceiptnumber() {
        return startreceiptnumber;
    }

    public void setStartreceiptnumber(Long startreceiptnumber) {
        this.startreceiptnumber = startreceiptnumber;
    }

    public Long getEndreceiptnumber() {
        return endreceiptnumber;
    }

    public void setEndreceiptnumber(Long endreceiptnumber) {
        this.endreceiptnumber = endreceiptnumber;
    }


}
