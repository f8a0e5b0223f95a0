/*
 * Holds one notification with its id, title, message, date and two flags, read and security, each
 * set one at a time.
 */
package com.app.model;

/**
 * One notification of the account.
 */
public class NotificationItem {

    private int id;
    private String title;
    private String message;
    private String date;
    /**
     * Both flags start false. setRead only changes this object's field, so marking an item read
     * here does not by itself reach anywhere else.
     */
    private boolean read;
    private boolean security;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isSecurity() {
        return security;
    }

    public void setSecurity(boolean security) {
        this.security = security;
    }
}
