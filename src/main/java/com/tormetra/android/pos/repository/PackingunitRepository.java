/*
 * Looks up packing units, their products and their prices per price category in the local
 * database.
 */
package com.tormetra.android.pos.repository;

import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.base.pojo.Packingunit;
import com.tormetra.base.pojo.Packingunitprice;
import com.tormetra.base.pojo.Product;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PackingunitRepository {

    private final WiSQLiteOpenHelper sqlHelper;

    @Inject
    public PackingunitRepository(WiSQLiteOpenHelper sqlHelper) {
        this.sqlHelper = sqlHelper;
    }

    public Packingunit getPackingunitById(long packingunitId) {
        // A lookup by id; LocationStockRepository treats a null result as an unknown unit and
        // skips the stock change.
        return sqlHelper.select(Packingunit.class, packingunitId);
    }

    public Product getProductById(long productId) {
        return sqlHelper.select(Product.class, productId);
    }

    /** The packing unit's price in the price category, or null when it has none. */
    public Double getPrice(long packingunitId, long pricecategoryId) {
        List<Packingunitprice> prices = sqlHelper.select(Packingunitprice.class, "packingunit_id = ? and pricecategory_id = ?",
                new String[]{String.valueOf(packingunitId), String.valueOf(pricecategoryId)});
        // Null means no price row exists for the pair, which is different from a stored price of
        // 0; with several rows the first returned is used.
        return prices.isEmpty() ? null : prices.get(0).getPrice();
    }
}
