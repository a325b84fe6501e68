/*
 * Plain data holder whose only accessor is the getter for start; the other fields have no getters
 * or setters here.
 */
package com.tormetra.base.pojo;

/** A stock transfer of a location; a daily closing is one of its types. */
public class Transfer {

    public static final long TYPE_DAILYCLOSING = 3;

    private long id;
    private long location_id;
    private long transfertype_id;
    private long start;

    public long getStart() {
        return start;
    }
}
