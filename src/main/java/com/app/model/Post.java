/*
 * Holds one blog post with its text, author, thumbnail, category list, comment count and date;
 * each field is set through its own setter.
 */
package com.app.model;

import java.util.ArrayList;

/**
 * A blog post; categories holds the ids of its categories.
 */
public class Post {

    private int id;
    private String title;
    /**
     * content is stored as given; nothing here strips or renders markup.
     */
    private String content;
    private String slug;
    private String author;
    private String thumbnail;
    /**
     * getCategories returns the list itself, not a copy, so edits through it change the post. The
     * list is null until setCategories runs, so check it before iterating.
     */
    private ArrayList<String> categories;
    /**
     * totalComments starts at 0 and is only a stored count; it is not derived from any comment
     * list here.
     */
    private int totalComments;
    private String date;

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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public ArrayList<String> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<String> categories) {
        this.categories = categories;
    }

    public int getTotalComments() {
        return totalComments;
    }

    public void setTotalComments(int totalComments) {
        this.totalComments = totalComments;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
