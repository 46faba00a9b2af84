/*
 * Ties a PlayerActivity to its own playlist manager and holds the six strings the track-info
 * dialog shows. createLookupListener gives the base class a LookupListener bound to one AudioItem.
 * For each result, that listener passes showLookupResult three fresh callbacks: one fills the
 * fields from a TrackInfo, one fills them from the item alone, and one only drops the lookup
 * dialog and shows a toast. Both filling callbacks remove the lookup and track-info dialogs, set
 * all six fields, raise trackInfoPending, clear lookupError and show the track-info dialog again.
 * onTrackInfoClosed lowers the flag.
 */
package com.dalnetor.lumba;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player paired with Audioplayer_1588841059_04edf20c23_PlaylistManager. Its nested callbacks
 * fill the fields below.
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

    /**
     * The manager class and its action prefix both come from the same manager, which is what pairs
     * this player with it.
     */
    public Audioplayer_1588841059_04edf20c23() {
        super(Audioplayer_1588841059_04edf20c23_PlaylistManager.class,
                Audioplayer_1588841059_04edf20c23_PlaylistManager.getActionPrefix());
    }

    @Override
    protected Intent createLoadIntent(String fileName) {
        return Audioplayer_1588841059_04edf20c23_PlaylistManager.createLoadIntent(this, fileName);
    }

    /**
     * The playlist is read and written through static calls on the manager, not kept in a field of
     * this activity.
     */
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
        return new LookupListener(this, item);
    }

    /**
     * The order is title, artist, album, genre, comment, path. setTrackInfo reads the same
     * indexes, so the two methods must change together.
     */
    @Override
    protected String[] getTrackInfo() {
        return new String[] {trackTitle, trackArtist, trackAlbum,
                trackGenre, trackComment, trackPath};
    }

    @Override
    protected void setTrackInfo(String[] info) {
        // The array needs at least six entries, or indexing past its end throws
        // ArrayIndexOutOfBoundsException; any extra entries are ignored. Passing getTrackInfo()'s
        // result back in restores all six fields unchanged.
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

    /**
     * It is a static nested class, so it reaches the activity only through the field passed to its
     * constructor.
     */
    static final class LookupListener implements TrackLookup.TrackLookupListener {
        final Audioplayer_1588841059_04edf20c23 audioplayer;
        final AudioItem item;

        LookupListener(Audioplayer_1588841059_04edf20c23 audioplayer, AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        @Override
        public final void onResult(TrackLookupResult trackLookupResult) {
            this.audioplayer.showLookupResult(trackLookupResult,
                    new ShowTrackInfo(this.audioplayer, this.item),
                    new ShowTrackWithoutTags(this.audioplayer, this.item),
                    new ShowLookupFailure(this.audioplayer));
        }

        @Override
        public final void onError(String message, int code) {
            // Any other code is dropped, leaving lookupError and the dialogs as they were.
            if (code == TrackLookup.ERROR_UNREADABLE || code == TrackLookup.ERROR_NO_SOURCE) {
                this.audioplayer.lookupError = message;
            }
        }
    }

    static final class ShowTrackInfo implements TrackInfoCallback {
        final Audioplayer_1588841059_04edf20c23 audioplayer;
        final AudioItem item;

        ShowTrackInfo(Audioplayer_1588841059_04edf20c23 audioplayer, AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Removing a dialog, rather than dismissing it, discards the managed instance, so
            // showDialog below builds the track-info dialog afresh from the new fields.
            this.audioplayer.removeDialog(DIALOG_LOOKUP);
            this.audioplayer.removeDialog(DIALOG_TRACK_INFO);
            this.audioplayer.trackTitle = this.item.title;
            // A null TrackInfo still opens the dialog, with artist, album and genre set to empty
            // strings.
            if (trackInfo != null) {
                this.audioplayer.trackArtist = trackInfo.artist;
                this.audioplayer.trackAlbum = trackInfo.album;
                this.audioplayer.trackGenre = trackInfo.genre;
            } else {
                this.audioplayer.trackArtist = "";
                this.audioplayer.trackAlbum = "";
                this.audioplayer.trackGenre = "";
            }
            // The comment is blank here whether or not tags were found.
            this.audioplayer.trackComment = "";
            // The path line shows the item's source, not anything read from the tags.
            this.audioplayer.trackPath = this.item.source;
            // This runs only after all six fields are assigned and before the dialog is shown.
            this.audioplayer.emptyNullTrackInfo();
            // Set before the lookup error is cleared and dialog 2 is shown. ShowTrackWithoutTags clears
            // the error before the fields are filled.
            this.audioplayer.trackInfoPending = true;
            this.audioplayer.lookupError = null;
            this.audioplayer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class ShowTrackWithoutTags implements Runnable {
        final Audioplayer_1588841059_04edf20c23 audioplayer;
        final AudioItem item;

        ShowTrackWithoutTags(Audioplayer_1588841059_04edf20c23 audioplayer, AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        @Override
        public final void run() {
            this.audioplayer.removeDialog(DIALOG_LOOKUP);
            this.audioplayer.removeDialog(DIALOG_TRACK_INFO);
            this.audioplayer.lookupError = null;
            // The result matches ShowTrackInfo with a null TrackInfo: the title and path come from
            // the item, and the other four fields are empty.
            this.audioplayer.trackTitle = this.item.title;
            this.audioplayer.trackArtist = "";
            this.audioplayer.trackAlbum = "";
            this.audioplayer.trackGenre = "";
            this.audioplayer.trackComment = "";
            this.audioplayer.trackPath = this.item.source;
            this.audioplayer.emptyNullTrackInfo();
            this.audioplayer.trackInfoPending = true;
            this.audioplayer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Closes dialog 3 and shows a long toast.
     */
    static final class ShowLookupFailure implements Runnable {
        final Audioplayer_1588841059_04edf20c23 audioplayer;

        ShowLookupFailure(Audioplayer_1588841059_04edf20c23 audioplayer) {
            this.audioplayer = audioplayer;
        }

        @Override
        public final void run() {
            // Only the lookup dialog goes; the fields, trackInfoPending and lookupError keep their
            // values.
            this.audioplayer.removeDialog(DIALOG_LOOKUP);
            Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
