/*
 * Loyalty record of an order, holding the card id, coins, a state id taken from the State enum and
 * the last error, with order, cashdesk and receipt links set through setters. Only id, cardid and
 * coins can be read back.
 */
package com.tormetra.base.pojo;

public class Productorderloyalty {

    private long id;
    private long productorder_id;
    private long cashdesk_id;
    private long receiptnumber;
    private String cardid;
    /**
     * Boxed, so an unknown coin count is null and not 0.
     */
    private Integer coins;
    private long state;
    private String lasterror;

    public long getId() {
        return id;
    }

    public void setProductorder_id(long productorder_id) {
        this.productorder_id = productorder_id;
    }

    public void setCashdesk_id(long cashdesk_id) {
        this.cashdesk_id = cashdesk_id;
    }

    public void setReceiptnumber(long receiptnumber) {
        this.receiptnumber = receiptnumber;
    }

    public String getCardid() {
        return cardid;
    }

    public void setCardid(String cardid) {
        this.cardid = cardid;
    }

    public Integer getCoins() {
        return coins;
    }

    public void setCoins(Integer coins) {
        this.coins = coins;
    }

    public void setState(long state) {
        this.state = state;
    }

    public void setLasterror(String lasterror) {
        this.lasterror = lasterror;
    }

    /**
     * Maps each state to the id that setState stores: COLLECT_DONE is 1, COLLECT_NEEDED is 2 and
     * MISSED is 3.
     */
    public enum State {
        COLLECT_DONE(1), COLLECT_NEEDED(2), MISSED(3);

        private final long id;

        State(long id) {
            this.id = id;
        }

        public long getId() {
            return id;
        }
    }

}
