/*
 * Plays audio through the real Audio504395 and Podcast36408 screens and the AudioService they
 * drive. It checks the service's state, the broadcasts it sends, the on-screen controls, the
 * notification and the positions stored in the cache. Time only passes through elapse(), which
 * moves the main looper's clock so the shadow player prepares, plays and finishes. Each user
 * action is followed by host.settle() so started services get their intents. The player receiver
 * collects state changes and errors from the service's local broadcasts. Podcast episodes are
 * driven through onContextItemSelected with hand-made menu items; the audio list is driven through
 * row taps and the control buttons.
 */
package com.JalreTec.mohadaratislamia2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.ColorFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Playback through the real screens and AudioService. The shadow MediaPlayer stands in for the
 * device's player: every source lasts DURATION ms and is prepared PREPARE ms after it is asked.
 * Audio504395's list: 0 Tone 440 Hz, 1 Tone 660 Hz, 2 Live stream, 3..5 Episode 3..1.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * At 10000 ms every track shows 0:10 as its total; PREPARE is the gap between a play and the
     * Playing state.
     */
    private static final int DURATION = 10000, PREPARE = 100;
    /**
     * Shared start of the service's action, extra and broadcast names used below.
     */
    private static final String PREFIX = "com.example.mohadaratislamia2.";
    private static final String EPISODE_2 = "http://127.0.0.1:8765/episodes/2.mp3";

    /**
     * The application both the receiver and the direct startService call in one test go through.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * States and errors in the order they arrive; streamPodcastEpisode clears states so a test
     * only sees its own changes.
     */
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    /**
     * Made anew in each setUp, so services and static state do not carry over between tests.
     */
    private Host host;
    /**
     * A broadcast carrying the STATE extra is a state change; any other broadcast matching the
     * filter is an error and adds its message.
     */
    private final BroadcastReceiver player = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(PREFIX + "extra.STATE")) {
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
            } else {
                errors.add(intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
            }
        }
    };

    /**
     * Host must be built before the receiver registers. Its constructor drops the
     * LocalBroadcastManager singleton, so an earlier registration would sit on an instance nothing
     * sends through.
     */
    @Before
    public void setUp() {
        FeedServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, PREPARE));
        host = new Host();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(player, filter);
    }

    @After
    public void tearDown() {
        // Unregistered while the manager still holds the receiver. Host.close() then destroys the
        // services and clears whatever receivers and broadcasts remain.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(player);
        host.close();
    }

    /**
     * Worked: the tap leaves the service Preparing; 100 ms later it sends Playing; 3500 ms after
     * that the clock reads 0:03, in whole seconds.
     */
    @Test
    public void tapTrackPreparesThenPlaysAndTheControlsFollow() throws Exception {
        Audio504395 screen = openAudio().get();
        tap(screen, 1);
        assertEquals(AudioService.State.Preparing, service().getState());
        elapse(PREPARE);
        assertEquals("[Preparing, Playing]", states.toString());
        assertEquals("Tone 660 Hz", text(screen, R.id.track_title));
        assertEquals("0:10", text(screen, R.id.time_total));
        elapse(3500);
        assertEquals("0:03", text(screen, R.id.time_current));
        // The bar counts ms, so its lower bound is a little under the 3500 ms that passed.
        assertTrue(seekBar(screen).getProgress() >= 2900);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    /**
     * Worked: 2100 ms in, pause; the time view goes invisible after 500 ms and visible after 500
     * more; the position stays frozen; play resumes within assertNear's window.
     */
    @Test
    public void pauseBlinksTheTimeAndPlayResumesWhereItPaused() throws Exception {
        Audio504395 screen = openAudio().get();
        tap(screen, 0);
        elapse(PREPARE + 2000);
        click(screen, R.id.pause);
        assertEquals(AudioService.State.Paused, service().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        int pausedAt = service().getCurrentPosition();
        assertTrue(pausedAt >= 2000);
        View time = screen.findViewById(R.id.time_current);
        elapse(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        elapse(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(pausedAt, service().getCurrentPosition());
        click(screen, R.id.play);
        assertEquals(AudioService.State.Playing, service().getState());
        assertNear(pausedAt, service().getCurrentPosition());
        elapse(1000);
        assertNear(pausedAt + 1000, service().getCurrentPosition());
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    /**
     * Worked: with no current track the first Next moves the cursor to 0, the second to 1, and
     * Prev back to 0. None of this reaches the service or sends a broadcast until Play.
     */
    @Test
    public void prevAndNextMoveTheServiceWhileThisPlaylistPlaysAndOnlyTheCursorWhenStopped() throws Exception {
        Audio504395 screen = openAudio().get();
        click(screen, R.id.next);
        click(screen, R.id.next);
        click(screen, R.id.prev);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals("[]", states.toString());
        // Play starts where the cursor went (no track was current: next, next, prev gives the first).
        click(screen, R.id.play);
        elapse(PREPARE);
        assertEquals("Tone 440 Hz", service().getNowPlayingText());
        click(screen, R.id.next);
        elapse(PREPARE);
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals("Tone 660 Hz", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        elapse(PREPARE);
        assertEquals("Tone 440 Hz", text(screen, R.id.track_title));
        assertEquals(0, service().getPlaylist().getCurrentIndex());
    }

    /**
     * A podcast episode plays, so Next only moves this screen's cursor (none, 0, 1). Play then
     * replaces the podcast with the cursor's track, row 1.
     */
    @Test
    public void prevAndNextMoveOnlyTheCursorWhileAnotherPlaylistPlays() throws Exception {
        streamPodcastEpisode(0);
        Audio504395 screen = openAudio().get();
        click(screen, R.id.next);
        click(screen, R.id.next);
        assertEquals("Episode 3", service().getNowPlayingText());
        assertEquals("[]", states.toString());
        click(screen, R.id.play);
        elapse(PREPARE);
        assertEquals("Tone 660 Hz", service().getNowPlayingText());
        assertEquals("Tone 660 Hz", text(screen, R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        Audio504395 screen = openAudio().get();
        tap(screen, 0);
        elapse(PREPARE);
        SeekBar bar = seekBar(screen);
        // The true flag marks the change as the user's, which is what makes the screen seek.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6000, true);
        host.settle();
        assertNear(6000, service().getCurrentPosition());
        assertEquals("0:06", text(screen, R.id.time_current));
        // Progress set by the program (not the user's finger) does not seek.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, false);
        assertNear(6000, service().getCurrentPosition());
    }

    @Test
    public void aTrackThatEndsAdvancesByRepeatAndShuffle() throws Exception {
        // Row 5 is Episode 1, the last row.
        Audio504395 screen = openAudio().get();
        // OFF: the last track ends and playback stops.
        tap(screen, 5);
        playToEnd();
        assertEquals(AudioService.State.Stopped, service().getState());
        // One click turns repeat from off to one track, as the loop in
        // shuffleAndRepeatControlsCyclePersistAndReachTheService shows.
        click(screen, R.id.indicator_repeat);
        tap(screen, 1);
        playToEnd();
        // The extra PREPARE lets the repeated or following track reach Playing before the asserts.
        elapse(PREPARE);
        assertEquals("ONE_TRACK repeats", 1, service().getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service().getState());
        // A second click moves on to all tracks, so the end of row 5 wraps to row 0.
        click(screen, R.id.indicator_repeat);
        tap(screen, 5);
        playToEnd();
        elapse(PREPARE);
        assertEquals("ALL_TRACKS wraps", "Tone 440 Hz", service().getNowPlayingText());
        click(screen, R.id.indicator_shuffle);
        List<Integer> order = service().getPlaylist().shuffleOrder;
        // A place in the order whose successor is not the next index, when the order has one.
        int at = 0;
        // With six rows, at stops at 4 at most, so at + 1 stays a valid place. If the order runs
        // 0..5 straight, the step from place 4 to 5 is checked instead.
        while (at < 4 && order.get(at + 1) == order.get(at) + 1) {
            at++;
        }
        tap(screen, order.get(at));
        playToEnd();
        elapse(PREPARE);
        assertEquals(order.get(at + 1).intValue(), service().getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service().getState());
    }

    @Test
    public void shuffleAndRepeatControlsCyclePersistAndReachTheService() throws Exception {
        ActivityController<Audio504395> controller = openAudio();
        Audio504395 screen = controller.get();
        ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        ColorFilter off = shuffle.getColorFilter();
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertNotEquals(off, shuffle.getColorFilter());
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        assertEquals(off, shuffle.getColorFilter());
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        // Worked: the enum places (i + 1) % 3 are 1, 2, 0 for the three clicks, matching the
        // one-track, all-tracks and off toasts; all-tracks and off share the plain repeat icon.
        for (int i = 0; i < 3; i++) {
            click(screen, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], service().getRepeatMode());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }
        // The options menu sets the same modes as the buttons; the reopened screen's checks and
        // icon must show them.
        pick(screen, R.id.shuffle_mode_on);
        pick(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        // A new screen reads the modes back: its icons and menu checks show them.
        controller.pause().stop().destroy();
        screen = openAudio().get();
        Menu menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(R.drawable.ic_repeat_black_24dp,
                shadowOf(((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    }

    /**
     * After 2.1 s of play, Stop in the menu must reset the title to empty, the time to 0:00, the
     * bar to 0, and bring back Play.
     */
    @Test
    public void stopInTheMenuStopsAndClearsTheControls() throws Exception {
        Audio504395 screen = openAudio().get();
        tap(screen, 0);
        elapse(PREPARE + 2000);
        pick(screen, R.id.stop);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(0, seekBar(screen).getProgress());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /**
     * Row 3 is Episode 3, and its share text has just the title and the address.
     */
    @Test
    public void shareInTheMenuSendsWhatPlays() throws Exception {
        Audio504395 screen = openAudio().get();
        tap(screen, 3);
        elapse(PREPARE);
        pick(screen, R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Episode 3 http://127.0.0.1:8765/episodes/3.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aLiveStreamStreamsAndASourceThatFailsShowsTheErrorAndDropsTheNotification() throws Exception {
        // setDataSource throws for Episode 2 (row 4), so that play fails at once, before any
        // elapse.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EPISODE_2), new IOException("unreachable"));
        Audio504395 screen = openAudio().get();
        tap(screen, 2);
        elapse(PREPARE);
        assertEquals(AudioService.State.Playing, service().getState());
        assertTrue(service().isStreaming());
        // While the live stream plays, the service is in the foreground.
        assertFalse(shadowOf(service()).isForegroundStopped());
        tap(screen, 4);
        // Within the tap's own settle, the failure stops the service, sends one error broadcast,
        // puts the message in the title and drops the foreground notification.
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals("[Unable to play Episode 2]", errors.toString());
        assertEquals("Unable to play Episode 2", text(screen, R.id.track_title));
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void playbackGoesOnOffScreenAndTheReopenedScreenShowsIt() throws Exception {
        ActivityController<Audio504395> controller = openAudio();
        tap(controller.get(), 1);
        elapse(PREPARE);
        // Paused and stopped, but not destroyed: playback must go on for the 4000 ms that follow.
        controller.pause().stop();
        elapse(4000);
        assertEquals(AudioService.State.Playing, service().getState());
        assertTrue(service().getCurrentPosition() >= 4000);
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        // The notification's content intent is the one the service put in its PendingIntent; the
        // screen is rebuilt from it below.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio504395.class.getName(), opens.getComponent().getClassName());
        controller.destroy();
        Audio504395 screen = Robolectric.buildActivity(Audio504395.class, opens).setup().get();
        // The new screen gets its state from the running service; the row status shows Playing
        // once it has bound and synced.
        host.waitFor("the playing row", () -> "Playing".equals(rowStatus(screen, 1)));
        assertEquals("Tone 660 Hz", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The screen works on the service's playlist: next moves the service.
        click(screen, R.id.next);
        // Next from row 1 moves the service itself to row 2, the live stream.
        elapse(PREPARE);
        assertEquals("Live stream", service().getNowPlayingText());
    }

    @Test
    public void theAudioScreenMergesItsCacheFileAndItsSyncMarksWhatPlays() throws Exception {
        // A position of 7000 ms is saved in the screen's own cache file before the screen opens.
        String episode1 = "http://127.0.0.1:8765/episodes/1.mp3";
        AudioCacheMap screenCache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        screenCache.setProgressState(episode1, 7000, CacheItem.State.STOPPED);
        AudioCacheSaver.save(app, "Audio504395_cache.dat", screenCache);
        File screenFile = app.getFileStreamPath("Audio504395_cache.dat");
        File currentFile = app.getFileStreamPath("audio_cache.dat");
        ActivityController<Audio504395> controller = openAudio();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // On open the screen merges its file into the cache service and the file is deleted, so
        // the wait needs both.
        host.waitFor("the merge", () -> cache.getProgress(episode1) == 7000 && !screenFile.exists());
        tap(controller.get(), 4);
        elapse(PREPARE);
        controller.pause().stop();
        // Stopping the screen unbinds cacheConnection, and audio_cache.dat is then saved holding
        // the merged 7000.
        ServiceConnection connection = ReflectionHelpers.getField(controller.get(), "cacheConnection");
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
        host.waitFor("audio_cache.dat saved", () -> currentFile.exists());
        assertEquals(7000, AudioCacheLoader.read(app, "audio_cache.dat").getProgress(episode1));
        // Back on the screen, the sync marks what plays.
        controller.restart().resume();
        // After the restart, the sync marks Episode 2, still playing from row 4, as STREAMING.
        host.waitFor("episode 2 STREAMING", () -> cache.getState(EPISODE_2) == CacheItem.State.STREAMING);
        tap(controller.get(), 0);
        elapse(PREPARE);
        // After the tone on row 0 takes over, the next stop and restart sync must mark the tone
        // PLAYING and Episode 2 STOPPED.
        controller.pause().stop().restart().resume();
        host.waitFor("the tone PLAYING, episode 2 STOPPED", () -> cache.getState("tone_440.wav") == CacheItem.State.PLAYING
                && cache.getState(EPISODE_2) == CacheItem.State.STOPPED);

        // Closing the screen while an earlier sync is on the list does not make it fail
        // (get() would throw ExecutionException).
        host.leaveDuringAnEarlierSync(controller.get(), "cacheTask", () -> controller.pause().stop().destroy())
                .get(10, TimeUnit.SECONDS);
    }

    @Test
    public void downloadAndPlayLoadsThePlaylistTheServiceDoesNotHold() throws Exception {
        // The podcast playlist is the one the service holds when the audio screen's context item
        // is picked.
        streamPodcastEpisode(0);
        Audio504395 screen = openAudio().get();
        // The row index goes in as the item id (4, Episode 2) and the entry as the group (11).
        // Success shows as the service switching to this screen's playlist_0 and then playing row
        // 4.
        screen.onContextItemSelected(contextItem(11, 4));
        host.waitFor("the PLAY once downloaded", () -> "Audio504395/playlist_0".equals(service().getPlaylist().id));
        elapse(PREPARE);
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals("Episode 2", service().getNowPlayingText());
        assertEquals(4, service().getPlaylist().getCurrentIndex());
        assertEquals("Episode 2", text(screen, R.id.track_title));
    }

    @Test
    public void aPlayPastTheEndOfThePlaylistShowsTheTitleOfTheTrackItPlays() throws Exception {
        Audio504395 screen = openAudio().get();
        // Index 9 lies past the six rows (0..5). The service plays row 0 and shows that track's
        // own title, not the Episode 9 the intent carries, both on screen and in the notification.
        app.startService(new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", "Audio504395/playlist_0")
                .putExtra(PREFIX + "extra.TRACK_INDEX", 9)
                .putExtra(PREFIX + "extra.TITLE", "Episode 9"));
        // The intent went straight to startService, so settle is what hands it to the service.
        host.settle();
        elapse(PREPARE);
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        assertEquals("Tone 440 Hz", text(screen, R.id.track_title));
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertEquals("Tone 440 Hz", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void anEpisodeResumesFromThePositionStoredInTheCache() throws Exception {
        // Podcast row 1 is Episode 2, the same address as EPISODE_2.
        Podcast36408 screen = streamPodcastEpisode(1);
        AudioCacheService cache = host.service(AudioCacheService.class);
        elapse(3000);
        // After 3000 ms, the item in group 16 pauses the service (as the asserts expect) and the
        // pause position is stored in the cache.
        screen.onContextItemSelected(contextItem(16, 1));
        host.settle();
        assertEquals(AudioService.State.Paused, service().getState());
        int pausedAt = service().getCurrentPosition();
        assertNear(3000, pausedAt);
        assertEquals(pausedAt, cache.getProgress(EPISODE_2));
        // Group 14 plays again: from the paused player's position, without a new prepare.
        screen.onContextItemSelected(contextItem(14, 1));
        host.settle();
        // A pause in the player resumes where it is; then stop stores the new position.
        assertEquals(AudioService.State.Playing, service().getState());
        assertNear(pausedAt, service().getCurrentPosition());
        elapse(2000);
        int stoppedAt = service().getCurrentPosition();
        // Group 17 stops, and the cache then holds the stop position. The next play has to prepare
        // again and seek to that stored position.
        screen.onContextItemSelected(contextItem(17, 1));
        host.settle();
        assertEquals(AudioService.State.Stopped, service().getState());
        int stored = cache.getProgress(EPISODE_2);
        assertNear(stoppedAt, stored);
        screen.onContextItemSelected(contextItem(14, 1));
        host.settle();
        elapse(PREPARE);
        assertEquals(AudioService.State.Playing, service().getState());
        assertNear(stored, service().getCurrentPosition());
    }

    // --- rules playback rests on ---

    @Test
    public void pauseAndSeekMadeWhilePreparingApplyOncePrepared() throws Exception {
        // Pause is pressed while the track still prepares; once prepared it must stay Paused. A
        // 4000 ms seek made during the next prepare must also take effect once that track plays.
        Audio504395 screen = openAudio().get();
        tap(screen, 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(screen, R.id.pause);
        elapse(PREPARE);
        assertEquals(AudioService.State.Paused, service().getState());
        assertTrue(service().isPrepared());
        click(screen, R.id.play);
        assertEquals(AudioService.State.Playing, service().getState());
        tap(screen, 1);
        SeekBar bar = seekBar(screen);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
        elapse(PREPARE);
        assertEquals(AudioService.State.Playing, service().getState());
        assertNear(4000, service().getCurrentPosition());
    }

    @Test
    public void anEpisodePlayedToItsEndStartsFromTheBeginningNextTime() throws Exception {
        // Podcast row 2 is Episode 1.
        Podcast36408 screen = streamPodcastEpisode(2);
        String episode1 = "http://127.0.0.1:8765/episodes/1.mp3";
        elapse(3000);
        screen.onContextItemSelected(contextItem(16, 2));
        host.settle();
        assertTrue(host.service(AudioCacheService.class).getProgress(episode1) > 0);
        screen.onContextItemSelected(contextItem(14, 2));
        host.settle();
        elapse(DURATION);
        // Playing to the end stores 0 in place of the 3 s stored by the pause, so the next play
        // starts from the beginning.
        assertEquals(0, host.service(AudioCacheService.class).getProgress(episode1));
        screen.onContextItemSelected(contextItem(14, 2));
        host.settle();
        elapse(PREPARE);
        assertEquals(AudioService.State.Playing, service().getState());
        assertNear(0, service().getCurrentPosition());
    }

    // --- helpers ---

    private ActivityController<Audio504395> openAudio() throws Exception {
        // Waits for at least six rows: the two tones, the live stream and three episodes.
        ActivityController<Audio504395> controller = Robolectric.buildActivity(Audio504395.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        host.waitFor("the track list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 6);
        return controller;
    }

    /** Opens the podcast screen and streams an episode through its context menu. */
    private Podcast36408 streamPodcastEpisode(int index) throws Exception {
        // Waits for the three episodes, plays row index through group 14 and checks Playing, then
        // clears states.
        Podcast36408 screen = Robolectric.buildActivity(Podcast36408.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        host.waitFor("the episodes", () -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 3);
        screen.onContextItemSelected(contextItem(14, index));
        host.settle();
        elapse(PREPARE);
        assertEquals(AudioService.State.Playing, service().getState());
        states.clear();
        return screen;
    }

    /** The options menu as the screen builds and prepares it when it opens. */
    private static Menu optionsMenu(Activity screen) {
        // Built fresh each call and passed through both callbacks, so its items and checks are the
        // screen's current ones, not a cached toolbar menu.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void pick(Activity screen, int id) {
        // The item comes from a fresh menu, but the screen acts on it as if picked from its own
        // menu; settle delivers what it starts.
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(id));
        host.settle();
    }

    private static RoboMenuItem contextItem(int group, int index) {
        // The row index becomes the item's id and the entry becomes its group id.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    /** Scrolls the row into view and taps it. */
    private void tap(Activity screen, int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(index);
        // Measures and lays the list out again at its current size, so the scrolled-to row exists
        // at once; without this findViewByPosition can return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        list.getLayoutManager().findViewByPosition(index).performClick();
        host.settle();
    }

    private String rowStatus(Activity screen, int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Returns an empty string while the row is not laid out, so a waitFor on it keeps polling.
        View row = list.getLayoutManager().findViewByPosition(index);
        return row != null ? ((TextView) row.findViewById(R.id.row_status)).getText().toString() : "";
    }

    private void click(Activity screen, int id) {
        // Settles after the click so the service has the resulting intent before the caller
        // asserts.
        screen.findViewById(id).performClick();
        host.settle();
    }

    /** Plays the prepared track to its end. */
    private void playToEnd() {
        // Worked: PREPARE then DURATION, so 10100 ms from a tap or a Play puts the track at its
        // end.
        elapse(PREPARE);
        elapse(DURATION);
    }

    /** Positions are read off a running clock: the screen's work moves it a few ms. */
    private static void assertNear(int expected, int actual) {
        // Accepts actual in [expected, expected + 300): with expected 3000, 3000 to 3299 passes,
        // 2999 and 3300 fail.
        assertTrue(actual + " is not about " + expected, actual >= expected && actual < expected + 300);
    }

    private AudioService service() {
        // The single AudioService instance Host keeps, the same one the screens bind to.
        return host.service(AudioService.class);
    }

    /** Lets ms pass on the main looper's clock (the player, its timers and the screen's), then settles. */
    private void elapse(long ms) {
        // idleFor moves the clock and runs every message due by then, including the shadow
        // player's prepare and completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    private static SeekBar seekBar(Activity screen) {
        // Progress counts ms of the current track.
        return screen.findViewById(R.id.seekbar);
    }

    private static String text(Activity screen, int id) {
        // Reads the text as shown now, with no wait.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
