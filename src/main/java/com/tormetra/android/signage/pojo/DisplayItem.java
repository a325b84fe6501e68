/*
 * Immutable value for one display line: the quantity with its unit name, the line price, the
 * product name and an optional unit price that stays null when the caller supplies none.
 */
package com.tormetra.android.signage.pojo;

/** One basket line as the customer display shows it; a null unit price is derived there. */
public class DisplayItem {

    private final double quantity;
    private final String unitName;
    private final double price;
    /**
     * Boxed so that null can mark an absent unit price, unlike the primitive quantity and price.
     */
    private final Double pricePerUnit;
    private final String productName;

    public DisplayItem(double quantity, String unitName, double price, Double pricePerUnit, String productName) {
        this.quantity = quantity;
        this.unitName = unitName;
        this.price = price;
        this.pricePerUnit = pricePerUnit;
        this.productName = productName;
    }

    public double getQuantity() {
        return quantity;
    }

    public String getUnitName() {
        return unitName;
    }

    public double getPrice() {
        return price;
    }

    public Double getPricePerUnit() {
        return pricePerUnit;
    }

    public String getProductName() {
        return productName;
    }
}
