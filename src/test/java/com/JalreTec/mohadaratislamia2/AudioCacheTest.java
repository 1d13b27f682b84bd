/*
 * Checks AudioCacheService as the screens use it, through its public calls and action intents.
 * Each test starts a fresh Host and service. A receiver on the local broadcast manager records the
 * cache broadcasts, and on every downloader PROGRESS it takes a snapshot of the download
 * notification's progress. Tests wait on Host until a broadcast arrives whose uri, file name, file
 * or status extra matches. FeedServer is shared, so request counts are taken in setUp and fetches
 * reports only this test's requests. restart mimics process death: the Host closes and queued
 * service starts are dropped, but the files remain for later loads.
 */
package com.JalreTec.mohadaratislamia2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's work through AudioCacheService's public calls and intents, as the screens use
 * them, against the stand-in feed server: download, download and play, cancel, errors, delete,
 * save, load, switch, merge, a download finishing under another cache file, and the size limit.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Action names are CACHE + "action." + name and broadcast names are CACHE + "broadcast." +
     * name.
     */
    private static final String CACHE = "com.example.mohadaratislamia2.AudioCache.";
    private static final String FILENAME = "com.example.mohadaratislamia2.extra.FILENAME";
    /**
     * The three cache file names that the tests switch between with setCurrentFile.
     */
    private static final String MAIN = "audio_cache.dat", OTHER = "Audio504395_cache.dat",
            PODCAST = "Podcast36408_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /** {progress, max} of the download notification, read each time the downloader reports */
    private final List<int[]> notified = new ArrayList<>();
    /**
     * PROGRESS broadcasts are never added to received, so got cannot match them. They only take a
     * snapshot of the notification at that moment.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith(".PROGRESS")) {
                Notification notification = notification();
                if (notification != null) {
                    notified.add(new int[]{notification.extras.getInt(Notification.EXTRA_PROGRESS),
                            notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX)});
                }
            } else {
                received.add(intent);
            }
        }
    };
    private FeedServer server;
    private String base, ep1, ep2, ep3;
    /** request counts of the shared server when the test began */
    private final Map<String, Integer> counted = new HashMap<>();
    private Host host;
    private AudioCacheService service;
    private String current;

    @Before
    public void setUp() {
        server = FeedServer.start();
        base = "http://127.0.0.1:" + server.getPort();
        ep1 = base + "/episodes/1.mp3";
        ep2 = base + "/episodes/2.mp3";
        ep3 = base + "/episodes/3.mp3";
        // Baselines for every path whose fetches the tests count, read before this test sends any
        // request.
        for (String path : new String[]{"/episodes/1.mp3", "/episodes/3.mp3", "/episodes/9.mp3", "/page.html"}) {
            counted.put(path, server.requests(path));
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
    }

    @After
    public void tearDown() {
        // Clears any delay so the next test using the shared server is not slowed.
        server.setDelayMillis(0);
        host.close();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void downloadsAnEpisodeWithProgressIntoTheCacheFolder() throws Exception {
        use(MAIN);
        assertTrue(service.download(ep1, false));
        assertEquals(CacheItem.State.QUEUED, service.getState(ep1));
        waitFor("DOWNLOADED", ep1);
        assertTrue(got("DOWNLOADING", ep1));
        assertTrue(got("STATUS_CHANGE", CacheItem.State.DOWNLOADING.name()));
        int[] last = notified.get(notified.size() - 1);
        // The final report has progress equal to max, and both equal the 4170-byte file length
        // checked below.
        assertEquals(4170, last[0]);
        assertEquals(4170, last[1]);
        assertNull("the notification goes when the download ends", notification());
        assertEquals(CacheItem.State.DOWNLOADED, service.getState(ep1));
        assertTrue(service.isAvailable(ep1));
        File file = new File(service.getItemPath(ep1));
        // The cached copy sits directly in the cache directory, not in a subfolder.
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertEquals(4170, file.length());
        assertEquals(1, fetches("/episodes/1.mp3"));
    }

    @Test
    public void downloadingACachedEpisodeAgainFetchesNothing() throws Exception {
        use(MAIN);
        service.download(ep1, false);
        waitFor("DOWNLOADED", ep1);
        int fetched = fetches("/episodes/1.mp3");
        assertTrue(service.download(ep1, false));
        // ALREADY_IN_CACHE is answered without a request, which the unchanged fetch count below
        // confirms.
        host.settle();
        assertTrue(got("ALREADY_IN_CACHE", ep1));
        assertEquals(fetched, fetches("/episodes/1.mp3"));
        assertTrue(service.isAvailable(ep1));
        assertNull("no download notification is left up", notification());
    }

    @Test
    public void downloadAndPlayFiresPlayToAudioServiceWhenDone() throws Exception {
        List<DataSource> opened = new ArrayList<>();
        // Records each data source the player opens and reports a 1000 ms track that prepares
        // without delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        Playlist playlist = new Playlist();
        playlist.id = "Podcast36408";
        for (String uri : new String[]{ep1, ep2}) {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = uri;
            // The type the expander gives a feed's episodes
            item.type = AudioItem.Type.URL;
            playlist.items.add(item);
        }
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(playlist);
        player.prepare(true);
        use(MAIN);
        // As Podcast36408's download-and-play entry does it
        service.startDownload(ep2, false, true, Podcast36408.createPlayPendingIntent(app, playlist, 1, "Two", 7));
        host.settle();
        assertNull("nothing plays before the download ends", player.getCurrentItem());
        waitFor("DOWNLOADED", ep2);
        // Firing the pending intent made ep2 the player's current item and started it.
        assertEquals(ep2, player.getCurrentItem().uri);
        assertFalse(player.isStopped());
        // The cached copy is what the player opens.
        assertEquals(Arrays.asList(DataSource.toDataSource(service.getItemPath(ep2))), opened);
    }

    @Test
    public void cancellingADownloadUnderWayLeavesItCancelled() throws Exception {
        use(MAIN);
        // A 1500 ms delay keeps the download in DOWNLOADING long enough for the cancel to arrive
        // mid-transfer.
        server.setDelayMillis(1500);
        service.download(ep1, false);
        waitFor("DOWNLOADING", ep1);
        service.cancelDownload(ep1);
        host.waitFor("cancelled", () -> got("STATUS_CHANGE", CacheItem.State.CANCELLED.name()));
        assertEquals(CacheItem.State.CANCELLED, service.getState(ep1));
        assertFalse(service.isAvailable(ep1));
        assertFalse(new File(service.getItemPath(ep1)).exists());
        assertFalse(got("DOWNLOADED", ep1));
        assertNull(notification());
    }

    @Test
    public void anHtmlAnswerOrAMissingFileEndsInError() throws Exception {
        use(MAIN);
        // An HTML page and a missing file both have to end in ERROR. Each is fetched exactly once,
        // so a failed download is not retried.
        for (String uri : new String[]{base + "/page.html", base + "/episodes/9.mp3"}) {
            received.clear();
            service.download(uri, false);
            // A null key matches any ERROR broadcast, whatever its extras hold.
            host.waitFor("error of " + uri, () -> got("ERROR", null));
            // the screens show the downloader's message from ERROR_MESSAGE
            assertFalse(received.stream().filter(i -> i.getAction().equals(CACHE + "broadcast.ERROR")).findFirst().get()
                    .getStringExtra("com.example.mohadaratislamia2.extra.ERROR_MESSAGE").isEmpty());
            assertEquals(CacheItem.State.ERROR, service.getState(uri));
            assertFalse(service.isAvailable(uri));
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
        assertEquals(1, fetches("/page.html"));
        assertEquals(1, fetches("/episodes/9.mp3"));
    }

    @Test
    public void deletingACachedEpisodeRemovesItsFile() throws Exception {
        use(MAIN);
        service.download(ep1, false);
        waitFor("DOWNLOADED", ep1);
        File file = new File(service.getItemPath(ep1));
        assertTrue(file.exists());
        assertTrue(service.deleteItem(ep1));
        waitFor("DELETED", ep1);
        assertFalse(file.exists());
        assertFalse(service.isAvailable(ep1));
        // Deleting removes the file but keeps the record, which returns to READY.
        assertEquals(CacheItem.State.READY, service.getState(ep1));
    }

    @Test
    public void saveCacheAndLoadCacheReadTheFileBack() throws Exception {
        use(MAIN);
        service.setItemKeep(ep1, true);
        service.setItemProgress(ep1, 1234);
        send("SAVE_CACHE", null);
        waitFor("SAVED", MAIN);
        assertTrue(app.getFileStreamPath(MAIN).exists());
        // Changed in memory only, then LOAD_CACHE: the saved record holds a file, so it wins
        service.setItemKeep(ep1, false);
        send("LOAD_CACHE", null);
        waitFor("LOADED", MAIN);
        assertTrue(service.isAvailable(ep1));
        assertEquals(1234, service.getProgress(ep1));
    }

    @Test
    public void setCurrentFileSavesTheOldFileAndLoadsTheNewOne() throws Exception {
        use(MAIN);
        service.setItemProgress(ep1, 100);
        // The switch saves MAIN, and OTHER is not in memory yet. A progress of -1 shows ep1 is
        // unknown in OTHER.
        use(OTHER);
        assertTrue(got("SAVED", MAIN));
        assertEquals(-1, service.getProgress(ep1));
        service.setItemProgress(ep2, 200);
        use(MAIN);
        assertTrue(got("SAVED", OTHER));
        assertEquals(100, service.getProgress(ep1));

        // After restart nothing is in memory, so each use below loads its file from disk.
        restart();
        // Recorded while no file is current: kept when the first file loads
        service.setItemProgress(ep3, 300);
        use(OTHER);
        assertTrue(got("LOADED", OTHER));
        assertEquals(200, service.getProgress(ep2));
        assertEquals(300, service.getProgress(ep3));
        // ep1 is missing from OTHER, which shows each file keeps its own records.
        assertFalse(service.hasItem(ep1));
        use(MAIN);
        assertTrue(got("LOADED", MAIN));
        assertEquals(100, service.getProgress(ep1));
        assertFalse(service.hasItem(ep2));
    }

    @Test
    public void mergeAndDeleteJoinsTheOtherFileOnce() throws Exception {
        use(PODCAST);
        service.setItemProgress(ep2, 500);
        use(MAIN);
        service.setItemProgress(ep1, 100);
        send("SAVE_CACHE", null);
        waitFor("SAVED", MAIN);

        restart();
        // As both screens do when the cache service is bound
        service.setCurrentFile(MAIN);
        current = MAIN;
        // Loads both files, merges PODCAST's records into the current MAIN, then deletes PODCAST's
        // file.
        service.startMergeAndDelete(PODCAST);
        host.waitFor("both loaded", () -> got("LOADED", MAIN) && got("LOADED", PODCAST));
        assertEquals(100, service.getProgress(ep1));
        assertEquals(500, service.getProgress(ep2));
        host.waitFor("old file deleted", () -> !app.getFileStreamPath(PODCAST).exists());
        // getCache returns the in-memory cache for a file name, here MAIN after the merge.
        assertTrue(AudioCacheService.getCache(MAIN).hasItem(ep2));

        // As the screens do on stop
        AudioCacheService.requestSave(app, service);
        waitFor("SAVED", MAIN);

        restart();
        use(MAIN);
        assertTrue("the merge was saved to the current file", service.hasItem(ep2));
        // PODCAST's file is gone, so a second merge queues no service start.
        service.startMergeAndDelete(PODCAST);
        assertNull("no load of the merged file", shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aDownloadEndingUnderAnotherFileIsRecordedThere() throws Exception {
        use(OTHER);
        // A 1000 ms delay keeps the download running while the current file switches.
        server.setDelayMillis(1000);
        service.download(ep3, false);
        waitFor("DOWNLOADING", ep3);
        use(MAIN);
        waitFor("DOWNLOADED", ep3);
        // The download is recorded in OTHER, the file that was current when it began, not in MAIN.
        assertFalse("not recorded in the current file", service.hasItem(ep3));
        assertNull("the updater's SAVED ended the download", notification());

        restart();
        use(OTHER);
        assertTrue(service.isAvailable(ep3));
        assertEquals(CacheItem.State.DOWNLOADED, service.getState(ep3));
        assertEquals(4170, new File(service.getItemPath(ep3)).length());
        // One fetch in total shows that the reload after restart found the file and did not
        // download it again.
        assertEquals(1, fetches("/episodes/3.mp3"));
    }

    @Test
    public void theLeastRecentlyChangedRecordGoesBeyondMaxSize() throws Exception {
        use(MAIN);
        service.download(ep1, false);
        waitFor("DOWNLOADED", ep1);
        final File file = new File(service.getItemPath(ep1));
        // Touching getMaxCacheSize() new records leaves ep1 as the least recently changed, so it
        // is evicted and its file deleted with a DELETED broadcast.
        for (int i = 0; i < AudioCacheService.getMaxCacheSize(); i++) {
            service.setItemProgress(base + "/" + i + ".mp3", 1);
        }
        waitFor("DELETED", ep1);
        assertFalse(file.exists());
        assertFalse(service.hasItem(ep1));
    }

    @Test
    public void noStorageOrAVanishedFileBranches() throws Exception {
        use(MAIN);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, download and deleteItem both return false and nothing is
        // requested.
        assertFalse(service.download(ep1, false));
        assertFalse(service.deleteItem(ep1));
        host.settle();
        assertEquals(0, fetches("/episodes/1.mp3"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service.download(ep1, false);
        waitFor("DOWNLOADED", ep1);
        // The file is removed behind the cache's back. The next download fetches again instead of
        // answering ALREADY_IN_CACHE, so availability depends on the file on disk.
        assertTrue(new File(service.getItemPath(ep1)).delete());
        received.clear();
        service.download(ep1, false);
        waitFor("DOWNLOADED", ep1);
        assertFalse(got("ALREADY_IN_CACHE", ep1));
        assertEquals(2, fetches("/episodes/1.mp3"));
    }

    /** A fresh process (Host makes a new local broadcast manager) with the broadcasts recorded. */
    private void start() {
        host = new Host();
        // PROGRESS uses the downloader's action prefix, not CACHE.
        IntentFilter filter = new IntentFilter("com.example.mohadaratislamia2.FileDownloader.broadcast.PROGRESS");
        for (String name : new String[]{"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "CANCELLED",
                "ERROR", "DOWNLOADED", "DELETED", "LOADED", "SAVED"}) {
            filter.addAction(CACHE + "broadcast." + name);
        }
        // The cache broadcasts carry CATEGORY_DEFAULT, and a filter must list every category an
        // intent carries to match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = host.service(AudioCacheService.class);
        current = null;
    }

    /**
     * Process death: services go, and so does what they were about to start (the save of unsaved
     * changes among it); the files stay.
     */
    private void restart() {
        host.close();
        // getNextStartedService removes each queued start, so the loop drains them all, including
        // any pending save.
        while (shadowOf(app).getNextStartedService() != null) {
            // dropped
        }
        start();
        received.clear();
    }

    /**
     * setCurrentFile as the screens call it, then waits for the old file's save and, when the new
     * one is not in memory yet, for its load to answer.
     */
    private void use(String fileName) throws Exception {
        final String old = current;
        // A null cache means the file is not in memory yet. The wait then also needs LOADED for
        // it, or an ERROR carrying an empty extra.
        final boolean loads = AudioCacheService.getCache(fileName) == null;
        received.clear();
        service.setCurrentFile(fileName);
        current = fileName;
        // On the first use old is null, so no SAVED is awaited.
        host.waitFor("switch to " + fileName, () -> (old == null || got("SAVED", old))
                && (!loads || got("LOADED", fileName) || got("ERROR", "")));
    }

    private void send(String action, String fileName) {
        // An explicit intent to the service. Robolectric queues startService, and settle runs the
        // queued work.
        Intent intent = new Intent(CACHE + "action." + action, null, app, AudioCacheService.class);
        if (fileName != null) {
            intent.putExtra(FILENAME, fileName);
        }
        app.startService(intent);
        host.settle();
    }

    private void waitFor(String broadcast, String key) throws Exception {
        host.waitFor(broadcast + " " + key, () -> got(broadcast, key));
    }

    /** Whether a cache broadcast came whose uri, file name, file or status is key (any if null). */
    private boolean got(String broadcast, String key) {
        // All broadcasts since received was last cleared count, so an earlier match still
        // satisfies a later wait.
        for (Intent intent : received) {
            if (intent.getAction().equals(CACHE + "broadcast." + broadcast)) {
                for (String extra : new String[]{"FROM_URI", "FILENAME", "FILE", "STATUS"}) {
                    String value = intent.getStringExtra("com.example.mohadaratislamia2.extra." + extra);
                    if (key == null || key.equals(value)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** How many times the server sent path during this test */
    private int fetches(String path) {
        // Subtracts the baseline from setUp, since the shared server counts across tests.
        return server.requests(path) - counted.get(path);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under the download notification id, or null when none is
        // showing.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }
}
