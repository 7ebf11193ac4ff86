package com.obtevia.enigma;

/**
 * A model that can be bought: its maker, its model and the item code of the purchase.
 */
public class PurchaseList {
    /**
     * All three are set only by the constructor, and nothing here checks them for null.
     */
    public String maker;
    public String model;
    public String itemCode;

    public PurchaseList(String maker, String model, String itemCode) {
        this.maker = maker;
        this.model = model;
        this.itemCode = itemCode;
    }
}
