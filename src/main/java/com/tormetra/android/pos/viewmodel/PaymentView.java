/*
 * Holds a fixed description and a changeable amount, so a shown payment line can be updated in
 * place through setAmount.
 */
package com.tormetra.android.pos.viewmodel;

/** The amount paid with one payment type, as the basket shows it. */
public class PaymentView {

    private final String description;
    private double amount;

    public PaymentView(String description, double amount) {
        this.description = description;
        this.amount = amount;
    }

    public String getDescription() {
        return description;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }
}
