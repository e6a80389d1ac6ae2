package com.talnerix.lagu.didikempot.lengkap;

/**
 * One track of a playlist: the URL it plays from and the text shown for it.
 */
public class AudioItem {
    public String location;
    public String title;
    public String description;
    public String type;

    public AudioItem(String location, String title, String description, String type) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
