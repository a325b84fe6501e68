/*
 * Reads offers from the local database, either by id, where a null id gives null without a query,
 * or as the offer of a packing unit valid at a given moment.
 */
package com.tormetra.android.pos.repository;

import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.base.pojo.Offer;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OfferRepository {

    private final WiSQLiteOpenHelper sqlHelper;

    @Inject
    public OfferRepository(WiSQLiteOpenHelper sqlHelper) {
        this.sqlHelper = sqlHelper;
    }

    public Offer getOfferById(Long offerId) {
        return offerId == null ? null : sqlHelper.select(Offer.class, offerId);
    }

    /** The offer of the packing unit valid at the time, or null. */
    public Offer getActiveOffer(long packingunitId, long time) {
        // Both bounds are inclusive, so an offer is active at exactly validfrom and at validtil;
        // time must use the same unit as those columns.
        String now = String.valueOf(time);
        List<Offer> offers = sqlHelper.select(Offer.class, "packingunit_id = ? and validfrom <= ? and validtil >= ?",
                new String[]{String.valueOf(packingunitId), now, now});
        // When several offers overlap, the first row returned wins, since no ordering is imposed.
        return offers.isEmpty() ? null : offers.get(0);
    }
}
