/*
 * Finds the principal a booth belongs to in the local database.
 */
package com.tormetra.android.pos.repository;

import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.base.pojo.Principal;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PrincipalRepository {

    private final WiSQLiteOpenHelper sqlHelper;

    @Inject
    public PrincipalRepository(WiSQLiteOpenHelper sqlHelper) {
        this.sqlHelper = sqlHelper;
    }

    public Principal getPrincipalByBoothId(long boothId) {
        // The subquery takes the booth's principal_id; an unknown booth or a missing principal
        // yields no row and so null.
        List<Principal> rows = sqlHelper.select(Principal.class, "id = (select principal_id from Booth where id = ?)", new String[]{String.valueOf(boothId)});
        return rows.isEmpty() ? null : rows.get(0);
    }
}
