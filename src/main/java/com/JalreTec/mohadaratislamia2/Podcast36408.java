/*
 * Shows a podcast episode list in a RecyclerView and keeps it in step with a bound playback
 * service and a bound audio cache service. The playlist is either built directly from resource
 * arrays or, when expandable, loaded, expanded and saved through a playlist manager service whose
 * results arrive as local broadcasts in PlaylistManagerReceiver. onStart binds both services and
 * registers four local receivers, and onStop undoes all of it. The connection callbacks hand the
 * playlist to the playback service, start a background CacheSyncTask that reconciles cache
 * entries, and run any pending auto-play. Context menu groups drive playback, download, delete,
 * share and set-as-ringtone actions; the set-as flow passes through write-settings and storage
 * permission prompts, with pendingRequestCode and pendingTrackIndex carrying the request between
 * steps.
 */
package com.JalreTec.mohadaratislamia2;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as click listener, track click and menu listener, and context menu host for the list
 * adapter. refreshAdapter passes this activity into three ActivityHooks constructor slots, so
 * adapter callbacks reach overrides here such as onEpisodeClick and populateContextMenu.
 */
public class Podcast36408 extends AndromoActivity
        implements View.OnClickListener, TrackHolder.TrackClickListener, TrackHolder.TrackMenuListener,
        ActivityHooks.ItemSelectionListener, ActivityHooks.ContextMenuHost {

    /**
     * Static, so every instance of this screen shares it. populateContextMenu reads it to decide
     * whether to add the download entries, groups 11 and 12, for a track that is not yet cached.
     */
    private static boolean downloadEnabled;
    /**
     * Shared resolver used only by isParentReachable, which asks it whether the parent screen can
     * be reached under the "material" key.
     */
    private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();
    /**
     * Last text that setStatusText put in the title view, such as an audio service error message.
     * It is saved as StatusText and shown again by onCreate after recreation.
     */
    private String statusText;
    /**
     * Set from the binder in audioConnection and cleared in onDestroy. Binding is asynchronous, so
     * nearly every use checks for null first. Code that runs before the connection arrives skips
     * its service step.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and nulled in onStop. So each receiver is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound is true from connect until disconnect or onStop. cacheBindRequested is set as
     * soon as bindService is called, so a second onStart before the callback does not bind twice.
     * onStop reads it to decide whether to unbind.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Bound cache service, set on connect and nulled in onStop after the save request.
     * CacheSyncTask, cachedFileExists and the context menu depend on it. When it is null they fall
     * back to service intents or skip the work.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate. All four receivers register through it, so they only get broadcasts
     * sent within this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the most recent task started by startCacheSync, so onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View infoView;
    /**
     * Scroll offset of the track info description. onSaveInstanceState captures it while dialog 2
     * is up and onCreate restores it. onPrepareDialog scrolls back to it, and showTrackInfo resets
     * it to 0 for a new track.
     */
    int infoScrollY;
    /**
     * Texts for the sections of dialog 2. showTrackInfo sets them, and onPrepareDialog shows each
     * section only when its text is non-empty. They survive recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3, saved as GettingTrackInfo. If onCreate finds
     * it in the saved state, a load was pending, and the playlist load is asked for with a maximum
     * age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it. showTrackInfo and the error paths clear it when the load ends.
     */
    MetadataTask loadTask;
    /**
     * isNewBadHtml compares a live stream's uri with this value, and a stream whose uri equals it
     * skips the remote status fetch. It is saved as LastBad7Html and restored in onCreate.
     * volatile makes a write from one thread visible to the others.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe a playlist that the playlist manager has to
     * expand. It decides whether onCreate loads the saved JSON, whether onRestart reloads or
     * re-expands, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Stays -1 until onCreate reads the theme id. It is then used to look up the app name for the
     * fallback share text.
     */
    int themeId = -1;
    /**
     * When set, the next refreshAdapter or audio connection that finds both a playlist and a
     * service plays track 0 and clears the flag. autoPlayTrack takes precedence over it.
     */
    private boolean startFromBeginning;
    /**
     * Set when the instance is retained for a configuration change, and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Created in onCreate. Many methods call recyclerView.getAdapter() without a null check, so
     * they must run after onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded to show progress. It is null before the menu
     * exists and when needRefreshAction removes the item, which is why startRefreshAnimation may
     * have to defer.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh animation was requested while refreshItem was null;
     * onCreateOptionsMenu starts it once the item exists. It is also kept across recreation in the
     * saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set only for expandable playlists,
     * the only kind the manager can re-expand.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be visible; its OK and cancel handlers clear it. After recreation
     * it makes onCreate ask for a playlist load with maximum age 0 instead of a day.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. On connect it is replaced by the service's own instance when that
     * one matches, and it is replaced by the manager's playlist when a load or expand completes.
     * This lets the list and the service work on one object.
     */
    private Playlist playlist;
    private MetadataLoader cacheStatusListener;
    /**
     * setCurrentTime and setStatusText look these views up on first use. onStop drops seekBar and
     * titleView, and playTrack drops titleView, so the next lookup finds the current view.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Toolbar background colour from onToolbarSwatchReady. A value of -1 there keeps the previous
     * colour.
     */
    private int toolbarColor;

    /**
     * Codes 1 to 3 serve both as pendingRequestCode values and as runtime permission request
     * codes, so onRequestPermissionsResult can map a result back to the sound type. Code 50 is the
     * activity result code for the write settings screen and must differ from them.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Carry a pending set-as request across the write settings screen and the storage permission
     * prompt. A value of -1 means nothing is pending. Granting, denying or cancelling each reset
     * both values.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from the podcast preferences on every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Reused by setRepeatMode, so quick repeated taps replace the shown text instead of queueing
     * more toasts.
     */
    private Toast toast = null;
    /**
     * Work like the cache flags: bound is set after the callback, and requested is set as soon as
     * onStart or playTrack calls bindService. onStop unbinds when requested and resets both.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Gate the set ringtone, notification and alarm actions, context menu groups 1, 2 and 3. While
     * its flag is false, a selection is ignored.
     */
    private boolean offerRingtone = false;
    private boolean offerNotificationSound = false;
    private boolean offerAlarmSound = false;
    /**
     * shareEnabled gates the share entry, group 4, in both populateContextMenu and
     * onContextItemSelected. shareVisible decides whether the options menu keeps its share action.
     */
    private boolean shareEnabled = false;
    private boolean shareVisible = false;
    /**
     * Visibility the blink toggle applies on its next run; each run flips it.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity, so its runnables run on the thread that constructed it. Metadata
     * callbacks post through it so that dialogs and fields are touched there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 when there is none. Both the audio
     * connection and refreshAdapter try it, and whichever first has a playlist and a service
     * consumes it, so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callback for the playback service. On connect it either adopts the service's
     * matching playlist or gives the service this one, then starts a cache sync and runs any
     * pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is reached through a reference held by the binder, so it can come back
            // null. The check below covers that case.
            audioService = (AudioService) ((AudioServiceBinder) binder).serviceReference.get();
            audioBound = true;
            usesPlayerControls();
            // With no playlist yet, nothing is handed over. PlaylistManagerReceiver syncs the
            // service later, when the playlist arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service already has tracks. If they form the same playlist, the activity
                // adopts the service's instance so the current index and player state are shared.
                // Otherwise the service is left alone and its playlist keeps going. Example: the
                // service is on track 3 of this podcast, so the list marks track 3 as current.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 2 is the same value that every play intent here sends as
                        // PLAYER_TYPE.
                        audioService.playerType = 2;
                        audioService.prepare(isCachingEnabled());
                        isCachingEnabled();
                        // The adapter is null when refreshAdapter has not yet run. In that case
                        // refreshAdapter later reads the adopted playlist from the field.
                        ActivityHooks adapter = (ActivityHooks) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no tracks, so this screen's playlist becomes its playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.prepare(isCachingEnabled());
                }
                isCachingEnabled();
                // The service state is now known, so the cache sync can mark the current track's
                // cache state.
                startCacheSync();
                // A pending auto-play takes precedence over startFromBeginning. Both are cleared
                // so refreshAdapter does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else if (startFromBeginning) {
                    playTrack(0);
                    startFromBeginning = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu recomputes the go-to-current-track
            // item.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    /**
     * Binding callback for the cache service. On connect it sets up the cache files, gives the
     * service to the adapter and runs the cache sync again.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Sets the shared cache file and starts the service's merge-and-delete of this
            // screen's own cache file. onStart repeats the same two calls when the binding has
            // survived a stop and start.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startMergeAndDelete("Podcast36408_cache.dat");
            isCachingEnabled();
            // The playback service is prepared again with the caching flag only when it is on this
            // playlist.
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                audioService.prepare(true);
            }
            // Gives the adapter the service so it can query the cache state of its rows.
            ActivityHooks adapter = (ActivityHooks) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(cacheService);
            }
            // CacheSyncTask does nothing without a cache service, so a sync started earlier by the
            // audio connection is repeated now that one is bound.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The adapter's status listener is dropped along with the binding.
            cacheBound = false;
            cacheStatusListener = null;
            isCachingEnabled();
            ActivityHooks adapter = (ActivityHooks) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setStatusListener(null);
            }
        }
    };

    // Toggles the current time label on and off.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time label from the service position, and posts itself again one
     * second later while the service is playing. Once playback stops, or the seek bar is gone, it
     * is not posted again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means none; the bar gets -1 and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting goes through the seek bar. onStop nulls seekBar, so the run
                        // after that neither updates nor posts again.
                        seekBar.postDelayed(Podcast36408.this.progressUpdater, 1000L);
                    }
                    return;
                }
                usesPlayerControls();
            }
        }
    };

    /**
     * Wraps the play intent as a service PendingIntent. Android treats PendingIntents that differ
     * only in their extras as the same one, so callers pass a fresh code from PendingIdGenerator
     * to keep one track's intent from replacing another's.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title,
                                                 int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the playback service's play intent. It carries the track index, player type 2, the
     * playlist id when a playlist is given, the manager prefix, the title when non-empty, and a
     * PendingIntent that starts the playlist manager's load of the playlist JSON file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("com.example.mohadaratislamia2.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.example.mohadaratislamia2.extra.TRACK_INDEX", index);
        intent.putExtra("com.example.mohadaratislamia2.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.example.mohadaratislamia2.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.example.mohadaratislamia2.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast36408_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.example.mohadaratislamia2.extra.TITLE", title);
        }
        Intent loadIntent = Podcast36408_PlaylistManager.createLoadIntent(context, "Podcast36408_playlist.json");
        // The nested PendingIntent gets its own fresh request code, for the same reason as the
        // outer one.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, PendingIdGenerator.next(), loadIntent, 0);
        intent.putExtra("com.example.mohadaratislamia2.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /**
     * Builds share text from the title, an optional bracketed artist, album and short date, and
     * then the uri, all passed through the listening_to resource. Example: title Ep1, no artist,
     * album B and no date give "Ep1 (B) <uri>". With no title, the uri alone is used.
     */
    private String buildShareText(AudioItem item) {
        String title = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String date = item.date;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasDate = date != null && date.length() > 0;
            String t = item.title;
            // Brackets appear only when at least one of artist, album or date is present. The
            // separators depend on which of them come first.
            if (hasArtist || hasAlbum || hasDate) {
                t += " (";
                if (hasArtist) {
                    t += artist;
                    if (hasAlbum) {
                        t += ", " + album;
                    }
                    if (hasDate) {
                        // DateParser parses the date, and DateUtils formats it with an abbreviated
                        // month in the device locale.
                        Date d = DateParser.parse(date);
                        t += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                } else {
                    if (hasAlbum) {
                        t += album;
                        if (hasDate) {
                            Date d = DateParser.parse(date);
                            t += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasDate) {
                        Date d = DateParser.parse(date);
                        t += DateUtils.formatDateTime(this, d.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                }
                t += ")";
            }
            if (t.length() > 0) {
                t += " ";
            }
            t += item.uri;
            title = t;
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            title = item.uri;
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Second step of the set-as chain. The pending values are stored first so the asynchronous
     * permission result can still find the track. With storage permission granted, the sound is
     * set at once and the pending values are cleared. Otherwise a rationale dialog or the system
     * prompt follows, with requestCode as the permission request code.
     */
    private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // A code other than 1 to 3 sets nothing but still clears the pending request.
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            return;
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(
                getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int i) {
                        // showPermissionDialog gives the same listener to both buttons, so the
                        // button id decides. Only OK goes on to the system prompt.
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field still holds the requestCode stored on entry, unless
                                // another request replaced it while the dialog was up.
                                ActivityCompat.requestPermissions(Podcast36408.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            );
        } else {
            // No rationale is needed, so the prompt is shown directly and the answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestCode);
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing the maximum age
     * in milliseconds. The result comes back as a manager broadcast. On PLAYLIST_NOT_LOADED,
     * PlaylistManagerReceiver expands the playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeMilliSeconds) {
        Intent loadIntent = new Intent("com.example.mohadaratislamia2.Podcast36408.PlaylistManager.action.LOAD", null,
                this, Podcast36408_PlaylistManager.class);
        loadIntent.putExtra("com.example.mohadaratislamia2.PlaylistManager.extra.FILENAME", "Podcast36408_playlist.json");
        loadIntent.putExtra("com.example.mohadaratislamia2.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        startService(loadIntent);
    }

    /**
     * Clears the pending load at once, then fills the dialog 2 fields on the handler's thread and
     * shows the dialog. Artist, album and year are set empty on every call, so those sections are
     * hidden.
     */
    private void showTrackInfo(final AudioItem track, final StreamMetadata metadata) {
        loadTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String newLine = System.getProperty("line.separator");
                    // A null, or the StreamMetadata.empty() instance compared by reference, leaves
                    // the stream section empty, and onPrepareDialog then hides it.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String name = metadata.getTitle();
                        // A stream title is appended after a blank line. Example: track Ep1 with
                        // stream title Song gives Ep1, an empty line, then Song.
                        trackInfoTitle = (name.length() > 0) ? (track.title + newLine + newLine + name) : track.title;
                        // The stream section holds online or offline (by a non-zero status), then
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        String s = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        s += newLine;
                        s += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        s += newLine;
                        s += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        s += newLine;
                        s += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        s += newLine;
                        s += getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = s;
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog reads the fields set above, so they must be filled before
                    // this call.
                    showDialog(2);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Applies the repeat mode to the service and the playlist, stores its enum name under
     * REPEAT_MODE in the named preferences file, and shows status in a toast when it is non-empty.
     * Options menu callers pass null, so they get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.JalreTec.mohadaratislamia2.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on the calling thread.
                preferencesEditor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            if (status != null && status.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(status);
                    toast.show();
                }
            }
        }
    }

    /**
     * One listener serves both OK and Cancel, so callers switch on the button id. Back or a touch
     * outside the dialog calls the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Before Android 6.0 there is no runtime write settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * First step of the set-as chain on Android 6.0 and later, used when settings cannot be
     * written. It explains the need, then opens the system write settings screen for this package.
     * onActivityResult with code 50 resumes the chain.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int i) {
                    switch (i) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    // Always false in this build; callers ignore the result.
    private static boolean usesPlayerControls() {
        return false;
    }

    // Always true in this build.
    private static boolean isCachingEnabled() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return false;
    }

    private static boolean refreshesOnLoad() {
        return false;
    }

    /**
     * Used as the indicator's mode when there is no playlist. It is also applied to every playlist
     * the manager loads or expands, so a loaded playlist starts with repeat off.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * True only with a bound cache service, a non-empty file name, and an existing file at the
     * service's path for that name. CacheSyncTask calls it from its worker thread.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getItemPath(filename)).exists();
    }

    /**
     * Finds the label on first use; the call does nothing when the layout has no such view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Starts a new background sync each time. The field keeps only the latest task, for onStop to
     * cancel.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    // Hands the loaded playlist to the audio service, keeping the current track if it is the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until both the service and the new playlist exist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // If the service's playlist differs in content from the activity's current one,
                // the current track is carried over, but only when both describe the same
                // playlist. A different playlist stays with the service untouched.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index if it still points at the service's current item.
                    // Otherwise it looks for that item in the new playlist, first as an item and
                    // then by uri. Example: service index -1 and a current item whose uri sits at
                    // position 5 of the new list give 5.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The player state is copied so the rows of the new playlist show playing or
                // paused correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Keeps the text for the saved state and shows it in the track title view when the layout has
     * one.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    /**
     * Marks the index current, gets the track through the adapter, hands the playlist to the
     * service and starts its play action, resuming from the cached progress. It also binds the
     * service if needed. Nothing plays when the adapter, the track or the service is missing, but
     * the playlist index has already moved.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        ActivityHooks adapter = (ActivityHooks) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            // Because the track comes from the adapter, trackIndex is a list position and must
            // agree with the playlist order.
            track = (AudioItem) adapter.getItem(trackIndex);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.prepare(true);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.example.mohadaratislamia2.extra.TRACK_INDEX", trackIndex);

            if (cacheService != null) {
                // A stored progress of 0 or more is sent as SEEK_TO, so a half-heard episode
                // resumes where it stopped. A negative value means no progress and is not sent.
                int seekTo = cacheService.getProgress(track.uri);
                if (seekTo >= 0) {
                    startIntent.putExtra("com.example.mohadaratislamia2.extra.SEEK_TO", seekTo);
                }
            }
            startService(startIntent);
            // Forces setStatusText to look the view up again.
            titleView = null;
            // playTrack can run before onStart's binding has connected, so the play intent is
            // bound as well when the service is not yet bound.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Last step of the set-as chain. It checks, in order: external storage mounted, playlist
     * present, valid index, not a live stream, and telephony for ringtones. Each failure shows a
     * toast. Otherwise SetRingtoneService receives the item, the folder and the type.
     */
    private void setAudioAs(int itemId, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.example.mohadaratislamia2.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.example.mohadaratislamia2.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.example.mohadaratislamia2.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other type throws, and
     * callers pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int typeResId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeResId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Re-expands the playlist from the resource arrays through the manager. A playlist descriptor
     * with the same id, modes and episode screen as the one onCreate builds becomes the manager's
     * current playlist. The EXPAND intent carries the array ids and file name with
     * save-after-expanding on. The refresh animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.example.mohadaratislamia2.Podcast36408.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast36408_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpandBuilder = new Playlist.PlaylistExpander(this);
        playlistExpandBuilder.id = "Podcast36408/podcast_playlist_1";
        playlistExpandBuilder.creationMode = Playlist.CreationMode.MANUAL;
        playlistExpandBuilder.shuffleMode = getPlaylistOrder();
        playlistExpandBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpandBuilder.activityClassName = "com.JalreTec.mohadaratislamia2.Podcast36408_Episode";
        Playlist playlist = playlistExpandBuilder.build();
        Podcast36408_PlaylistManager.setCurrentPlaylist(playlist);
        expandIntent.putExtra("com.example.mohadaratislamia2.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast36408_track_files);
        expandIntent.putExtra("com.example.mohadaratislamia2.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast36408_track_titles);
        expandIntent.putExtra("com.example.mohadaratislamia2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast36408_track_descriptions);
        expandIntent.putExtra("com.example.mohadaratislamia2.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast36408_track_types);
        expandIntent.putExtra("com.example.mohadaratislamia2.PlaylistManager.extra.FILENAME", "Podcast36408_playlist.json");
        expandIntent.putExtra("com.example.mohadaratislamia2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * On the first call, creates the adapter with this activity in three listener roles; later
     * calls hand the existing adapter the new playlist and cache service. It then restores the
     * scroll position and handles any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            ActivityHooks activityHooks = new ActivityHooks(this, this, this, playlist, cacheService);
            recyclerView.setAdapter(activityHooks);
        } else {
            ActivityHooks activityHooks = (ActivityHooks)adapter;
            if (activityHooks != null) {
                activityHooks.setPlaylist(playlist);
                if (cacheService != null) {
                    activityHooks.setCacheService(cacheService);
                }
            }
        }
        restoreScrollPosition();
        // Without both a playlist and a service, the auto-play values stay for the audio
        // connection to handle.
        if (playlist != null && audioService != null) {
            // autoPlayTrack is consumed here even when nothing plays. Playback starts only when
            // the service is stopped, or paused on a different playlist.
            if (autoPlayTrack >= 0) {
                boolean isAudioServicePlaylist = playlist.matches(audioService.getPlaylist());
                // Example: the service is paused on another podcast's playlist, so the requested
                // track starts. If it is paused on this playlist, nothing starts and the paused
                // track stays.
                if (audioService.isStopped() || (audioService.isPaused() && !isAudioServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!startFromBeginning) {
                return;
            } else {
                boolean isAudioServicePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isAudioServicePlaylist)) {
                    playTrack(0);
                }
            }
            startFromBeginning = false;
        }
    }

    /**
     * Supplies the order used for playlists built here, for playlists that finish loading or
     * expanding, and for the shuffle indicator.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode orderMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (orderMode == null) {
            if (playlist != null) {
                orderMode = playlist.shuffleMode;
            } else if (audioService != null) {
                orderMode = audioService.getShuffleMode();
            } else {
                orderMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return orderMode;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast36408_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Scrolls to the first fully visible row that savePlayerState stored under listIndex. On a
     * first run the value is 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences activityPreferences = getPreferences(Context.MODE_PRIVATE);
        if (activityPreferences != null) {
            int state = activityPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(state);
            }
        }
    }

    /**
     * Saves the first fully visible row to this activity's own preferences, using 0 when no row is
     * fully visible. With a playlist, it also saves the player state name and the current track.
     * It runs on every onPause and before a refresh.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences activityPreferences = getPreferences(Context.MODE_PRIVATE);
            if (activityPreferences != null) {
                SharedPreferences.Editor editor = activityPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only phone type NONE counts as
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the mounted state counts; read-only and all other states fail.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The manager gets the playlist through setCurrentPlaylist rather than the intent. The SAVE
     * intent names the JSON file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.example.mohadaratislamia2.Podcast36408.PlaylistManager.action.SAVE", null,
                this, Podcast36408_PlaylistManager.class);
        saveIntent.putExtra("com.example.mohadaratislamia2.PlaylistManager.extra.FILENAME", "Podcast36408_playlist.json");
        Podcast36408_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens come from a resource array of class names.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.example.mohadaratislamia2.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.mohadaratislamia2.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                    return;
                }
                getString(R.string.audio_shuffle_is_off);
            } else if (id == R.id.indicator_repeat) {
                // Without a playlist the default OFF applies, so a tap sets one-track repeat on
                // the service, if bound, and in the preferences.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 stores the item and opens progress dialog 3. onPrepareDialog for id 3 then
        // starts the metadata load.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups: 1 to 3 set the ringtone, notification or alarm sound; 4 shares; 11 downloads and
        // plays; 12 downloads; 13 cancels a download; 14 streams; 15 plays; 16 pauses; 17 stops;
        // 18 rewinds; 19 deletes a download.
        switch (groupId) {
            case 1:
                if (offerRingtone) {
                    // Write settings permission is checked first. Only when it is granted does the
                    // storage permission step run.
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(REQUEST_CODE_SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsThenSet(REQUEST_CODE_SET_RINGTONE, itemId);
                    }
                }
                break;
            case 2:
                if (offerNotificationSound) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(REQUEST_CODE_SET_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsThenSet(REQUEST_CODE_SET_NOTIFICATION, itemId);
                    }
                }
                break;
            case 3:
                if (offerAlarmSound) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(REQUEST_CODE_SET_ALARM, itemId);
                    } else {
                        requestWriteSettingsThenSet(REQUEST_CODE_SET_ALARM, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);
                            // Falls back to a listening_to text with the app name when the built
                            // text is empty.
                            String text = shareText.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, themeId)) : shareText;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only items that can be cached and are not live streams can be downloaded.
                    if (audioItem != null && audioItem.canCache() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps each track's autoplay PendingIntent distinct.
                        int requestCode = PendingIdGenerator.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
                        if (playIntent != null) {
                            // With the cache service bound, it is called directly. Otherwise a
                            // DOWNLOAD intent with the same uri and autoplay intent starts the
                            // service.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.example.mohadaratislamia2.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.mohadaratislamia2.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.example.mohadaratislamia2.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.example.mohadaratislamia2.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.canCache() && !audioItem.type.isLiveStream()) {
                        // Same split as download-and-play, but with autoplay false and no play
                        // intent.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.example.mohadaratislamia2.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.mohadaratislamia2.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.example.mohadaratislamia2.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it, the selection does
                // nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            // Stream and play both go through playTrack.
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause applies only when the service holds this playlist and this row is its
                // current track.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.playerType = 2;
                    audioService.prepare(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.playerType = 2;
                    audioService.prepare(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // Rewind. For the current track, the service seeks to 0 and the stored
                    // progress is reset. For any other track, only the stored progress is reset,
                    // which needs the cache service. The list is redrawn when something was
                    // rewound.
                    boolean rewound = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.playerType = 2;
                        audioService.prepare(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.example.mohadaratislamia2.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.example.mohadaratislamia2.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast36408_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean isTrackInfoSet = false;
        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored item means a track info load was pending when the state was saved.
            if (trackInfoItem != null) {
                isTrackInfoSet = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startFromBeginning = false;
        // 86400000 ms is 24 hours, the maximum age for a normal start. While dialog 2 is up or an
        // info load is pending, 0 is passed instead.
        long maxAge = !showingTrackInfo && !isTrackInfoSet ? 86400000L : 0L;
        // A load or expand is still running, for example after rotation, so no new one starts; its
        // broadcast reaches the receiver registered in onStart. Only a fresh start recomputes the
        // expandable flags, since recreation restores them.
        if (Podcast36408_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36408_track_types, R.array.Podcast36408_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the spinner. With no menu yet, startRefreshAnimation defers it to
            // onCreateOptionsMenu.
            if (Podcast36408_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36408_track_types, R.array.Podcast36408_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(maxAge);
            } else {
                // Not expandable: the playlist is built directly from the four resource arrays
                // with no manager round trip, and the adapter is created right away.
                Playlist.PlaylistExpander playlistExpandBuilder = new Playlist.PlaylistExpander(this);
                playlistExpandBuilder.id = "Podcast36408/podcast_playlist_1";
                Playlist.PlaylistExpander resourceBuilder = playlistExpandBuilder.fromResources(this,
                        R.array.Podcast36408_track_files, R.array.Podcast36408_track_titles,
                        R.array.Podcast36408_track_descriptions, R.array.Podcast36408_track_types);
                resourceBuilder.creationMode = Playlist.CreationMode.MANUAL;
                resourceBuilder.shuffleMode = getPlaylistOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "com.JalreTec.mohadaratislamia2.Podcast36408_Episode";
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // removeDialog discards the managed dialog, so the next showDialog(3)
                        // builds a fresh one.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean isPlaylistAndAudioServiceMatching = false;
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null && playlist.matches(audioService.getPlaylist())) {
                int playlistIndex = playlist.getCurrentIndex();
                isPlaylistAndAudioServiceMatching = playlistIndex != -1;
            }
            item.setVisible(isPlaylistAndAudioServiceMatching);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, optionsMenu);
        if (shareVisible) {
            MenuItem shareItem = optionsMenu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = optionsMenu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, optionsMenu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Opens the episode screen at the current track, passing the playlist through the
                // manager's static setter. Otherwise a toast says there is no current track.
                if (playlist != null && audioService != null) {
                    boolean matches = playlist.matches(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (matches && currentIndex != -1) {
                        intent = new Intent(this, Podcast36408_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast36408_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        return true;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.refresh:
                // The list position is saved before the refresh so refreshAdapter can restore it
                // when the expanded playlist arrives.
                savePlayerState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // The repeat menu items set the mode without a toast. With no playlist they fall
            // through to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.share:
                // Share text is the service's now-playing text plus the current item's uri when
                // the service has a current track. Otherwise it is the playlist's current item
                // through buildShareText, and failing that a listening_to line with the app name.
                String shareText = "";
                if (audioService == null || !audioService.hasCurrentTrack()) {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            shareText = buildShareText(playlist.getCurrentItem());
                        }
                    }
                } else {
                    String nowPlaying = audioService.getNowPlayingText();
                    // Now-playing text equal to the no_track string counts as nothing playing.
                    if (nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = "";
                    } else {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                return true;
            // The shuffle items fall through to super.
            case R.id.shuffle_mode_off:
                break;
            case R.id.shuffle_mode_on:
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onEpisodeClick(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast36408_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast36408_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.runWithInterstitial(this, new AdAction(this, intent));
    }

    @Override
    public void populateContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            // The header is the track title, or a generic title when the item is null.
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                boolean isCurrent = true;
                // Download branch: the item can be cached, is not a local file, and is not yet
                // available in the cache.
                if (item != null && item.canCache() && !item.isLocalFile() && !cacheService.isAvailable(item.uri)) {
                    if (downloadEnabled) {
                        CacheItem.State state;
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing. Example: a STREAMING item passes, but the check below skips
                        // download-and-play for it, so only plain download is added.
                        boolean canDownload = cacheService != null
                                && (state = cacheService.getState(item.uri)) != CacheItem.State.QUEUED
                                && state != CacheItem.State.DOWNLOADING && state != CacheItem.State.DOWNLOADED
                                && state != CacheItem.State.PLAYING;
                        if (canDownload) {
                            if (cacheService.getState(item.uri) != CacheItem.State.STREAMING) {
                                contextMenu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService != null && cacheService.getState(item.uri) == CacheItem.State.DOWNLOADING) {
                        contextMenu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.State streamState;
                    // Stream is offered unless the item is streaming, downloading, downloaded or
                    // playing. A QUEUED item, for example, can be streamed.
                    boolean canStream = cacheService != null
                            && (streamState = cacheService.getState(item.uri)) != CacheItem.State.STREAMING
                            && streamState != CacheItem.State.DOWNLOADING && streamState != CacheItem.State.DOWNLOADED
                            && streamState != CacheItem.State.PLAYING;
                    if (canStream) {
                        contextMenu.add(14, index, Menu.NONE, R.string.audio_context_menu_stream);
                    }
                    // isCurrent stays true only when the service holds this playlist and this row
                    // is its current track.
                    if (!(audioService != null && playlist.matches(audioService.getPlaylist())) || !playlist.isCurrent(index)) {
                        isCurrent = false;
                    }
                    if (isCurrent && audioService.isPlaying()) {
                        contextMenu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    // A playing or paused current track gets stop, plus rewind when its position
                    // is past 0. Other tracks get rewind when they have stored progress.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            contextMenu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        contextMenu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.matches(audioService.getPlaylist())) || !playlist.isCurrent(index)) {
                        isCurrent = false;
                    }
                    // This branch reads playlist.playerState, which syncServicePlaylist copies
                    // from the service.
                    AudioService.State playerState = playlist.playerState;
                    // Play is offered unless this is the current track and it is playing. Example:
                    // a current, paused track gives play, stop and possibly rewind, but no pause.
                    if (!isCurrent || playerState != AudioService.State.Playing) {
                        contextMenu.add(15, index, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (playerState == AudioService.State.Playing || playerState == AudioService.State.Preparing) {
                            contextMenu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.State.Stopped) {
                            contextMenu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            contextMenu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        contextMenu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items the cache has available.
                    if (item != null && cacheService.isAvailable(item.uri)) {
                        contextMenu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                contextMenu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        savePlayerState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && infoView != null) {
                TextView titleText = (TextView)infoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)infoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLineView = infoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)infoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLineView = infoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)infoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)infoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLineView = infoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)infoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView)infoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after the layout pass that measures
                            // the new text.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem thisTrackInfoItem = trackInfoItem;
            if (thisTrackInfoItem != null) {
                // Live streams fetch the remote status only when the uri differs from lastBadHtml.
                // Otherwise the dialog opens at once with no stream section.
                if (thisTrackInfoItem.type.isLiveStream()) {
                    if (isNewBadHtml(thisTrackInfoItem.uri)) {
                        trackInfoItem = thisTrackInfoItem;
                        TrackInfoStreamCallback shoutcastListener = new TrackInfoStreamCallback(this, thisTrackInfoItem);
                        RemoteMetadataTask shoutcastTask = new RemoteMetadataTask(shoutcastListener);
                        loadTask = shoutcastTask;
                        shoutcastTask.execute(thisTrackInfoItem.uri);
                    } else {
                        showTrackInfo(thisTrackInfoItem, StreamMetadata.empty());
                    }
                } else {
                    trackInfoItem = thisTrackInfoItem;
                    TrackInfoCallback listener = new TrackInfoCallback(this, thisTrackInfoItem);
                    // Assets are opened as file descriptors from the app's assets, under the
                    // playlist folder when one is set. Example: folder audio and uri ep1.mp3 open
                    // audio/ep1.mp3.
                    if (thisTrackInfoItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        loadTask = task;
                        try {
                            String uri = thisTrackInfoItem.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            task.execute(getAssets().openFd(uri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            loadTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowPlainTrackInfoTask(this, thisTrackInfoItem));
                            }
                        }
                    } else {
                        // Other tracks pass their uri to HttpMetadataTask.
                        HttpMetadataTask task = new HttpMetadataTask(listener);
                        loadTask = task;
                        task.execute(thisTrackInfoItem.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new MissingTrackInfoTask(this));
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus currentPlaylistStatus = Podcast36408_PlaylistManager.readStatus(this);
            if (currentPlaylistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (currentPlaylistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent startIntent = new Intent("com.example.mohadaratislamia2.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.example.mohadaratislamia2.extra.PLAYER_TYPE", 2);
            // The audio service is only bound here. BIND_AUTO_CREATE creates it if needed, and
            // playTrack starts it when playback begins.
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent startIntent = new Intent("com.example.mohadaratislamia2.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Starting the service before binding keeps it running after onStop unbinds, until it
            // is stopped.
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.startMergeAndDelete("Podcast36408_cache.dat");
        }
        if (cacheReceiver == null) {
            IntentFilter cacheIntentFilter = new IntentFilter("com.example.mohadaratislamia2.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("com.example.mohadaratislamia2.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("com.example.mohadaratislamia2.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("com.example.mohadaratislamia2.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("com.example.mohadaratislamia2.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addAction("com.example.mohadaratislamia2.AudioCache.broadcast.CANCELLED");
            cacheIntentFilter.addAction("com.example.mohadaratislamia2.AudioCache.broadcast.ERROR");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheIntentFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceReceiverIntentFilter = new IntentFilter("com.example.mohadaratislamia2.broadcast.STATE_CHANGED");
            audioServiceReceiverIntentFilter.addAction("com.example.mohadaratislamia2.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceReceiverIntentFilter.addAction("com.example.mohadaratislamia2.broadcast.POSITION_CHANGED");
            audioServiceReceiverIntentFilter.addAction("com.example.mohadaratislamia2.broadcast.TRACK_CHANGED");
            audioServiceReceiverIntentFilter.addAction("com.example.mohadaratislamia2.broadcast.ERROR");
            audioServiceReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceReceiverIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneReceiverIntentFilter = new IntentFilter("com.example.mohadaratislamia2.SetRingtoneService.RINGTONE_SET");
            ringtoneReceiverIntentFilter.addAction("com.example.mohadaratislamia2.SetRingtoneService.ERROR");
            ringtoneReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneReceiverIntentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistReceiverIntentFilter = new IntentFilter("com.example.mohadaratislamia2.Podcast36408.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistReceiverIntentFilter.addAction("com.example.mohadaratislamia2.Podcast36408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistReceiverIntentFilter.addAction("com.example.mohadaratislamia2.Podcast36408.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistReceiverIntentFilter.addAction("com.example.mohadaratislamia2.Podcast36408.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistReceiverIntentFilter.addAction("com.example.mohadaratislamia2.Podcast36408.PlaylistManager.broadcast.ERROR");
            playlistReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistReceiverIntentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast36408_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        ActivityHooks adapter = (ActivityHooks) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setStatusListener(null);
        }
        // The save request comes before the unbind below, which nulls cacheService.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void startRefreshAnimation() {
        // Expands the refresh action view when the item exists; otherwise it sets
        // startProgressWhenReady so onCreateOptionsMenu starts the animation. Example: onCreate
        // during an expand runs before the menu exists, so the flag is set.
        boolean menuNotReady = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            menuNotReady = true;
        }
        startProgressWhenReady = menuNotReady;
    }

    private void stopRefreshAnimation() {
        // Collapses the action view if present and drops any deferred start.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.example.mohadaratislamia2.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.mohadaratislamia2.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles playlist manager results. A loaded or expanded playlist replaces the activity's,
         * gets the default repeat mode and the playlist order, is synced into the service and
         * shown; a load also saves it. NOT_LOADED falls back to expanding from resources, SAVED is
         * ignored, and an ERROR with status ERROR_EXPANDING stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode orderMode;
            Playlist currentPlaylist;
            boolean matchesCurrentPlaylist;
            if ("com.example.mohadaratislamia2.Podcast36408.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's playlist
                // with the old one. It is true only when a service is bound and its playlist is
                // null or matches. Example: no service gives false, and a service on another
                // podcast gives false and keeps its own playlist.
                matchesCurrentPlaylist = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                repeatMode = getDefaultRepeatMode();
                orderMode = getPlaylistOrder();
                currentPlaylist = Podcast36408_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = orderMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // The loaded playlist is written back through the manager. The expand branch
                    // below has no save call, because expandPlaylist's intent asks for a save
                    // after expanding.
                    savePlaylist();
                    if (matchesCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    refreshesOnLoad();
                    usesPlayerControls();
                    isCachingEnabled();
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.example.mohadaratislamia2.Podcast36408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.example.mohadaratislamia2.Podcast36408.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                matchesCurrentPlaylist = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                repeatMode = getDefaultRepeatMode();
                orderMode = getPlaylistOrder();
                currentPlaylist = Podcast36408_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = orderMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (matchesCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isCachingEnabled();
                    supportInvalidateOptionsMenu();
                }
                // Stops the spinner whether or not a playlist came back.
                stopRefreshAnimation();
            } else if (!"com.example.mohadaratislamia2.Podcast36408.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.example.mohadaratislamia2.Podcast36408.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.example.mohadaratislamia2.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // The status extra holds an enum name; only ERROR_EXPANDING leads to any
                    // action.
                    switch (PlaylistStatus.valueOf(playlistStatus)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with the service's current track, off
     * the main thread. Its Boolean result says whether any entry changed, so onPostExecute knows
     * whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = playlist;
            // Read once: onStop and onDestroy null the fields on the main thread while this runs.
            AudioCacheService cacheService = Podcast36408.this.cacheService;
            AudioService audioService = Podcast36408.this.audioService;
            boolean changed = false;
            // Needs both a playlist and a cache service; otherwise the result is false.
            if (currentPlaylist != null && cacheService != null) {
                // The network flags are read once per run.
                boolean cacheAllowed = NetworkChecker.isCacheAllowed();
                boolean online = NetworkChecker.isOnline();
                if (audioService != null) {
                    // This branch runs when the playback service is bound. The matches check reads
                    // the playlist field.
                    boolean matchesCurrent = playlist.matches(audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands in for the
                    // current item, so no track here counts as the same track.
                    AudioItem currentItem = matchesCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean sameTrack = audioItem.isSameTrack(currentItem);
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A kept entry loses keep when caching is not allowed or its file
                                // is gone. A downloaded entry that is not yet kept becomes kept
                                // when the file exists and caching is allowed, and otherwise drops
                                // to NONE. Example: a kept entry whose file was deleted ends with
                                // keep false and changed true.
                                if (cacheItem.keep) {
                                    if (!(cacheAllowed && cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setItemKeep(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (cacheAllowed && cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setItemKeep(uri, true);
                                    } else {
                                        cacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                // The state checked next comes from the CacheItem fetched above.
                                CacheItem.State state = cacheItem.state;
                                // Queued items are downloaded again when online.
                                if (online && state == CacheItem.State.QUEUED) {
                                    if (audioItem.canCache() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri, false);
                                    }
                                } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                                        && (!matchesCurrent || !sameTrack)) {
                                    cacheService.setItemState(uri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // and PAUSED when it is paused. A stopped current track is skipped
                            // without marking a change.
                            if (matchesCurrent && sameTrack) {
                                CacheItem.State newState;
                                if (audioService.isPlaying()) {
                                    newState = audioService.isStreaming() ? CacheItem.State.STREAMING : CacheItem.State.PLAYING;
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.State.PAUSED;
                                }
                                cacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the keep and downloaded reconciliation
                    // runs; play states are left alone.
                    int itemCount = playlist.size();
                    changed = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.keep) {
                                    if (cacheAllowed && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setItemKeep(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setItemKeep(uri, true);
                                    } else {
                                        cacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed.booleanValue()) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores each broadcast unless the service holds this playlist. A state change redraws
         * the list, a position change moves the seek bar and time label, and an error message goes
         * to the title view.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.example.mohadaratislamia2.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.example.mohadaratislamia2.extra.STATE");
                intent.getIntExtra("com.example.mohadaratislamia2.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.mohadaratislamia2.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.example.mohadaratislamia2.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    usesPlayerControls();
                }
            } else if ("com.example.mohadaratislamia2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
            } else if (!"com.example.mohadaratislamia2.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.example.mohadaratislamia2.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.example.mohadaratislamia2.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setStatusText(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * A status change redraws the list. Deleting a track in this playlist shows a toast.
         * LOADED of either cache file set up in onStart runs the sync again and redraws, and an
         * error with a message shows a toast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
            String action = intent.getAction();
            RecyclerView.Adapter adapter;
            if ("com.example.mohadaratislamia2.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.mohadaratislamia2.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.example.mohadaratislamia2.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.mohadaratislamia2.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.example.mohadaratislamia2.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.mohadaratislamia2.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null &&
                        playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast36408.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.example.mohadaratislamia2.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.mohadaratislamia2.extra.FILENAME");
                // Only the two files this screen sets up trigger a sync.
                if (fileName != null && (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast36408_cache.dat"))) {
                    startCacheSync();
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.example.mohadaratislamia2.AudioCache.broadcast.CANCELLED".equals(action)) {
                if ("com.example.mohadaratislamia2.AudioCache.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.example.mohadaratislamia2.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Toast.makeText(Podcast36408.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Track info callback for assets and remote files. Either way the progress dialog goes and
     * dialog 2 opens with the item's own title and description. An error also clears the pending
     * load, as the task is over.
     */
    private static class TrackInfoCallback implements MetadataLoader {
        final Podcast36408 activity;
        final AudioItem item;

        TrackInfoCallback(Podcast36408 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onError(int requestId, String error) {
            activity.loadTask = null;
            activity.trackInfoItem = null;
            if (activity.handler != null) {
                activity.handler.post(new ShowPlainTrackInfoTask(activity, item));
            }
        }

        @Override
        public void onDone(int requestId) {
            if (activity.handler != null) {
                activity.handler.post(new ShowPlainTrackInfoTask(activity, item));
            }
        }
    }

    /**
     * Track info callback for live streams. A failed status page opens dialog 2 without stream
     * metadata; a read one opens it with StreamMetadata.empty(), which showTrackInfo also treats
     * as no listener block.
     */
    private static final class TrackInfoStreamCallback extends TrackInfoCallback {
        TrackInfoStreamCallback(Podcast36408 activity, AudioItem item) {
            super(activity, item);
        }

        @Override
        public void onDone(int requestId) {
            if (activity.handler != null) {
                activity.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        activity.removeDialog(3);
                        activity.showTrackInfo(item, StreamMetadata.empty());
                    }
                });
            }
        }
    }

    /**
     * Removes the progress dialog and shows the item's own title and description: posted when the
     * asset could not be opened, and by TrackInfoCallback when the task ends.
     */
    private static final class ShowPlainTrackInfoTask implements Runnable {
        private final Podcast36408 activity;
        private final AudioItem item;

        ShowPlainTrackInfoTask(Podcast36408 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
            activity.showTrackInfo(item, null);
        }
    }

    /**
     * Posted when dialog 3 has no track to load, for example after a restore without a pending
     * item. Only the progress dialog is removed.
     */
    private static final class MissingTrackInfoTask implements Runnable {
        private final Podcast36408 activity;

        MissingTrackInfoTask(Podcast36408 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
        }
    }
}
