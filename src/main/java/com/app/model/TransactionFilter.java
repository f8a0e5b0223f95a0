/*
 * Holds the search criteria of the transaction history as five strings. Each setter turns null
 * into the empty string, so every getter returns a non-null value. An unset criterion is therefore
 * always the empty string, never null.
 */
package com.app.model;

/**
 * Search filter of the transaction history; "" means no filter. key is a product category key.
 */
public class TransactionFilter {

    private String key = "";
    private String name = "";
    private String sid = "";
    private String fromDate = "";
    private String toDate = "";

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        // Callers can pass null straight from a form; the field stays non-null for later
        // comparisons.
        this.key = key == null ? "" : key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid == null ? "" : sid;
    }

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate == null ? "" : fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate == null ? "" : toDate;
    }
}
