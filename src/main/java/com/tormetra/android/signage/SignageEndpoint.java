/*
 * What a basket target must offer: accept the basket text and give a name.
 */
package com.tormetra.android.signage;

/** A screen that SignageBasket sends the serialized basket to. */
public interface SignageEndpoint {

    void updateBasket(String basket);

    String getName();
}
