/*
 * Plain data for a coupon: its value, how it discounts, where it came from, and the packing units
 * it is redeemed with or meant for. Value, code, types, origin, redeeming and sales unit have
 * setters. Id, label, purpose units and validity have no setters here.
 */
package com.tormetra.android.pos.wicloud.model.coupon;

import java.util.ArrayList;
import java.util.List;

public class Coupon {

    private String id;
    private String label;
    /**
     * ApplyBasketPercentageVoucher copies this unchanged as each line's discount percentage;
     * VoucherValidator rejects 0 or less.
     */
    private double value;
    private String couponCode;
    private CouponOrigin couponOrigin;
    private CouponType couponType;
    private DiscountType discountType;
    private Redeeming redeeming;
    private SalesUnit salesUnit;
    /**
     * Starts as an empty list rather than null, and the getter hands out this same list.
     */
    private List<SalesUnit> purposeSalesUnits = new ArrayList<>();
    /** Start and end of the validity in ms; null where the coupon has none. */
    private Long validFrom;
    /**
     * VoucherValidator compares both bounds with the current UTC milliseconds inclusively, and a
     * null bound is skipped.
     */
    private Long validTil;

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public CouponOrigin getCouponOrigin() {
        return couponOrigin;
    }

    public void setCouponOrigin(CouponOrigin couponOrigin) {
        this.couponOrigin = couponOrigin;
    }

    public CouponType getCouponType() {
        return couponType;
    }

    public void setCouponType(CouponType couponType) {
        this.couponType = couponType;
    }

    public DiscountType getDiscountType() {
        return discountType;
    }

    public void setDiscountType(DiscountType discountType) {
        this.discountType = discountType;
    }

    public Redeeming getRedeeming() {
        return redeeming;
    }

    public void setRedeeming(Redeeming redeeming) {
        this.redeeming = redeeming;
    }

    public void setSalesUnit(SalesUnit salesUnit) {
        this.salesUnit = salesUnit;
    }

    public List<SalesUnit> getPurposeSalesUnits() {
        return purposeSalesUnits;
    }

    public Long getValidFrom() {
        return validFrom;
    }

    public Long getValidTil() {
        return validTil;
    }
}
