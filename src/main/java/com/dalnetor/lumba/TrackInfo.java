package com.dalnetor.lumba;

/**
 * The tags of a track that the players show besides its own title and source.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String genre;
    public String year;

    public TrackInfo(String artist, String album, String genre, String year) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }
}
