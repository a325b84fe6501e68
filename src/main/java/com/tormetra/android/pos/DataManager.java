/*
 * Edits the order held by BasketRepository: the add methods build lines with fill, append them and
 * have ProductorderRepository recalculate the order, and removals and discount changes also end in
 * a recalculation. A calculation failure surfaces as IllegalStateException; for additions the new
 * lines are taken out again first. When the TSE preference is on, the first successful addition to
 * an order without a transaction future stores a future that pings the TSE, starts a transaction
 * and records its number. Whether that future exists later decides if removing a line deletes it
 * or cancels it.
 */
package com.tormetra.android.pos;

import android.content.Context;

import com.tormetra.android.common.util.DatetimeUtils;
import com.tormetra.android.pos.fiscalisation.de.TSEServiceConnection;
import com.tormetra.android.pos.helper.ProductorderHelper;
import com.tormetra.android.pos.pojo.BasketItem;
import com.tormetra.android.pos.repository.BasketRepository;
import com.tormetra.android.pos.repository.OfferRepository;
import com.tormetra.android.pos.repository.PackingunitRepository;
import com.tormetra.android.pos.repository.ProductorderRepository;
import com.tormetra.android.pos.repository.WicashPreferencesRepository;
import com.tormetra.base.poji.tse.ITSE;
import com.tormetra.base.pojo.Offer;
import com.tormetra.base.pojo.Packingunit;
import com.tormetra.base.pojo.Product;
import com.tormetra.base.pojo.Productorder;
import com.tormetra.base.pojo.Productorderitem;
import com.tormetra.base.pojo.Productviewgroupitem;
import com.tormetra.pos.calc.PosCalculationException;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import dagger.hilt.android.qualifiers.ApplicationContext;

/**
 * Adds lines to and removes them from the active order, which is recalculated each time. With
 * the TSE in use, the first line starts the order's TSE transaction.
 */
@Singleton
public class DataManager {

    private final BasketRepository basketRepository;
    private final ProductorderRepository productorderRepository;
    private final PackingunitRepository packingunitRepository;
    private final OfferRepository offerRepository;
    private final WicashPreferencesRepository preferencesRepository;
    private final Context context;
    /**
     * Created on first need and reused for every later order.
     */
    private TSEServiceConnection tseConnection;

    @Inject
    public DataManager(@ApplicationContext Context context, BasketRepository basketRepository, ProductorderRepository productorderRepository, PackingunitRepository packingunitRepository,
                       OfferRepository offerRepository, WicashPreferencesRepository preferencesRepository) {
        this.basketRepository = basketRepository;
        this.productorderRepository = productorderRepository;
        this.packingunitRepository = packingunitRepository;
        this.offerRepository = offerRepository;
        this.preferencesRepository = preferencesRepository;
        // Only this application context is used to build the TSE connection, which this singleton
        // keeps across activities.
        this.context = context;
    }

    /** Adds one line at the given unit price. */
    public void addProductToBasketSimple(boolean frompreorder, Packingunit inventoryPackingunit, Packingunit calculationPackingunit, long businesscasetypeId,
                                         String packingunitLabel, String productLabel, double quantity, Double tare, Double piececountforweighing,
                                         Long selfpickerId, double price, Long preorderitemId, String voucherId, String vouchercode, int voucherOrigin,
                                         Double discountPercentage, Context context, boolean roundingItem) {
        BasketItem basketItem = new BasketItem();
        Productorderitem item = basketItem.getProductorderitem();
        // fill takes its id, VAT and calculation unit from calculationPackingunit; the inventory
        // unit is set separately and may differ.
        fill(item, calculationPackingunit, quantity, tare, piececountforweighing, selfpickerId, preorderitemId, voucherId, vouchercode, voucherOrigin, discountPercentage);
        item.setInventoryPackingunit(inventoryPackingunit);
        item.setBusinesscasetype_id(businesscasetypeId);
        // The packing unit label wins over the product label.
        item.setProductname(packingunitLabel != null ? packingunitLabel : productLabel);
        item.setUnitprice(price);
        item.setRoundingItem(roundingItem);
        // Goes through the list overload so a single line gets the same rollback and TSE start.
        addProductToBasketSimple(frompreorder, Collections.singletonList(basketItem), context);
    }

