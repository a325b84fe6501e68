/*
 * Reads a mobile person record by primary key; a null id returns null without touching the
 * database.
 */
package com.tormetra.android.pos.repository;

import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.base.pojo.PersonMobile;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersonMobileRepository {

    private final WiSQLiteOpenHelper sqlHelper;

    @Inject
    public PersonMobileRepository(WiSQLiteOpenHelper sqlHelper) {
        this.sqlHelper = sqlHelper;
    }

    public PersonMobile getPersonById(Long personId) {
        return personId == null ? null : sqlHelper.select(PersonMobile.class, personId);
    }
}
