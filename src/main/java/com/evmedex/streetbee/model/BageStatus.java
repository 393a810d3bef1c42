package com.evmedex.streetbee.model;

/**
 * A status badge of the account: its picture URL and its title.
 */
public class BageStatus {

    private String image = "";
    private String title = "";

    /**
     * Both values are stored as given, so a null replaces the empty defaults.
     */
    public BageStatus(String image, String title) {
        this.image = image;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }
}
