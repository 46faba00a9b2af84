package com.dalnetor.lumba;

import android.content.Intent;

/**
 * The player paired with Audioplayer_1588840249_633ffd6a79_PlaylistManager. Its callbacks $16 to
 * $19 fill the fields below.
 */
public class Audioplayer_1588840249_633ffd6a79 extends PlayerActivity {
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoLocation;
    /**
     * True from when dialog 2 is shown with the fields until it closes.
     */
    boolean showingTrackInfo;
    /**
     * Why the last lookup failed, kept until one succeeds.
     */
    String trackInfoError;

    public Audioplayer_1588840249_633ffd6a79() {
        super(Audioplayer_1588840249_633ffd6a79_PlaylistManager.class,
                Audioplayer_1588840249_633ffd6a79_PlaylistManager.getActionPrefix());
    }

    static void access$3300(Audioplayer_1588840249_633ffd6a79 activity, AudioItem item,
                            TrackLookupResult result) {
        activity.showLookupResult(result,
                new Audioplayer_1588840249_633ffd6a79$17(activity, item),
                new Audioplayer_1588840249_633ffd6a79$18(activity, item),
                new Audioplayer_1588840249_633ffd6a79$19(activity));
    }

    static void access$5100(Audioplayer_1588840249_633ffd6a79 activity) {
        activity.emptyNullTrackInfo();
    }

    static void access$5300(Audioplayer_1588840249_633ffd6a79 activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    static void access$5500(Audioplayer_1588840249_633ffd6a79 activity) {
        activity.trackInfoError = null;
    }

    @Override
    protected Intent createLoadIntent(String fileName) {
        return Audioplayer_1588840249_633ffd6a79_PlaylistManager.buildLoadIntent(this, fileName);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1588840249_633ffd6a79_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588840249_633ffd6a79_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected TrackLookup.TrackLookupListener createLookupListener(AudioItem item) {
        return new Audioplayer_1588840249_633ffd6a79$16(this, item);
    }

    @Override
    protected String[] getTrackInfo() {
        return new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum,
                trackInfoGenre, trackInfoComment, trackInfoLocation};
    }

    @Override
    protected void setTrackInfo(String[] info) {
        trackInfoTitle = info[0];
        trackInfoArtist = info[1];
        trackInfoAlbum = info[2];
        trackInfoGenre = info[3];
        trackInfoComment = info[4];
        trackInfoLocation = info[5];
    }

    @Override
    protected void onTrackInfoClosed() {
        showingTrackInfo = false;
    }
}
