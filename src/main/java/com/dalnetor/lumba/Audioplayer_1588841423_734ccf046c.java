package com.dalnetor.lumba;

import android.content.Intent;

/**
 * The player paired with Audioplayer_1588841423_734ccf046c_PlaylistManager. Its callbacks $16 to
 * $19 fill the fields below.
 */
public class Audioplayer_1588841423_734ccf046c extends PlayerActivity {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * True from when dialog 2 is shown with the fields until it closes.
     */
    boolean trackInfoShown;
    /**
     * Why the last lookup failed, kept until one succeeds.
     */
    String lookupError;

    public Audioplayer_1588841423_734ccf046c() {
        super(Audioplayer_1588841423_734ccf046c_PlaylistManager.class,
                Audioplayer_1588841423_734ccf046c_PlaylistManager.getActionPrefix());
    }

    static void access$3300(Audioplayer_1588841423_734ccf046c activity, AudioItem item,
                            TrackLookupResult result) {
        activity.showLookupResult(result,
                new Audioplayer_1588841423_734ccf046c$17(activity, item),
                new Audioplayer_1588841423_734ccf046c$18(activity, item),
                new Audioplayer_1588841423_734ccf046c$19(activity));
    }

    static void access$5100(Audioplayer_1588841423_734ccf046c activity) {
        activity.emptyNullTrackInfo();
    }

    static void access$5300(Audioplayer_1588841423_734ccf046c activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    static void access$5500(Audioplayer_1588841423_734ccf046c activity) {
        activity.lookupError = null;
    }

    @Override
    protected Intent createLoadIntent(String fileName) {
        return Audioplayer_1588841423_734ccf046c_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1588841423_734ccf046c_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588841423_734ccf046c_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected TrackLookup.TrackLookupListener createLookupListener(AudioItem item) {
        return new Audioplayer_1588841423_734ccf046c$16(this, item);
    }

    @Override
    protected String[] getTrackInfo() {
        return new String[] {infoTitle, infoArtist, infoAlbum,
                infoYear, infoComment, infoDescription};
    }

    @Override
    protected void setTrackInfo(String[] info) {
        infoTitle = info[0];
        infoArtist = info[1];
        infoAlbum = info[2];
        infoYear = info[3];
        infoComment = info[4];
        infoDescription = info[5];
    }

    /**
     * This player shows the year where the others show the genre, and the description for the
     * source.
     */
    @Override
    protected int[] getTrackInfoLabels() {
        return new int[] {R.string.track_info_title, R.string.track_info_artist,
                R.string.track_info_album, R.string.track_info_year, R.string.track_info_comment,
                R.string.track_info_description};
    }

    @Override
    protected void onTrackInfoClosed() {
        trackInfoShown = false;
    }
}
