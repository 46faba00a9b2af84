package com.dalnetor.lumba;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the four players share: a grid of the playlist's track titles, filled through the player's
 * own PlaylistManager, and the track info that tapping a track looks up and shows for editing.
 * Each player keeps the track info fields that its nested lookup callbacks fill.
 */
public abstract class PlayerActivity extends Activity {
    /**
     * Shows the track info fields for editing.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Shown while a track is looked up.
     */
    static final int DIALOG_LOOKUP = 3;
    /**
     * The saved playlist, in the app's own files.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    /**
     * The extras are named alike in every PlaylistManager, unlike their actions and broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.dalnetor.lumba.PlaylistManager.";
    private static final int[] TRACK_INFO_LABELS = {R.string.track_info_title,
            R.string.track_info_artist, R.string.track_info_album, R.string.track_info_genre,
            R.string.track_info_comment, R.string.track_info_source};

    private final Class<? extends Service> playlistManager;
    /**
     * Begins the playlist manager's action and broadcast names.
     */
    private final String prefix;
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPlaylistBroadcast(intent.getAction());
        }
    };

    protected PlayerActivity(Class<? extends Service> playlistManager, String prefix) {
        this.playlistManager = playlistManager;
        this.prefix = prefix;
    }

    /**
     * The playlist manager's request to load the playlist saved in the file.
     */
    protected abstract Intent createLoadIntent(String fileName);

    protected abstract Playlist getCurrentPlaylist();

    protected abstract void setCurrentPlaylist(Playlist playlist);

    protected abstract TrackLookup.TrackLookupListener createLookupListener(AudioItem item);

    /**
     * The track info fields in the order of the dialog's labels.
     */
    protected abstract String[] getTrackInfo();

    protected abstract void setTrackInfo(String[] info);

    /**
     * Called when the track info dialog closes.
     */
    protected abstract void onTrackInfoClosed();

    /**
     * The labels of the track info fields: title, artist, album, genre, comment and source.
     */
    protected int[] getTrackInfoLabels() {
        return TRACK_INFO_LABELS;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        RecyclerView grid = findViewById(R.id.track_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);
        IntentFilter filter = new IntentFilter();
        filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        // The managers send every broadcast in this category, and a filter without it matches none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Without a saved playlist, the bundled one is built into a new empty playlist and saved.
     * Otherwise the playlist loaded or built is shown.
     */
    private void onPlaylistBroadcast(String action) {
        if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
            setCurrentPlaylist(new Playlist("bundled", getString(R.string.app_name)));
            startService(new Intent(prefix + "action.EXPAND", null, this, playlistManager)
                    .putExtra(EXTRA_PREFIX + "extra.FILENAME", PLAYLIST_FILE)
                    .putExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", R.array.track_files)
                    .putExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", R.array.track_titles)
                    .putExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                    .putExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", R.array.track_types)
                    .putExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", true));
        } else {
            tracks.clear();
            tracks.addAll(getCurrentPlaylist().tracks);
            adapter.notifyDataSetChanged();
        }
    }

    private void lookUpTrack(AudioItem item) {
        showDialog(DIALOG_LOOKUP);
        new TrackLookup(item, createLookupListener(item)).start();
    }

    /**
     * Runs on the lookup's thread. Without a result the lookup failed; a result without tags shows
     * only what the track itself knows.
     */
    void showLookupResult(TrackLookupResult result, TrackInfoCallback found, Runnable noTags,
                          Runnable failed) {
        if (result == null) {
            runOnUiThread(failed);
        } else if (!result.hasTags()) {
            runOnUiThread(noTags);
        } else {
            result.deliverTrackInfo(found);
        }
    }

    /**
     * A field that came back null reads as empty.
     */
    void emptyNullTrackInfo() {
        String[] info = getTrackInfo();
        for (int i = 0; i < info.length; i++) {
            if (info[i] == null) {
                info[i] = "";
            }
        }
        setTrackInfo(info);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_LOOKUP) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getText(R.string.getting_track_info));
            progress.setIndeterminate(true);
            return progress;
        } else if (id == DIALOG_TRACK_INFO) {
            return createTrackInfoDialog();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Lays out the track info fields for editing, titled with the track. OK stores the edits.
     */
    private Dialog createTrackInfoDialog() {
        final String[] info = getTrackInfo();
        int[] labels = getTrackInfoLabels();
        ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(R.layout.track_info, null);
        ViewGroup fields = layout.findViewById(R.id.track_info_fields);
        final EditText[] edits = new EditText[info.length];
        for (int i = 0; i < info.length; i++) {
            ViewGroup field = (ViewGroup) getLayoutInflater().inflate(R.layout.track_info_field, fields, false);
            ((TextView) field.findViewById(R.id.track_info_label)).setText(labels[i]);
            edits[i] = field.findViewById(R.id.track_info_value);
            edits[i].setText(info[i]);
            fields.addView(field);
        }
        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(info[0])
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    for (int i = 0; i < edits.length; i++) {
                        info[i] = edits[i].getText().toString();
                    }
                    setTrackInfo(info);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnDismissListener(d -> onTrackInfoClosed());
        return dialog;
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(TextView title) {
            super(title);
            this.title = title;
        }
    }

    /**
     * One title a track; tapping it looks the track up.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder((TextView) getLayoutInflater().inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.title.setOnClickListener(v -> lookUpTrack(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
