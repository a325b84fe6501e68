/*
 * Box row with an optional group, a box number, a tare and a finished time, all readable; inbasket
 * has no getter.
 */
package com.tormetra.base.pojo;

/** A box a customer filled himself; finished once its sale is saved. */
public class Selfpicker {

    private long id;
    private Long group_id;
    private String boxnumber;
    private double tare;
    /**
     * A plain long, so it reads 0 when never set.
     */
    private long finished;
    private boolean inbasket;

    public Long getGroup_id() {
        return group_id;
    }

    public String getBoxnumber() {
        return boxnumber;
    }

    public double getTare() {
        return tare;
    }

    public long getFinished() {
        return finished;
    }
}
