/*
 * A plain holder for one chat message, filled through setters. Of its values, only the direction,
 * the text and the full photo URL can be read back. Every field except the date starts with a
 * non-null default.
 */
package com.evmedex.streetbee.data;

import java.util.Date;

/**
 * One message of a dispute chat. The photo URLs are empty strings when no photo is attached.
 */
public class Message {

    private boolean incoming = false;
    /**
     * Null until setDate is called, since no default is given.
     */
    private Date date;
    private String text = "";
    /**
     * Stays 0 until setOrder assigns a position.
     */
    private int order = 0;
    private String photoThumbUrl = "";
    private String photoUrl = "";

    public Message() {
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setPhotoThumbUrl(String photoThumbUrl) {
        this.photoThumbUrl = photoThumbUrl;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }
}
