/*
 * Holds a playlist's metadata, playback fields and tracks, plus two helpers that produce one.
 * PlaylistLoader saves a playlist as one JSON object with a save timestamp in a private app file.
 * It reads the file back in two calls, open then load, which must come in that order because load
 * works only from the JSON that open kept. PlaylistExpander collects tracks from parallel arrays
 * and takes metadata from its own public fields, and build copies both into a new Playlist. Each
 * helper keeps a volatile PlaylistLoader.LoadState that another thread may set to CANCELLED, which
 * the loader's open and the expander's addTracks and build check.
 */
package com.dalnetor.lumba;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with where playback stands in it. PlaylistLoader keeps it in a file of the
 * app's own files; PlaylistExpander builds one from lists of track files, titles, descriptions and
 * types.
 */
public class Playlist {
    public String id;
    public String name;
    public String description;
    public String image;
    public String author;
    public String category;
    public int version;
    public long created;
    public int trackOffset;
    public int firstTrackIndex;
    public int lastTrackIndex;
    public int nextTrackNumber;
    public int trackIndex;
    public boolean repeat;
    public long trackPosition;
    public boolean shuffle;
    /**
     * The list itself is final but filled in place: load and build add to it, and PlayerActivity
     * copies its contents into the grid.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Only id and name are set; every other field keeps its default of null, 0 or false until
     * assigned.
     */
    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a saved playlist in two steps, open (which reads the time it was saved) and load, or
     * saves one. The state may be set to CANCELLED from another thread; open then reads nothing.
     */
    public static class PlaylistLoader {
        /**
         * PENDING until the first open or save, RUNNING while one runs, DONE on success, FAILED on
         * a JSON error; PlaylistLoader has no cancel method, so CANCELLED is written to the public
         * state field directly.
         */
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the next start.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the opened playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Set only by the second constructor and read only by save; saved is the JSON that open
         * read and load turns into a playlist.
         */
        private Playlist playlist;
        private JSONObject saved;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, IOException when it can't be
         * read as a playlist.
         */
        public void open(Context context, String filename) throws IOException {
            // A cancelled loader returns without reading or throwing, leaving saved and timestamp
            // as they were.
            if (!start()) {
                return;
            }
            try (InputStream in = context.openFileInput(filename)) {
                // The whole file is collected before decoding, so a multibyte UTF-8 character
                // split across two 8192-byte chunks still decodes correctly.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // With a nonempty buffer read returns at least one byte or -1, so the loop ends
                // only at the end of the file.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                saved = new JSONObject(bytes.toString("UTF-8"));
                // getLong throws when timestamp is absent or not a number, so such a file counts
                // as not a playlist and the state becomes FAILED.
                timestamp = saved.getLong("timestamp");
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("not a playlist: " + filename, e);
            }
        }

        /**
         * The playlist that open read.
         */
        public Playlist load(Context context) throws IOException {
            // Works from the JSON kept by open, so open must have read a file before this is
            // called; the cancel state is not checked here.
            try {
                JSONObject json = saved;
                // The null defaults mean a key absent from the file, as save leaves out for null
                // fields, reads back as null rather than an empty string; absent numbers and flags
                // read as 0 or false.
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null));
                loaded.description = json.optString("description", null);
                loaded.image = json.optString("image", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                loaded.version = json.optInt("version");
                loaded.created = json.optLong("created");
                loaded.trackOffset = json.optInt("trackOffset");
                loaded.firstTrackIndex = json.optInt("firstTrackIndex");
                loaded.lastTrackIndex = json.optInt("lastTrackIndex");
                loaded.nextTrackNumber = json.optInt("nextTrackNumber");
                loaded.trackIndex = json.optInt("trackIndex");
                loaded.repeat = json.optBoolean("repeat");
                loaded.trackPosition = json.optLong("trackPosition");
                loaded.shuffle = json.optBoolean("shuffle");
                // Unlike the other keys, tracks is required: without it getJSONArray throws and
                // the state becomes FAILED. An empty array gives a playlist with no tracks.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.optString("source", null),
                            track.optString("title", null), track.optString("description", null),
                            track.optString("type", null)));
                }
                state = LoadState.DONE;
                return loaded;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("not a playlist", e);
            }
        }

        /**
         * Writes the playlist with the time of saving, replacing the file.
         */
        public void save(Context context, String filename) throws IOException {
            start();
            // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                // This is the value open later reads into timestamp.
                json.put("timestamp", System.currentTimeMillis());
                // org.json's put removes the key when the value is null, so null fields are left
                // out of the file and load reads them back as null.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("image", playlist.image);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("version", playlist.version);
                json.put("created", playlist.created);
                json.put("trackOffset", playlist.trackOffset);
                json.put("firstTrackIndex", playlist.firstTrackIndex);
                json.put("lastTrackIndex", playlist.lastTrackIndex);
                json.put("nextTrackNumber", playlist.nextTrackNumber);
                json.put("trackIndex", playlist.trackIndex);
                json.put("repeat", playlist.repeat);
                json.put("trackPosition", playlist.trackPosition);
                json.put("shuffle", playlist.shuffle);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("source", item.source)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.type));
                }
                json.put("tracks", tracks);
                // Encoded as UTF-8 to match the decoding in open.
                out.write(json.toString().getBytes("UTF-8"));
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("unable to write " + filename, e);
            }
        }

        /**
         * Returns false only when cancelled; any other state, including DONE or FAILED, becomes
         * RUNNING, so one loader can open again.
         */
        private boolean start() {
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = LoadState.RUNNING;
            return true;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Builds a playlist under the given id and name from lists of tracks, with the metadata and
     * playback fields set on it. It can be cancelled from another thread.
     */
    public static class PlaylistExpander {
        public String description;
        public String image;
        public String author;
        public String category;
        public int version;
        public long created;
        public int trackOffset;
        public int firstTrackIndex;
        public int lastTrackIndex;
        public int nextTrackNumber;
        public int trackIndex;
        public boolean repeat;
        public long trackPosition;
        public boolean shuffle;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Uses the loader's states; volatile so a cancel from another thread stops the addTracks
         * loop.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track for each file, with the title, description and type at the same index.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only the first call leaves PENDING; later calls, and a cancelled expander, keep
            // their state.
            if (state == PlaylistLoader.LoadState.PENDING) {
                state = PlaylistLoader.LoadState.RUNNING;
            }
            // Cancellation is checked before each track, and tracks added before the cancel stay.
            // titles, descriptions and trackTypes must each be at least as long as files, since
            // they are read at the same index.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
                // Counts on from whatever the caller set and across calls: starting at 0, adding
                // three files and then two more leaves 5.
                nextTrackNumber++;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.image = image;
            playlist.author = author;
            playlist.category = category;
            playlist.version = version;
            playlist.created = created;
            playlist.trackOffset = trackOffset;
            playlist.firstTrackIndex = firstTrackIndex;
            playlist.lastTrackIndex = lastTrackIndex;
            playlist.nextTrackNumber = nextTrackNumber;
            playlist.trackIndex = trackIndex;
            playlist.repeat = repeat;
            playlist.trackPosition = trackPosition;
            playlist.shuffle = shuffle;
            // The list is copied, so later addTracks calls do not change an already built
            // playlist, though the AudioItem objects are shared.
            playlist.tracks.addAll(tracks);
            // A cancelled expander still returns a playlist holding the tracks added before the
            // cancel, and stays CANCELLED.
            if (!isCancelled()) {
                state = PlaylistLoader.LoadState.DONE;
            }
            return playlist;
        }

        /**
         * Takes effect at the next check in addTracks or build.
         */
        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }
}
