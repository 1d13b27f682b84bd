package com.JalreTec.mohadaratislamia2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Started and bound service that plays the tracks of one Playlist with a MediaPlayer. Screens bind
 * to it to read its state and send it PLAY, PAUSE, STOP, NEXT and PREVIOUS through startService.
 * Every change goes out as a local broadcast. Assets are read from the playlist's folder, remote
 * files and live streams from their uri, and a file the audio cache holds from the cache when
 * prepare(true) was called. Repeat and shuffle are the playlist's: a finished track moves on with
 * playlist.next(AUTOMATIC).
 */
public class AudioService extends Service {
    // Intent actions
    private static final String ACTION_PLAY = "com.example.mohadaratislamia2.audio.action.PLAY",
            ACTION_PAUSE = "com.example.mohadaratislamia2.audio.action.PAUSE",
            ACTION_STOP = "com.example.mohadaratislamia2.audio.action.STOP",
            ACTION_NEXT = "com.example.mohadaratislamia2.audio.action.NEXT",
            ACTION_PREVIOUS = "com.example.mohadaratislamia2.audio.action.PREVIOUS";

    // Intent extras
    private static final String EXTRA_TRACK_INDEX = "com.example.mohadaratislamia2.extra.TRACK_INDEX",
            EXTRA_PLAYER_TYPE = "com.example.mohadaratislamia2.extra.PLAYER_TYPE",
            EXTRA_PLAYLIST_ID = "com.example.mohadaratislamia2.extra.PLAYLIST_ID",
            EXTRA_TITLE = "com.example.mohadaratislamia2.extra.TITLE",
            EXTRA_PLAYLIST_LOAD_INTENT = "com.example.mohadaratislamia2.extra.PLAYLIST_LOAD_INTENT",
            EXTRA_SEEK_TO = "com.example.mohadaratislamia2.extra.SEEK_TO",
            EXTRA_STATE = "com.example.mohadaratislamia2.extra.STATE",
            EXTRA_SEEK_POSITION = "com.example.mohadaratislamia2.extra.SEEK_POSITION",
            EXTRA_NOW_PLAYING_TEXT = "com.example.mohadaratislamia2.extra.NOW_PLAYING_TEXT",
            EXTRA_ERROR_MESSAGE = "com.example.mohadaratislamia2.extra.ERROR_MESSAGE";

    // Local broadcasts
    private static final String BROADCAST_STATE_CHANGED = "com.example.mohadaratislamia2.broadcast.STATE_CHANGED",
            BROADCAST_POSITION_CHANGED = "com.example.mohadaratislamia2.broadcast.POSITION_CHANGED",
            BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.example.mohadaratislamia2.broadcast.NOW_PLAYING_TEXT_CHANGED",
            BROADCAST_TRACK_CHANGED = "com.example.mohadaratislamia2.broadcast.TRACK_CHANGED",
            BROADCAST_ERROR = "com.example.mohadaratislamia2.broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * The live instance, so the static hand-over calls of the playlist managers can reach it. Set
     * in onCreate and cleared in onDestroy.
     */
    private static AudioService instance;

    /**
     * Reset to 0 by the screens before each request. The service keeps no retries of its own.
     */
    public int retryCount;
    /**
     * Which screen type asked for playback (0 audio, 2 podcast). Sent back with STATE_CHANGED.
     */
    public int playerType;

    private LocalBroadcastManager broadcaster;
    private MediaPlayer mediaPlayer;
    private State state = State.Stopped;
    private Playlist playlist;
    /**
     * The item loaded into the player, or null while stopped.
     */
    private AudioItem currentItem;
    /**
     * The TITLE extra of the PLAY that started currentItem. It wins over the item's own title.
     */
    private String nowPlayingTitle;
    /**
     * True from onPrepared until the player is reset. Position and duration are read only then.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * Position to seek to once prepared, from SEEK_TO or a seek made while preparing. -1 for none.
     */
    private int seekOnPrepare = -1;

