/*
 * One line of an order: the packing unit, business case type and name sold, the quantity and
 * price, VAT, discount, offer and weighing data, plus links to a preorder item, a selfpicker and a
 * voucher. Flags mark rounding lines and canceled or canceling lines, which
 * Productorder.getNotCanceledItemCount leaves out, and voucherid with voucherOrigin drive
 * Productorder.hasItemsWithVoucherids. Every member is a plain accessor with no checks or derived
 * values.
 */
package com.tormetra.base.pojo;

public class Productorderitem {

    private long id;
    private long productorder_id;
    /**
     * Boxed, so a line without a packing unit or business case type holds null rather than 0.
     */
    private Long packingunit_id;
    private Long businesscasetype_id;
    private String productname;
    /**
     * quantity is primitive, so it is never null and defaults to 0, while tare is boxed and stays
     * null until set.
     */
    private double quantity;
    private Double tare;
    /**
     * price is a primitive double that defaults to 0, while unitprice and vat are boxed and may be
     * null, so readers must check them before unboxing.
     */
    private double price;
    private Double unitprice;
    private Double vat;
    /**
     * Has a getter only; nothing in this class assigns it.
     */
    private Double roundingvalue;
    private String discountText;
    /**
     * The discount text, percentage and value are each nullable and set independently; nothing
     * here keeps them consistent with price.
     */
    private Double discountPercentage;
    private Double discountvalue;
    private Long offer_id;
    private Double piececountforweighing;
    /**
     * These Packingunit objects are held by reference next to packingunit_id; the setters store
     * the given instances, and nothing here ties them to that id.
     */
    private Packingunit inventoryPackingunit;
    private Packingunit calculationPackingunit;
    /**
     * A rounding line, like a canceled or canceling line, is left out of
     * Productorder.getNotCanceledItemCount, so setting any of these flags can make an order count
     * as empty.
     */
    private boolean roundingItem;
    /**
     * frompreorder and preorderitem_id are set separately, and a true flag with a null id is not
     * prevented here.
     */
    private boolean frompreorder;
    private Long preorderitem_id;
    /**
     * The getter for is_canceled keeps the field's own name, while the canceling flag's getter is
     * isIs_cancelingitem, so callers must use these exact names.
     */
    private boolean is_canceled;
    private boolean is_cancelingitem;
    private Long selfpicker_id;
    private String vouchercode;
    /**
     * Productorder.hasItemsWithVoucherids needs a non-null voucherid together with a non-null
     * voucherOrigin equal to its argument, on a line that is not canceled.
     */
    private String voucherid;
    private Integer voucherOrigin;
    /**
     * A plain flag with no effect inside this class.
     */
    private boolean belongsToVoucher;

    public long getId() {
        return id;
    }

    public void setProductorder_id(long productorder_id) {
        this.productorder_id = productorder_id;
    }

    public Long getPackingunit_id() {
        return packingunit_id;
    }

    public void setPackingunit_id(Long packingunit_id) {
        this.packingunit_id = packingunit_id;
    }

    public Long getBusinesscasetype_id() {
        return businesscasetype_id;
    }

    public void setBusinesscasetype_id(Long businesscasetype_id) {
        this.businesscasetype_id = businesscasetype_id;
    }

    public String getProductname() {
        return productname;
    }

    public void setProductname(String productname) {
        this.productname = productname;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public Double getTare() {
        return tare;
    }

    public void setTare(Double tare) {
        this.tare = tare;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public Double getUnitprice() {
        return unitprice;
    }

    public void setUnitprice(Double unitprice) {
        this.unitprice = unitprice;
    }

    public Double getVat() {
        return vat;
    }

    public void setVat(Double vat) {
        this.vat = vat;
    }

    public Double getRoundingvalue() {
        return roundingvalue;
    }

    public String getDiscountText() {
        return discountText;
    }

    public void setDiscountText(String discountText) {
        this.discountText = discountText;
    }

    public Double getDiscountPercentage() {
        return discountPercentage;
    }

    public void setDiscountPercentage(Double discountPercentage) {
        this.discountPercentage = discountPercentage;
    }

    public Double getDiscountvalue() {
        return discountvalue;
    }

    public void setDiscountvalue(Double discountvalue) {
        this.discountvalue = discountvalue;
    }

    public Long getOffer_id() {
        return offer_id;
    }

    public void setOffer_id(Long offer_id) {
        this.offer_id = offer_id;
    }

    public Double getPiececountforweighing() {
        return piececountforweighing;
    }

    public void setPiececountforweighing(Double piececountforweighing) {
        this.piececountforweighing = piececountforweighing;
    }

    public Packingunit getInventoryPackingunit() {
        return inventoryPackingunit;
    }

    public void setInventoryPackingunit(Packingunit inventoryPackingunit) {
        this.inventoryPackingunit = inventoryPackingunit;
    }

    public Packingunit getCalculationPackingunit() {
        return calculationPackingunit;
    }

    public void setCalculationPackingunit(Packingunit calculationPackingunit) {
        this.calculationPackingunit = calculationPackingunit;
    }

    public boolean isRoundingItem() {
        return roundingItem;
    }

    public void setRoundingItem(boolean roundingItem) {
        this.roundingItem = roundingItem;
    }

    public boolean isFrompreorder() {
        return frompreorder;
    }

    public void setFrompreorder(boolean frompreorder) {
        this.frompreorder = frompreorder;
    }

    public Long getPreorderitem_id() {
        return preorderitem_id;
    }

    public void setPreorderitem_id(Long preorderitem_id) {
        this.preorderitem_id = preorderitem_id;
    }

    public boolean is_canceled() {
        return is_canceled;
    }

    public void setIs_canceled(boolean is_canceled) {
        this.is_canceled = is_canceled;
    }

    public boolean isIs_cancelingitem() {
        return is_cancelingitem;
    }

    public void setIs_cancelingitem(boolean is_cancelingitem) {
        this.is_cancelingitem = is_cancelingitem;
    }

    public Long getSelfpicker_id() {
        return selfpicker_id;
    }

    public void setSelfpicker_id(Long selfpicker_id) {
        this.selfpicker_id = selfpicker_id;
    }

    public String getVouchercode() {
        return vouchercode;
    }

    public void setVouchercode(String vouchercode) {
        this.vouchercode = vouchercode;
    }

    public String getVoucherid() {
        return voucherid;
    }

    public void setVoucherid(String voucherid) {
        this.voucherid = voucherid;
    }

    public Integer getVoucherOrigin() {
        return voucherOrigin;
    }

    public void setVoucherOrigin(Integer voucherOrigin) {
        this.voucherOrigin = voucherOrigin;
    }

    public boolean isBelongsToVoucher() {
        return belongsToVoucher;
    }

    public void setBelongsToVoucher(boolean belongsToVoucher) {
        this.belongsToVoucher = belongsToVoucher;
    }

    /** The VAT contained in the line's amount. */
    private Double vatamount;

    /**
     * Nullable, so callers must check it before unboxing; nothing here derives it from price and
     * vat.
     */
    public Double getVatamount() {
        return vatamount;
    }

    public void setVatamount(Double vatamount) {
        this.vatamount = vatamount;
    }
}
