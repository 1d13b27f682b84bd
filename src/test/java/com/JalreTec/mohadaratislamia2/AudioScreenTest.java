/*
 * Drives the two launcher screens, Audio504395 and Podcast36408, through Robolectric the way a
 * user would and checks what they show. Each test opens a screen with open(), which keeps its
 * controller in screen and blocks until the feed's oldest episode is listed. The row, menu and
 * dialog helpers then act on that one screen, and every wait goes through host, so started
 * services get their intents and background threads get time. Track info is followed from the
 * context menu pick, through the progress dialog, to the info dialog; a share is followed to the
 * ACTION_SEND intent the screen starts.
 */
package com.JalreTec.mohadaratislamia2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The two launcher screens as the user meets them: title bar, options menu, music controls, row
 * taps and long presses; and Audio504395's track info, track share and Go to current track.
 * Audio504395's list: 0 "Tone 440 Hz", 1 "Tone 660 Hz" (assets), 2 "Live stream", 3.. the feed's
 * episodes, newest first.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * Built anew for each test, so the screens' static playlists and caches start empty and no
     * service instance carries over from an earlier test.
     */
    private Host host;
    /**
     * Controller of the screen open() built last. list(), row(), toolbar(), pick() and the
     * rotation test all reach the activity through it, so they only see that screen.
     */
    private ActivityController<? extends AppCompatActivity> screen;

    /**
     * The feed server must be up before a screen opens, since open() waits for the feed's
     * episodes. Every media source reports 500 ms with no preparation delay.
     */
    @Before
    public void start() {
        FeedServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        host = new Host();
    }

    @After
    public void close() {
        // Undoes the 1000 ms response delay that cancellingTheProgressDialogCancelsTheTask sets,
        // even when that test failed part way, so the next test is not slowed; host.close() then
        // destroys the services.
        FeedServer.start().setDelayMillis(0);
        host.close();
    }

    @Test
    public void audioScreenOpensWithItsTitleMenuAndTintedControls() throws Exception {
        Audio504395 audio = open(Audio504395.class);
        // The title comes from the screen's own string resource, and the menu ids are compared in
        // inflation order.
        assertEquals(audio.getString(R.string.Audio504395_activity_title), audio.getSupportActionBar().getTitle());
        // The playlist holds a podcast entry, so it is expandable and Refresh stays.
        assertEquals(Arrays.asList(R.id.refresh, R.id.share, R.id.shuffle_mode, R.id.repeat_mode,
                R.id.goto_current_track, R.id.stop), menuIds());
        // The toolbar theme's bar colour #1B5E20 is dark: the controls take white, the indicators
        // the colour half way between the bar and white.
        int secondary = 0xFF8DAE8F;
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next}) {
            assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), ((ImageView) audio.findViewById(id)).getColorFilter());
        }
        // Worked midpoint of #1B5E20 and white: red (0x1B + 0xFF) / 2 = 0x8D, green (0x5E + 0xFF)
        // / 2 = 0xAE with the half dropped, blue (0x20 + 0xFF) / 2 = 0x8F, giving 0xFF8DAE8F.
        for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertEquals(new PorterDuffColorFilter(secondary, PorterDuff.Mode.SRC_IN), ((ImageView) audio.findViewById(id)).getColorFilter());
        }
        for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
            assertEquals(Color.WHITE, ((TextView) audio.findViewById(id)).getCurrentTextColor());
        }
        // With nothing playing, Play shows and the seek bar is visible.
        assertEquals(View.VISIBLE, audio.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, audio.findViewById(R.id.seekbar).getVisibility());
    }

    @Test
    public void podcastScreenOpensWithItsTitleAndMenu() throws Exception {
        Podcast36408 podcast = open(Podcast36408.class);
        // Next to the audio screen's menu, this one also has no shuffle entry and adds
        // preferences.
        assertEquals(podcast.getString(R.string.Podcast36408_activity_title), podcast.getSupportActionBar().getTitle());
        // Podcast36408 keeps share out of its menu (shareVisible is false).
        assertEquals(Arrays.asList(R.id.refresh, R.id.repeat_mode, R.id.goto_current_track,
                R.id.stop, R.id.preferences), menuIds());
    }

    @Test
    public void audioRowTapPlaysItAndLongPressOpensItsTrackMenu() throws Exception {
        open(Audio504395.class);
        row(1).performClick();
        // The same AudioService instance the screen bound to, since Host built it when registering
        // the binds; the tap reaches it as a start intent that waitFor's settling delivers.
        AudioService service = host.service(AudioService.class);
        host.waitFor("Tone 660 Hz to play", () -> service.isPlaying());
        assertEquals("Tone 660 Hz", service.getCurrentItem().title);
        // Row 3 is the newest episode. The menu's title is that row's title, and its five entries
        // must appear in this order.
        AlertDialog menu = longPress(3);
        assertEquals("Episode 3", String.valueOf(shadowOf(menu).getTitle()));
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"), entries(menu));
    }

    @Test
    public void trackInfoOnAnAssetShowsItsTitleAndDescription() throws Exception {
        open(Audio504395.class);
        pick(0, R.string.audio_context_menu_track_info);
        // The progress dialog is already showing straight after the pick, before any settle, and
        // must be gone once the info dialog shows.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Dialog info = waitForInfo();
        assertFalse(progress.isShowing());
        assertEquals("Tone 440 Hz", text(info, R.id.title_text));
        assertEquals("Half a second of a 440 Hz tone.", text(info, R.id.description_text));
        // A tone from the app's assets has only a title and a description, so the artist, album,
        // year and status rows are hidden.
        for (int id : new int[] {R.id.artist_heading, R.id.artist_text, R.id.album_heading, R.id.year_line, R.id.shoutcast_text}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
    }

    @Test
    public void trackInfoOnAnEpisodeAndOnTheLiveStream() throws Exception {
        open(Audio504395.class);
        pick(3, R.string.audio_context_menu_track_info);
        Dialog info = waitForInfo();
        assertEquals("Episode 3", text(info, R.id.title_text));
        assertEquals("Description of episode 3.", text(info, R.id.description_text));
        info.dismiss();
        // The live stream's info makes exactly one request to /7.html each time it opens; the
        // count is taken before and compared after.
        int statusReads = FeedServer.start().requests("/7.html");
        pick(2, R.string.audio_context_menu_track_info);
        info = waitForInfo();
        assertEquals(statusReads + 1, FeedServer.start().requests("/7.html"));
        assertEquals("Live stream", text(info, R.id.title_text));
        assertEquals("The live radio stream.", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoFromASourceThatFailsStillShowsTheDialog() throws Exception {
        Audio504395 audio = open(Audio504395.class);
        // The retriever throws for Episode 2's address, which is row 4.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1:8765/episodes/2.mp3"),
                new IllegalArgumentException("unreadable"));
        pick(4, R.string.audio_context_menu_track_info);
        // Taken straight after the pick, so the later get() checks this run's task rather than one
        // started afterwards.
        MetadataTask tags = audio.trackInfoTask;
        assertEquals("Episode 2", text(waitForInfo(), R.id.title_text));
        // The dialog still shows the list's title, while the task's own result records the failure
        // as FALSE.
        assertEquals(Boolean.FALSE, tags.get());
        ShadowDialog.getLatestDialog().dismiss();
        // With the server down, the live stream's status read fails in the same way.
        FeedServer.start().stop();
        try {
            pick(2, R.string.audio_context_menu_track_info);
            MetadataTask status = audio.trackInfoTask;
            assertEquals("Live stream", text(waitForInfo(), R.id.title_text));
            assertEquals(Boolean.FALSE, status.get());
        } finally {
            // Restarted whether or not the asserts passed, so the rest of the class finds the
            // server up.
            FeedServer.start();
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        Audio504395 audio = open(Audio504395.class);
        // The delay keeps the status request in flight, so the cancel lands while the task still
        // runs.
        FeedServer.start().setDelayMillis(1000);
        pick(2, R.string.audio_context_menu_track_info);
        MetadataTask task = audio.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // One settle is enough: the task is cancelled and the screen clears its field.
        host.settle();
        assertTrue(task.isCancelled());
        assertNull(audio.trackInfoTask);
        assertFalse(progress.isShowing());
        // The worker thread only ends when the delayed response arrives. After that, the screen
        // must not show the info dialog, so the progress dialog is still the latest one.
        host.waitFor("the task to end", () -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(audio.showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    @Config(qualifiers = "h240dp")
    public void rotatingRestoresTheInfoDialogWithItsTextAndScroll() throws Exception {
        open(Audio504395.class);
        pick(3, R.string.audio_context_menu_track_info);
        Dialog info = waitForInfo();
        // On this short screen the dialog's text is taller than its scroll view.
        ScrollView scroll = (ScrollView) info.findViewById(R.id.scrollview);
        // The 30 px scroll only takes effect because the text is taller than the view; the assert
        // right after proves it did.
        scroll.scrollTo(0, 30);
        assertEquals(30, scroll.getScrollY());
        screen.recreate();
        host.settle();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != info && restored.isShowing());
        assertEquals("Episode 3", text(restored, R.id.title_text));
        assertEquals("Description of episode 3.", text(restored, R.id.description_text));
        assertEquals(30, restored.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void shareOnATrackSendsItsNowPlayingTextLeavingOutWhatItLacks() throws Exception {
        Audio504395 audio = open(Audio504395.class);
        // Changes the adapter's own item for Episode 2, which is what the share reads.
        AudioItem episode = (AudioItem) ((AudioListAdapter) list().getAdapter()).getItem(4);
        episode.album = "Talks";
        episode.year = "2025";
        // With all three parts set, the parenthesis lists artist, album and year, joined by
        // commas; each null below drops its part and its comma.
        assertEquals("Listening to Episode 2 (Host 2, Talks, 2025) http://127.0.0.1:8765/episodes/2.mp3", share(audio, 4));
        episode.artist = null;
        assertEquals("Listening to Episode 2 (Talks, 2025) http://127.0.0.1:8765/episodes/2.mp3", share(audio, 4));
        episode.album = null;
        assertEquals("Listening to Episode 2 (2025) http://127.0.0.1:8765/episodes/2.mp3", share(audio, 4));
        episode.title = null;
        // With no title even the year is dropped, and only the address follows "Listening to".
        assertEquals("Listening to http://127.0.0.1:8765/episodes/2.mp3", share(audio, 4));
        // An asset has no web address.
        assertEquals("Listening to Tone 440 Hz", share(audio, 0));
    }

    @Test
    public void gotoCurrentTrackShowsNoCurrentTrack() throws Exception {
        Audio504395 audio = open(Audio504395.class);
        // With nothing played there is no current track: the action is still handled (true) and
        // only a toast appears.
        assertTrue(toolbar().getMenu().performIdentifierAction(R.id.goto_current_track, 0));
        assertEquals(audio.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the screen through its launcher intent and waits until its list shows a feed episode. */
    private <T extends AppCompatActivity> T open(Class<T> cls) throws Exception {
        // A launcher intent, so the screen starts as it does from the home screen.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.JalreTec.mohadaratislamia2", cls.getName());
        screen = Robolectric.buildActivity(cls, launcher).setup();
        // The oldest episode, Episode 1, sits last in the list, so finding it there means the
        // whole feed is in. The child count check also waits until rows are laid out.
        host.waitFor("the list of " + cls.getSimpleName(), () -> {
            ListItemAdapter adapter = (ListItemAdapter) list().getAdapter();
            return adapter != null && adapter.getItemCount() > 0 && list().getChildCount() > 0
                    && "Episode 1".equals(((AudioItem) adapter.getItem(adapter.getItemCount() - 1)).title);
        });
        return cls.cast(screen.get());
    }

    private RecyclerView list() {
        return screen.get().findViewById(R.id.recycler);
    }

    private View row(int position) {
        // Scrolls first and settles so the RecyclerView lays the row out; for a row off screen,
        // findViewByPosition would otherwise return null.
        list().scrollToPosition(position);
        host.settle();
        return list().getLayoutManager().findViewByPosition(position);
    }

    private Toolbar toolbar() {
        // AppCompat's action bar is a Toolbar under this id in the window's decor, and its menu
        // holds the items the screen inflated.
        return screen.get().getWindow().getDecorView().findViewById(android.support.v7.appcompat.R.id.action_bar);
    }

    private List<Integer> menuIds() {
        // Keeps the menu's order, so the tests compare both the set of entries and their order.
        Menu menu = toolbar().getMenu();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            ids.add(menu.getItem(i).getItemId());
        }
        return ids;
    }

    /** Long-presses a row; the window shows its context menu as a list dialog. */
    private AlertDialog longPress(int position) {
        // The assert makes sure the row handled the long press. Otherwise the latest dialog could
        // be one left over from an earlier step.
        assertTrue(row(position).performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> entries(AlertDialog menu) {
        ListView items = menu.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            // String.valueOf of each adapter item yields the entry's displayed title.
            titles.add(String.valueOf(items.getItemAtPosition(i)));
        }
        return titles;
    }

    /** Picks an entry of a row's context menu, as the user does. */
    private void pick(int position, int entry) {
        AlertDialog menu = longPress(position);
        // The entry is matched by its displayed text; the assert fails the test when the entry is
        // missing, instead of clicking index -1.
        int index = entries(menu).indexOf(screen.get().getString(entry));
        assertTrue(index >= 0);
        shadowOf(menu).clickOnItem(index);
    }

    /** Picks Share on a row: the text of the plain-text ACTION_SEND the screen starts. */
    private String share(Activity activity, int position) {
        // getNextStartedActivity takes the intent off the queue, so each call reads its own share.
        pick(position, R.string.audio_context_menu_share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Waits until the track info dialog (id 2) shows. */
    private Dialog waitForInfo() throws Exception {
        // The progress dialog and the context menu have no title_text view, so only the info
        // dialog ends the wait.
        host.waitFor("the track info dialog", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        // String.valueOf turns null text into "null" instead of throwing.
        return String.valueOf(((TextView) dialog.findViewById(id)).getText());
    }
}
