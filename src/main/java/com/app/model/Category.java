/*
 * Holds a blog category with its id, name, slug and post count, each set through its own setter.
 */
package com.app.model;

/**
 * A blog category.
 */
public class Category {

    /**
     * An int, whereas Post lists its categories as Strings, so comparing the two needs a
     * conversion such as String.valueOf(id).
     */
    private int id;
    private String name;
    private String slug;
    private int totalPosts;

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

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public void setTotalPosts(int totalPosts) {
        this.totalPosts = totalPosts;
    }
}
