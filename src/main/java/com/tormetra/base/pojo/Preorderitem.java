/*
 * Preorder line whose delivered flag can only be written here.
 */
package com.tormetra.base.pojo;

public class Preorderitem {

    private long id;
    private boolean delivered;

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }
}
