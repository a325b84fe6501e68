/*
 * Location row with an id and a name; only the id is exposed.
 */
package com.tormetra.base.pojo;

public class Location {

    private long id;
    private String name;

    public long getId() {
        return id;
    }
}
