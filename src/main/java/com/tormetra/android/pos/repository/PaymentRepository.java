/*
 * Reads a payment type by primary key from the local SQLite store through the shared open helper;
 * one instance serves the whole application and holds no other state.
 */
package com.tormetra.android.pos.repository;

import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.base.pojo.Paymenttype;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PaymentRepository {

    private final WiSQLiteOpenHelper sqlHelper;

    @Inject
    public PaymentRepository(WiSQLiteOpenHelper sqlHelper) {
        this.sqlHelper = sqlHelper;
    }

    public Paymenttype getPaymenttypeById(long paymenttypeId) {
        return sqlHelper.select(Paymenttype.class, paymenttypeId);
    }
}
