/*
 * Process-wide holder of the database helper, with lookups of person rows by tag or barcode. Each
 * lookup returns the lowest-id matching row, or null.
 */
package com.tormetra.base;

import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.base.pojo.PersonMobile;

public class WibaseDatabaseController {

    private static WibaseDatabaseController INSTANCE;

    private final WiSQLiteOpenHelper sqlHelper;

    private WibaseDatabaseController(WiSQLiteOpenHelper sqlHelper) {
        this.sqlHelper = sqlHelper;
    }

    /** The helper is used only on the first call. */
    public static synchronized WibaseDatabaseController getInstance(WiSQLiteOpenHelper sqlHelper) {
        if (INSTANCE == null) {
            INSTANCE = new WibaseDatabaseController(sqlHelper);
        }
        return INSTANCE;
    }

    public WiSQLiteOpenHelper getSqlHelper() {
        return sqlHelper;
    }

    public PersonMobile getPersonMobileByTag(String tag) {
        // Compares the tag column exactly; when several rows share a tag, the lowest id wins.
        return sqlHelper.select(PersonMobile.class, "tag", tag);
    }

    public PersonMobile getPersonMobileByBarcode(String barcode) {
        return sqlHelper.select(PersonMobile.class, "barcode", barcode);
    }
}
