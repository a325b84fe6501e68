/*
 * Links one inventory item to an order by their ids; both are set only by the constructor and have
 * no getters.
 */
package com.tormetra.base.pojo;

/** One ordered material item of an {@link Inventoryorder}. */
public class Inventoryorderitem {

    private long id;
    private long inventoryorder_id;
    private long inventory_id;

    public Inventoryorderitem(long inventoryorder_id, long inventory_id) {
        this.inventoryorder_id = inventoryorder_id;
        this.inventory_id = inventory_id;
    }
}
