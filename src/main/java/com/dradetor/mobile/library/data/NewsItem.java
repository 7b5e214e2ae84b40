/*
 * Carries one article's title, date text, address and message from whoever fills it to whoever
 * reads it; all four stay null until set, and none is checked or parsed.
 */
package com.dradetor.mobile.library.data;

/**
 * One news or health article: title, date, address and an optional message.
 */
public class NewsItem {
    private String title;
    private String urlString;
    private String dateString;
    /**
     * May stay null; nothing here fills it in.
     */
    private String message;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrlString() {
        return urlString;
    }

    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }

    public String getDateString() {
        return dateString;
    }

    public void setDateString(String dateString) {
        this.dateString = dateString;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
