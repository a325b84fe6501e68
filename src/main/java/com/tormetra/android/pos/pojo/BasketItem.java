/*
 * Each instance owns a new, empty Productorderitem that callers fill in through the getter.
 */
package com.tormetra.android.pos.pojo;

import com.tormetra.base.pojo.Productorderitem;

/** A line waiting to be added to the active order. */
public class BasketItem {

    private final Productorderitem productorderitem = new Productorderitem();

    public Productorderitem getProductorderitem() {
        return productorderitem;
    }
}
