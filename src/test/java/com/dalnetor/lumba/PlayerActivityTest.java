/*
 * Runs each of four player activities under Robolectric, given with a flag for whether its info
 * dialog shows year and description. Every test starts a player through startPlayer, which waits
 * until the player's own PLAYLIST_SAVED local broadcast has set the saved flag and its grid shows
 * three rows. Started activities are kept in a shared list and torn down after each test, together
 * with the receiver registered before it. The tests check the saved playlist across a rotation and
 * a restart, the info dialog with and without tags, and the toast for an unreadable track.
 */
package com.dalnetor.lumba;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Each player through Robolectric, with AndroidHost running the PlaylistManager it starts and
 * ShadowMediaMetadataRetriever standing in for the tags of the bundled tracks.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Source of the first bundled track, so tags and exceptions registered under it reach the
     * track that is tapped.
     */
    private static final String SOURCE = "https://example.com/lumba/morning-walk.mp3";

    /**
     * The "{0}" name labels each run by its activity class; only the last of the four has the flag
     * set.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> players() {
        return Arrays.asList(new Object[][] {
                {Audioplayer_1588837093_3afd6ae740.class, false},
                {Audioplayer_1588840249_633ffd6a79.class, false},
                {Audioplayer_1588841059_04edf20c23.class, false},
                {Audioplayer_1588841423_734ccf046c.class, true}});
    }

    private final Class<? extends PlayerActivity> player;
    /**
     * Whether the player shows year and description where the others show genre and source.
     */
    private final boolean describes;
    private final AndroidHost host = new AndroidHost();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Index 0 is always the running player, so a test removes it before starting another;
     * stopPlayers ends whatever is still here.
     */
    private final List<ActivityController<? extends PlayerActivity>> started = new ArrayList<>();
    /**
     * Set by savedReceiver and never reset, so a second start in the same test has to wait on
     * something else.
     */
    private boolean saved;
    private final BroadcastReceiver savedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            saved = true;
        }
    };

    public PlayerActivityTest(Class<? extends PlayerActivity> player, boolean describes) {
        this.player = player;
        this.describes = describes;
    }

    @Before
    public void listenForSaving() {
        // The action carries the player's simple name, so only the manager belonging to this
        // player sets the flag.
        IntentFilter filter = new IntentFilter("com.dalnetor.lumba." + player.getSimpleName()
                + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(savedReceiver, filter);
    }

    @After
    public void stopPlayers() {
        for (ActivityController<? extends PlayerActivity> controller : started) {
            // Each activity goes through pause, stop and destroy in that order, ending its
            // lifecycle before the next test.
            controller.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(savedReceiver);
    }

    @Test
    public void firstStartSavesTheBundledPlaylistAndTheNextShowsTheSavedOne() throws Exception {
        assertEquals(Arrays.asList("Morning Walk", "River Song", "Night Train"), titles(startPlayer()));
        // Turned to landscape, Android saves the player's state and starts it anew.
        RuntimeEnvironment.setQualifiers("+land");
        // The controller now holds the recreated activity, so the grid is looked up again below.
        started.get(0).configurationChange().visible();
        RecyclerView turned = started.get(0).get().findViewById(R.id.track_grid);
        host.runUntil(() -> turned.getChildCount() == 3);
        assertEquals(Arrays.asList("Morning Walk", "River Song", "Night Train"), titles(turned));
        started.remove(0).pause().stop().destroy();
        // Reads the saved file back, renames its first track and writes it again, so the next
        // start shows "Evening Walk" only if it reads the file and not the bundled tracks.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, PlayerActivity.PLAYLIST_FILE);
        Playlist playlist = loader.load(app);
        playlist.tracks.get(0).title = "Evening Walk";
        new Playlist.PlaylistLoader(playlist).save(app, PlayerActivity.PLAYLIST_FILE);

        started.add(Robolectric.buildActivity(player).setup());
        RecyclerView grid = started.get(0).get().findViewById(R.id.track_grid);
        // The saved flag is already true, so the wait is on the changed title itself.
        host.runUntil(() -> titles(grid).contains("Evening Walk"));
        assertEquals(Arrays.asList("Evening Walk", "River Song", "Night Train"), titles(grid));
    }

    @Test
    public void tagsFoundFillTheInfoDialog() {
        // The expected six fields are title, artist, album, year or genre, an empty fifth, then
        // description or source; with describes set, the year 1999 is shown and the genre is not.
        ShadowMediaMetadataRetriever.addMetadata(SOURCE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ola");
        ShadowMediaMetadataRetriever.addMetadata(SOURCE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(SOURCE, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        ShadowMediaMetadataRetriever.addMetadata(SOURCE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        assertEquals(Arrays.asList("Morning Walk", "Ola", "Dawn", describes ? "1999" : "Folk", "",
                describes ? "A slow start to the day" : SOURCE), tapForInfo());
    }

    @Test
    public void noTagsShowOnlyWhatTheTrackKnows() {
        // Without tags, only the title and the last field, both taken from the track, are filled.
        assertEquals(Arrays.asList("Morning Walk", "", "", "", "",
                describes ? "A slow start to the day" : SOURCE), tapForInfo());
    }

    @Test
    public void unreadableTrackIsToasted() {
        // The retriever throws for this source, which the tap must turn into a toast with this
        // exact text.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SOURCE),
                new IllegalArgumentException("unreadable"));
        startPlayer().getChildAt(0).performClick();

        host.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Starts the player, and waits for its first start to show and save the bundled playlist.
     */
    private RecyclerView startPlayer() {
        started.add(Robolectric.buildActivity(player).setup());
        RecyclerView grid = started.get(0).get().findViewById(R.id.track_grid);
        // Three rows is the size of the bundled playlist.
        host.runUntil(() -> saved && grid.getChildCount() == 3);
        return grid;
    }

    /**
     * Taps the first track, and gives what the info dialog shows in its fields.
     */
    private List<String> tapForInfo() {
        startPlayer().getChildAt(0).performClick();
        // Waits for the fields container as well as the dialog, so the read below finds it.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.track_info_fields) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup fields = dialog.findViewById(R.id.track_info_fields);
        List<String> texts = new ArrayList<>();
        // Each row's value field is read in row order, which is the order the tests compare
        // against.
        for (int i = 0; i < fields.getChildCount(); i++) {
            texts.add(((EditText) fields.getChildAt(i).findViewById(R.id.track_info_value)).getText().toString());
        }
        return texts;
    }

    private static List<String> titles(RecyclerView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Only attached children are read, and each is cast to a TextView.
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return titles;
    }
}