    /** Adds the items' lines; none of them when the order cannot be calculated with them. */
    public void addProductToBasketSimple(boolean frompreorder, List<BasketItem> basketItems, Context context) {
        Productorder productorder = basketRepository.getProductorder();
        // The old size marks where the new lines start: with 3 lines and 2 added, a failure clears
        // positions 3 and 4.
        int size = productorder.getOrderItems().size();
        for (BasketItem basketItem : basketItems) {
            // true marks every line as from a preorder, while false keeps each line's own flag.
            basketItem.getProductorderitem().setFrompreorder(frompreorder || basketItem.getProductorderitem().isFrompreorder());
            productorder.getOrderItems().add(basketItem.getProductorderitem());
        }
        try {
            productorderRepository.recalculate(productorder);
        } catch (PosCalculationException e) {
            // After the new lines are removed, recalculating restores the previous totals; if that
            // also fails, its exception replaces the original one.
            productorder.getOrderItems().subList(size, productorder.getOrderItems().size()).clear();
            recalculate(productorder);
            throw new IllegalStateException(e.getMessage(), e);
        }
        // Only an order without a future gets one, so each order starts at most one TSE
        // transaction, whatever is added later.
        if (productorder.getTransactionFuture() == null && preferencesRepository.isTSEUsed()) {
            if (tseConnection == null) {
                tseConnection = new TSEServiceConnection(this.context);
            }
            // Nothing waits for the chain here; if the ping or the start fails, the future
            // completes exceptionally and no transaction number is set.
            productorder.setTransactionFuture(tseConnection.ping().thenCompose(ITSE::startTransaction).thenApply(transaction -> {
                productorder.setTsetransactionnumber(transaction.getNumber());
                return transaction;
            }));
        }
    }

    /**
     * Puts a line of the product view item into the list: priced from its offer, else from the
     * booth's price category, unless a price is given.
     */
    public void addBasketItemToList(Productviewgroupitem productviewgroupitem, double quantity, Double tare, Double piececountforweighing, Long selfpickerId,
                                    Long preorderitemId, Double price, String voucherId, String vouchercode, int voucherOrigin, Double discountPercentage,
                                    List<BasketItem> basketItems) {
        // The unit attached to the item is used; otherwise it is looked up by its id.
        Packingunit packingunit = productviewgroupitem.getPackingunit() != null ? productviewgroupitem.getPackingunit()
                : packingunitRepository.getPackingunitById(productviewgroupitem.getPackingunit_id());
        BasketItem basketItem = new BasketItem();
        Productorderitem item = basketItem.getProductorderitem();
        fill(item, packingunit, quantity, tare, piececountforweighing, selfpickerId, preorderitemId, voucherId, vouchercode, voucherOrigin, discountPercentage);
        item.setInventoryPackingunit(packingunit);
        item.setBusinesscasetype_id(packingunit.getBusinesscasetype_id());
        item.setProductname(productviewgroupitem.getLabel());
        // The offer is looked up only when no price is given, so a given price wins over an active
        // offer.
        Offer offer = price == null ? offerRepository.getActiveOffer(packingunit.getId(), DatetimeUtils.currentTimeMillisUTC()) : null;
        if (offer != null) {
            item.setOffer_id(offer.getId());
            price = offer.getPrice();
        }
        // With no given price and no offer, the price comes from the price category stored in the
        // preferences.
        item.setUnitprice(price != null ? price : packingunitRepository.getPrice(packingunit.getId(), preferencesRepository.getPricecategoryId()));
        // The line only goes into the caller's list; it reaches the order when that list is passed
        // to addProductToBasketSimple.
        basketItems.add(basketItem);
    }

