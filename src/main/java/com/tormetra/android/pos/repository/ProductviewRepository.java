/*
 * Reads the booth's product buttons from the local database and leaves out deleted ones unless
 * they are asked for.
 */
package com.tormetra.android.pos.repository;

import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.base.pojo.Productviewgroupitem;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/** The product buttons of the booth; deleted ones are found only when asked for. */
@Singleton
public class ProductviewRepository {

    private final WiSQLiteOpenHelper sqlHelper;

    @Inject
    public ProductviewRepository(WiSQLiteOpenHelper sqlHelper) {
        this.sqlHelper = sqlHelper;
    }

    public Productviewgroupitem getProductviewgroupitemByPackingunitId(Long packingunitId, boolean withDeleted) {
        // With "0" the filter keeps only undeleted rows, and with "1" both undeleted and deleted
        // ones, for a flag of 0 or 1; if a unit has several buttons, the first row returned is
        // used.
        List<Productviewgroupitem> items = sqlHelper.select(Productviewgroupitem.class, "packingunit_id = ? and deleted <= ?",
                new String[]{String.valueOf(packingunitId), withDeleted ? "1" : "0"});
        return items.isEmpty() ? null : items.get(0);
    }

    public Productviewgroupitem getProductviewgroupitemById(Long productviewgroupitemId) {
        return sqlHelper.select(Productviewgroupitem.class, productviewgroupitemId);
    }

    public List<Productviewgroupitem> getProductsFromProductView(boolean withDeleted) {
        return sqlHelper.select(Productviewgroupitem.class, "deleted <= ?", new String[]{withDeleted ? "1" : "0"});
    }

    public boolean isInProductview(Long packingunitId) {
        // Deleted buttons do not count.
        return getProductviewgroupitemByPackingunitId(packingunitId, false) != null;
    }
}
