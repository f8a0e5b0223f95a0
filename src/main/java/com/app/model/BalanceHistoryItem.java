/*
 * Holds one balance history row with its debit, credit, running balance, info text and date. All
 * five are Strings kept exactly as set, so nothing here parses or sums the amounts.
 */
package com.app.model;

/**
 * One row of the balance history.
 */
public class BalanceHistoryItem {

    /**
     * A row may carry both a debit and a credit; nothing here forces one of them to be empty.
     */
    private String debit;
    private String credit;
    private String balance;
    private String info;
    private String date;

    public String getDebit() {
        return debit;
    }

    public void setDebit(String debit) {
        this.debit = debit;
    }

    public String getCredit() {
        return credit;
    }

    public void setCredit(String credit) {
        this.credit = credit;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
