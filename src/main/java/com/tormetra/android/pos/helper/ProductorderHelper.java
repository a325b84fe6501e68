package com.tormetra.android.pos.helper;

import com.tormetra.base.pojo.Productorder;
import com.tormetra.base.pojo.Productorderitem;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class ProductorderHelper {

    @Inject
    public ProductorderHelper() {
    }

    /** Cancels every line of the order that is not cancelled yet. */
    public void basketLineCancellationForEntireOrder(Productorder productorder) {
        for (Productorderitem item : new ArrayList<>(productorder.getOrderItems())) {
            cancelLine(productorder.getOrderItems(), item);
        }
    }

    /**
     * A cancelled line stays on the order, marked, next to a cancelling line with the negated
     * quantity and amounts, so the pair sums to zero.
     */
    public static void cancelLine(List<Productorderitem> orderItems, Productorderitem item) {
        if (item.is_canceled() || item.isIs_cancelingitem()) {
            return;
        }
        item.setIs_canceled(true);
        Productorderitem canceling = new Productorderitem();
        canceling.setPackingunit_id(item.getPackingunit_id());
        canceling.setBusinesscasetype_id(item.getBusinesscasetype_id());
        canceling.setProductname(item.getProductname());
        canceling.setQuantity(-item.getQuantity());
        canceling.setUnitprice(item.getUnitprice());
        canceling.setVat(item.getVat());
        canceling.setDiscountvalue(item.getDiscountvalue() == null ? null : -item.getDiscountvalue());
        canceling.setRoundingItem(item.isRoundingItem());
        canceling.setIs_cancelingitem(true);
        orderItems.add(canceling);
    }
}
