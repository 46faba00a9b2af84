/*
 * Runs the same load, expand, save, cancel and status tests against five PlaylistManager services,
 * with a Variant per class supplying its prefix and its differently named static accessors. A
 * request is an explicit intent whose action is the prefix plus "action." plus a name; it is
 * started through the application context, and AndroidHost runs the service. Replies are local
 * broadcasts, caught by a receiver registered before each test for five broadcast actions and kept
 * in arrival order in a shared list. send starts a request and waits until find sees the named
 * broadcast. Because the current playlist is static, it is cleared before every test.
 */
package com.dalnetor.lumba;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Load, expand, save, cancel and status for each of the five PlaylistManagers, started as Android
 * starts a service and heard through their local broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The extra key prefix is the same for all five classes, unlike the action prefix, which
     * differs per variant.
     */
    private static final String EXTRA = "com.dalnetor.lumba.PlaylistManager.extra.";

    /**
     * What differs between the five: the class, its prefix and the names of its statics.
     */
    static final class Variant {
        /**
         * The component of every explicit request built by request.
         */
        final Class<? extends Service> service;
        /**
         * Taken from each class's own getter; actions and broadcasts are built by appending to it.
         */
        final String prefix;
        /**
         * Each class's own builder for a load request, used alongside request("LOAD", ...) so that
         * both ways of asking are covered.
         */
        final BiFunction<Context, String, Intent> loadIntent;
        final Supplier<Playlist> current;
        /**
         * Also called with null before each test to clear the static playlist.
         */
        final Consumer<Playlist> setCurrent;
        /**
         * Takes a ContextWrapper, so the tests cast the Application to one when asking.
         */
        final Function<ContextWrapper, LoadStatus> status;
        /**
         * True while a load is held in cancelEndsALoadAndTheExpansionBehindIt, while busy is false
         * at that point.
         */
        final Predicate<ContextWrapper> loading;
        final Predicate<ContextWrapper> busy;

        Variant(Class<? extends Service> service, String prefix, BiFunction<Context, String, Intent> loadIntent,
                Supplier<Playlist> current, Consumer<Playlist> setCurrent, Function<ContextWrapper, LoadStatus> status,
                Predicate<ContextWrapper> loading, Predicate<ContextWrapper> busy) {
            this.service = service;
            this.prefix = prefix;
            this.loadIntent = loadIntent;
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
            this.loading = loading;
            this.busy = busy;
        }

        @Override
        public String toString() {
            // Gives the run name used by the "{0}" pattern.
            return service.getSimpleName();
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> variants() {
        return Arrays.asList(new Object[][]{
                {new Variant(Audioplayer_1588435608_b0154017d5_PlaylistManager.class,
                        Audioplayer_1588435608_b0154017d5_PlaylistManager.getPrefix(),
                        Audioplayer_1588435608_b0154017d5_PlaylistManager::createLoadIntent,
                        Audioplayer_1588435608_b0154017d5_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1588435608_b0154017d5_PlaylistManager::setPlaylist,
                        Audioplayer_1588435608_b0154017d5_PlaylistManager::readStatus,
                        Audioplayer_1588435608_b0154017d5_PlaylistManager::isLoading,
                        Audioplayer_1588435608_b0154017d5_PlaylistManager::isBusy)},
                {new Variant(Audioplayer_1588837093_3afd6ae740_PlaylistManager.class,
                        Audioplayer_1588837093_3afd6ae740_PlaylistManager.getPrefix(),
                        Audioplayer_1588837093_3afd6ae740_PlaylistManager::createLoadIntent,
                        Audioplayer_1588837093_3afd6ae740_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1588837093_3afd6ae740_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1588837093_3afd6ae740_PlaylistManager::getStatus,
                        Audioplayer_1588837093_3afd6ae740_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1588837093_3afd6ae740_PlaylistManager::isSavingOrExpanding)},
                {new Variant(Audioplayer_1588840249_633ffd6a79_PlaylistManager.class,
                        Audioplayer_1588840249_633ffd6a79_PlaylistManager.getActionPrefix(),
                        Audioplayer_1588840249_633ffd6a79_PlaylistManager::buildLoadIntent,
                        Audioplayer_1588840249_633ffd6a79_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1588840249_633ffd6a79_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1588840249_633ffd6a79_PlaylistManager::getStatus,
                        Audioplayer_1588840249_633ffd6a79_PlaylistManager::isLoading,
                        Audioplayer_1588840249_633ffd6a79_PlaylistManager::isBusy)},
                {new Variant(Audioplayer_1588841059_04edf20c23_PlaylistManager.class,
                        Audioplayer_1588841059_04edf20c23_PlaylistManager.getActionPrefix(),
                        Audioplayer_1588841059_04edf20c23_PlaylistManager::createLoadIntent,
                        Audioplayer_1588841059_04edf20c23_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1588841059_04edf20c23_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1588841059_04edf20c23_PlaylistManager::getStatus,
                        Audioplayer_1588841059_04edf20c23_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1588841059_04edf20c23_PlaylistManager::isSavingOrExpanding)},
                {new Variant(Audioplayer_1588841423_734ccf046c_PlaylistManager.class,
                        Audioplayer_1588841423_734ccf046c_PlaylistManager.getActionPrefix(),
                        Audioplayer_1588841423_734ccf046c_PlaylistManager::createLoadIntent,
                        Audioplayer_1588841423_734ccf046c_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1588841423_734ccf046c_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1588841423_734ccf046c_PlaylistManager::readStatus,
                        Audioplayer_1588841423_734ccf046c_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1588841423_734ccf046c_PlaylistManager::isSavingOrExpanding)},
        });
    }

    private final Variant variant;
    private final Context context = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    /**
     * A copy-on-write list lets find iterate while the receiver appends, without a
     * ConcurrentModificationException.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    public PlaylistManagerTest(Variant variant) {
        this.variant = variant;
    }

    @Before
    public void listen() {
        // A playlist left by an earlier test would otherwise leak into this one through the static
        // field.
        variant.setCurrent.accept(null);
        IntentFilter filter = new IntentFilter();
        // Each of the five broadcast names is registered under this variant's prefix, so
        // broadcasts from other variants are not caught.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(variant.prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        // Unregistered so that receivers from earlier instances don't keep filling their lists.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private Intent request(String action, String filename) {
        // The filename extra is added only when one is given, so request("LOAD", null) sends a
        // load with no file, which must end in ERROR_LOADING.
        Intent intent = new Intent(variant.prefix + "action." + action, null, context, variant.service);
        return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Starts the request as Android would and waits for the named broadcast.
     */
    private Intent send(Intent request, String broadcast) {
        context.startService(request);
        host.runUntil(() -> find(broadcast) != null);
        // Returns the earliest broadcast with that action, so a test expecting a second broadcast
        // of the same action has to clear the list first.
        return find(broadcast);
    }

    private Intent find(String broadcast) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(variant.prefix + "broadcast." + broadcast)) {
                return intent;
            }
        }
        return null;
    }

    private Playlist playlist(String id, String name, String... titles) {
        Playlist playlist = new Playlist(id, name);
        for (String title : titles) {
            // For example, the title "two" gives a source ending in two.mp3 and the description
            // "about two", which loadsASavedPlaylist checks.
            playlist.tracks.add(new AudioItem("https://example.com/" + title + ".mp3", title, "about " + title, "audio/mpeg"));
        }
        return playlist;
    }

    private Intent expandRequest(String filename) {
        // Passes the four resource arrays the tracks are built from, and asks for a save to the
        // given file once the expansion is done.
        return request("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadsASavedPlaylist() throws Exception {
        new Playlist.PlaylistLoader(playlist("mix", "Mix", "one", "two")).save(context, "saved.json");

        Intent loaded = send(variant.loadIntent.apply(context, "saved.json"), "PLAYLIST_LOADED");

        assertEquals("mix", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = variant.current.get();
        assertEquals("Mix", current.name);
        assertEquals("two", current.tracks.get(1).title);
        assertEquals("https://example.com/two.mp3", current.tracks.get(1).source);
        // A successful load leaves the status FRESH.
        assertEquals(LoadStatus.FRESH, variant.status.apply((ContextWrapper) context));
    }

    @Test
    public void reportsStaleMissingAndNamelessPlaylists() throws Exception {
        new Playlist.PlaylistLoader(playlist("old", "Old", "one")).save(context, "old.json");
        File file = context.getFileStreamPath("old.json");
        // Moves the saved timestamp back 2 × 86400000 ms, which is 48 hours, twice the one-day
        // default, so the load must report STALE.
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        saved.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));

        // Without a max age the load allows one day.
        Intent stale = send(request("LOAD", "old.json"), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // The current playlist stays null as it was after setup, so a stale file is not loaded.
        assertNull(variant.current.get());

        // The STALE broadcast has the same PLAYLIST_NOT_LOADED action and would otherwise be found
        // again.
        broadcasts.clear();
        Intent missing = send(variant.loadIntent.apply(context, "none.json"), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        Intent error = send(request("LOAD", null), "ERROR");
        assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandsTheCurrentPlaylistFromResourcesAndSavesIt() throws Exception {
        // Expansion works on the current playlist; its id "bundled" must come back on
        // PLAYLIST_EXPANDED.
        variant.setCurrent.accept(new Playlist("bundled", "Bundled"));

        Intent expanded = send(expandRequest("bundled.json"), "PLAYLIST_EXPANDED");
        assertEquals("bundled", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        List<AudioItem> tracks = variant.current.get().tracks;
        // Three tracks come from the resource arrays; checking index 1 in each field shows the
        // four arrays are read in step.
        assertEquals(3, tracks.size());
        assertEquals("River Song", tracks.get(1).title);
        assertEquals("Water and strings", tracks.get(1).description);
        assertEquals("https://example.com/lumba/river-song.mp3", tracks.get(1).source);
        assertEquals("audio/mpeg", tracks.get(1).type);
        // The playback side is handed the expanded playlist, not the one it was built from.
        Field played = AudioService.class.getDeclaredField("playlist");
        // The field is static, so it is read with get(null); assertSame requires the very same
        // object, not an equal copy.
        played.setAccessible(true);
        assertSame(variant.current.get(), played.get(null));

        // The save follows the expansion as its own broadcast, so the file is read only after it
        // arrives; the status then reads SAVED.
        host.runUntil(() -> find("PLAYLIST_SAVED") != null);
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "bundled.json");
        assertEquals(3, loader.load(context).tracks.size());
        assertEquals(LoadStatus.SAVED, variant.status.apply((ContextWrapper) context));
    }

    @Test
    public void expandingWithoutACurrentPlaylistFails() {
        // With no current playlist, the request ends in ERROR without a playlist id, and no file
        // is written even though a save was asked for.
        Intent error = send(expandRequest("bundled.json"), "ERROR");

        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertFalse(error.hasExtra(EXTRA + "PLAYLIST_ID"));
        assertFalse(context.getFileStreamPath("bundled.json").exists());
    }

    @Test
    public void savesTheCurrentPlaylistOrReportsNothingToSave() throws Exception {
        // The current playlist is still null here, so the save fails, and the error still carries
        // the filename asked for.
        Intent nothing = send(request("SAVE", "mine.json"), "ERROR");
        assertEquals("ERROR_SAVING", nothing.getStringExtra(EXTRA + "STATUS"));
        assertEquals("mine.json", nothing.getStringExtra(EXTRA + "FILENAME"));

        variant.setCurrent.accept(playlist("mine", "Mine", "one", "two", "three"));
        // The earlier ERROR stays in the list but has another action, so find skips it.
        Intent saved = send(request("SAVE", "mine.json"), "PLAYLIST_SAVED");

        assertEquals("mine.json", saved.getStringExtra(EXTRA + "FILENAME"));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "mine.json");
        // The saved timestamp must be within 60 seconds of now, showing that saving stamps the
        // current time.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
        assertEquals("three", loader.load(context).tracks.get(2).title);
        assertFalse(variant.busy.test((ContextWrapper) context));
    }

    @Test
    public void cancelEndsALoadAndTheExpansionBehindIt() throws Exception {
        // Expected before this test sends any request.
        assertEquals(LoadStatus.UNKNOWN, variant.status.apply((ContextWrapper) context));
        new Playlist.PlaylistLoader(playlist("held", "Held", "one")).save(context, "held.json");
        // Bytes of a valid saved file, later written into the pipe to release the held load.
        byte[] content = Files.readAllBytes(context.getFileStreamPath("held.json").toPath());
        // A pipe in place of the file holds the load until the test writes to it.
        File pipe = context.getFileStreamPath("pipe.json");
        // Needs the mkfifo command; the test fails unless it exits with 0.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // Gives the queued expansion a playlist with the id "held", which must come back on its
        // cancel broadcast.
        variant.setCurrent.accept(new Playlist("held", "Held"));

        context.startService(variant.loadIntent.apply(context, "pipe.json"));
        context.startService(expandRequest("held.json"));
        // The load blocks on the pipe and the expansion waits behind it, so the status must read
        // LOADING with loading true and busy false.
        host.runStartedServices();
        host.runUntil(() -> variant.status.apply((ContextWrapper) context) == LoadStatus.LOADING);
        assertTrue(variant.loading.test((ContextWrapper) context));
        assertFalse(variant.busy.test((ContextWrapper) context));

        // The cancel is dispatched while the load is still blocked on the pipe.
        context.startService(request("CANCEL", null));
        host.runStartedServices();
        // A separate thread is used because opening a FIFO for writing blocks until the reader
        // opens it; as a daemon it cannot keep the JVM running.
        Thread writer = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(pipe)) {
                out.write(content);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        writer.setDaemon(true);
        writer.start();

        // The load's cancel must arrive first and the expansion's second, and the latter must
        // carry the playlist id.
        host.runUntil(() -> broadcasts.size() >= 2);
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("held", broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The current playlist still has no tracks, so the cancelled expansion added none.
        assertTrue(variant.current.get().tracks.isEmpty());
    }
}
