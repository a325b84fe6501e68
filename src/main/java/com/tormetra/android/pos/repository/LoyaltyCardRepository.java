/*
 * Talks to the cloud loyalty-card API. It offers a synchronous card lookup converted with Gson,
 * and two asynchronous steps that put coins on an order's loyalty data and hand the same order
 * back for chaining. Both async methods run on the default async executor and change the passed
 * order in place.
 */
package com.tormetra.android.pos.repository;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tormetra.android.pos.wicloud.model.loyaltycard.CustomerCard;
import com.tormetra.base.pojo.Productorder;
import com.tormetra.base.pojo.Productorderloyalty;

import javax.inject.Inject;
import javax.inject.Singleton;

import de.tormetra.mobile.wicloud.client.v2.api.LoyaltyCardApi;
import java9.util.concurrent.CompletableFuture;

/** Loyalty cards of the cloud: a sale books its coins on the card the basket carries. */
@Singleton
public class LoyaltyCardRepository {

    @Inject
    public LoyaltyCardRepository() {
    }

    /** The card with the id, or null when the cloud doesn't know it. */
    public CustomerCard getCustomerCard(String cardId) {
        JsonObject card = LoyaltyCardApi.getInstance().getCard(cardId);
        // The cloud's JSON object is mapped onto CustomerCard by matching field names.
        return card == null ? null : new Gson().fromJson(card, CustomerCard.class);
    }

    /** Books the order's coins on its card; the loyalty then holds the coins booked. */
    public CompletableFuture<Productorder> collectCoins(Productorder productorder) {
        return CompletableFuture.supplyAsync(() -> {
            Productorderloyalty loyalty = productorder.getProductorderloyalty();
            // Needs an order that already carries a loyalty with a card id; the coins stored are
            // what the API returns for the order total. With no loyalty on the order the lambda
            // throws, and the future completes exceptionally.
            loyalty.setCoins(LoyaltyCardApi.getInstance().collect(loyalty.getCardid(), total(productorder)));
            return productorder;
        });
    }

    /** Puts on an order without a card the coins it would have earned. */
    public CompletableFuture<Productorder> coinCalculation(Productorder productorder) {
        return CompletableFuture.supplyAsync(() -> {
            Productorderloyalty loyalty = new Productorderloyalty();
            // A fresh loyalty replaces any existing one on the order; it holds only the coin count
            // and no card id.
            loyalty.setCoins(LoyaltyCardApi.getInstance().coinsFor(total(productorder)));
            productorder.setProductorderloyalty(loyalty);
            return productorder;
        });
    }

    public String getErrorMessage(Throwable throwable) {
        Throwable cause = throwable;
        // Walks to the innermost cause, because futures wrap the API's exception, e.g. a
        // CompletionException around the real error; that message may itself be null.
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause.getMessage();
    }

    private static double total(Productorder productorder) {
        // A missing total counts as 0 when coins are booked or calculated.
        return productorder.getTotal() == null ? 0 : productorder.getTotal();
    }
}
