package com.tormetra.android.pos.helper;

/** Holds the cash register's active order and user. */
public class CashpointOrderHolder {

    private static CashpointOrderHolder INSTANCE;

    private long activeUserId;
    private Long pendingNewProductviewgroupitemId;

    public static synchronized CashpointOrderHolder getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CashpointOrderHolder();
        }
        return INSTANCE;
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
