/*
 * Ties a PlayerActivity to its own playlist manager and holds six track-info strings: title,
 * artist, album, year, comment and description. getTrackInfoLabels supplies labels in that same
 * order. A LookupListener bound to one AudioItem hands showLookupResult three fresh callbacks for
 * each result. Two of them remove the lookup and track-info dialogs, fill the fields, raise
 * trackInfoShown, clear lookupError and show the track-info dialog; the third drops the lookup
 * dialog and shows a toast. onTrackInfoClosed lowers the flag.
 */
package com.dalnetor.lumba;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player paired with Audioplayer_1588841423_734ccf046c_PlaylistManager. Its nested callbacks
 * fill the fields below.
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

    /**
     * The manager class and its action prefix both come from the same manager, which is what pairs
     * this player with it.
     */
    public Audioplayer_1588841423_734ccf046c() {
        super(Audioplayer_1588841423_734ccf046c_PlaylistManager.class,
                Audioplayer_1588841423_734ccf046c_PlaylistManager.getActionPrefix());
    }

    @Override
    protected Intent createLoadIntent(String fileName) {
        return Audioplayer_1588841423_734ccf046c_PlaylistManager.createLoadIntent(this, fileName);
    }

    /**
     * The playlist is read and written through static calls on the manager, not kept in a field of
     * this activity.
     */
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
        return new LookupListener(this, item);
    }

    @Override
    protected String[] getTrackInfo() {
        // Index 3 is the year and index 5 the description. setTrackInfo and getTrackInfoLabels use
        // the same positions, so all three must change together.
        return new String[] {infoTitle, infoArtist, infoAlbum,
                infoYear, infoComment, infoDescription};
    }

    @Override
    protected void setTrackInfo(String[] info) {
        // The array needs at least six entries, or indexing past its end throws
        // ArrayIndexOutOfBoundsException. Passing getTrackInfo()'s result back in restores every
        // field unchanged.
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
        // There are six labels, one for each getTrackInfo slot, in the same order.
        return new int[] {R.string.track_info_title, R.string.track_info_artist,
                R.string.track_info_album, R.string.track_info_year, R.string.track_info_comment,
                R.string.track_info_description};
    }

    @Override
    protected void onTrackInfoClosed() {
        trackInfoShown = false;
    }

    /**
     * Listener bound to one AudioItem; results go to showLookupResult along with that item.
     */
    static final class LookupListener implements TrackLookup.TrackLookupListener {
        /**
         * These are set once in the constructor; it is a static nested class, so it reaches the
         * activity only through this field.
         */
        final AudioItem item;
        final Audioplayer_1588841423_734ccf046c audioplayer;

        @Override
        public final void onResult(TrackLookupResult result)
        {
            // Each result gets new callbacks, each tied to this listener's item.
            audioplayer.showLookupResult(result,
                    new ShowTrackInfo(audioplayer, item),
                    new ShowTrackWithoutTags(audioplayer, item),
                    new ShowLookupFailure(audioplayer));
        }

        @Override
        public final void onError(String message, int code)
        {
            // Any other code is dropped, leaving lookupError and the dialogs as they were.
            if (code == TrackLookup.ERROR_UNREADABLE || code == TrackLookup.ERROR_NO_SOURCE)
            {
                audioplayer.lookupError = message;
            }
        }

        LookupListener(Audioplayer_1588841423_734ccf046c audioplayer, AudioItem item)
        {
            this.audioplayer = audioplayer;
            this.item = item;
        }
    }

    static final class ShowTrackInfo implements TrackInfoCallback {
        final AudioItem item;
        final Audioplayer_1588841423_734ccf046c audioplayer;

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Removing a dialog, rather than dismissing it, discards the managed instance, so
            // showDialog below builds it afresh from the new fields.
            audioplayer.removeDialog(DIALOG_LOOKUP);
            audioplayer.removeDialog(DIALOG_TRACK_INFO);
            audioplayer.infoTitle = item.title;
            // A null TrackInfo still opens the dialog, with artist, album and year set to empty
            // strings.
            if (trackinfo != null)
            {
                audioplayer.infoArtist = trackinfo.artist;
                audioplayer.infoAlbum = trackinfo.album;
                audioplayer.infoYear = trackinfo.year;
            } else
            {
                audioplayer.infoArtist = "";
                audioplayer.infoAlbum = "";
                audioplayer.infoYear = "";
            }
            // The comment is blank here whether or not tags were found.
            audioplayer.infoComment = "";
            // The description comes from the playlist item, not from the tags; this player does
            // not fill in the source path.
            audioplayer.infoDescription = item.description;
            // This runs only after all six fields are assigned and before the dialog is shown.
            audioplayer.emptyNullTrackInfo();
            // The flag is raised before lookupError is cleared and the dialog shown, the same
            // order as in the other player.
            audioplayer.trackInfoShown = true;
            audioplayer.lookupError = null;
            audioplayer.showDialog(DIALOG_TRACK_INFO);
        }

        ShowTrackInfo(Audioplayer_1588841423_734ccf046c audioplayer, AudioItem item)
        {
            this.audioplayer = audioplayer;
            this.item = item;
        }
    }

    static final class ShowTrackWithoutTags
        implements Runnable
    {

        final AudioItem item;
        final Audioplayer_1588841423_734ccf046c audioplayer;

        @Override
        public final void run()
        {
            audioplayer.removeDialog(DIALOG_LOOKUP);
            audioplayer.removeDialog(DIALOG_TRACK_INFO);
            // Here the error is cleared before the fields are filled, while ShowTrackInfo clears
            // it after. Either way it is cleared before showDialog.
            audioplayer.lookupError = null;
            // The result matches ShowTrackInfo with a null TrackInfo: the title and description
            // come from the item, and the other four fields are empty.
            audioplayer.infoTitle = item.title;
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoYear = "";
            audioplayer.infoComment = "";
            audioplayer.infoDescription = item.description;
            audioplayer.emptyNullTrackInfo();
            audioplayer.trackInfoShown = true;
            audioplayer.showDialog(DIALOG_TRACK_INFO);
        }

        ShowTrackWithoutTags(Audioplayer_1588841423_734ccf046c audioplayer, AudioItem item)
        {
            this.audioplayer = audioplayer;
            this.item = item;
        }
    }

    static final class ShowLookupFailure
        implements Runnable
    {

        final Audioplayer_1588841423_734ccf046c audioplayer;

        @Override
        public final void run()
        {
            // Only the lookup dialog goes; the fields, trackInfoShown and lookupError keep their
            // values.
            audioplayer.removeDialog(DIALOG_LOOKUP);
            Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        ShowLookupFailure(Audioplayer_1588841423_734ccf046c audioplayer)
        {
            this.audioplayer = audioplayer;
        }
    }
}
