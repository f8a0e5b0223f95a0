/*
 * Gathers everything about one order: product, provider and voucher, payment method, customer
 * details, amounts, status text and flags, and shipping with a sender address, a receiver address
 * and a courier. It is Serializable, and its object fields, ShippingAddress and Courier, are
 * Serializable too, so the whole graph serializes. A new object field of a non-Serializable type
 * would make serialization fail with NotSerializableException. All fields are set one at a time,
 * and none is derived from another.
 */
package com.app.model;

import java.io.Serializable;

/**
 * A transaction (order) with its payment, state and shipping; travels in the "transaction"
 * extra. productId is the key of its product category.
 */
public class Transaction implements Serializable {

    /**
     * Numbers start at 0, booleans at false, and Strings or objects at null until set.
     */
    private int id;
    private String image;
    private String productId;
    private String productName;
    private int providerId;
    private String providerName;
    private int voucherId;
    private String voucherName;
    /**
     * weight is a String here, although Product.weight is an int, so copying a product's weight
     * across needs String.valueOf.
     */
    private String weight;
    private String paymentId;
    private String paymentLogo;
    private String paymentName;
    private String customerId;
    private String phone;
    /**
     * quantity is an int, while originalAmount and priceStr are Strings. Nothing here multiplies
     * or formats them, so any total is whatever the caller stored.
     */
    private int quantity;
    private String originalAmount;
    private String priceStr;
    private String date;
    /**
     * status is text set independently of the boolean state flags below, so the two can disagree
     * if a caller sets only one.
     */
    private String status;
    private String sn;
    private String statusInfo;
    /**
     * expiredTime is a String, so comparing it with the clock needs parsing by the caller.
     */
    private String expiredTime;
    /**
     * The six flags start false and are independent, so none, one or several may be true. A reader
     * checking them in sequence should pick an order and not assume exactly one is set.
     */
    private boolean success;
    private boolean inProcess;
    private boolean waitingPayment;
    private boolean refund;
    private boolean expired;
    private boolean canceled;
    /**
     * shippingFrom, shippingTo and courier are null until set, so callers should check them before
     * reading their fields.
     */
    private ShippingAddress shippingFrom;
    private ShippingAddress shippingTo;
    private Courier courier;
    /**
     * awbNumber and deliveryStatus are plain Strings, null until set, and kept apart from the
     * courier object.
     */
    private String awbNumber;
    private String deliveryStatus;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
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

    public int getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(int voucherId) {
        this.voucherId = voucherId;
    }

    public String getVoucherName() {
        return voucherName;
    }

    public void setVoucherName(String voucherName) {
        this.voucherName = voucherName;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getPaymentLogo() {
        return paymentLogo;
    }

    public void setPaymentLogo(String paymentLogo) {
        this.paymentLogo = paymentLogo;
    }

    public String getPaymentName() {
        return paymentName;
    }

    public void setPaymentName(String paymentName) {
        this.paymentName = paymentName;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getOriginalAmount() {
        return originalAmount;
    }

    public void setOriginalAmount(String originalAmount) {
        this.originalAmount = originalAmount;
    }

    public String getPriceStr() {
        return priceStr;
    }

    public void setPriceStr(String priceStr) {
        this.priceStr = priceStr;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getStatusInfo() {
        return statusInfo;
    }

    public void setStatusInfo(String statusInfo) {
        this.statusInfo = statusInfo;
    }

    public String getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(String expiredTime) {
        this.expiredTime = expiredTime;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isInProcess() {
        return inProcess;
    }

    public void setInProcess(boolean inProcess) {
        this.inProcess = inProcess;
    }

    public boolean isWaitingPayment() {
        return waitingPayment;
    }

    public void setWaitingPayment(boolean waitingPayment) {
        this.waitingPayment = waitingPayment;
    }

    public boolean isRefund() {
        return refund;
    }

    public void setRefund(boolean refund) {
        this.refund = refund;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    /**
     * Returns the embedded object itself, not a copy, so edits made through it change this
     * transaction.
     */
    public ShippingAddress getShippingFrom() {
        return shippingFrom;
    }

    public void setShippingFrom(ShippingAddress shippingFrom) {
        this.shippingFrom = shippingFrom;
    }

    public ShippingAddress getShippingTo() {
        return shippingTo;
    }

    public void setShippingTo(ShippingAddress shippingTo) {
        this.shippingTo = shippingTo;
    }

    public Courier getCourier() {
        return courier;
    }

    public void setCourier(Courier courier) {
        this.courier = courier;
    }

    public String getAwbNumber() {
        return awbNumber;
    }

    public void setAwbNumber(String awbNumber) {
        this.awbNumber = awbNumber;
    }

    public String getDeliveryStatus() {
        return deliveryStatus;
    }

    public void setDeliveryStatus(String deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }
}
