package de.tormetra.mobile.wicloud.client.v2.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the loyalty card service of the maker's cloud, which can't be had: in process,
 * seeded from stubs/wicloud-data.json. A sale earns coins by the program's rate per euro; booking
 * them raises the card's balance.
 */
public class LoyaltyCardApi {

    private static LoyaltyCardApi INSTANCE;

    private final Map<String, JsonObject> cards = new LinkedHashMap<>();
    private final double coinsPerEuro;

    public static synchronized LoyaltyCardApi getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LoyaltyCardApi(WicloudData.load());
        }
        return INSTANCE;
    }

    LoyaltyCardApi(JsonObject data) {
        coinsPerEuro = data.get("coinsPerEuro").getAsDouble();
        for (JsonElement card : data.getAsJsonArray("cards")) {
            cards.put(card.getAsJsonObject().get("cardId").getAsString(), card.getAsJsonObject());
        }
    }

    /** The card with the id, or null. */
    public synchronized JsonObject getCard(String cardId) {
        JsonObject card = cards.get(cardId);
        return card == null ? null : card.deepCopy();
    }

    public int coinsFor(double total) {
        return (int) Math.floor(total * coinsPerEuro);
    }

    /** Books the coins a sale of that total earns on the card; the coins booked. */
    public synchronized int collect(String cardId, double total) {
        JsonObject card = cards.get(cardId);
        if (card == null) {
            throw new IllegalArgumentException("Karte " + cardId + " unbekannt");
        }
        int coins = coinsFor(total);
        card.addProperty("availableCoins", card.get("availableCoins").getAsInt() + coins);
        return coins;
    }
}
