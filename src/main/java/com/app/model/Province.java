/*
 * Holds one province with its id, name and the list of its City objects.
 */
package com.app.model;

import java.util.ArrayList;

/**
 * A province with its cities.
 */
public class Province {

    private int id;
    private String name;
    /**
     * getCities returns the list itself, not a copy, and it is null until setCities runs.
     */
    private ArrayList<City> cities;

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

    public ArrayList<City> getCities() {
        return cities;
    }

    public void setCities(ArrayList<City> cities) {
        this.cities = cities;
    }
}
