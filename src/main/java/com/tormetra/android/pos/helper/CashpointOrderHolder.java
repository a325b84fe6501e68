/*
 * Process-wide holder, created on first use, for the order being rung up, the active user and a
 * pending product view group item id, shared by every caller of getInstance.
 */
package com.tormetra.android.pos.helper;

import com.tormetra.base.pojo.Productorder;

/** Holds the cash register's active order and user. */
public class CashpointOrderHolder {

    private static CashpointOrderHolder INSTANCE;

    private Productorder productorder;
    /**
     * 0 until a user is set.
     */
    private long activeUserId;
    private Long pendingNewProductviewgroupitemId;

    /**
     * synchronized so that concurrent first calls share one instance.
     */
    public static synchronized CashpointOrderHolder getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CashpointOrderHolder();
        }
        return INSTANCE;
    }

    public Productorder getProductorder() {
        return productorder;
    }

    public void setProductorder(Productorder productorder) {
        this.productorder = productorder;
    }

    /** True while no sale with lines is open. */
    public boolean isEmtpy() {
        // A null order counts as empty without calling into it.
        return productorder == null || productorder.isEmpty();
    }

    public long getActiveUserId() {
        return activeUserId;
    }

    public void setActiveUserId(long activeUserId) {
        this.activeUserId = activeUserId;
    }

    public Long getPendingNewProductviewgroupitemId() {
        return pendingNewProductviewgroupitemId;
    }

    public void setPendingNewProductviewgroupitemId(Long productviewgroupitemId) {
        this.pendingNewProductviewgroupitemId = productviewgroupitemId;
    }
}
