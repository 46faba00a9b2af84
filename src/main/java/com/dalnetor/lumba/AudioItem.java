package com.dalnetor.lumba;

/**
 * One track of a playlist: what it is called, what it is about, where it is read from and of what
 * type it is.
 */
public class AudioItem {
    public String title;
    public String description;
    /**
     * The file or URI the track is read from.
     */
    public String source;
    public String type;

    public AudioItem(String source, String title, String description, String type) {
        this.source = source;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
