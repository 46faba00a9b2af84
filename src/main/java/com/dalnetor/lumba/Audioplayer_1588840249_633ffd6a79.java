/*
 * Binds a player activity to Audioplayer_1588840249_633ffd6a79_PlaylistManager and keeps the six
 * strings the track-info dialog shows. Load intents and the current playlist are delegated to that
 * manager's static methods. getTrackInfo and setTrackInfo exchange the fields as a six-element
 * array ordered title, artist, album, genre, comment, location. After a lookup, LookupListener
 * gives showLookupResult three callbacks bound to this activity and the item: two refill the
 * fields and reopen DIALOG_TRACK_INFO with showingTrackInfo set, and the third removes
 * DIALOG_LOOKUP and shows a toast.
 */
package com.dalnetor.lumba;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player paired with Audioplayer_1588840249_633ffd6a79_PlaylistManager. Its nested callbacks
 * fill the fields below.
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
        // Class and action prefix are read from the same manager, so PlayerActivity gets a
        // matching pair.
        super(Audioplayer_1588840249_633ffd6a79_PlaylistManager.class,
                Audioplayer_1588840249_633ffd6a79_PlaylistManager.getActionPrefix());
    }

    @Override
    protected Intent createLoadIntent(String fileName) {
        // The manager builds the intent; this method only passes the activity along with the file
        // name.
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
        return new LookupListener(this, item);
    }

    @Override
    protected String[] getTrackInfo() {
        // Index order is the contract with setTrackInfo: for example, trackInfoLocation is index 5
        // in both methods.
        return new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum,
                trackInfoGenre, trackInfoComment, trackInfoLocation};
    }

    @Override
    protected void setTrackInfo(String[] info) {
        // Requires six or more entries; with fewer, the assignment at the first missing index
        // throws and the fields before it keep their new values.
        trackInfoTitle = info[0];
        trackInfoArtist = info[1];
        trackInfoAlbum = info[2];
        trackInfoGenre = info[3];
        trackInfoComment = info[4];
        trackInfoLocation = info[5];
    }

    @Override
    protected void onTrackInfoClosed() {
        // Only the flag is reset; the six strings keep their last values until the next fill.
        showingTrackInfo = false;
    }

    /**
     * Ties one lookup to the AudioItem it was started for, so the result and the item reach the
     * activity together.
     */
    static final class LookupListener implements TrackLookup.TrackLookupListener {
        /**
         * Strong reference to the activity; it stays reachable while the lookup holds this
         * listener.
         */
        final Audioplayer_1588840249_633ffd6a79 audioplayer;
        final AudioItem item;

        LookupListener(
                Audioplayer_1588840249_633ffd6a79 outer, AudioItem audioItem) {
            this.audioplayer = outer;
            this.item = audioItem;
        }

        @Override
        public final void onResult(TrackLookupResult result) {
            // Fresh callbacks are built for each result and carry this listener's item, so each
            // fill uses the item the lookup was started for.
            this.audioplayer.showLookupResult(result,
                    new ShowTrackInfo(this.audioplayer, this.item),
                    new ShowTrackWithoutTags(this.audioplayer, this.item),
                    new ShowLookupFailure(this.audioplayer));
        }

        @Override
        public final void onError(String message, int code) {
            // Only codes -3 and -1 keep the message. Other error codes are ignored.
            if (code == TrackLookup.ERROR_UNREADABLE || code == TrackLookup.ERROR_NO_SOURCE) {
                // Overwrites any earlier message; a later successful fill sets it back to null.
                this.audioplayer.trackInfoError = message;
            }
        }
    }

    static final class ShowTrackInfo implements
            TrackInfoCallback {
        final Audioplayer_1588840249_633ffd6a79 audioplayer;
        final AudioItem item;

        ShowTrackInfo(
                Audioplayer_1588840249_633ffd6a79 outer, AudioItem audioItem) {
            this.audioplayer = outer;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            // Dialog 3 is removed before dialog 2 is shown. A null result still opens the dialog, with
            // artist, album and genre left empty.
            this.audioplayer.removeDialog(DIALOG_LOOKUP);
            // Removing DIALOG_TRACK_INFO before showDialog makes the activity create it again, so
            // the new field values are shown instead of an earlier dialog.
            this.audioplayer.removeDialog(DIALOG_TRACK_INFO);
            this.audioplayer.trackInfoTitle = this.item.title;
            if (trackinfo != null) {
                this.audioplayer.trackInfoArtist = trackinfo.artist;
                this.audioplayer.trackInfoAlbum = trackinfo.album;
                this.audioplayer.trackInfoGenre = trackinfo.genre;
            } else {
                this.audioplayer.trackInfoArtist = "";
                this.audioplayer.trackInfoAlbum = "";
                this.audioplayer.trackInfoGenre = "";
            }
            // The comment field is always cleared, whether or not track info arrived.
            this.audioplayer.trackInfoComment = "";
            this.audioplayer.trackInfoLocation = this.item.source;
            // Runs once all six fields hold their final values.
            this.audioplayer.emptyNullTrackInfo();
            this.audioplayer.showingTrackInfo = true;
            // Cleared after the flag is set, so a success wipes any message an earlier onError
            // stored.
            this.audioplayer.trackInfoError = null;
            this.audioplayer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class ShowTrackWithoutTags implements Runnable {
        final Audioplayer_1588840249_633ffd6a79 audioplayer;
        final AudioItem item;

        ShowTrackWithoutTags(
                Audioplayer_1588840249_633ffd6a79 outer, AudioItem audioItem) {
            this.audioplayer = outer;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // This fills the same fields as the track-info callback but with no lookup data.
            // The lookup error is cleared here before the fields are set.
            this.audioplayer.removeDialog(DIALOG_LOOKUP);
            this.audioplayer.removeDialog(DIALOG_TRACK_INFO);
            this.audioplayer.trackInfoError = null;
            this.audioplayer.trackInfoTitle = this.item.title;
            this.audioplayer.trackInfoArtist = "";
            this.audioplayer.trackInfoAlbum = "";
            this.audioplayer.trackInfoGenre = "";
            this.audioplayer.trackInfoComment = "";
            // Location is still the item's source even though no tags were read.
            this.audioplayer.trackInfoLocation = this.item.source;
            this.audioplayer.emptyNullTrackInfo();
            this.audioplayer.showingTrackInfo = true;
            // Dialog 2 is shown only after every field has been set.
            this.audioplayer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * On failure the six fields, showingTrackInfo and trackInfoError are left as they were; only
     * DIALOG_LOOKUP is removed.
     */
    static final class ShowLookupFailure implements Runnable {
        final Audioplayer_1588840249_633ffd6a79 audioplayer;

        ShowLookupFailure(
                Audioplayer_1588840249_633ffd6a79 outer) {
            this.audioplayer = outer;
        }

        @Override
        public final void run() {
            this.audioplayer.removeDialog(DIALOG_LOOKUP);
            // A long toast with the fixed unable_to_get_track_info string; nothing here shows
            // trackInfoError.
            Toast
                    .makeText(this.audioplayer, R.string.unable_to_get_track_info,
                            Toast.LENGTH_LONG).show();
        }
    }
}
