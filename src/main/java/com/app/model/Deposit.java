/*
 * Records one deposit with its invoice, amount, payment method, status text, expiry and date, plus
 * five boolean state flags. Every field is set through its own setter. Nothing ties the flags to
 * each other or to status, so the code that fills an object decides which flags are true.
 */
package com.app.model;

/**
 * A deposit (balance top-up) and its payment state.
 */
public class Deposit {

    private int id;
    private String invoiceId;
    /**
     * amount and amountStr are set separately, so a caller updating one should update the other.
     */
    private int amount;
    private String amountStr;
    private String paymentId;
    private String paymentLogo;
    private String payment;
    private String status;
    /**
     * expiredTime is a String, so any comparison with the current time needs parsing by the
     * caller.
     */
    private String expiredTime;
    private String date;
    /**
     * The five flags start false and are independent, so several can be true at once, or none.
     * Code reading them should not assume that exactly one is set.
     */
    private boolean success;
    private boolean inProcess;
    private boolean waitingPayment;
    private boolean refund;
    private boolean expired;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getAmountStr() {
        return amountStr;
    }

    public void setAmountStr(String amountStr) {
        this.amountStr = amountStr;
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

    public String getPayment() {
        return payment;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(String expiredTime) {
        this.expiredTime = expiredTime;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setSuccess(boolean success) {
        this.success = success;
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

    public void setRefund(boolean refund) {
        this.refund = refund;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }
}
