/*
 * Robolectric tests drive each screen's playlist manager through its activity and service intents,
 * and record the manager's local broadcasts into a log. They then check the order of that log, how
 * many times the feed was fetched, the rows on screen, the stored status and the saved JSON file.
 * A test calls start before open, because start rebuilds the host and registers the recorder under
 * the screen's own action prefix; firstOpen and reopen are built on that pair. Most tests loop
 * over both screens and restart per screen, so each log holds one screen's broadcasts only. The
 * last tests call Playlist navigation directly on hand-built item lists.
 */
package com.JalreTec.mohadaratislamia2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.JalreTec.mohadaratislamia2.Playlist.AdvanceType;
import com.JalreTec.mohadaratislamia2.Playlist.RepeatMode;
import com.JalreTec.mohadaratislamia2.Playlist.ShuffleMode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Playlists of both screens through their own managers: first open, reopen, stale file, refresh,
 * feed down, cancel and a failed save; then the Playlist rules those rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PlaylistTest {
    /**
     * Each constant ties an activity class to the row titles its list shows after expansion, in
     * display order. AUDIO lists six rows and PODCAST three, and the same three episode titles end
     * both lists.
     */
    private enum Screen {
        AUDIO(Audio504395.class, "Tone 440 Hz", "Tone 660 Hz", "Live stream", "Episode 3", "Episode 2", "Episode 1"),
        PODCAST(Podcast36408.class, "Episode 3", "Episode 2", "Episode 1");

        final Class<? extends Activity> cls;
        final String name;
        /**
         * Tests compare this list with shown() and look indexes up in it. For example, "Episode 3"
         * is index 3 for AUDIO and 0 for PODCAST.
         */
        final List<String> titles;

        Screen(Class<? extends Activity> cls, String... titles) {
            this.cls = cls;
            this.name = cls.getSimpleName();
            this.titles = Arrays.asList(titles);
        }

        /**
         * The prefix ends with a dot so that action names can be appended directly. For PODCAST it
         * is "com.example.mohadaratislamia2.Podcast36408.PlaylistManager.".
         */
        String prefix() {
            return "com.example.mohadaratislamia2." + name + ".PlaylistManager.";
        }

        String file() {
            return name + "_playlist.json";
        }

        PlaylistStatus status(Application app) {
            // Both screens are read through Audio504395_PlaylistManager.readStatus, and only the
            // key differs: it is the screen's prefix with its trailing dot removed.
            return Audio504395_PlaylistManager.readStatus(app, prefix().substring(0, prefix().length() - 1));
        }

        Playlist current() {
            // Returns the playlist held statically by the screen's own manager class, so it
            // reflects whatever that manager last loaded or expanded.
            return this == AUDIO ? Audio504395_PlaylistManager.getCurrentPlaylist() : Podcast36408_PlaylistManager.getCurrentPlaylist();
        }

        Intent managerIntent(Application app, String action) {
            // An explicit intent to the screen's manager class whose action is the prefix plus a
            // suffix such as "action.CANCEL".
            Class<?> manager = this == AUDIO ? Audio504395_PlaylistManager.class : Podcast36408_PlaylistManager.class;
            return new Intent(prefix() + action, null, app, manager);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final FeedServer feed = FeedServer.start();
    /** The manager's broadcasts as received: the name after "broadcast.", then ":" and the status. */
    private final List<String> log = new ArrayList<>();
    private Host host;
    /**
     * This is null whenever no screen is open, which lets tearDown and reopen tell whether an
     * activity still needs to be taken through its lifecycle.
     */
    private ActivityController<? extends Activity> screen;
    private BroadcastReceiver recorder;

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * The screen is destroyed first, while the host and recorder still exist, so the saves it
     * triggers on leaving still run and are recorded. Because start also calls this method, each
     * step checks its own state; screen is set to null, so a second call skips it.
     */
    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
            screen = null;
        }
        if (host != null) {
            host.close();
        }
        if (recorder != null) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        }
        // The feed delay is reset here because the cancel test raises it, and a delay left in
        // place would slow every later fetch.
        FeedServer.start().setDelayMillis(0);
    }

    /**
     * A fresh host (a new process) with the screen's manager broadcasts recorded.
     */
    private void start(final Screen s) throws Exception {
        // Clearing the previous screen, host and receiver first keeps their broadcasts out of the
        // new log.
        tearDown();
        host = new Host();
        log.clear();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stripping the prefix and "broadcast." leaves a bare name such as
                // "PLAYLIST_SAVED".
                String name = intent.getAction().substring(s.prefix().length() + "broadcast.".length());
                String status = intent.getStringExtra("com.example.mohadaratislamia2.PlaylistManager.extra.STATUS");
                if (name.equals("PLAYLIST_LOADED")) {
                    // For PLAYLIST_LOADED the status is read from storage when the broadcast
                    // arrives, which yields entries like "PLAYLIST_LOADED:FRESH".
                    status = s.status(app).name();
                }
                // Broadcasts without a status are logged by name only, for example
                // "PLAYLIST_EXPANDED".
                log.add(status != null ? name + ":" + status : name);
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(s.prefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(recorder, filter);
    }

    private Activity open(Screen s) {
        // setup() takes the activity through create, start and resume, so its manager requests
        // begin here.
        screen = Robolectric.buildActivity(s.cls).setup();
        return screen.get();
    }

    private void waitLog(final String entry, final int times) throws Exception {
        // This counts every occurrence in the log, including earlier ones, so callers pass the
        // total they expect; reopen passes its earlier count plus one.
        host.waitFor(entry + " x" + times, () -> Collections.frequency(log, entry) >= times);
    }

    /** Opens the screen on a fresh device and waits until its expanded playlist is saved. */
    private Activity firstOpen(Screen s) throws Exception {
        start(s);
        Activity activity = open(s);
        waitLog("PLAYLIST_SAVED", 1);
        return activity;
    }

    /** Leaves the screen (which saves its playlist), then opens it again in a new process. */
    private Activity reopen(Screen s, Object... keysAndValues) throws Exception {
        // The count is taken before destroy so that the wait below covers the save triggered by
        // leaving, not the save from the first open.
        int saved = Collections.frequency(log, "PLAYLIST_SAVED");
        screen.pause().stop().destroy();
        screen = null;
        waitLog("PLAYLIST_SAVED", saved + 1);
        File file = new File(app.getFilesDir(), s.file());
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // keysAndValues alternates key and value; each pair overwrites one field of the saved
        // JSON, for example "timestamp" set to two days ago.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // The edited file is written before start and open, so the new manager loads the altered
        // content.
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        start(s);
        return open(s);
    }

    private static List<String> shown(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Only laid-out child rows are counted, so this depends on the tall h2000dp screen set on
        // the class to fit all six AUDIO rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static MenuItem pickRefresh(Activity activity) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
        // The assertion fails the test if the toolbar did not handle refresh. The item is returned
        // so callers can check whether its action view, the progress shown, is expanded.
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        return menu.findItem(R.id.refresh);
    }

    @Test
    public void firstOpenExpandsTheFeedAndSaves() throws Exception {
        for (Screen s : Screen.values()) {
            int fetched = feed.requests("/podcast.xml");
            Activity activity = firstOpen(s);
            // On a fresh device no file exists, so the manager reports NOT_FOUND, expands the feed
            // once and saves.
            assertEquals(s.name, Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), log);
            assertEquals(s.name, fetched + 1, feed.requests("/podcast.xml"));
            assertEquals(s.name, s.titles, shown(activity));
            assertEquals(s.name, PlaylistStatus.SAVED, s.status(app));
            assertTrue(s.name, new File(app.getFilesDir(), s.file()).isFile());
            // The feed's item fields, in the episode's track.
            AudioItem episode = s.current().getItem(s.titles.indexOf("Episode 3"));
            assertEquals("Host 3", episode.artist);
            assertEquals("Description of episode 3.", episode.description);
            assertEquals("http://127.0.0.1:8765/episodes/3.mp3", episode.uri);
            assertEquals(1737360000000L, DateParser.parse(episode.date).getTime());
        }
    }

    @Test
    public void reopenWithinADayShowsTheSavedListWithTheScreensModes() throws Exception {
        for (Screen s : Screen.values()) {
            firstOpen(s);
            // The preferences are set to ONE_TRACK and SEQUENTIAL, and the file is rewritten to
            // ALL_TRACKS and SHUFFLE. The asserted modes therefore show which source, if any, each
            // screen took its modes from.
            app.getSharedPreferences("com.example.mohadaratislamia2.AudioActivity", Context.MODE_PRIVATE).edit()
                    .putString("REPEAT_MODE", "ONE_TRACK").putString("PLAYLIST_MODE", "SEQUENTIAL").commit();
            int fetched = feed.requests("/podcast.xml");
            Activity activity = reopen(s, "repeatMode", "ALL_TRACKS", "shuffleMode", "SHUFFLE");
            waitLog("PLAYLIST_LOADED:FRESH", 1);
            host.settle();
            // A fresh file is loaded without fetching the feed, so the request count is unchanged.
            assertEquals(s.name, fetched, feed.requests("/podcast.xml"));
            assertEquals(s.name, s.titles, shown(activity));
            // Audio504395 applies its saved modes, Podcast36408 its default ones.
            assertEquals(s.name, s == Screen.AUDIO ? RepeatMode.ONE_TRACK : RepeatMode.OFF, s.current().repeatMode);
            assertEquals(s.name, ShuffleMode.SEQUENTIAL, s.current().shuffleMode);
        }
    }

    @Test
    public void aStaleFileIsExpandedAgain() throws Exception {
        for (Screen s : Screen.values()) {
            firstOpen(s);
            int fetched = feed.requests("/podcast.xml");
            // The timestamp is set 172800000 ms (two days) before now, which the manager reports
            // as STALE before it fetches and saves again.
            Activity activity = reopen(s, "timestamp", System.currentTimeMillis() - 2 * 86400000L);
            // reopen restarted the host, which cleared the log, so a single save is the one that
            // follows the stale load.
            waitLog("PLAYLIST_SAVED", 1);
            assertEquals(s.name, Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), log);
            assertEquals(s.name, fetched + 1, feed.requests("/podcast.xml"));
            assertEquals(s.name, s.titles, shown(activity));
        }
    }

    @Test
    public void refreshExpandsAgainWithProgressUntilExpanded() throws Exception {
        for (Screen s : Screen.values()) {
            Activity activity = firstOpen(s);
            int fetched = feed.requests("/podcast.xml");
            log.clear();
            MenuItem refresh = pickRefresh(activity);
            // Progress is shown as soon as refresh is picked and is gone again after the save.
            assertTrue(s.name, refresh.isActionViewExpanded());
            waitLog("PLAYLIST_SAVED", 1);
            assertEquals(s.name, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), log);
            assertEquals(s.name, fetched + 1, feed.requests("/podcast.xml"));
            assertFalse(s.name, refresh.isActionViewExpanded());
            assertEquals(s.name, s.titles, shown(activity));
        }
    }

    @Test
    public void feedDownFailsTheRefreshAndKeepsTheListAndTheSavedFile() throws Exception {
        for (Screen s : Screen.values()) {
            Activity activity = firstOpen(s);
            // The saved file is captured here so the failed refresh can be shown to leave it byte
            // for byte unchanged.
            byte[] saved = Files.readAllBytes(new File(app.getFilesDir(), s.file()).toPath());
            FeedServer.start().stop();
            log.clear();
            MenuItem refresh = pickRefresh(activity);
            // The wait ends on the first broadcast of any kind; the assertions then require it to
            // be the expansion error.
            host.waitFor("expansion", () -> !log.isEmpty());
            // The feed is restarted before the assertions, so a failing assertion does not leave
            // later screens and tests without it.
            FeedServer.start();
            assertFalse(s.name, refresh.isActionViewExpanded());
            assertEquals(s.name, Arrays.asList("ERROR:ERROR_EXPANDING"), log);
            assertEquals(s.name, PlaylistStatus.ERROR_EXPANDING, s.status(app));
            assertEquals(s.name, s.titles, shown(activity));
            assertTrue(s.name, Arrays.equals(saved, Files.readAllBytes(new File(app.getFilesDir(), s.file()).toPath())));
        }
    }

    @Test
    public void cancelStopsAnExpansionAndTheLoadBehindIt() throws Exception {
        for (final Screen s : Screen.values()) {
            start(s);
            final int fetched = feed.requests("/podcast.xml");
            // A 2000 ms delay keeps the first fetch in flight, so the load and the cancel arrive
            // while expansion is still running.
            feed.setDelayMillis(2000);
            Activity activity = open(s);
            host.waitFor("the feed fetch", () -> feed.requests("/podcast.xml") > fetched);
            // A load queued behind the running expansion; the cancel must stop both, giving
            // CANCELLED_EXPANDING and then CANCELLED_LOADING, and nothing is shown.
            app.startService(s == Screen.AUDIO ? Audio504395_PlaylistManager.createLoadIntent(app, s.file())
                    : Podcast36408_PlaylistManager.createLoadIntent(app, s.file()));
            app.startService(s.managerIntent(app, "action.CANCEL"));
            waitLog("ERROR:CANCELLED_LOADING", 1);
            assertEquals(s.name, Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "ERROR:CANCELLED_EXPANDING",
                    "ERROR:CANCELLED_LOADING"), log);
            assertEquals(s.name, Collections.emptyList(), shown(activity));
        }
    }

    @Test
    public void saveWithNoPlaylistFails() throws Exception {
        for (Screen s : Screen.values()) {
            start(s);
            // Left before its playlist loads: the screen saves what it has, which is nothing.
            open(s);
            // The screen is stopped but not destroyed, and the stop alone triggers the save that
            // is expected to fail.
            screen.pause().stop();
            waitLog("ERROR:ERROR_SAVING", 1);
            assertEquals(s.name, Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "ERROR:ERROR_SAVING"), log);
            assertEquals(s.name, PlaylistStatus.ERROR_SAVING, s.status(app));
            assertFalse(s.name, new File(app.getFilesDir(), s.file()).exists());
        }
    }

    @Test
    public void aPlayWaitingForThePlaylistGetsTheExpandedOne() throws Exception {
        // Every media source is reported with a 1000 ms duration and no preparation delay, so
        // playback can start without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        start(Screen.AUDIO);
        // A play request for track 3 is sent before any screen or playlist exists. Once expansion
        // finishes, the service must play AUDIO's index 3, "Episode 3".
        app.startService(new Intent("com.example.mohadaratislamia2.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.example.mohadaratislamia2.extra.PLAYLIST_ID", "Audio504395/playlist_0")
                .putExtra("com.example.mohadaratislamia2.extra.TRACK_INDEX", 3));
        host.settle();
        open(Screen.AUDIO);
        waitLog("PLAYLIST_SAVED", 1);
        AudioItem playing = host.service(AudioService.class).getCurrentItem();
        assertEquals("Episode 3", playing != null ? playing.title : "nothing");
    }

    private static AudioItem item(String uri) {
        AudioItem item = new AudioItem();
        item.uri = uri;
        item.type = AudioItem.Type.URL;
        return item;
    }

    @Test
    public void nextAndPreviousWrapForTheUserAndWalkTheShuffleOrderBack() {
        Playlist empty = new Playlist();
        // With no items, both directions return -1.
        assertEquals(-1, empty.next(AdvanceType.MANUAL));
        assertEquals(-1, empty.previous());
        Playlist p = new Playlist();
        p.items.addAll(Arrays.asList(item("a"), item("b"), item("c")));
        // OFF: the user wraps from the last track; ONE_TRACK: the user still moves on.
        p.currentTrack = 2;
        // From the last of three tracks, a manual next wraps to 0 and also moves currentTrack, so
        // the ONE_TRACK call below starts at 0 and returns 1.
        assertEquals(0, p.next(AdvanceType.MANUAL));
        p.repeatMode = RepeatMode.ONE_TRACK;
        assertEquals(1, p.next(AdvanceType.MANUAL));
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.currentTrack = 0;
        // With ALL_TRACKS, previous from track 0 wraps to the last track, 2.
        assertEquals(2, p.previous());
        // SHUFFLE walks shuffleOrder back; with OFF, a track ending last in the order stops there.
        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        // Track 1 is at position 2 of the order [2, 0, 1], so previous steps back to position 1,
        // which is track 0.
        p.currentTrack = 1;
        assertEquals(0, p.previous());
        p.repeatMode = RepeatMode.OFF;
        p.currentTrack = 1;
        // Track 1 is last in the shuffle order, so an automatic advance with OFF returns -1
        // instead of wrapping.
        assertEquals(-1, p.next(AdvanceType.AUTOMATIC));
        // An order that no longer fits the items is made again.
        p.items.add(item("d"));
        // With four items and a three-entry order, next rebuilds the order; once sorted, it must
        // be exactly 0 to 3.
        p.next(AdvanceType.MANUAL);
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2, 3), order);
    }

    @Test
    public void aPlaylistFileThatCannotBeReadIsAnErrorLoading() throws Exception {
        // The file holds text that is not JSON, so loading it must report ERROR_LOADING.
        Files.write(new File(app.getFilesDir(), "x.json").toPath(), "not json".getBytes("UTF-8"));
        start(Screen.AUDIO);
        app.startService(Audio504395_PlaylistManager.createLoadIntent(app, "x.json"));
        waitLog("PLAYLIST_NOT_LOADED:ERROR_LOADING", 1);
    }
}
