/*
 * Mutable data holder without logic: id can only be read, cashdesk_id and sent can only be
 * written, and tseserial and validfrom have both accessors.
 */
package com.tormetra.base.pojo;

/** A TSE (serial) a cashdesk uses since validfrom (ms); sent once the wicloud has it. */
public class Tseusing {

    private long id;
    private long cashdesk_id;
    private String tseserial;
    private long validfrom;
    /**
     * Starts false for a new object, since boolean fields default to false.
     */
    private boolean sent;

    public long getId() { return id; }
    public void setCashdesk_id(long cashdesk_id) { this.cashdesk_id = cashdesk_id; }
    public String getTseserial() { return tseserial; }
    public void setTseserial(String tseserial) { this.tseserial = tseserial; }
    public long getValidfrom() { return validfrom; }
    public void setValidfrom(long validfrom) { this.validfrom = validfrom; }
    public void setSent(boolean sent) { this.sent = sent; }
}
