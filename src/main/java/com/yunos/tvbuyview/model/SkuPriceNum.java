package com.yunos.tvbuyview.model;

/**
 * Stock and purchase limit of the chosen SKU.
 */
public class SkuPriceNum {
    private long quantity;
    private long limit;

    public long getQuantity() {
        return quantity;
    }

    public long getLimit() {
        return limit;
    }
}
