/*
 * Keeps an order's lines consistent when lines are cancelled and when product vouchers lose their
 * product lines. Cancelling never removes a line: cancelLine marks it and appends a cancelling
 * counter-line to the same list. Both the whole-order cancel and the voucher check use cancelLine.
 * The voucher check links a negative-priced voucher position to its product lines only through a
 * shared voucher code and the belongsToVoucher flag, so both must be set before it runs.
 */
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
        // Iterates a copy because cancelLine appends to the live list; the copy also keeps the new
        // cancelling lines from being visited, and lines already cancelled or cancelling are
        // skipped inside cancelLine.
        for (Productorderitem item : new ArrayList<>(productorder.getOrderItems())) {
            cancelLine(productorder.getOrderItems(), item);
        }
    }

    /**
     * Checks the product vouchers: a voucher position whose product line was cancelled is cancelled
     * too (2); one that redeems more than its product lines still hold is cut down to them (1). A
     * voucher position without product lines (a value voucher) is left alone.
     * 0 when nothing changed, -1 when the check failed.
     */
    public int checkFullDiscountItems(Productorder productorder) {
        try {
            int result = 0;
            List<Productorderitem> items = productorder.getOrderItems();
            // Walks a copy since cancelLine may append cancelling lines while the loop runs; the
            // inner loop only reads, so it can use the live list.
            for (Productorderitem pos : new ArrayList<>(items)) {
                if (pos.getVouchercode() == null || pos.getUnitprice() == null || pos.getUnitprice() >= 0 || pos.is_canceled() || pos.isIs_cancelingitem()) {
                    continue;
                }
                double productQuantity = 0;
                boolean productCancelled = false;
                boolean hasProducts = false;
                for (Productorderitem product : items) {
                    if (product.isBelongsToVoucher() && pos.getVouchercode().equals(product.getVouchercode()) && !product.isIs_cancelingitem()) {
                        hasProducts = true;
                        productCancelled |= product.is_canceled();
                        // Example: product lines of 2 and 1, the 1 cancelled, give productQuantity
                        // 2 and productCancelled true, so a voucher position of 3 is cut to 2
                        // below rather than cancelled.
                        productQuantity += product.is_canceled() ? 0 : product.getQuantity();
                    }
                }
                if (!hasProducts) {
                    continue;
                }
                // Cancels only when every linked product line is cancelled; result 2 then stays,
                // because a later cut only raises result to at least 1.
                if (productCancelled && productQuantity == 0) {
                    cancelLine(items, pos);
                    result = 2;
                } else if (pos.getQuantity() > productQuantity) {
                    pos.setQuantity(productQuantity);
                    result = Math.max(result, 1);
                }
            }
            return result;
        } catch (RuntimeException e) {
            return -1;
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
        // The unit price keeps its sign while quantity and discount are negated, so the
        // counter-line's amounts come out negative; a null discount stays null.
        canceling.setQuantity(-item.getQuantity());
        canceling.setUnitprice(item.getUnitprice());
        canceling.setVat(item.getVat());
        canceling.setDiscountvalue(item.getDiscountvalue() == null ? null : -item.getDiscountvalue());
        canceling.setRoundingItem(item.isRoundingItem());
        canceling.setIs_cancelingitem(true);
        orderItems.add(canceling);
    }
}
