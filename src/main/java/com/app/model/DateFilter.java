package com.app.model;

/**
 * From/to dates of the balance history filter; "" means no filter.
 */
public class DateFilter {

    private String fromDate = "";
    private String toDate = "";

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
