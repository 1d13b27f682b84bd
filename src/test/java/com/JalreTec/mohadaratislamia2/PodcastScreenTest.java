/*
 * Drives the podcast screen Podcast36408 under Robolectric from taps and menus down to the player
 * and the cache. Each test calls open(), which builds the activity and waits for the three episode
 * rows. It then acts on a row through menu() and choose(), which build the row's context menu as a
 * long press does and hand the picked item to onContextItemSelected. Playback and cache state are
 * read back from the AudioService and AudioCacheService that host hands out. restart() runs pause,
 * stop, restart and resume, so the start-time merge and sync run again. setUp must run first, so
 * the feed server, mounted storage and the media length are in place.
 */
package com.JalreTec.mohadaratislamia2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The podcast screen through its real classes: the episode rows (ActivityHooks), the episode
 * screen, the episode context menu, the options menu, the preferences screen and the cache sync,
 * with the services run by Host and the feed and episodes served by FeedServer.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreenTest {
    /**
     * The three episode addresses on the local feed server. They are compared with the player's
     * current item and used as keys into the cache service.
     */
    private static final String EPISODE_1 = "http://127.0.0.1:8765/episodes/1.mp3";
    private static final String EPISODE_2 = "http://127.0.0.1:8765/episodes/2.mp3";
    private static final String EPISODE_3 = "http://127.0.0.1:8765/episodes/3.mp3";
    // The feed lists the newest first: rows 0, 1, 2 are Episode 3, 2, 1.
    private static final int ROW_3 = 0, ROW_2 = 1, ROW_1 = 2;

    /**
     * Used for strings, preferences and the files the cache is saved to.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    /**
     * Set by open() and reused by restart() and the lifecycle calls in the tests, so a test must
     * call open() before it uses controller, screen or list.
     */
    private ActivityController<Podcast36408> controller;
    private Podcast36408 screen;
    private RecyclerView list;

    @Before
    public void setUp() {
        FeedServer.start();
        // Marks external storage as mounted before any screen opens, so code that checks the
        // storage state sees it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        // Every media source reports 60000 ms of length and no preparation delay. Streams
        // therefore prepare at once, and the 3000 ms positions the tests reach after idling fit
        // within the episode.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        // Undoes the Host made in setUp, since each test makes its own.
        host.close();
    }

    @Test
    public void tappingAnEpisodeOpensItsScreen() throws Exception {
        open();
        // Clicking the row starts the episode activity; episodeScreen() builds it from that intent
        // so its views can be read.
        list.getChildAt(ROW_2).performClick();
        View episode = episodeScreen(shadowOf(screen).getNextStartedActivity());
        assertEquals("Episode 2", text(episode, R.id.episode_title));
        // The date is matched loosely, month and day in either order, so the check holds whichever
        // order the date format puts them in.
        assertTrue(text(episode, R.id.episode_date), text(episode, R.id.episode_date).matches(".*Jan.*13.*|.*13.*Jan.*"));
        assertEquals("Description of episode 2.", text(episode, R.id.episode_description));
    }

    @Test
    public void contextMenuStreamsPausesRewindsAndStopsTheEpisode() throws Exception {
        open();
        // Before anything plays, a row that is not downloaded and holds no position offers Stream
        // alone.
        assertEquals(Arrays.asList("Stream"), titles(menu(ROW_2)));
        choose(ROW_2, "Stream");
        host.waitFor("episode 2 playing", () -> player().isPlaying());
        assertEquals(EPISODE_2, player().getCurrentItem().uri);
        assertTrue(player().isStreaming());
        // Idling the main looper three seconds advances playback, so the Pause below stores at
        // least 3000 ms of progress.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(titles(menu(ROW_2)).containsAll(Arrays.asList("Pause", "Stop", "Rewind")));
        // Pause, stop and rewind are for the episode playing only.
        assertEquals(Arrays.asList("Stream"), titles(menu(ROW_3)));

        choose(ROW_2, "Pause");
        assertTrue(player().isPaused());
        // Pausing writes the player's position into the cache as the episode's progress.
        assertTrue(cache().getProgress(EPISODE_2) >= 3000);
        List<String> paused = titles(menu(ROW_2));
        assertFalse(paused.contains("Pause"));
        assertTrue(paused.containsAll(Arrays.asList("Stop", "Rewind")));

        // Rewind sets both the player position and the stored progress to 0, after which the row
        // no longer offers Rewind.
        choose(ROW_2, "Rewind");
        assertEquals(0, player().getCurrentPosition());
        assertEquals(0, cache().getProgress(EPISODE_2));
        assertFalse(titles(menu(ROW_2)).contains("Rewind"));

        // After Stop the row is back to its first menu, Stream alone, as before any playback.
        choose(ROW_2, "Stop");
        assertTrue(player().isStopped());
        assertEquals(Arrays.asList("Stream"), titles(menu(ROW_2)));
    }

    @Test
    public void contextMenuPlaysADownloadedEpisodeAndRewindsAStoredPosition() throws Exception {
        open();
        // Episode 1 is downloaded and episode 3 gets a stored position of 5000 ms. The downloaded
        // row offers Play and Delete download, and the row with a position adds Rewind to Stream.
        download(EPISODE_1);
        cache().setItemProgress(EPISODE_3, 5000);
        assertEquals(Arrays.asList("Play", "Delete download"), titles(menu(ROW_1)));
        assertEquals(Arrays.asList("Stream", "Rewind"), titles(menu(ROW_3)));

        choose(ROW_1, "Play");
        host.waitFor("episode 1 playing", () -> player().isPlaying());
        assertEquals(EPISODE_1, player().getCurrentItem().uri);
        // A downloaded episode plays from its cached file, so isStreaming is false even though the
        // URI is the remote one.
        assertFalse("played from the cache", player().isStreaming());
        List<String> playing = titles(menu(ROW_1));
        assertFalse(playing.contains("Play"));
        assertTrue(playing.containsAll(Arrays.asList("Pause", "Stop", "Delete download")));

        // Rewinding another episode resets its stored position only.
        choose(ROW_3, "Rewind");
        assertEquals(0, cache().getProgress(EPISODE_3));
        assertEquals(Arrays.asList("Stream"), titles(menu(ROW_3)));
        assertTrue(player().isPlaying());
        assertEquals(EPISODE_1, player().getCurrentItem().uri);

        // The sync on the next start marks the episode played from the cache PLAYING.
        restart();
        host.waitFor("episode 1 PLAYING", () -> cache().getState(EPISODE_1) == CacheItem.State.PLAYING);
    }

    @Test
    public void goToCurrentTrackOpensTheEpisodePlaying() throws Exception {
        open();
        // With nothing playing, the menu item shows the no_current_track toast and starts no
        // activity.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        choose(ROW_2, "Stream");
        host.waitFor("episode 2 playing", () -> player().isPlaying());
        // Once episode 2 plays, the same item opens the episode screen for it.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("Episode 2", text(episodeScreen(shadowOf(screen).getNextStartedActivity()), R.id.episode_title));
    }

    @Test
    public void playModeChosenInPreferencesReachesBothScreens() throws Exception {
        open();
        // Before any choice, the stored play mode is STREAM.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(app));
        shadowOf(screen).clickMenuItem(R.id.preferences);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, started).setup().get();
        ListView entries = preferences.getListView();
        // Clicks the first preference entry, which opens its choice dialog. Item 1 of that dialog
        // is expected to store DOWNLOAD_AND_PLAY.
        entries.performItemClick(entries.getAdapter().getView(0, null, entries), 0, 0);
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choices).clickOnItem(1);
        // The choice closes the dialog through its window's run queue, which Robolectric leaves.
        choices.dismiss();
        host.settle();
        assertEquals(PlayMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getPlayMode(app));

        restart();
        // playerType is read by reflection from both activities, showing that each picks the
        // stored mode up when it starts.
        assertEquals(PlayMode.DOWNLOAD_AND_PLAY, ReflectionHelpers.getField(screen, "playerType"));
        Audio504395 audio = Robolectric.buildActivity(Audio504395.class).setup().get();
        assertEquals(PlayMode.DOWNLOAD_AND_PLAY, ReflectionHelpers.getField(audio, "playerType"));
    }

    @Test
    public void startMergesTheScreenCacheSyncsThePlayerAndStopSaves() throws Exception {
        // Before the screen opens, a screen cache holding episode 1 stopped at 7000 ms is saved
        // under the file name the screen merges from.
        AudioCacheMap screenCache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        screenCache.setProgressState(EPISODE_1, 7000, CacheItem.State.STOPPED);
        AudioCacheSaver.save(app, "Podcast36408_cache.dat", screenCache);
        final File screenFile = app.getFileStreamPath("Podcast36408_cache.dat");
        final File currentFile = app.getFileStreamPath("audio_cache.dat");

        open();
        // The merge is done once the 7000 ms progress is in the service cache and the screen file
        // no longer exists.
        host.waitFor("the merge", () -> cache().getProgress(EPISODE_1) == 7000 && !screenFile.exists());
        // 7000 ms is shown on the row as Resume at 0:07.
        host.waitFor("row of episode 1", () -> "Resume at 0:07".equals(status(ROW_1)));

        choose(ROW_2, "Stream");
        host.waitFor("episode 2 playing", () -> player().isPlaying());
        // Stopping the screen while episode 2 streams writes audio_cache.dat.
        controller.pause().stop();
        host.waitFor("audio_cache.dat saved", () -> currentFile.exists());
        // audio_cache.dat is the current file and holds what was merged into it.
        assertEquals(7000, AudioCacheLoader.read(app, "audio_cache.dat").getProgress(EPISODE_1));

        // Back on the screen, the sync with the player marks episode 2 STREAMING, and the row
        // shows it.
        controller.restart().resume();
        host.waitFor("episode 2 STREAMING", () -> cache().getState(EPISODE_2) == CacheItem.State.STREAMING);
        host.waitFor("row of episode 2", () -> "Streaming".equals(status(ROW_2)));

        // Three idle seconds put the position at 3000 ms, so after the pause and restart the row
        // reads Paused · Resume at 0:03.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        choose(ROW_2, "Pause");
        restart();
        host.waitFor("episode 2 PAUSED", () -> cache().getState(EPISODE_2) == CacheItem.State.PAUSED);
        host.waitFor("row of episode 2", () -> "Paused · Resume at 0:03".equals(status(ROW_2)));
    }

    @Test
    public void deletingADownloadedEpisodeShowsDownloadedFileDeleted() throws Exception {
        open();
        download(EPISODE_1);
        // The path is taken before the deletion, while the cache still has the item.
        final File file = new File(cache().getItemPath(EPISODE_1));
        choose(ROW_1, "Delete download");
        host.waitFor("the file deleted", () -> !file.exists() && !cache().isAvailable(EPISODE_1));
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        // A deletion of a file of no episode of the screen shows nothing.
        int toasts = ShadowToast.shownToastCount();
        // A DELETED broadcast for a URI that matches no row; the toast count taken before it must
        // not change.
        Intent deleted = new Intent("com.example.mohadaratislamia2.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.example.mohadaratislamia2.extra.FROM_URI", "http://127.0.0.1:8765/live");
        LocalBroadcastManager.getInstance(app).sendBroadcast(deleted);
        host.settle();
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void syncDropsCopiesGoneAndStopsStalePlayingRecords() throws Exception {
        AudioCacheMap screenCache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        // Episode 1 is kept with a path that does not exist, episode 2 is DOWNLOADED with a
        // missing file, and episode 3 is left PLAYING. This gives the sync one record of each kind
        // to correct.
        screenCache.setPath(EPISODE_1, "gone.mp3");
        screenCache.setAvailable(EPISODE_1, true);
        screenCache.setPath(EPISODE_2, "gone-too.mp3");
        screenCache.setState(EPISODE_2, CacheItem.State.DOWNLOADED);
        screenCache.setState(EPISODE_3, CacheItem.State.PLAYING);
        AudioCacheSaver.save(app, "Podcast36408_cache.dat", screenCache);
        open();
        // The sync that follows the merge may clear the keep flag at once, so the record is the proof.
        host.waitFor("the merge", () -> cache().hasItem(EPISODE_1));
        restart();
        // After the restart's sync, episode 1 is no longer available, episode 2 falls back to
        // NONE, and episode 3, with nothing playing, becomes STOPPED.
        host.waitFor("the sync", () -> !cache().isAvailable(EPISODE_1)
                && cache().getState(EPISODE_2) == CacheItem.State.NONE
                && cache().getState(EPISODE_3) == CacheItem.State.STOPPED);

        // Leaving the screen while an earlier sync is on the list does not make it fail
        // (get() would throw ExecutionException).
        host.leaveDuringAnEarlierSync(screen, "cacheSyncTask", () -> controller.pause().stop())
                .get(10, TimeUnit.SECONDS);
    }

    @Test
    public void theRepeatIndicatorCyclesOffOneTrackAllTracks() throws Exception {
        open();
        // A plain View carrying the indicator's id is passed to onClick. Three clicks move the
        // player through ONE_TRACK, ALL_TRACKS and back to OFF.
        View indicator = new View(screen);
        indicator.setId(R.id.indicator_repeat);
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[]{Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            screen.onClick(indicator);
            assertEquals(mode, player().getRepeatMode());
        }
    }

    /**
     * Builds and sets up the activity, then waits until the RecyclerView has laid out all three
     * episode rows. menu(), choose() and status() read those rows by index.
     */
    private void open() throws Exception {
        controller = Robolectric.buildActivity(Podcast36408.class).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
        host.waitFor("the episode list", () -> list.getChildCount() == 3);
    }

    /** Leaves the screen and comes back to it. */
    private void restart() {
        controller.pause().stop();
        // Settling after each half lets the work it starts finish before the test reads the cache
        // or the rows.
        host.settle();
        controller.restart().resume();
        host.settle();
    }

    /**
     * Looked up from host on each call, not kept in a field.
     */
    private AudioService player() {
        return host.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private void download(final String uri) throws Exception {
        // The wait needs both the available flag and a file at the item's path before the download
        // counts as done.
        cache().download(uri, false);
        host.waitFor("the download of " + uri, () -> cache().isAvailable(uri)
                && new File(cache().getItemPath(uri)).exists());
    }

    /** The row's context menu, built as a long press builds it. */
    private ContextMenuBuilder menu(int row) {
        // Settles first, so the menu reflects any playback change still queued.
        host.settle();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu fills the builder through the row's own context-menu listener, as a
        // long press does.
        list.getChildAt(row).createContextMenu(menu);
        return menu;
    }

    private static List<String> titles(ContextMenuBuilder menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** Picks the entry of the row's context menu, as the window hands it to the screen. */
    private void choose(int row, String title) {
        ContextMenuBuilder menu = menu(row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) {
                // onContextItemSelected must report the item handled. The settle then lets the
                // action take effect before the test checks.
                assertTrue(screen.onContextItemSelected(item));
                host.settle();
                return;
            }
        }
        // A title not offered fails with the list of titles that were offered.
        throw new AssertionError(title + " not in " + titles(menu));
    }

    private View episodeScreen(Intent started) {
        // Checks that the intent targets Podcast36408_Episode, then builds that activity from it
        // and returns its decor view so its text views can be read.
        assertEquals(Podcast36408_Episode.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(Podcast36408_Episode.class, started).setup().get().getWindow().getDecorView();
    }

    private String status(int row) {
        TextView view = list.getChildAt(row).findViewById(R.id.row_status);
        // A hidden status counts as empty, so a row without a status compares equal to "".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
