/*
 * Holds a city's id, name and postal code.
 */
package com.app.model;

/**
 * A city of a province.
 */
public class City {

    private int id;
    private String name;
    /**
     * An int here, while ShippingAddress keeps postalCode as a String, so copying one into the
     * other needs a conversion, and the int form drops leading zeros.
     */
    private int postalCode;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPostalCode(int postalCode) {
        this.postalCode = postalCode;
    }
}
