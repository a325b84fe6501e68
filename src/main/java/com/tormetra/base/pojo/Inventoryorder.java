/*
 * Order header holding location, person and creation time; the constructor never sets id, so a new
 * instance returns 0 from getId.
 */
package com.tormetra.base.pojo;

/** A material order of a location, stored for the sync to upload. */
public class Inventoryorder {

    private long id;
    private long location_id;
    private long person_id;
    private long created;

    public Inventoryorder(long location_id, long person_id, long created) {
        this.location_id = location_id;
        this.person_id = person_id;
        this.created = created;
    }

    public long getId() {
        return id;
    }
}
