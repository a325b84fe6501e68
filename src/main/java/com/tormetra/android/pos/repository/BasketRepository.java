/*
 * Reads and replaces the order kept in the shared CashpointOrderHolder singleton; no order is
 * stored in this class. Every accessor goes through getProductorder, so the first access after
 * startup or a reset creates an empty order for the holder's active user.
 */
package com.tormetra.android.pos.repository;

import com.tormetra.android.pos.helper.CashpointOrderHolder;
import com.tormetra.base.pojo.Productorder;
import com.tormetra.base.pojo.Productorderloyalty;

import javax.inject.Inject;
import javax.inject.Singleton;

/** The active order of the active user, kept by CashpointOrderHolder. */
@Singleton
public class BasketRepository {

    @Inject
    public BasketRepository() {
    }

    /** The active order; a fresh one for the active user when there is none. */
    public Productorder getProductorder() {
        CashpointOrderHolder holder = CashpointOrderHolder.getInstance();
        if (holder.getProductorder() == null) {
            // flushOrder stores the new order in the holder, which is why the holder is read again
            // below instead of through a local variable.
            flushOrder(holder.getActiveUserId());
        }
        return holder.getProductorder();
    }

    public Productorderloyalty getActiveProductorderloyalty() {
        return getProductorder().getProductorderloyalty();
    }

    /** Puts the card with its coins on the active order; a null card removes the loyalty. */
    public void applyToActiveProductorderloyalty(String cardId, Integer coins) {
        // Coins are kept as given, null included; only the card id decides whether a loyalty entry
        // is set.
        Productorderloyalty loyalty = null;
        if (cardId != null) {
            loyalty = new Productorderloyalty();
            loyalty.setCardid(cardId);
            loyalty.setCoins(coins);
        }
        getProductorder().setProductorderloyalty(loyalty);
    }

    /** Starts a fresh order of the person. */
    public void flushOrder(Long creatorPersonId) {
        Productorder productorder = new Productorder();
        productorder.setCreator_person_id(creatorPersonId);
        CashpointOrderHolder.getInstance().setProductorder(productorder);
    }
}
