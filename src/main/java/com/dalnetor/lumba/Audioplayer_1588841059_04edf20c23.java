package com.dalnetor.lumba;

import android.content.Intent;

/**
 * The player paired with Audioplayer_1588841059_04edf20c23_PlaylistManager. Its callbacks $16 to
 * $19 fill the fields below.
 */
public class Audioplayer_1588841059_04edf20c23 extends PlayerActivity {
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    /**
     * True from when dialog 2 is shown with the fields until it closes.
     */
    boolean trackInfoPending;
    /**
     * Why the last lookup failed, kept until one succeeds.
     */
    String lookupError;

    public Audioplayer_1588841059_04edf20c23() {
        super(Audioplayer_1588841059_04edf20c23_PlaylistManager.class,
                Audioplayer_1588841059_04edf20c23_PlaylistManager.getActionPrefix());
    }

    static void access$3300(Audioplayer_1588841059_04edf20c23 activity, AudioItem item,
                            TrackLookupResult result) {
        activity.showLookupResult(result,
                new Audioplayer_1588841059_04edf20c23$17(activity, item),
                new Audioplayer_1588841059_04edf20c23$18(activity, item),
                new Audioplayer_1588841059_04edf20c23$19(activity));
    }

    static void access$5100(Audioplayer_1588841059_04edf20c23 activity) {
        activity.emptyNullTrackInfo();
    }

    static void access$5300(Audioplayer_1588841059_04edf20c23 activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    static void access$5500(Audioplayer_1588841059_04edf20c23 activity) {
        activity.lookupError = null;
    }

    @Override
    protected Intent createLoadIntent(String fileName) {
        return Audioplayer_1588841059_04edf20c23_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1588841059_04edf20c23_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588841059_04edf20c23_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected TrackLookup.TrackLookupListener createLookupListener(AudioItem item) {
        return new Audioplayer_1588841059_04edf20c23$16(this, item);
    }

    @Override
    protected String[] getTrackInfo() {
        return new String[] {trackTitle, trackArtist, trackAlbum,
                trackGenre, trackComment, trackPath};
    }

    @Override
    protected void setTrackInfo(String[] info) {
        trackTitle = info[0];
        trackArtist = info[1];
        trackAlbum = info[2];
        trackGenre = info[3];
        trackComment = info[4];
        trackPath = info[5];
    }

    @Override
    protected void onTrackInfoClosed() {
        trackInfoPending = false;
    }
}
