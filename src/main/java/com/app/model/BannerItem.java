/*
 * Pairs a banner image with a url. Both are plain Strings, null until set, and nothing here checks
 * their form.
 */
package com.app.model;

/**
 * One slide of the home banner carousel.
 */
public class BannerItem {

    private String image;
    private String url;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
