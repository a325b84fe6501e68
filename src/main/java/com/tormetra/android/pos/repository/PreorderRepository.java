/*
 * Reads and writes preorder items in the local database: a lookup by id, where a null id gives
 * null without a query, and a save through updateOrInsert.
 */
package com.tormetra.android.pos.repository;

import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.base.pojo.Preorderitem;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreorderRepository {

    private final WiSQLiteOpenHelper sqlHelper;

    @Inject
    public PreorderRepository(WiSQLiteOpenHelper sqlHelper) {
        this.sqlHelper = sqlHelper;
    }

    public Preorderitem getPreorderitemById(Long preorderitemId) {
        return preorderitemId == null ? null : sqlHelper.select(Preorderitem.class, preorderitemId);
    }

    public void updatePreorderitem(Preorderitem preorderitem) {
        sqlHelper.updateOrInsert(preorderitem);
    }
}
