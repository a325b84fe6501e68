/*
 * Holds no state and offers no methods; its only member is the injectable constructor.
 */
package com.tormetra.android.pos.repository;

import javax.inject.Inject;
import javax.inject.Singleton;

/** Injected into the basket, which uses none of it: base units are converted by LocationStockRepository. */
@Singleton
public class ProductBaseunitRepository {

    @Inject
    public ProductBaseunitRepository() {
    }
}
