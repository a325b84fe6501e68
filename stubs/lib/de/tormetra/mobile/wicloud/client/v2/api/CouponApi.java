package de.tormetra.mobile.wicloud.client.v2.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the coupon service of the maker's cloud, which can't be had: in process, seeded
 * from stubs/wicloud-data.json. Coupons are looked up by code, reserved for one sale, redeemed once,
 * and made from templates; unknown, used, expired or otherwise reserved coupons fail with a reason.
 */
public class CouponApi {

    private static CouponApi INSTANCE;

    private final Map<String, JsonObject> coupons = new LinkedHashMap<>();
    private final Map<String, JsonObject> templates = new LinkedHashMap<>();

    public static synchronized CouponApi getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CouponApi(WicloudData.load());
        }
        return INSTANCE;
    }

    CouponApi(JsonObject data) {
        for (JsonElement coupon : data.getAsJsonArray("coupons")) {
            coupons.put(coupon.getAsJsonObject().get("couponCode").getAsString(), coupon.getAsJsonObject());
        }
        for (JsonElement template : data.getAsJsonArray("templates")) {
            templates.put(template.getAsJsonObject().get("id").getAsString(), template.getAsJsonObject());
        }
    }

    /** The coupon with the code, or null. */
    public synchronized JsonObject getCoupon(String code) {
        JsonObject coupon = coupons.get(code);
        return coupon == null ? null : coupon.deepCopy();
    }

    /** Reserves the coupons for the sale; the codes that failed, with their reasons. */
    public synchronized Map<String, String> reserve(List<String> codes, String saleRef) {
        Map<String, String> failed = check(codes, saleRef);
        if (failed.isEmpty()) {
            codes.forEach(code -> coupons.get(code).addProperty("reservedFor", saleRef));
        }
        return failed;
    }

    /** Redeems the coupons reserved for the sale; the codes that failed, with their reasons. */
    public synchronized Map<String, String> redeem(List<String> codes, String saleRef) {
        Map<String, String> failed = check(codes, saleRef);
        if (failed.isEmpty()) {
            codes.forEach(code -> coupons.get(code).addProperty("used", true));
        }
        return failed;
    }

    public synchronized JsonObject createFromTemplate(String templateId, String cardId) {
        JsonObject template = templates.get(templateId);
        if (template == null) {
            throw new IllegalArgumentException("Unbekannte Gutscheinvorlage " + templateId);
        }
        JsonObject coupon = template.deepCopy();
        String code = "K" + cardId + "-" + UUID.randomUUID().toString().substring(0, 8);
        coupon.addProperty("id", UUID.randomUUID().toString());
        coupon.addProperty("couponCode", code);
        coupons.put(code, coupon);
        return coupon.deepCopy();
    }

    private Map<String, String> check(List<String> codes, String saleRef) {
        Map<String, String> failed = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        for (String code : codes) {
            JsonObject coupon = coupons.get(code);
            if (coupon == null) {
                failed.put(code, "Gutschein unbekannt");
            } else if (coupon.has("used")) {
                failed.put(code, "Gutschein bereits eingelöst");
            } else if (coupon.has("validTil") && coupon.get("validTil").getAsLong() < now) {
                failed.put(code, "Gutschein abgelaufen");
            } else if (coupon.has("reservedFor") && !coupon.get("reservedFor").getAsString().equals(saleRef)) {
                failed.put(code, "Gutschein für einen anderen Verkauf reserviert");
            }
        }
        return failed;
    }
}
