/*
 * Holds one testimonial or review: the writer's name and phone, the message, a publish flag, and
 * its time both as an int timestamp and as a date String.
 */
package com.app.model;

/**
 * A testimonial or product review; user tells whether the writer is a registered user.
 */
public class Testimonial {

    private int id;
    /**
     * The getter is isUser, following the JavaBean naming for booleans.
     */
    private boolean user;
    private String name;
    private String phone;
    /**
     * Starts false until setPublished runs.
     */
    private boolean published;
    private String message;
    /**
     * timestamp and date are set independently. The int can be ordered by plain comparison, while
     * date is text kept as given.
     */
    private int timestamp;
    private String date;

    public void setId(int id) {
        this.id = id;
    }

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

    public void setPublished(boolean published) {
        this.published = published;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
