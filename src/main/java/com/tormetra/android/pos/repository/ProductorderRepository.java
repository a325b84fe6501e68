package com.tormetra.android.pos.repository;

import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.base.pojo.Productorder;

import java.util.List;

import javax.inject.Inject;

public class ProductorderRepository {

    @Inject
    WiSQLiteOpenHelper sqlHelper;

    @Inject
    public ProductorderRepository() {
    }

    public Productorder getFirstProductorder() {
        List<Productorder> orders = sqlHelper.select(Productorder.class, "id = (select min(id) from Productorder)", (String[]) null);
        return orders.isEmpty() ? null : orders.get(0);
    }
}
