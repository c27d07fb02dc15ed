package com.lanvilia.alone.pay;

/**
 * One product on sale: the id the purchase is made with, and the title and price a row shows.
 */
public final class CgSkuDetail {
    private final String skuId;
    private final String title;
    private final String price;

    public CgSkuDetail(String skuId, String title, String price) {
        this.skuId = skuId;
        this.title = title;
        this.price = price;
    }

    public String getSkuId() {
        return skuId;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
