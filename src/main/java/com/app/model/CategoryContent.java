package com.app.model;

/**
 * One entry of a home section's "contents".
 */
public class CategoryContent {

    private String id;
    private String title;
    private String icon;
    private String link;

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
