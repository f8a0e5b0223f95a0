/*
 * Holds one buyer entry: name, phone, customer id and date as plain Strings, plus a flag for
 * whether the buyer is a user.
 */
package com.app.model;

/**
 * A buyer of a voucher, as listed on the product page.
 */
public class Customer {

    /**
     * The getter is isUser, following the JavaBean form for booleans. The flag is also false
     * before setUser runs.
     */
    private boolean user;
    private String name;
    private String phone;
    private String customerId;
    private String date;

    public boolean isUser() {
        return user;
    }

    public void setUser(boolean user) {
        this.user = user;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
