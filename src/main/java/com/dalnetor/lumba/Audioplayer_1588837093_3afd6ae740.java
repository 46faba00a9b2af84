/*
 * Ties a player activity to Audioplayer_1588837093_3afd6ae740_PlaylistManager and holds the six
 * strings the track-info dialog works with. Load intents and the current playlist pass straight
 * through to that manager's static methods. getTrackInfo and setTrackInfo move the fields as one
 * six-element array in a fixed order: title, artist, album, genre, comment, source. After a
 * lookup, LookupListener hands showLookupResult three callbacks bound to this activity and the
 * item: ShowTrackInfo and ShowTrackWithoutTags refill the fields, set editingTrackInfo and reopen
 * DIALOG_TRACK_INFO, while ShowLookupFailure only removes DIALOG_LOOKUP and shows a toast.
 */
package com.dalnetor.lumba;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player paired with Audioplayer_1588837093_3afd6ae740_PlaylistManager. Its nested callbacks
 * fill the fields below.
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

    /**
     * The manager class and its prefix both come from the same manager, so PlayerActivity receives
     * a matching pair.
     */
    public Audioplayer_1588837093_3afd6ae740() {
        super(Audioplayer_1588837093_3afd6ae740_PlaylistManager.class,
                Audioplayer_1588837093_3afd6ae740_PlaylistManager.getPrefix());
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
        return new LookupListener(this, item);
    }

    @Override
    protected String[] getTrackInfo() {
        // The order here is the only contract with setTrackInfo's indexes: for example, the genre
        // sits at index 3 in both methods.
        return new String[] {editTitle, editArtist, editAlbum,
                editGenre, editComment, editSource};
    }

    @Override
    protected void setTrackInfo(String[] info) {
        // Needs at least six entries; with fewer, the first missing index throws
        // ArrayIndexOutOfBoundsException and the fields assigned before it keep their new values.
        editTitle = info[0];
        editArtist = info[1];
        editAlbum = info[2];
        editGenre = info[3];
        editComment = info[4];
        editSource = info[5];
    }

    @Override
    protected void onTrackInfoClosed() {
        // Only the flag is reset; the six strings keep their values until the next fill overwrites
        // them.
        editingTrackInfo = false;
    }

    /**
     * Ties a lookup to the AudioItem it was started for, so the result reaches the outer instance
     * together with that item.
     */
    static final class LookupListener
            implements TrackLookup.TrackLookupListener {

        /**
         * A strong reference, so the activity stays reachable for as long as the lookup keeps this
         * listener.
         */
        final Audioplayer_1588837093_3afd6ae740 audioplayer;
        final AudioItem item;

        LookupListener(final Audioplayer_1588837093_3afd6ae740 audioplayer, final AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        @Override
        public final void onResult(TrackLookupResult result) {
            // New callbacks are built for each result, each bound to this listener's item, so
            // every fill uses the item the lookup was started for.
            this.audioplayer.showLookupResult(result,
                    new ShowTrackInfo(this.audioplayer, this.item),
                    new ShowTrackWithoutTags(this.audioplayer, this.item),
                    new ShowLookupFailure(this.audioplayer));
        }

        @Override
        public final void onError(String message, int code) {
            // Only these result codes keep the message.
            if (code == TrackLookup.ERROR_UNREADABLE || code == TrackLookup.ERROR_NO_SOURCE) {
                // Any other result code leaves the stored lookupMessage unchanged.
                this.audioplayer.lookupMessage = message;
            }
        }
    }

    static final class ShowTrackInfo
            implements TrackInfoCallback {

        final Audioplayer_1588837093_3afd6ae740 audioplayer;
        final AudioItem item;

        ShowTrackInfo(final Audioplayer_1588837093_3afd6ae740 audioplayer, final AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo result) {
            // Removing DIALOG_TRACK_INFO before showDialog below makes the activity build it
            // again, so it shows the new field values rather than an earlier instance.
            this.audioplayer.removeDialog(DIALOG_LOOKUP);
            this.audioplayer.removeDialog(DIALOG_TRACK_INFO);
            this.audioplayer.editTitle = this.item.title;
            // A null result still opens the dialog; the three tag fields fall back to empty
            // strings instead of null.
            if (result != null) {
                this.audioplayer.editArtist = result.artist;
                this.audioplayer.editAlbum = result.album;
                this.audioplayer.editGenre = result.genre;
            }
            else {
                this.audioplayer.editArtist = "";
                this.audioplayer.editAlbum = "";
                this.audioplayer.editGenre = "";
            }

            // The comment is always cleared, even when a result was found.
            this.audioplayer.editComment = "";
            this.audioplayer.editSource = this.item.source;
            // Runs only after all six fields hold their final values.
            this.audioplayer.emptyNullTrackInfo();
            this.audioplayer.editingTrackInfo = true;
            // A successful fill wipes any message an earlier onError stored.
            this.audioplayer.lookupMessage = null;
            this.audioplayer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Used when there is no tag data: title and source come from the item, and the other four
     * fields are set empty.
     */
    static final class ShowTrackWithoutTags
            implements Runnable {

        final Audioplayer_1588837093_3afd6ae740 audioplayer;
        final AudioItem item;

        ShowTrackWithoutTags(final Audioplayer_1588837093_3afd6ae740 audioplayer, final AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        @Override
        public final void run() {
            this.audioplayer.removeDialog(DIALOG_LOOKUP);
            this.audioplayer.removeDialog(DIALOG_TRACK_INFO);
            // Cleared before the fields are filled, unlike ShowTrackInfo; nothing in between reads
            // it, so the end state is the same.
            this.audioplayer.lookupMessage = null;
            this.audioplayer.editTitle = this.item.title;
            this.audioplayer.editArtist = "";
            this.audioplayer.editAlbum = "";
            this.audioplayer.editGenre = "";
            this.audioplayer.editComment = "";
            this.audioplayer.editSource = this.item.source;
            this.audioplayer.emptyNullTrackInfo();
            this.audioplayer.editingTrackInfo = true;
            this.audioplayer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Leaves the fields, editingTrackInfo and lookupMessage as they were.
     */
    static final class ShowLookupFailure
            implements Runnable {

        final Audioplayer_1588837093_3afd6ae740 audioplayer;

        ShowLookupFailure(final Audioplayer_1588837093_3afd6ae740 audioplayer) {
            this.audioplayer = audioplayer;
        }

        @Override
        public final void run() {
            this.audioplayer.removeDialog(DIALOG_LOOKUP);
            Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
