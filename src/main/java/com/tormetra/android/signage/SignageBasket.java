/*
 * Gathers basket state (items, sum, user, QR code, rounding) through setters and, on updateBasket,
 * turns it with Gson into one JSON string sent to every registered endpoint. The endpoint list
 * starts with a local screen that broadcasts the JSON as an intent extra. Nearby "secondscreen"
 * endpoints are added when the nearby service connects and whenever the Listener callbacks report
 * one. Setters only store values, so nothing reaches a screen until updateBasket or clearBasket is
 * called. close detaches the basket and shuts down the connector.
 */
package com.tormetra.android.signage;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.tormetra.android.signage.nearby.NearbyBasketConnector;
import com.tormetra.android.signage.nearby.NearbyBasketEndpoint;
import com.tormetra.android.signage.nearby.NearbyEndpoint;
import com.tormetra.android.signage.nearby.NearbyEndpointCollection;
import com.tormetra.android.signage.nearby.NearbyInterface;
import com.tormetra.android.signage.nearby.RequestHeaderProvider;
import com.tormetra.android.signage.pojo.DisplayItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SignageBasket implements NearbyEndpointCollection.Listener {

    private final Gson gson = new Gson();
    private final Context context;
    /**
     * Holds the local screen plus one wrapper per nearby second screen; only the constructor's
     * queued callback and the Listener methods change it.
     */
    private final List<SignageEndpoint> endpoints = new ArrayList<>();
    /**
     * Null until updateItems is called; Basket then serializes an empty item list.
     */
    private List<BasketItemAttributes> items;
    private String sum;
    private String currentUser;
    /**
     * Reset by clearBasket, so a later updateBasket leaves the QR code out unless setQRCode is
     * called again.
     */
    private String qrcode=null;
    private String basketRounding;
    private final NearbyBasketConnector basketConnector;

    /**
     * JSON shape of one basket line; Gson writes these private fields under their own names.
     */
    private class BasketItem {
        private final double quantity;
        private final String unitName;
        private final double price;
        private final double pricePerUnit;
        private final String productName;
        private final List<BasketItemInfo> infos;


        BasketItem(DisplayItem displayItem, List<BasketItemInfo> infos) {
            quantity = displayItem.getQuantity();
            unitName = displayItem.getUnitName();
            price = displayItem.getPrice();
            Double pricePerUnit = displayItem.getPricePerUnit();
            // Without a supplied unit price it is derived, e.g. price 6.0 over quantity 3.0 gives
            // 2.0; a quantity of 0 gives Infinity, or NaN when the price is also 0.
            this.pricePerUnit = pricePerUnit == null ? price / quantity : pricePerUnit;
            productName = displayItem.getProductName();
            this.infos = infos;
        }
    }

    /**
     * Snapshot that Gson serializes for the screens; its field names become the JSON keys.
     */
    private class Basket {
        String user;
        String sum;
        String qrcode;
        String basketRounding;
        List<BasketItem> basketItems = new ArrayList<>();

        Basket(String user, String sum, List<BasketItemAttributes> items, String qrcode, String basketRounding) {
            this.user = user;
            this.sum = sum;
            this.qrcode = qrcode;
            this.basketRounding = basketRounding;
            // A null item list leaves basketItems empty, so the JSON still carries an empty array.
            if(items != null)
                for (BasketItemAttributes basketItemAttributes :
                    items) {
                    this.basketItems.add(new BasketItem(basketItemAttributes.item, basketItemAttributes.infos));
                }

        }
    }

    /**
     * Type and text pair serialized inside each basket item.
     */
    public static class BasketItemInfo {
        private final String type;
        private final String info;

        public BasketItemInfo(String type, String info) {
            this.info = info;
            this.type = type;
        }
    }

    public static class BasketItemAttributes {
        public final DisplayItem item;
        public final List<BasketItemInfo> infos;

        public BasketItemAttributes(DisplayItem item, List<BasketItemInfo> infos) {
            this.item = item;
            this.infos = infos;
        }
    }

    /**
     * Delivers the JSON to the presentation service on this device by broadcast; that service's
     * receiver listens for the same action.
     */
    private final SignageEndpoint localSecondScreen = new SignageEndpoint() {
        @Override
        public void updateBasket(String basket) {
            Intent updateScreen = new Intent(SignagePresentationService.UPDATE_CUSTOMER_SCREEN);
            updateScreen.putExtra("basket", basket);
            context.sendBroadcast(updateScreen);
        }

        @Override
        public String getName() {
            // removeEndpoint matches this name against the removed endpoint's id.
            return "localScreen";
        }
    };


    public SignageBasket(Context context, RequestHeaderProvider requestHeaderProvider) {
        this.context = context;

        basketConnector = new NearbyBasketConnector(context, requestHeaderProvider);
        basketConnector.addEndpointListener(this);

        endpoints.add(localSecondScreen);

        // Runs at once if the service is already bound, otherwise after it connects; it picks up
        // second screens known at that moment, while addEndpoint covers those found later.
        basketConnector.runWithInterface((NearbyInterface ni) -> {
            for (NearbyEndpoint ep :
                    ni.getAllEndpointsByType("secondscreen")) {
                endpoints.add(new NearbyBasketEndpoint(ep));
            }
        });
    }

    @Override
    public void addEndpoint(NearbyEndpoint endpoint) {
        // Endpoints of any other type are ignored.
        if (endpoint.getType().equals("secondscreen"))
            endpoints.add(new NearbyBasketEndpoint(endpoint));
    }

    @Override
    public void removeEndpoint(NearbyEndpoint endpoint) {
        // The iterator lets entries be removed during the loop without a
        // ConcurrentModificationException; every entry whose name equals the id is removed.
        Iterator<SignageEndpoint> iterator = endpoints.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getName().equals(endpoint.getId()))
                iterator.remove();
        }
    }

    /**
     * If the service never connected, the listener removal is only queued before the connector
     * unbinds.
     */
    public void close() {
        basketConnector.removeEndpointListener(this);
        basketConnector.close();
    }

    public void updateItems(List<BasketItemAttributes> items) {
        this.items = items;
    }

    public void updateSum(String sum) {
        this.sum = sum;
    }

    public void updateUser(String user) {
        this.currentUser = user;
    }

    public void updateBasketRounding(String basketRounding) {
        this.basketRounding = basketRounding;
    }

    public void setQRCode(String qrcode) {
        this.qrcode=qrcode;
    }

    /**
     * Builds one snapshot from the current fields; a field never set stays null and Gson leaves it
     * out of the JSON.
     */
    public void updateBasket() {
        Basket basket = new Basket(currentUser, this.sum, this.items, this.qrcode, this.basketRounding);

        for (SignageEndpoint ep : endpoints) {
            String json = this.gson.toJson(basket);
            Log.d("SignageBasket", json);
            ep.updateBasket(json);
        }
    }

    /**
     * Sends the literal text null, which the local page receives as localBasket.onUpdate(null);
     * only the QR code is reset, so items, sum and user come back on the next updateBasket.
     */
    public void clearBasket() {
        this.qrcode=null;
        for (SignageEndpoint ep : endpoints) {
            ep.updateBasket("null");
        }
    }
}
