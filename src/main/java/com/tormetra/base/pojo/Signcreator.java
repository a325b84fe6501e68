/*
 * Signcreator row with a device link, name and creation time; only the id is readable, and
 * Publickey refers back to it through signcreator_id.
 */
package com.tormetra.base.pojo;

/** Who signs the device's data: one per device. */
public class Signcreator {

    private long id;
    private long device_id;
    private String name;
    private long created;

    public Signcreator() {
    }

    public Signcreator(long id, long device_id, String name, long created) {
        this.id = id;
        this.device_id = device_id;
        this.name = name;
        this.created = created;
    }

    public long getId() {
        return id;
    }
}
