/*
 * Inventory row holding its owning location_id, with getters for the id and name only.
 */
package com.tormetra.base.pojo;

/** A material item a location can order. */
public class Inventory {

    private long id;
    private long location_id;
    private String name;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
