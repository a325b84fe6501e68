/*
 * Adds product-voucher positions to the basket: each entry point works out the redeeming packing
 * unit and a quantity, then voucherPos marks the product line and builds the negative-priced
 * position. The product line and the position end up with the same voucher id, code and origin,
 * and the product line is flagged belongsToVoucher. ProductorderHelper.checkFullDiscountItems
 * matches on exactly these fields to cut or cancel the position later.
 */
package com.tormetra.android.pos.helper;

import com.tormetra.android.pos.pojo.BasketItem;
import com.tormetra.android.pos.repository.PackingunitRepository;
import com.tormetra.android.pos.wicloud.model.coupon.Coupon;
import com.tormetra.base.pojo.Packingunit;
import com.tormetra.base.pojo.Productorderitem;

import java.util.List;

import javax.inject.Inject;

/**
 * Product vouchers: a product line carries the voucher, and a voucher position of the redeeming
 * packing unit, priced at the negated unit price, takes the redeemed quantity off again.
 */
public class VoucherBasketHelper {

    private final PackingunitRepository packingunitRepository;

    @Inject
    public VoucherBasketHelper(PackingunitRepository packingunitRepository) {
        this.packingunitRepository = packingunitRepository;
    }

    public BasketItem createVoucherPos(BasketItem basketItem, Coupon coupon, Packingunit redeemingPackingunit) {
        Productorderitem product = basketItem.getProductorderitem();
        // Redeems the line's whole quantity.
        return voucherPos(product, product.getQuantity(), coupon, redeemingPackingunit);
    }

    public void onAddVoucherToSingleBasketItem(List<BasketItem> basketItems, Productorderitem productorderitem, Coupon coupon) {
        // The coupon value serves as the quantity here, whatever the line itself holds.
        basketItems.add(voucherPos(productorderitem, coupon.getValue(), coupon, redeemingPackingunit(coupon)));
    }

    /** The coupon's quantity is redeemed from the lines in their order. */
    public void onAddVoucherToMultipleBasketItems(List<BasketItem> basketItems, List<Productorderitem> productorderitems, Coupon coupon) {
        double remaining = coupon.getValue();
        Packingunit redeeming = redeemingPackingunit(coupon);
        for (Productorderitem item : productorderitems) {
            if (remaining <= 0) {
                break;
            }
            // Example: a value of 3 over lines of 2, 2 and 1 gives positions of 2 and 1; the loop
            // then stops, and the third line stays unmarked.
            double quantity = Math.min(remaining, item.getQuantity());
            basketItems.add(voucherPos(item, quantity, coupon, redeeming));
            remaining -= quantity;
        }
    }

    private Packingunit redeemingPackingunit(Coupon coupon) {
        // Looked up by the coupon's redeeming external id on each call.
        return packingunitRepository.getPackingunitById(coupon.getRedeeming().getExternalIdAsLong());
    }

    private static BasketItem voucherPos(Productorderitem product, double quantity, Coupon coupon, Packingunit redeeming) {
        markVoucher(product, coupon);
        product.setBelongsToVoucher(true);
        BasketItem voucherPos = new BasketItem();
        Productorderitem pos = voucherPos.getProductorderitem();
        pos.setPackingunit_id(redeeming.getId());
        pos.setInventoryPackingunit(redeeming);
        pos.setCalculationPackingunit(redeeming);
        pos.setBusinesscasetype_id(redeeming.getBusinesscasetype_id());
        pos.setProductname(coupon.getLabel() != null ? coupon.getLabel() : redeeming.getName());
        pos.setQuantity(quantity);
        // Negating the product's unit price makes the position offset it: 2 at 2.50 becomes 2 at
        // -2.50, -5.00 in all; copying the VAT rate puts both lines under the same VAT key.
        pos.setUnitprice(-product.getUnitprice());
        pos.setVat(product.getVat());
        markVoucher(pos, coupon);
        return voucherPos;
    }

    /** Puts the coupon's id, code and origin on the line. */
    public static void markVoucher(Productorderitem item, Coupon coupon) {
        item.setVoucherid(coupon.getId());
        item.setVouchercode(coupon.getCouponCode());
        item.setVoucherOrigin(coupon.getCouponOrigin().ordinal());
    }
}
