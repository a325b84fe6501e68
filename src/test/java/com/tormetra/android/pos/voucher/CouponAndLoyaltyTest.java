/*
 * Checks the voucher and loyalty rules against in-memory CouponRepository and
 * LoyaltyCardRepository data. Orders come from saleWithCoupons, which gives each order the fixed
 * total 42.5 and one item per voucher code. Reservation, redemption and coin collection return
 * futures, and each test calls get() so the work finishes before it asserts. The last test pairs a
 * product line with its voucher line and checks that reducing or cancelling the product changes
 * the voucher line to match.
 */
package com.tormetra.android.pos.voucher;

import static org.junit.Assert.*;

import com.tormetra.android.pos.helper.ProductorderHelper;
import com.tormetra.android.pos.repository.CouponRepository;
import com.tormetra.android.pos.repository.LoyaltyCardRepository;
import com.tormetra.android.pos.wicloud.model.coupon.Coupon;
import com.tormetra.android.pos.wicloud.model.coupon.CouponOrigin;
import com.tormetra.base.pojo.Productorder;
import com.tormetra.base.pojo.Productorderitem;
import com.tormetra.base.pojo.Productorderloyalty;

import org.junit.Test;

public class CouponAndLoyaltyTest {

    /**
     * JUnit builds a new test instance for every test method, so each test starts with new
     * repositories.
     */
    private final CouponRepository coupons = new CouponRepository();
    private final LoyaltyCardRepository cards = new LoyaltyCardRepository();

    /**
     * The voucher code doubles as the voucher id, and every item is marked as coming from the
     * coupon service. With no codes the order has a total but no items.
     */
    private static Productorder saleWithCoupons(String processId, String... codes) {
        Productorder order = new Productorder();
        order.setCheckoutProcessId(processId);
        order.setTotal(42.5);
        for (String code : codes) {
            Productorderitem item = new Productorderitem();
            item.setVouchercode(code);
            item.setVoucherid(code);
            item.setVoucherOrigin(CouponOrigin.COUPON_SERVICE.ordinal());
            order.getOrderItems().add(item);
        }
        return order;
    }

    @Test
    public void onlyCurrentVouchersAreValid() {
        VoucherValidator validator = new VoucherValidator();
        assertTrue(validator.isVoucherValid(coupons.getCoupon("WERT5")));
        assertFalse(validator.isVoucherValid(coupons.getCoupon("ALT2020")));
        Coupon withoutValue = coupons.getCoupon("WERT5");
        // A coupon that is otherwise current but has a value of 0 must be rejected.
        withoutValue.setValue(0);
        assertFalse(validator.isVoucherValid(withoutValue));
    }

    @Test
    public void reservationReportsTheFailedCouponsAndAReservedOneIsRedeemed() throws Exception {
        // Three codes are reserved and two of them fail, so only RABATT10 can be reserved.
        assertEquals(2, coupons.reserveCoupons(saleWithCoupons("s1", "RABATT10", "ALT2020", "NIX")).get().getFailed().size());

        Productorder sale = saleWithCoupons("s2", "RABATT10");
        assertTrue(coupons.reserveCoupons(sale).get().getFailed().isEmpty());
        // Calling get() waits for the redemption, so a failed future fails the test here.
        coupons.useCoupons(sale).get();
    }

    @Test
    public void collectingCoinsRaisesTheBalanceAndAnOrderWithoutCardGetsItsMissedCoins() throws Exception {
        int before = cards.getCustomerCard("4711").getAvailableCoins();
        Productorder sale = saleWithCoupons("s4");
        Productorderloyalty loyalty = new Productorderloyalty();
        loyalty.setCardid("4711");
        sale.setProductorderloyalty(loyalty);
        cards.collectCoins(sale).get();
        // A total of 42.5 earns 42 coins, which shows that the fractional part is dropped.
        assertEquals(before + 42, (int) cards.getCustomerCard("4711").getAvailableCoins());

        // The order has no loyalty card, so coinCalculation creates the loyalty record and still
        // fills in the 42 coins the customer would have earned.
        Productorder withoutCard = cards.coinCalculation(saleWithCoupons("s5")).get();
        assertEquals(Integer.valueOf(42), withoutCard.getProductorderloyalty().getCoins());
    }

    @Test
    public void aCancelledVoucherProductCancelsItsVoucherPosition() {
        // Both items carry code P1, which pairs the product line with its voucher line.
        Productorder order = saleWithCoupons("s6", "P1", "P1");
        Productorderitem product = order.getOrderItems().get(0);
        product.setQuantity(2);
        product.setUnitprice(3.0);
        product.setBelongsToVoucher(true);
        Productorderitem voucherPos = order.getOrderItems().get(1);
        voucherPos.setQuantity(2);
        voucherPos.setUnitprice(-3.0);
        ProductorderHelper helper = new ProductorderHelper();
        // With equal quantities of 2 on each line, nothing needs adjusting and the check returns
        // 0.
        assertEquals(0, helper.checkFullDiscountItems(order));
        product.setQuantity(1);
        // Lowering the product to 1 makes the check return 1 and reduces the voucher line to
        // quantity 1 as well.
        assertEquals(1, helper.checkFullDiscountItems(order));
        assertEquals(1, voucherPos.getQuantity(), 0.001);
        ProductorderHelper.cancelLine(order.getOrderItems(), product);
        // Once the product line is cancelled, the check returns 2 and the voucher line is
        // cancelled too.
        assertEquals(2, helper.checkFullDiscountItems(order));
        assertTrue(voucherPos.is_canceled());
    }
}
