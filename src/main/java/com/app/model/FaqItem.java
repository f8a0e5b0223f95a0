/*
 * Holds one FAQ entry: an id, a title and its content text, each set through a setter. Content is
 * kept as given, with no formatting applied here.
 */
package com.app.model;

/**
 * One question (title) and its answer (content).
 */
public class FaqItem {

    private int id;
    private String title;
    private String content;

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
}
