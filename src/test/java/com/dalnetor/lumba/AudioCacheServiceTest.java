/*
 * Drives AudioCacheService through start commands and through the CacheApi its binder hands out,
 * with a loopback HttpServer that answers every request with one fixed body. setUp starts that
 * server, registers one local receiver that records each cache broadcast into received, creates
 * the service and takes the api from onBind. Each test then makes calls and waits with
 * host.runUntil, which runs any services the cache starts and drains the main looper until the
 * expected broadcast or state shows up. Assertions read the recorded intents, the api's items and
 * the files on disk. tearDown releases held answers, stops the server, destroys the service and
 * unregisters the receiver.
 */
package com.dalnetor.lumba;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static com.dalnetor.lumba.CacheItem.CacheItemState.CANCELLED;
import static com.dalnetor.lumba.CacheItem.CacheItemState.DOWNLOADED;
import static com.dalnetor.lumba.CacheItem.CacheItemState.DOWNLOADING;
import static com.dalnetor.lumba.CacheItem.CacheItemState.ERROR;
import static com.dalnetor.lumba.CacheItem.CacheItemState.QUEUED;
import static com.dalnetor.lumba.CacheItem.CacheItemState.READY;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download cache through AudioCacheService, started or bound, with the services it starts
 * run by AndroidHost and a local HTTP server as the download host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes that the tests join with a suffix to build names, so ACTION + "DOWNLOAD" is the
     * download action and EXTRA + "FROM_URI" its source extra.
     */
    private static final String ACTION = "com.dalnetor.lumba.AudioCache.action.";
    private static final String BROADCAST = "com.dalnetor.lumba.AudioCache.broadcast.";
    private static final String EXTRA = "com.dalnetor.lumba.extra.";
    private static final String NOT_FOUND = "com.dalnetor.lumba.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    /**
     * Every answer carries these bytes, and their length is sent as the content length, so a
     * downloaded file is checked byte for byte against them.
     */
    private static final byte[] BODY = "ID3 not really a song".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    /**
     * Every broadcast the receiver heard, in order of arrival; received(action), await and states
     * filter this list.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * The server holds answers under /slow/ until this is released.
     */
    private final CountDownLatch hold = new CountDownLatch(1);
    /**
     * The Accept header of the latest request; it is written on the server's thread and read on
     * the test thread, hence volatile.
     */
    private volatile String accept;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private CacheApi api;
    /**
     * Raised once for each command so every start gets a new id, as successive starts do on a
     * device.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which uri() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            try {
                // Requests under /slow/ wait until hold is counted down or ten seconds pass, then
                // get the normal answer either way.
                if (path.startsWith("/slow/")) {
                    hold.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the request is still answered.
                Thread.currentThread().interrupt();
            }
            // A path ending in .html is served as text/html, which the refused-type test relies
            // on; every other path is served as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A path containing "missing" gets status 404, yet it still carries the body.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter(NOT_FOUND);
        for (String action : asList("DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED",
                "LOADED", "STATUS_CHANGE")) {
            filter.addAction(BROADCAST + action);
        }
        // An intent matches a filter only if the filter lists each of the intent's categories, so
        // broadcasts carrying CATEGORY_DEFAULT would be missed without this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind is called directly rather than through bindService, so api is the very object the
        // service's binder returns.
        api = (CacheApi) ((ServiceBinder<?>) controller.get().onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        // Frees any handler still waiting under /slow/ so it does not sit out its ten seconds.
        hold.countDown();
        server.stop(0);
        // Unregisters the service's receivers, which would otherwise hear the next test.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Delivers the intent to this test's own service instance, not to one run by host.
     */
    private void command(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private List<Intent> received(String action) {
        return received.stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    /**
     * Waits for at least one broadcast with this action and returns the latest one; the earlier
     * ones stay in received.
     */
    private Intent await(String action) {
        host.runUntil(() -> !received(action).isEmpty());
        List<Intent> intents = received(action);
        return intents.get(intents.size() - 1);
    }

    /**
     * The states broadcast for one source URI, in arrival order; the STATUS extra must name a
     * CacheItemState constant, since valueOf throws for any other name.
     */
    private List<CacheItem.CacheItemState> states(String fromUri) {
        return received(BROADCAST + "STATUS_CHANGE").stream()
                .filter(i -> fromUri.equals(i.getStringExtra(EXTRA + "FILE")))
                .map(i -> CacheItem.CacheItemState.valueOf(i.getStringExtra(EXTRA + "STATUS")))
                .collect(Collectors.toList());
    }

    /**
     * Makes the cache file `name`, holding fromUri downloaded into an existing file, current.
     */
    private String cachedFile(String name, String fromUri) throws IOException {
        // The map gets the default size and one entry whose path is a real file holding BODY,
        // marked downloaded; registering it under name and switching to that name makes the
        // service use it.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        File file = new File(app.getCacheDir(), name + ".mp3");
        Files.write(file.toPath(), BODY);
        map.setPath(fromUri, file.getPath());
        map.setDownloaded(fromUri, true);
        AudioCacheService.registerCache(name, map);
        api.switchCurrentFile(name);
        return file.getPath();
    }

    /**
     * Writes the cache file `name` holding fromUri, as an earlier run would have left it.
     */
    private void savedFile(String name, String fromUri) throws IOException {
        // Only the saved file is written; nothing is registered, so a later switch or merge has to
        // load it from storage.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.setState(fromUri, READY);
        map.save(app, name);
    }

    @Test
    public void downloadActionFetchesIntoTheCacheAndAutoplays() throws IOException {
        String from = uri("/c1/song.mp3");
        // The autoplay PendingIntent sends a broadcast that Robolectric records, which the last
        // assertion looks for.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        command(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", from)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));

        String path = await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        // The file is named after the URI's last path segment, inside the api's cache directory.
        assertEquals(new File(api.getCacheDirectory(), "song.mp3").getPath(), path);
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", accept);
        assertEquals(asList(QUEUED, DOWNLOADING, DOWNLOADED), states(from));
        assertTrue(api.isDownloaded(from));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
    }

    @Test
    public void downloadedItemWithItsFileIsAlreadyInCache() throws IOException {
        String from = uri("/c2/kept.mp3");
        String path = cachedFile("c2", from);

        // The item is answered from the cache: its state becomes READY, and no service start is
        // recorded, so runStartedServices counts 0.
        assertTrue(api.download(from));
        assertEquals(path, await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(READY, api.getItem(from).state);
        assertEquals(0, host.runStartedServices());
        // Nothing is downloading, so the service has not gone into the foreground.
        assertNull(shadowOf(controller.get()).getLastForegroundNotification());

        // Its file gone, the item is fetched again.
        assertTrue(new File(path).delete());
        // The same call now goes through a full download into getFilePath.
        api.download(from);
        assertEquals(api.getFilePath(from),
                await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(new File(api.getFilePath(from)).exists());
    }

    @Test
    public void refusedTypeAndHttpErrorEndInError() {
        String page = uri("/c3/page.html");
        String missing = uri("/c3/missing.mp3");
        // Both downloads fail, and the assertions expect their two ERROR broadcasts in request
        // order.
        api.download(page);
        api.download(missing);

        host.runUntil(() -> received(BROADCAST + "ERROR").size() == 2);
        assertEquals(ERROR, api.getItem(page).state);
        assertEquals(ERROR, api.getItem(missing).state);
        List<String> messages = received(BROADCAST + "ERROR").stream()
                .map(i -> i.getStringExtra(EXTRA + "FILE")).collect(Collectors.toList());
        // Here the FILE extra of an ERROR broadcast carries the message, which ends with the
        // refused type or the HTTP status.
        assertTrue(messages.get(0), messages.get(0).endsWith("text/html"));
        assertTrue(messages.get(1), messages.get(1).endsWith("HTTP 404"));
        assertFalse(new File(api.getFilePath(page)).exists());
        assertFalse(api.isDownloaded(missing));
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloads() {
        String running = uri("/slow/running.mp3");
        // The queued download stays QUEUED while the held one is DOWNLOADING, so these two do not
        // run side by side.
        String queued = uri("/c4/queued.mp3");
        api.download(running);
        api.download(queued);
        host.runUntil(() -> api.getItem(running).state == DOWNLOADING);
        assertEquals(QUEUED, api.getItem(queued).state);

        api.cancelDownload(running);
        api.cancelDownload(queued);
        // The cancels reach the downloader while the server still holds its answer.
        assertEquals(2, host.runStartedServices());
        // Lets the held request answer; neither download may then finish with a DOWNLOADED
        // broadcast.
        hold.countDown();
        host.runUntil(() -> api.getItem(running).state == CANCELLED
                && api.getItem(queued).state == CANCELLED);
        assertTrue(received(BROADCAST + "DOWNLOADED").isEmpty());
        assertFalse(new File(api.getFilePath(queued)).exists());
    }

    @Test
    public void deleteActionRemovesTheCachedFile() throws IOException {
        String from = uri("/c5/old.mp3");
        String path = cachedFile("c5", from);

        command(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", from));
        assertEquals(path, await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(api.isDownloaded(from));
    }

    @Test
    public void saveCacheSavesOnlyIfChanged() throws IOException {
        String from = uri("/c6/a.mp3");
        // Setting a state marks the map as changed, so the first SAVE_CACHE writes c6, broadcasts
        // SAVED with its file name, and the file reads back QUEUED.
        api.setState(from, QUEUED);
        Intent save = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "c6")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);

        command(save);
        assertEquals("c6", await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(QUEUED, AudioCacheMap.load(app, "c6").getState(from));
        // Nothing changed since.
        command(save);
        // The map is unchanged since that save, so with ONLY_IF_CHANGED the second command starts
        // nothing.
        assertEquals(0, host.runStartedServices());
    }

    @Test
    public void switchingFilesSavesTheOldAndLoadsTheNew() throws IOException {
        String mine = uri("/c7/a.mp3");
        String theirs = uri("/c7/b.mp3");
        // c7b exists on disk beforehand; c7a is only in memory until the switch saves it.
        savedFile("c7b", theirs);
        api.switchCurrentFile("c7a");
        api.setState(mine, READY);

        // The switch saves c7a and loads c7b, so afterwards the current map holds theirs and not
        // mine.
        api.switchCurrentFile("c7b");
        host.runUntil(() -> !received(BROADCAST + "SAVED").isEmpty()
                && !received(BROADCAST + "LOADED").isEmpty());
        assertEquals("c7a", received(BROADCAST + "SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("c7b", received(BROADCAST + "LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.load(app, "c7a").contains(mine));
        assertTrue(api.containsItem(theirs));
        assertFalse(api.containsItem(mine));

        // With no FILENAME, LOAD_CACHE loads the current file again.
        command(new Intent(ACTION + "LOAD_CACHE"));
        host.runUntil(() -> received(BROADCAST + "LOADED").size() == 2);
    }

    @Test
    public void loadAndMergeMergesOnceAndDeletesTheSource() throws IOException {
        String mine = uri("/c8/mine.mp3");
        String theirs = uri("/c8/theirs.mp3");
        savedFile("c8old", theirs);
        api.switchCurrentFile("c8");
        api.setState(mine, READY);

        // Loaded items join the current map instead of replacing it, and the source file is then
        // deleted in the background.
        api.loadAndMerge("c8old");
        assertEquals("c8old", await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(api.containsItem(mine));
        assertTrue(api.containsItem(theirs));
        File source = app.getFileStreamPath("c8old");
        host.runUntil(() -> !source.exists());

        // A missing source is remembered like a merged one: neither is loaded again.
        api.loadAndMerge("c8none");
        // A missing source produces the loader's FILE_NOT_FOUND broadcast carrying the requested
        // file name.
        host.runUntil(() -> received(NOT_FOUND).stream()
                .anyMatch(i -> "c8none".equals(i.getStringExtra(EXTRA + "FILENAME"))));
        api.loadAndMerge("c8old");
        api.loadAndMerge("c8none");
        // Neither repeated merge records a service start.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherFileIsRecordedThere() throws IOException {
        String from = uri("/c9/other.mp3");
        api.switchCurrentFile("c9a");
        api.download(from);
        // The switch happens while the download is still running, so its result has to be written
        // to c9a's saved file and not to c9b's map.
        api.switchCurrentFile("c9b");

        String path = await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        // The switch saved c9a too; read the file once nothing writes it.
        await(BROADCAST + "SAVED");
        AudioCacheMap saved = AudioCacheMap.load(app, "c9a");
        assertTrue(saved.isDownloaded(from));
        assertEquals(path, saved.getPath(from));
        assertFalse(api.containsItem(from));
    }

    @Test
    public void stateChangesAreBroadcastAndMapsRegistered() {
        String from = uri("/c10/x.mp3");
        api.setState(from, QUEUED);
        // Only state changes are broadcast: two STATUS_CHANGE broadcasts follow from these four
        // calls, and progress ends at 50, set by setProgress2.
        api.setProgressAndState(from, 40, DOWNLOADING);
        api.setProgress2(from, 50);
        api.setPinned(from, true);

        host.runUntil(() -> states(from).size() == 2);
        assertEquals(asList(QUEUED, DOWNLOADING), states(from));
        assertEquals(50, api.getItem(from).progress);
        assertTrue(api.isDownloaded(from));

        AudioCacheMap map = new AudioCacheMap(1, null);
        AudioCacheService.registerCache("c10", map);
        assertSame(map, AudioCacheService.getCache("c10"));
        // Registering null removes the name, so getCache then returns null.
        AudioCacheService.registerCache("c10", null);
        assertNull(AudioCacheService.getCache("c10"));
    }

    @Test
    public void pastTheSizeTheLeastRecentlyUsedGoesWithItsFile() throws IOException {
        int size = AudioCacheService.getDefaultCacheSize();
        String withDir = uri("/c11/dir");
        String withFile = uri("/c11/file");
        // A directory that is not empty cannot be deleted.
        File stuck = new File(app.getCacheDir(), "c11dir");
        assertTrue(new File(stuck, "inside").mkdirs());
        File song = new File(app.getCacheDir(), "c11.mp3");
        Files.write(song.toPath(), BODY);
        AudioCacheMap map = new AudioCacheMap(size, null);
        // withDir and withFile are added first, then the loop adds entries 2 to size-1, which
        // fills the map to exactly size entries.
        map.setPath(withDir, stuck.getPath());
        map.setPath(withFile, song.getPath());
        AudioCacheService.registerCache("c11", map);
        api.switchCurrentFile("c11");
        for (int i = 2; i < size; i++) {
            api.setState(uri("/c11/" + i), READY);
        }
        // Used now, which leaves withFile the least recently used.
        api.isDownloaded(withDir);

        // One entry over size evicts withFile, the least recently used, and deletes its file. The
        // map is back at size entries in the order 2 to size-1, withDir, new.
        api.setState(uri("/c11/new"), READY);
        assertEquals(song.getPath(), await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(song.exists());
        assertFalse(api.containsItem(withFile));
        assertTrue(api.containsItem(withDir));

        // Adding size-1 more entries evicts entries 2 to size-1 (size-2 of them) and then withDir.
        // Its directory still holds a file and cannot be deleted, so an ERROR broadcast follows,
        // yet the entry leaves the map anyway.
        for (int i = 1; i < size; i++) {
            api.setState(uri("/c11/more" + i), READY);
        }
        String message = await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");
        assertEquals(app.getString(R.string.unable_to_delete_file, stuck.getPath()), message);
        assertFalse(api.containsItem(withDir));
    }
}
