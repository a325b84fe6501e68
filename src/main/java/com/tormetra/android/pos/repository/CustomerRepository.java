/*
 * Reads a customer by primary key from the local SQLite store through the shared open helper, with
 * one instance for the whole application.
 */
package com.tormetra.android.pos.repository;

import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.base.pojo.Customer;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CustomerRepository {

    private final WiSQLiteOpenHelper sqlHelper;

    @Inject
    public CustomerRepository(WiSQLiteOpenHelper sqlHelper) {
        this.sqlHelper = sqlHelper;
    }

    public Customer getById(long customerId) {
        return sqlHelper.select(Customer.class, customerId);
    }
}
