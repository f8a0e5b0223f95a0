/*
 * Describes one voucher with its price, shipping, weight and quantity bounds, plus the category
 * key and provider it belongs to. It is Serializable so it can travel whole. Every field is a
 * primitive or a String, so serialization needs nothing more. Fields are set one at a time, and
 * nothing checks them against each other.
 */
package com.app.model;

import java.io.Serializable;

/**
 * A voucher (product item). productId is the key of its category; travels in the
 * "productModel" extra.
 */
public class Product implements Serializable {

    private int id;
    private String code;
    private String name;
    private String imageThumbnail;
    /**
     * price and priceStr are set separately; changing one leaves the other as it was.
     */
    private int price;
    private String priceStr;
    private int shipping;
    private String shippingFrom;
    private int weight;
    /**
     * minQty and maxQty start at 0, and nothing here keeps minQty at most maxQty. If both were
     * left at 0, a check such as minQty <= q && q <= maxQty would reject every q above 0; with q =
     * 1, 1 <= 0 is false.
     */
    private int minQty;
    private int maxQty;
    /**
     * Compare with equals; Transaction.productId is a String as well.
     */
    private String productId;
    private int providerId;
    private String providerName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageThumbnail() {
        return imageThumbnail;
    }

    public void setImageThumbnail(String imageThumbnail) {
        this.imageThumbnail = imageThumbnail;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getPriceStr() {
        return priceStr;
    }

    public void setPriceStr(String priceStr) {
        this.priceStr = priceStr;
    }

    public int getShipping() {
        return shipping;
    }

    public void setShipping(int shipping) {
        this.shipping = shipping;
    }

    public void setShippingFrom(String shippingFrom) {
        this.shippingFrom = shippingFrom;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getMinQty() {
        return minQty;
    }

    public void setMinQty(int minQty) {
        this.minQty = minQty;
    }

    public int getMaxQty() {
        return maxQty;
    }

    public void setMaxQty(int maxQty) {
        this.maxQty = maxQty;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getProviderId() {
        return providerId;
    }

    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }
}
