/*
 * Describes one catalogue category: a String key, a name, an image and three label texts. All are
 * plain Strings, set one at a time.
 */
package com.app.model;

/**
 * A product category of the catalogue (the "products" start-up data); id is its key.
 */
public class CategoryItem {

    /**
     * Compare with equals rather than == when matching against Product.productId or
     * Transaction.productId, which are Strings as well.
     */
    private String id;
    private String name;
    private String image;
    /**
     * providerLabel, voucherLabel and customerIdLabel hold per-category label texts and stay null
     * until set.
     */
    private String providerLabel;
    private String voucherLabel;
    private String customerIdLabel;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getProviderLabel() {
        return providerLabel;
    }

    public void setProviderLabel(String providerLabel) {
        this.providerLabel = providerLabel;
    }

    public String getVoucherLabel() {
        return voucherLabel;
    }

    public void setVoucherLabel(String voucherLabel) {
        this.voucherLabel = voucherLabel;
    }

    public String getCustomerIdLabel() {
        return customerIdLabel;
    }

    public void setCustomerIdLabel(String customerIdLabel) {
        this.customerIdLabel = customerIdLabel;
    }
}
