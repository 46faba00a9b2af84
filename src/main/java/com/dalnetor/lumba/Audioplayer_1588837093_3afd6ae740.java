package com.dalnetor.lumba;

import android.content.Intent;

/**
 * The player paired with Audioplayer_1588837093_3afd6ae740_PlaylistManager. Its callbacks $16 to
 * $19 fill the fields below.
 */
public class Audioplayer_1588837093_3afd6ae740 extends PlayerActivity {
    String editTitle;
    String editArtist;
    String editAlbum;
    String editGenre;
    String editComment;
    String editSource;
    /**
     * True from when dialog 2 is shown with the fields until it closes.
     */
    boolean editingTrackInfo;
    /**
     * Why the last lookup failed, kept until one succeeds.
     */
    String lookupMessage;

    public Audioplayer_1588837093_3afd6ae740() {
        super(Audioplayer_1588837093_3afd6ae740_PlaylistManager.class,
                Audioplayer_1588837093_3afd6ae740_PlaylistManager.getPrefix());
    }

    static void access$3300(Audioplayer_1588837093_3afd6ae740 activity, AudioItem item,
                            TrackLookupResult result) {
        activity.showLookupResult(result,
                new Audioplayer_1588837093_3afd6ae740$17(activity, item),
                new Audioplayer_1588837093_3afd6ae740$18(activity, item),
                new Audioplayer_1588837093_3afd6ae740$19(activity));
    }

    static void access$5100(Audioplayer_1588837093_3afd6ae740 activity) {
        activity.emptyNullTrackInfo();
    }

    static void access$5300(Audioplayer_1588837093_3afd6ae740 activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    static void access$5500(Audioplayer_1588837093_3afd6ae740 activity) {
        activity.lookupMessage = null;
    }

    @Override
    protected Intent createLoadIntent(String fileName) {
        return Audioplayer_1588837093_3afd6ae740_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1588837093_3afd6ae740_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588837093_3afd6ae740_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected TrackLookup.TrackLookupListener createLookupListener(AudioItem item) {
        return new Audioplayer_1588837093_3afd6ae740$16(this, item);
    }

    @Override
    protected String[] getTrackInfo() {
        return new String[] {editTitle, editArtist, editAlbum,
                editGenre, editComment, editSource};
    }

    @Override
    protected void setTrackInfo(String[] info) {
        editTitle = info[0];
        editArtist = info[1];
        editAlbum = info[2];
        editGenre = info[3];
        editComment = info[4];
        editSource = info[5];
    }

    @Override
    protected void onTrackInfoClosed() {
        editingTrackInfo = false;
    }
}
