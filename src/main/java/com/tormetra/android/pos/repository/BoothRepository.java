package com.tormetra.android.pos.repository;

import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.base.pojo.Booth;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BoothRepository {

    private final WiSQLiteOpenHelper sqlHelper;

    @Inject
    public BoothRepository(WiSQLiteOpenHelper sqlHelper) {
        this.sqlHelper = sqlHelper;
    }

    public List<Booth> getActiveBoothAsList() {
        return sqlHelper.select(Booth.class, "active", "=", "1");
    }
}