    /**
     * Common setup for every new line; VAT stays null when no product is found for the unit.
     */
    private void fill(Productorderitem item, Packingunit packingunit, double quantity, Double tare, Double piececountforweighing, Long selfpickerId,
                      Long preorderitemId, String voucherId, String vouchercode, int voucherOrigin, Double discountPercentage) {
        item.setPackingunit_id(packingunit.getId());
        item.setCalculationPackingunit(packingunit);
        Product product = packingunitRepository.getProductById(packingunit.getProduct_id());
        item.setVat(product != null ? product.getVat() : null);
        item.setQuantity(quantity);
        item.setTare(tare);
        item.setPiececountforweighing(piececountforweighing);
        item.setSelfpicker_id(selfpickerId);
        item.setPreorderitem_id(preorderitemId);
        item.setDiscountPercentage(discountPercentage);
        // Voucher fields, voucherOrigin included, are set only when a voucher id is given.
        if (voucherId != null) {
            item.setVoucherid(voucherId);
            item.setVouchercode(vouchercode);
            item.setVoucherOrigin(voucherOrigin);
        }
    }

    public void removeBasketItem(int productorderitemIndex, boolean withoutCancellation, Context context) {
        Productorder productorder = basketRepository.getProductorder();
        // The index counts positions in getOrderItems, and an index out of range throws there.
        Productorderitem item = productorder.getOrderItems().get(productorderitemIndex);
        // withoutCancellation removes the line even while a TSE transaction runs.
        if (withoutCancellation) {
            productorder.getOrderItems().remove(item);
        } else {
            removeBasketItemFromProductorder(productorder.getOrderItems(), item, productorder.getActiveBasketVoucher());
        }
        recalculate(productorder);
    }

    /** Removes the line; once the order's TSE transaction runs, the line is cancelled instead. */
    public void removeBasketItemFromProductorder(List<Productorderitem> orderItems, Productorderitem item, Object activeBasketVoucher) {
        // Decides by the transaction future of the order in BasketRepository, whatever list is
        // passed in.
        if (basketRepository.getProductorder().getTransactionFuture() != null) {
            ProductorderHelper.cancelLine(orderItems, item);
        } else {
            orderItems.remove(item);
        }
    }

    /** Puts the percentage on the line; the recalculation computes the discount. */
    public void addDiscount(Productorderitem productorderitem, double discountPercentage, String discountText) {
        // The discount value is left for the recalculation to compute from the percentage.
        productorderitem.setDiscountPercentage(discountPercentage);
        productorderitem.setDiscountText(discountText);
        recalculate(basketRepository.getProductorder());
    }

    public void removeDiscount(Productorderitem productorderitem, Context context) {
        productorderitem.setDiscountPercentage(null);
        // The computed value is cleared along with the percentage, so the recalculation prices the
        // line undiscounted.
        productorderitem.setDiscountvalue(null);
        productorderitem.setDiscountText(null);
        recalculate(basketRepository.getProductorder());
    }

    /** Adds the rounding line of the product view item's packing unit at the price. */
    public void addRoundingItemToBasket(Productviewgroupitem productviewgroupitem, double price, Context context) {
        Packingunit packingunit = productviewgroupitem.getPackingunit();
        // The same unit serves as inventory and calculation unit, with quantity 1, no voucher and
        // the rounding flag set; it goes through the normal add path, so it can also start the TSE
        // transaction.
        addProductToBasketSimple(false, packingunit, packingunit, packingunit.getBusinesscasetype_id(), productviewgroupitem.getLabel(), null, 1,
                null, null, null, price, null, null, null, 0, null, context, true);
    }

    public void removeRoundingItem(int orderitemIndex) {
        Productorder productorder = basketRepository.getProductorder();
        // Removes by position without cancellation, whether or not a TSE transaction runs.
        productorder.getOrderitemList().remove(orderitemIndex);
        recalculate(productorder);
    }

    /**
     * Rethrows the checked calculation failure as an unchecked IllegalStateException that keeps it
     * as its cause.
     */
    private void recalculate(Productorder productorder) {
        try {
            productorderRepository.recalculate(productorder);
        } catch (PosCalculationException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
