/*
 * Tests setting a track of Audio504395 as ringtone, notification sound or alarm sound under
 * Robolectric. openScreen builds the activity, waits for the episode rows and records every
 * RINGTONE_SET and ERROR broadcast into broadcasts. Each test sets write-settings access with
 * allowWriteSettings and may grant storage, then picks a context-menu group for a row with
 * select(). confirm() presses dialog buttons, and receiveResult, onActivityResult and
 * onRequestPermissionsResult feed answers back. awaitSet or assertNothingSet then read the outcome
 * from RingtoneManager's defaults. The group ids also come back as the request codes of the
 * storage requests, as the tests assert.
 */
package com.JalreTec.mohadaratislamia2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A track of Audio504395 set as ringtone, notification sound or alarm sound from its
 * context menu, with the write-settings and storage grants asked on the way, through
 * SetRingtoneService into the device's MediaStore and RingtoneManager.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Context-menu group ids of the three targets. The tests also expect each one as the request
     * code of the storage permission request it leads to.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3;
    /**
     * Row indexes in the track list: two asset tones, then a live stream. Row 3 is used as an
     * episode in the fetch test.
     */
    private static final int TONE_440 = 0, TONE_660 = 1, LIVE_STREAM = 2;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order by the receiver registered in openScreen. awaitSet and the fetch
     * test index into it by position.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Host host;
    private Audio504395 activity;

    @Before
    public void openScreen() throws Exception {
        FeedServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        activity = Robolectric.buildActivity(Audio504395.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.recycler);
        // More than three rows means the feed's episodes have joined the tracks, so row 3 exists
        // for the fetch test.
        host.waitFor("the track list with the episodes", () -> list.getChildCount() > 3);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // One receiver takes both the set and the error actions, so a failure arrives in the same
        // list as a success.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void assetTrackBecomesTheRingtone() throws Exception {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        select(TONE_440, RINGTONE);
        // awaitSet returns the URI RingtoneManager now holds as the default ringtone. Its
        // MediaStore row is checked next.
        Uri uri = awaitSet(RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The file sits under the Ringtones directory, and of the three flags only IS_RINGTONE
            // is 1.
            assertTrue(text(row, MediaStore.MediaColumns.RELATIVE_PATH).startsWith(Environment.DIRECTORY_RINGTONES));
            assertEquals("Tone 440 Hz", text(row, MediaStore.MediaColumns.TITLE));
            assertEquals("audio/x-wav", text(row, MediaStore.MediaColumns.MIME_TYPE));
            assertEquals("1", text(row, MediaStore.Audio.AudioColumns.IS_RINGTONE));
            assertEquals("0", text(row, MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
            assertEquals("0", text(row, MediaStore.Audio.AudioColumns.IS_ALARM));
        }
        // The stored bytes must equal the asset's bytes exactly.
        assertArrayEquals(read(app.getAssets().open("Audio504395/tone_440.wav")),
                read(app.getContentResolver().openInputStream(uri)));
        // No copy of the asset is left in the cache directory after the set.
        assertFalse(new File(app.getCacheDir(), "tone_440.wav").exists());
    }

    @Test
    public void withoutWriteSettingsTheSystemScreenIsAskedAndOnReturnStorageFollows() throws Exception {
        allowWriteSettings(false);
        select(TONE_440, NOTIFICATION);
        // Without the access, the choice shows an explanation dialog first. Its OK starts the
        // system write-settings screen for this package with request code 50.
        confirm(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = lastStartedForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.intent.getData());
        assertEquals(50, settings.requestCode);

        // Access given there: back on the screen, the storage permission is asked next.
        allowWriteSettings(true);
        // Returning RESULT_OK once access is given resumes the same choice: storage is asked next,
        // with NOTIFICATION as the request code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {STORAGE}, storage.requestedPermissions);
        assertEquals(NOTIFICATION, storage.requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertNotNull(awaitSet(RingtoneManager.TYPE_NOTIFICATION));

        // Access not given: nothing is set and nothing more is asked.
        allowWriteSettings(false);
        select(TONE_660, ALARM);
        confirm(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        settings = lastStartedForResult();
        assertEquals(50, settings.requestCode);
        // RESULT_CANCELED with access still off ends the flow. No service starts, and the last
        // permission request is still the earlier object.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNothingSet(RingtoneManager.TYPE_ALARM);
        assertSame(storage, shadowOf(activity).getLastRequestedPermission());

        // Cancelling the explanation does not open the settings screen.
        select(TONE_660, ALARM);
        confirm(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
        assertNull(lastStartedForResult());
        assertNothingSet(RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void storagePermissionDeniedSetsNothingAndClearsTheRequest() throws Exception {
        allowWriteSettings(true);
        select(TONE_440, RINGTONE);
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        // The request code is the chosen group, RINGTONE here.
        assertEquals(RINGTONE, storage.requestCode);
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNothingSet(RingtoneManager.TYPE_RINGTONE);
        // No request is left pending: a late return from the settings screen resumes nothing.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        // The last request is still the denied one, so the late settings result asked for nothing
        // new.
        assertSame(storage, shadowOf(activity).getLastRequestedPermission());
        assertNothingSet(RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void afterADenialTheExplanationComesFirstAndItsOkAsksAgainForTheSameTrack() throws Exception {
        allowWriteSettings(true);
        // With the rationale flag set, the choice shows the file_save explanation before any
        // request, and only its OK asks for storage.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(TONE_660, ALARM);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        confirm(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(ALARM, storage.requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Uri uri = awaitSet(RingtoneManager.TYPE_ALARM);
        try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Tone 660 Hz", text(row, MediaStore.MediaColumns.TITLE));
        }
    }

    @Test
    public void liveStreamIsRefused() throws Exception {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        select(LIVE_STREAM, NOTIFICATION);
        // The toast names the chosen target through the notification_sound string.
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNothingSet(RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void noExternalStorageIsRefused() throws Exception {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        // Storage is marked removed after the grants, so the refusal comes from the storage state
        // alone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(TONE_440, ALARM);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNothingSet(RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void ringtoneIsOfferedOnlyOnADeviceWithTelephony() {
        // The groups of the first tone's menu, in order. With PHONE_TYPE_NONE only RINGTONE's
        // group 1 drops out and the rest keep their order.
        assertEquals("[6, 1, 2, 3, 4]", groups(menu(TONE_440)));
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals("[6, 2, 3, 4]", groups(menu(TONE_440)));
    }

    @Test
    public void remoteEpisodeIsFetchedFromItsHostAndAFailedFetchIsReported() throws Exception {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        // Row 3 holds Episode 3, as its MediaStore title shows, so the stored bytes are compared
        // with the server's episodes/3.mp3.
        int episode = 3;
        select(episode, NOTIFICATION);
        Uri uri = awaitSet(RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("audio/mpeg", text(row, MediaStore.MediaColumns.MIME_TYPE));
            assertEquals("Episode 3", text(row, MediaStore.MediaColumns.TITLE));
        }
        assertArrayEquals(read(new URL("http://127.0.0.1:8765/episodes/3.mp3").openStream()),
                read(app.getContentResolver().openInputStream(uri)));

        // start().stop() leaves the server down for the second choice, so the fetch fails and an
        // ERROR arrives as the second broadcast. The finally block restarts the server for the
        // tests that follow.
        FeedServer.start().stop();
        try {
            select(episode, ALARM);
            host.waitFor("ERROR", () -> broadcasts.size() == 2);
        } finally {
            FeedServer.start();
        }
        Intent error = broadcasts.get(1);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, error.getAction());
        // After the failed fetch, the alarm default is still unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /** Write-settings access as the system settings screen grants it: the app op. */
    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the write-settings app op for this uid and package. The canWrite check fails the
        // test at once if the mode did not take effect.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        assertEquals(allowed, Settings.System.canWrite(app));
    }

    /** The track's context menu as a long press builds it, through the row's own listener. */
    private ContextMenu menu(int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu fills the builder through the row's own listener, so the entries
        // depend on the row and on telephony.
        list.getChildAt(index).createContextMenu(menu);
        return menu;
    }

    private static String groups(ContextMenu menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups.toString();
    }

    /** Picks the entry of the given group for a track, as the user does in its context menu. */
    private void select(int index, int group) {
        ContextMenu menu = menu(index);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // The main looper is idled so any dialog, toast, permission request or service
                // start raised by the choice is in place before the test looks.
                activity.onContextItemSelected(menu.getItem(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A missing group fails with the groups the track did offer.
        throw new AssertionError("no entry of group " + group + " for track " + index + ": " + groups(menu));
    }

    /** Checks the confirm dialog's message and presses one of its buttons. */
    private void confirm(int message, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // After the click the looper is idled, and the dialog must have closed.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    /** The screen last started for a result (permission requests are such screens too); clears the rest. */
    private ShadowActivity.IntentForResult lastStartedForResult() {
        ShadowActivity.IntentForResult last = shadowOf(activity).getNextStartedActivityForResult();
        // Drains the remaining entries, so a later call sees only screens started after this one.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // Robolectric hands them out newest first.
        }
        return last;
    }

    /** Waits for the next RINGTONE_SET and returns the default it set for that type. */
    private Uri awaitSet(int type) throws Exception {
        // The count is taken before waiting, so only a broadcast arriving after this call counts.
        // Its action must be RINGTONE_SET, not ERROR.
        final int count = broadcasts.size();
        host.waitFor("RINGTONE_SET", () -> broadcasts.size() > count);
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(count).getAction());
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    /** No SetRingtoneService was started, so the default of that type is still unset. */
    private void assertNothingSet(int type) {
        // Every service start recorded for the app is checked, and none may target
        // SetRingtoneService.
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            assertFalse(started.toString(), SetRingtoneService.class.getName().equals(started.getComponent().getClassName()));
        }
        // Settles before reading the default, so a set still queued would show up as a non-null
        // URI.
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
    }

    private static String text(Cursor row, String column) {
        // getColumnIndexOrThrow makes a missing column fail the test instead of reading index -1.
        return row.getString(row.getColumnIndexOrThrow(column));
    }

    /**
     * Reads the whole stream in 8192-byte chunks, and closes it even when a read throws.
     */
    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