    // The audio cache, bound from prepare(true)
    private boolean useCache, cacheBound;
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceReference.get();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * A PLAY for a playlist this service does not hold is kept here until a playlist manager hands
     * that playlist over. autoPlay stays true while such a request waits; setAutoPlay(false)
     * drops it.
     */
    private boolean autoPlay;
    private String pendingPlaylistId, pendingTitle;
    private int pendingIndex = -1, pendingSeekTo = -1;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public final void onPrepared(MediaPlayer player) {
            prepared = true;
            if (seekOnPrepare > 0) {
                player.seekTo(seekOnPrepare);
                broadcastPosition(seekOnPrepare);
            }
            seekOnPrepare = -1;
            // A pause that came while preparing leaves the player prepared but paused.
            if (state == State.Preparing) {
                player.start();
                setState(State.Playing);
            }
        }
    };

    /**
     * The finished track's stored position goes back to 0, so its next play starts at the
     * beginning. The playlist picks the next track by its repeat and shuffle modes; -1 stops.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public final void onCompletion(MediaPlayer player) {
            prepared = false;
            storeProgress(0);
            int next = playlist != null ? playlist.next(Playlist.AdvanceType.AUTOMATIC) : -1;
            if (next == -1) {
                stopPlayback(false);
            } else {
                startTrack(next, null, -1);
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public final boolean onError(MediaPlayer player, int what, int extra) {
            fail();
            // Handled, so the completion listener is not called.
            return true;
        }
    };

    /**
     * Called by a playlist manager on its worker thread once a playlist file is loaded.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called by a playlist manager on its worker thread once a playlist is built from resources.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Passes the playlist to the live instance on the main thread, where the player lives.
     */
    private static void handOver(final Playlist newPlaylist) {
        if (newPlaylist == null) {
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public final void run() {
                AudioService service = instance;
                if (service != null) {
                    service.takePlaylist(newPlaylist);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    /**
     * A waiting PLAY for this playlist's id is carried out with it. Otherwise a playlist with the
     * id of the held one replaces it, keeping the current item selected. Any other is ignored.
     */
    private void takePlaylist(Playlist newPlaylist) {
        if (autoPlay && pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id)) {
            int index = pendingIndex;
            String title = pendingTitle;
            int seekTo = pendingSeekTo;
            clearPending();
            setPlaylist(newPlaylist);
            play(index, title, seekTo);
        } else if (playlist != null && playlist.matches(newPlaylist)) {
            AudioItem keep = currentItem != null ? currentItem : playlist.getCurrentItem();
            if (keep != null) {
                int index = newPlaylist.indexOf(keep);
                if (index == -1) {
                    index = newPlaylist.indexOfUri(keep.uri);
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            setPlaylist(newPlaylist);
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * True while the current item is a live stream or a remote file not played from the cache.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The TITLE given with PLAY, else the item's title. Empty when nothing is loaded.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if (nowPlayingTitle != null && nowPlayingTitle.length() > 0) {
            return nowPlayingTitle;
        }
        return currentItem.title != null ? currentItem.title : "";
    }

    /**
     * In milliseconds, or -1 when the player is not prepared.
     */
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds, or -1 when the player is not prepared.
     */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    /**
     * Seeks the prepared player. While preparing, the seek is made once prepared. Stopped, it
     * does nothing.
     */
    public void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
        } else if (state != State.Stopped) {
            seekOnPrepare = position;
        } else {
            return;
        }
        broadcastPosition(position);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The held playlist always carries the live player state.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * false drops a PLAY still waiting for its playlist, so a late hand-over does not start
     * playback after the user has taken over.
     */
    public void setAutoPlay(boolean autoPlay) {
        if (autoPlay) {
            this.autoPlay = true;
        } else {
            clearPending();
        }
    }

    /**
     * With useCache, items the audio cache holds are played from their cached file, and the
     * position of a cacheable item is stored there on pause, stop and completion. The cache
     * service is bound the first time.
     */
    public void prepare(boolean useCache) {
        this.useCache = useCache;
        if (useCache && !cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        if (playlist != null) {
            playlist.playerState = State.Stopped;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        cacheService = null;
        stopForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * START (sent only with bindService) has nothing to play, so it needs no branch here. Stopped,
     * NEXT and PREVIOUS only move the playlist's cursor, as the screens do for a list not playing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            clearPending();
            if (state != State.Stopped) {
                stopPlayback(true);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                int index = playlist.next(Playlist.AdvanceType.MANUAL);
                if (playlist.isValidIndex(index) && state != State.Stopped) {
                    startTrack(index, null, -1);
                }
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                int index = playlist.getCurrentIndex();
                if (playlist.isValidIndex(index) && state != State.Stopped) {
                    startTrack(index, null, -1);
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming a playlist this service does not hold is kept, and its PLAYLIST_LOAD_INTENT is
     * fired so the playlist manager loads that playlist and hands it over. The manager prefix the
     * screens also send is not needed: the id alone tells the playlists apart.
     */
    private void handlePlay(Intent intent) {
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingTitle = title;
            pendingSeekTo = seekTo;
            autoPlay = true;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The playlist never arrives and the request just waits.
                }
            }
            return;
        }
        clearPending();
        play(index, title, seekTo);
    }

    /**
     * An invalid index falls back to the playlist's current one, then to 0, and that track shows
     * its own title, not the request's. The item already in the player is resumed when paused and
     * left alone when playing or preparing.
     */
    private void play(int index, String title, int seekTo) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            title = null;
            index = playlist.getCurrentIndex();
            if (!playlist.isValidIndex(index)) {
                index = 0;
            }
        }
        AudioItem item = playlist.getItem(index);
        if (currentItem != null && AudioItem.areSame(item, currentItem)) {
            if (state == State.Paused) {
                playlist.setCurrentIndex(index);
                resume();
                return;
            }
            if (state == State.Playing || state == State.Preparing) {
                return;
            }
        }
        startTrack(index, title, seekTo);
    }

    private void resume() {
        if (prepared) {
            mediaPlayer.start();
            setState(State.Playing);
        } else {
            // Paused before it was prepared: onPrepared starts it now.
            setState(State.Preparing);
        }
    }

    private void pause() {
        if (state == State.Playing) {
            mediaPlayer.pause();
            storeProgress(mediaPlayer.getCurrentPosition());
            setState(State.Paused);
        } else if (state == State.Preparing) {
            setState(State.Paused);
        }
    }

    /**
     * Loads the item at index into the player and prepares it asynchronously; onPrepared starts
     * it. The item left behind has its position stored first.
     */
    private void startTrack(int index, String title, int seekTo) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        if (prepared) {
            storeProgress(mediaPlayer.getCurrentPosition());
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        nowPlayingTitle = title;
        seekOnPrepare = seekTo;
        prepared = false;
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(errorListener);
        } else {
            mediaPlayer.reset();
        }
        String cachedPath = null;
        if (useCache && cacheService != null && item.canCache() && cacheService.isAvailable(item.uri)) {
            cachedPath = cacheService.getItemPath(item.uri);
            if (cachedPath != null && cachedPath.length() == 0) {
                cachedPath = null;
            }
        }
        streaming = item.type.isLiveStream() || (item.hasWebUri() && cachedPath == null);
        setState(State.Preparing);
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendLocal(textIntent);
        sendLocal(new Intent(BROADCAST_TRACK_CHANGED));
        try {
            if (cachedPath != null) {
                mediaPlayer.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                String folder = playlist.folder;
                String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            fail();
        }
    }

    /**
     * Resets the player and drops the current item. With storePosition, a prepared item's
     * position goes to the cache first.
     */
    private void stopPlayback(boolean storePosition) {
        if (storePosition && prepared) {
            storeProgress(mediaPlayer.getCurrentPosition());
        }
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        prepared = false;
        streaming = false;
        seekOnPrepare = -1;
        currentItem = null;
        nowPlayingTitle = null;
        setState(State.Stopped);
    }

    /**
     * Stops, then broadcasts ERROR naming the item. Stopped goes out first, so a screen that
     * clears its title on Stopped still shows the message.
     */
    private void fail() {
        String name = "";
        if (currentItem != null) {
            name = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        }
        stopPlayback(false);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.player_error_open, name));
        sendLocal(intent);
    }

    /**
     * Stores the current item's playback position in the audio cache, when one is bound and the
     * item is a cacheable file.
     */
    private void storeProgress(int position) {
        if (cacheService != null && currentItem != null && currentItem.canCache()) {
            cacheService.setItemProgress(currentItem.uri, position);
        }
    }

    private void clearPending() {
        autoPlay = false;
        pendingPlaylistId = null;
        pendingTitle = null;
        pendingIndex = -1;
        pendingSeekTo = -1;
    }

    /**
     * Records the state on the held playlist, shows the notification while playing and drops it
     * on pause and stop, then broadcasts STATE_CHANGED.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == State.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState != State.Preparing) {
            stopForeground(true);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendLocal(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        sendLocal(intent);
    }

    private void sendLocal(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Titled with the playlist's name (the app's when it has none) and the now-playing text. A tap
     * opens the playlist's screen.
     */
    private Notification buildNotification() {
        String title = playlist != null && playlist.name != null && playlist.name.length() > 0
                ? playlist.name : getApplicationInfo().loadLabel(getPackageManager()).toString();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
                .setContentTitle(title)
                .setContentText(getNowPlayingText())
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        if (playlist != null && playlist.activityClassName != null && playlist.activityClassName.length() > 0) {
            try {
                Intent intent = new Intent(this, Class.forName(playlist.activityClassName));
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                // The podcast's episode screen shows the episode named by this index.
                intent.putExtra("TRACK_INDEX", playlist.getCurrentIndex());
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flags |= PendingIntent.FLAG_IMMUTABLE;
                }
                builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
            } catch (ClassNotFoundException e) {
                // No screen to open; the notification just shows.
            }
        }
        return builder.build();
    }
}
