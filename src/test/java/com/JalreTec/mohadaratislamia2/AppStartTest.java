/*
 * Starts every launcher activity the manifest declares and checks what each one shows, in a
 * Robolectric test with FeedServer running. It asserts there are exactly two entries and builds
 * each through the full lifecycle with the real launcher intent. Host then waits until the
 * RecyclerView has rows. The test prints the action bar title, each row's title, date and status,
 * and the player bar when there is one, and checks that the printout holds the screen's title
 * string and "Episode 3".
 */
package com.JalreTec.mohadaratislamia2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

/**
 * The README's start: launches each launcher entry through the manifest's launcher intent, with
 * the stand-in feed server running, waits until its list is shown and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherEntriesOpenAndShowTheirLists() throws Exception {
        // Started before any screen is created, so the feeds the screens load have a server to
        // answer them.
        FeedServer.start();
        // Reports external storage as mounted, since the cache code refuses to work without it
        // (see AudioCacheTest's storage test).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context app = RuntimeEnvironment.getApplication();
        Host host = new Host();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(2, entries.size());
        for (ResolveInfo entry : entries) {
            // setClassName makes the intent explicit but keeps ACTION_MAIN and CATEGORY_LAUNCHER,
            // as a launcher would send it.
            Intent intent = new Intent(launcher).setClassName(app, entry.activityInfo.name);
            Class<? extends Activity> screen = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
            // setup() runs create, start, postCreate, resume and makes the window visible, so the
            // list can lay out its rows.
            final AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(screen, intent).setup().get();
            final RecyclerView list = activity.findViewById(R.id.recycler);
            // Rows appear only after the feed has loaded asynchronously, so the test waits rather
            // than reading the list at once.
            host.waitFor("the list of " + screen.getSimpleName(), () -> list.getChildCount() > 0);
            StringBuilder shown = new StringBuilder("== " + activity.getSupportActionBar().getTitle() + "\n");
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                shown.append("  ").append(text(row, R.id.row_title)).append("  ")
                        .append(text(row, R.id.row_date)).append("  ").append(text(row, R.id.row_status)).append("\n");
            }
            TextView player = activity.findViewById(R.id.track_title);
            if (player != null) {
                shown.append("  [").append(player.getText()).append("  ").append(text(activity.getWindow().getDecorView(), R.id.time_current))
                        .append(" / ").append(text(activity.getWindow().getDecorView(), R.id.time_total)).append("]\n");
            }
            System.out.print(shown);
            // The check is > 0 rather than >= 0 because the title follows "== ", so a real match
            // is at index 3 or later.
            assertTrue(shown.toString(), shown.indexOf(activity.getString(
                    screen == Audio504395.class ? R.string.Audio504395_activity_title : R.string.Podcast36408_activity_title)) > 0);
            assertTrue(shown.toString(), shown.indexOf("Episode 3") > 0);
        }
        host.close();
    }

    /**
     * A missing view gives "", so rows or screens without a date, status or time line still print.
     */
    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view != null ? view.getText().toString() : "";
    }
}
