/*
 * Shows one playlist of audio tracks in a list with a play bar, and keeps that list in step with a
 * bound playback service and a bound cache service. The playlist is built straight from resource
 * arrays, or, when those arrays describe an expandable source, it is loaded or expanded by a
 * separate playlist manager service that replies through local broadcasts. onStart binds both
 * services and registers the broadcast receivers, and onStop saves the playlist and unbinds and
 * unregisters everything again, so any service reference can be null outside that window. Playback
 * state comes back through AudioServiceReceiver, which drives the seek bar, the time labels, the
 * title and the play and pause buttons. A long press on a track opens a context menu for setting
 * it as a ringtone, notification or alarm sound after permission checks, for sharing, for cache
 * actions and for a track info dialog fed by background metadata tasks.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the control bar's click listener and the adapter callback interfaces, so the list
 * adapter (created with this activity as all three listeners) calls back here for track clicks and
 * context menus.
 */
public class Audio504395 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener, ListItemAdapter.ItemSelectionListener, ListItemAdapter.ContextMenuHost {
	/**
	 * The last text given to setTrackTitle. It is kept apart from the view so that the Stopped and
	 * refresh logic can compare it with the no_track string, and so it can go into the saved
	 * instance state.
	 */
	private String statusText;
	/**
	 * One static resolver is shared by every instance and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();
	/**
	 * Set to -1 until onCreate resolves it through AppInfo. It is then used to look up the app
	 * name for the share fallback text.
	 */
	int themeId = -1;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private ImageButton playButton, pauseButton;
	/**
	 * The sound-type code (1 ringtone, 2 notification, 3 alarm) and the track index of a
	 * permission request in progress, or -1 for both when nothing is pending. Each outcome path
	 * resets both to -1.
	 */
	private int pendingRequestCode = -1, pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	private Toast toast = null;
	/**
	 * Both tints are overwritten by applyTheme before the controls are tinted. swatchColor holds
	 * the toolbar swatch background once onToolbarSwatchReady reports one.
	 */
	private int accentColor = -536870913, secondaryColor = -536870913, swatchColor;
	/**
	 * The bound flag is true only between onServiceConnected and a disconnect or onStop. The
	 * requested flag stops onStart from binding a second time while a bind is still pending.
	 */
	private boolean cacheServiceBound, cacheBindRequested;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The same pair for the playback service. playTrack can also set bindRequested when it binds
	 * before onStart has done so.
	 */
	private boolean serviceBound = false, bindRequested = false;
	/**
	 * These flags gate which context menu entries appear and whether the share action is shown.
	 * All of them start true, and nothing in this class changes them.
	 */
	private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareMenuVisible = true;
	/**
	 * Holds only the most recent CacheSyncTask, so that onStop can cancel it.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Flips on each blink tick so that the current-time label alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Contents of the track info dialog (dialog id 2). They are kept in fields so they survive
	 * recreation through onSaveInstanceState and onCreate.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The track whose info is being fetched. When dialog 3 is prepared with this set, a metadata
	 * task starts. It is cleared when the fetch ends or is cancelled.
	 */
	AudioItem pendingTrackItem;
	MetadataTask trackInfoTask;
	/**
	 * Compared with a stream URI by isNewBadHtml. It is restored from and saved to the instance
	 * state under LastBad7Html, and volatile makes writes visible across threads.
	 */
	volatile String lastBadHtml;
	private MenuItem refreshMenuItem;
	/**
	 * progressWhenReady records a refresh animation requested before the refresh menu item exists.
	 * needRefreshAction keeps that item in the menu. startPending asks for track 0 to play once
	 * the service and the list are both ready.
	 */
	private boolean playlistExpandable, startPending, progressWhenReady, needRefreshAction, retaining;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheCallback pendingCacheCallback;
	/**
	 * Created as a field, so it is tied to the main thread's looper, and runnables posted from
	 * metadata callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * The display rotation captured in onCreate, or -1 if no display was available.
	 */
	private int displayRotation = -1;
	/**
	 * The track index to start from the AutoPlayTrack intent extra, or -1. It is consumed once, by
	 * whichever of the service connection or refreshAdapter first has both the service and the
	 * playlist.
	 */
	private int autoPlayIndex = -1;
	/**
	 * Each tick shows or hides the current-time label and flips blinkVisible, so a paused track's
	 * time blinks: visible, hidden, visible. It is started on the Paused state and stopped through
	 * stopBlink.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Moves the seek bar and the time label to the service position, then posts itself again one
	 * second later, but only while the service is playing, so the loop ends by itself on pause or
	 * stop. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int current = audioService.getCurrentPosition();
					if (current != -1) {
						seekBar.setProgress(current);
						setCurrentTime(TimeFormatter.format(current));
					} else {
						seekBar.setProgress(current);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L); // updating once every second
				}
			}
		}
	};
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * When the playback service connects, its playlist is reconciled with the activity's playlist
	 * and any deferred start request is run.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service; get() can return null, which the
			// checks below allow for.
			audioService = (AudioService) ((AudioServiceBinder) service).serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();
			// The playback was already paused before this connection, so the blinking time has to
			// be restarted here.
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.State.Paused) {
					if (blinkTask != null) blinkTask.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist is handed the activity's playlist. If the service
				// already has a matching playlist, the activity takes the service's instance
				// instead, so that both share one object with the current index and player state,
				// and the adapter is pointed at it as well.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit autoplay index wins over startPending. Both are cleared after use so
				// that a later reconnect doesn't restart playback.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					startPending = false;
				} else if (startPending) {
					playTrack(0);
					startPending = false;
				}
			}
			// The icons are refreshed now that the service is present and may carry the modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * When the cache service connects, its current cache file is set and the per-screen cache file
	 * is merged in. Then a cache sync starts, because refreshAdapter may have skipped it while the
	 * service was absent.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.startMergeAndDelete("Audio504395_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The callback is dropped because the service it belonged to is gone.
			pendingCacheCallback = null;
		}
	};
	/**
	 * Builds "audio_event" from "Audio" on each call.
	 */
	private final static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * Builds the share text for one track. With title "T", artist "A", no album and year "1999"
	 * the tag string is "T (A, 1999)", and a web URI is then appended after a space. Without a
	 * title the URI alone is used, and a null track gives an empty tag string. The result is
	 * always wrapped in the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String tagsString = "";
		if (track != null) {
			final String title = track.title;
			if (title != null && title.length() > 0) {
				final String songArtist = track.artist;
				final String songAlbum = track.album;
				final String songYear = track.year;
				final boolean haveArtist = songArtist != null && songArtist.length() > 0;
				final boolean haveAlbum = songAlbum != null && songAlbum.length() > 0;
				final boolean haveYear = songYear != null && songYear.length() > 0;
				tagsString = title;
				// The bracket is added only when at least one of artist, album or year is present,
				// and the first present one is written without a leading comma.
				if (haveArtist || haveAlbum || haveYear) {
					tagsString += " (";
					if (haveArtist) {
						tagsString += songArtist;
						if (haveAlbum) {
							tagsString += ", " + songAlbum;
						}
						if (haveYear) {
							tagsString += ", " + songYear;
						}
					} else if (haveAlbum) {
						tagsString += songAlbum;
						if (haveYear) {
							tagsString += ", " + songYear;
						}
					} else if (haveYear) {
						tagsString += songYear;
					}
					tagsString += ")";
				}
				if (track.hasWebUri()) {
					if (tagsString.length() > 0) {
						tagsString += " ";
					}
					tagsString += track.uri;
				}
			} else {
				final String trackUri = track.uri;
				if (trackUri != null && trackUri.length() > 0) {
					tagsString = track.uri;
				}
			}
		}
		return getString(R.string.listening_to, tagsString);
	}
	/**
	 * A negative index is ignored, for example when the adapter has no valid position.
	 */
	@Override
	public void onTrackSelected(int trackIndex) {
		if (trackIndex < 0) return;
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * Maps a RingtoneManager type to its user-facing name. Any other value throws, so callers must
	 * pass one of the three types.
	 */
	private String getSoundTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}
	/**
	 * Records the pending pair first, because the rationale dialog callbacks and
	 * onRequestPermissionsResult read it instead of the arguments. With storage permission already
	 * granted the sound is set at once. Otherwise the user is either shown a rationale or asked
	 * directly, and the result arrives in onRequestPermissionsResult with the same request code.
	 */
	private void saveWithPermission(int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int buttonId) {
						switch (buttonId) {
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the field rather than the argument, since this runs later, when
							// the dialog button is pressed.
							ActivityCompat.requestPermissions(Audio504395.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Permission is already held. Codes 1, 2 and 3 select ringtone, notification and
			// alarm, other codes do nothing, and the pending pair is cleared in every case.
			switch (requestCode) {
			case 1:
				setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	/**
	 * pendingTrackIndex holds the track index saved by saveWithPermission. An empty grantResults,
	 * meaning the request was cancelled, is treated as denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Cleared whatever the outcome, including denial and codes passed to the superclass, so
		// that a stale index can't be reused.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the track is not a live stream and, for ringtones only, that the device has
	 * telephony. Each failure shows its own toast. On success SetRingtoneService is started with
	 * the item, the playlist folder and the type, and it reports back through the broadcasts that
	 * SetRingtoneReceiver listens for.
	 */
	private void setAsRingtoneOrSound(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem track = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (track != null) {
					if (track.type.isLiveStream()) {
						CharSequence text = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					} else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						CharSequence text = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.example.mohadaratislamia2.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.example.mohadaratislamia2.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.example.mohadaratislamia2.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					CharSequence text = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				}
			} else {
				CharSequence text = getString(R.string.error_no_playlist);
				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			}
		} else {
			CharSequence text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Asks the playlist manager to load the saved JSON playlist, accepting one up to ageLimit
	 * milliseconds old. onCreate and onRestart pass 86400000, which is 24 hours, and onCreate
	 * passes 0 while track info is open or pending. The result arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long ageLimit) {
		final Intent intent = new Intent("com.example.mohadaratislamia2.Audio504395.PlaylistManager.action.LOAD", null, this, Audio504395_PlaylistManager.class);
		intent.putExtra("com.example.mohadaratislamia2.PlaylistManager.extra.FILENAME", "Audio504395_playlist.json");
		intent.putExtra("com.example.mohadaratislamia2.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
		startService(intent);
	}
	/**
	 * Ends a fetch started from dialog 3. The task and the pending item are cleared at once, and
	 * the rest is posted to the handler because metadata callbacks may arrive on a background
	 * thread. The fields filled here are read by onPrepareDialog when dialog 2 is shown.
	 */
	private void showTrackInfo(final AudioItem track, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(3);
				String shoutcastInfo = "";
				// The empty metadata object is compared by reference, so only a real result adds
				// the stream title and the listener statistics.
				if (metadata != null && metadata != StreamMetadata.empty()) {
					final String lineSep = System.getProperty("line.separator");
					if (metadata.getTitle().length() > 0) {
						// The stream's current title follows the track title after a blank line.
						trackInfoTitle = track.title + lineSep + lineSep + metadata.getTitle();
					} else {
						trackInfoTitle = track.title;
					}
					// A status of 0 is shown as offline and any other value as online, followed by
					// the current, unique, peak and maximum listener counts and the bitrate, one
					// per line.
					shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
							+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep
							+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep
							+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep
							+ getString(R.string.metadata_bitrate, metadata.bitrate);
				} else {
					trackInfoTitle = track.title;
				}
				trackInfoShoutcast = shoutcastInfo;
				// These are reset so that their sections are hidden in the dialog, since no tag
				// data is read on this path.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = track.description;
				// A newly shown dialog starts at the top, unlike one restored from saved state.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isNewBadHtml(track.uri);
			}
		});
	}
	/**
	 * Stops the blink timer and leaves the time label visible. It runs on every state other than
	 * Paused.
	 */
	private void stopBlink() {
		if (blinkTask != null) {
			if (currentTimeView != null) {
				blinkTask.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Applies the mode to the activity's playlist and to the service's playlist. It then updates
	 * the icon, stores the mode under PLAYLIST_MODE and shows the toast only when the message is
	 * non-empty, because the options menu passes null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean keepList = false;
				if (playlist != null) {
					// The service copies the activity's shuffle order so that both lists play in
					// the same order, but only when the sizes agree or the service list is empty.
					// For example, a 10-entry order and 10 service items are copied, while 9
					// against 10 makes the service shuffle on its own.
					if (playlist != null && playlist.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
						servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						keepList = true;
					}
				}
				if (!keepList) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * SHUFFLE keeps the current drawable and uses the accent tint. SEQUENTIAL or any other mode
	 * resets the drawable and uses the secondary tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
			} else if (mode == Playlist.ShuffleMode.SHUFFLE) {
				shuffleIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
			} else {
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
			}
		}
	}
	/**
	 * Sets the mode on the service first and then on the local playlist, updates the icon and
	 * stores the mode under REPEAT_MODE. As with shuffle, the toast appears only for a non-empty
	 * message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and ONE_TRACK use the accent tint,
	 * and OFF or any other mode uses the secondary tint, so the icon alone shows which mode is
	 * active.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			if (mode == Playlist.RepeatMode.OFF) {
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
			} else if (mode == Playlist.RepeatMode.ONE_TRACK) {
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
			} else if (mode == Playlist.RepeatMode.ALL_TRACKS) {
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
			} else {
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
			}
		}
	}
	/**
	 * The same listener serves both buttons and tells them apart by button id. The cancel listener
	 * covers the back key or a tap outside the dialog, so each way out clears pending state in the
	 * callers.
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener buttonListener, final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * The manager receives a playlist descriptor carrying the fixed id and the current modes
	 * through its static setter before the EXPAND intent starts. The intent carries the resource
	 * array ids for files, titles, descriptions and types. The manager is told to save the result,
	 * which arrives as PLAYLIST_EXPANDED, and the refresh animation runs until that broadcast or
	 * an ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.example.mohadaratislamia2.Audio504395.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio504395_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio504395/playlist_0";
		expander.creationMode = Playlist.CreationMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio504395_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.example.mohadaratislamia2.PlaylistManager.extra.FILES_RES_ID", R.array.Audio504395_track_files);
		intent.putExtra("com.example.mohadaratislamia2.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio504395_track_titles);
		intent.putExtra("com.example.mohadaratislamia2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio504395_track_descriptions);
		intent.putExtra("com.example.mohadaratislamia2.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio504395_track_types);
		intent.putExtra("com.example.mohadaratislamia2.PlaylistManager.extra.FILENAME", "Audio504395_playlist.json");
		intent.putExtra("com.example.mohadaratislamia2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	/**
	 * Pause is shown only when playing is true and the service is on this activity's playlist, so
	 * playback of another playlist shows Play here. Exactly one of the two buttons is visible, and
	 * each is looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		final boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	/**
	 * True only for a non-null string that differs from lastBadHtml. For example, with lastBadHtml
	 * null, any non-null URI gives true, and a null URI gives false.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	/**
	 * Reads the listIndex value written by saveScrollPosition from the activity's own preferences,
	 * defaulting to the first row.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}
	}
	/**
	 * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. Once that is
	 * granted the flow goes on to the storage permission step, but only if both pending values
	 * survived. A refusal clears them.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					saveWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Used on Android M and later when system settings can't be written, since setting a ringtone
	 * needs that. The positive button opens the system write-settings page for this package with
	 * code 50, and onActivityResult continues from there.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		final DialogInterface.OnClickListener buttonListener = new android.content.DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int buttonId) {
				switch (buttonId) {
				case DialogInterface.BUTTON_POSITIVE:
					final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);
	}
	/**
	 * Installs newPlaylist in the service while keeping the current track. If the service's list
	 * differs in content from the activity's playlist field (which callers have already set to
	 * newPlaylist) and doesn't match newPlaylist either, the method returns and leaves the service
	 * alone. If the service has no playlist, newPlaylist is installed directly.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.logState();
				if (!servicePlaylist.contentEquals(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept only while it still points at the item the
					// service reports as current. Otherwise that item is looked up in the new
					// list, first as an object and then by URI. For example, a track that moved
					// from position 3 to position 5 ends up at 5.
					boolean resetIndex = trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem());
					if (resetIndex) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							trackIndex = newPlaylist.indexOf(currentTrack);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes over the service's player state so that the adapter can show
				// the playing row correctly.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}
	/**
	 * True when the service is bound and its playlist matches this activity's. UI updates and
	 * broadcast handling depend on this, so playback of another playlist doesn't change this
	 * screen.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	/**
	 * One Toast is reused so that rapid shuffle or repeat toggles replace its text instead of
	 * queuing several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * Below Android M there is no runtime write-settings permission, so this always returns true
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return android.provider.Settings.System.canWrite(this);
		}
		return true;
	}
	/**
	 * An argument of -1 means the accent is derived from the toolbar theme's primary color through
	 * its contrast color. If there is no toolbar theme the accent keeps its earlier value. The
	 * secondary color starts as the accent and is recomputed against the toolbar color when a
	 * toolbar theme exists. Controls and time labels take the accent, and the shuffle and repeat
	 * indicators take the secondary color.
	 */
	private void applyTheme(int primaryColor) {
		if (primaryColor == -1) {
			final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getThemePrimaryColor(this, toolbarTheme);
				primaryColor = ThemeUtils.getContrastColor(primaryColor);
				accentColor = primaryColor;
			}
		} else {
			accentColor = primaryColor;
		}
		secondaryColor = accentColor;
		// Find the toolbar theme
		final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			// Get the primary color of the toolbar theme
			int toolbarColor = ThemeUtils.getThemePrimaryColor(this, toolbarTheme);
			// Get a secondary color to show contrast
			secondaryColor = ThemeUtils.getSecondaryColor(toolbarColor, accentColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}
	/**
	 * Each entry encodes its action in the group id (1 ringtone, 2 notification, 3 alarm, 4 share,
	 * 6 info) and the track index in the item id, and onContextItemSelected decodes both. Nothing
	 * is added for an invalid index, and the info entry appears only when the track exists.
	 */
	@Override
	public void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				final AudioItem track = playlist.getItem(index);
				if (track != null) {
					menu.setHeaderTitle(track.title);
					menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && isPhoneAvailable()) menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
				if (notificationEnabled) menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
				if (alarmEnabled) menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				if (shareEnabled) menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * A missing TelephonyManager counts as available, so only a reported PHONE_TYPE_NONE returns
	 * false.
	 */
	private boolean isPhoneAvailable() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	/**
	 * The named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
	 * getPreferences, which holds the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.example.mohadaratislamia2.AudioActivity", Context.MODE_PRIVATE);
	}
	/**
	 * The saved value comes first. Because readSavedRepeatMode returns OFF when nothing is stored,
	 * the playlist, service and OFF fallbacks are reached only when the preferences object is
	 * null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode value = readSavedRepeatMode();
		if (value == null) {
			if (playlist != null) {
				value = playlist.repeatMode;
			} else if (audioService != null) {
				value = audioService.getRepeatMode();
			} else {
				value = Playlist.RepeatMode.OFF;
			}
		}
		return value;
	}
	/**
	 * The same precedence as getRepeatMode. A fresh install reads SEQUENTIAL from the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode value = readSavedShuffleMode();
		if (value == null) {
			if (playlist != null) {
				value = playlist.shuffleMode;
			} else if (audioService != null) {
				value = audioService.getShuffleMode();
			} else {
				value = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return value;
	}
	/**
	 * The current playlist is handed to the manager through its static setter before the SAVE
	 * intent names the target file. The manager confirms with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.example.mohadaratislamia2.Audio504395.PlaylistManager.action.SAVE", null, this, Audio504395_PlaylistManager.class);
		intent.putExtra("com.example.mohadaratislamia2.PlaylistManager.extra.FILENAME", "Audio504395_playlist.json");
		Audio504395_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio504395_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	/**
	 * A stored name that is not an enum constant would make valueOf throw, so only values written
	 * by setRepeatMode belong under this key.
	 */
	private Playlist.RepeatMode readSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}
	/**
	 * The same rule holds for PLAYLIST_MODE, which setShuffleMode writes.
	 */
	private Playlist.ShuffleMode readSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}
	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, so that
	 * restoreScrollPosition can return to it. The player state and current index of the playlist
	 * are written alongside.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Runs a new CacheSyncTask once the cache service and the playlist are both there. Only the
	 * latest task is kept, for onStop to cancel.
	 */
	private void startCacheSync() {
		if (audioCacheService != null && playlist != null) {
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}
	/**
	 * Creates the adapter on the first call and afterwards only swaps the playlist. It then
	 * restores the scroll position and starts a cache sync. A deferred autoplay or startPending
	 * runs only when the service is stopped, or paused on another playlist, so paused playback of
	 * this list isn't interrupted. autoPlayIndex is cleared even when it didn't play.
	 */
	private void refreshAdapter() {
		// No list view yet, so just return
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
		} else {
			// Update the existing adapter
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		startCacheSync();
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean playingList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingList)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else if (startPending) {
				boolean playingList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingList)) {
					playTrack(0);
				}
			} else {
				// With neither request pending there is nothing to clear, so the method ends here.
				return;
			}
			startPending = false;
		}
	}
	/**
	 * Looks the seek bar up again each time, since onStop drops it. While this playlist is
	 * playing, the seek bar is enabled and filled from the service: the maximum is the duration,
	 * the progress and both times come from the position, and the per-second updater is scheduled
	 * if the service is playing. Otherwise every control is reset to the no-track state.
	 */
	private void refreshPlayerUi() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when nothing real is shown, so a broadcast text
					// or an error message already on screen stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String time;
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						time = TimeFormatter.format(pos);
					} else {
						time = "0:00";
						seekBar.setProgress(0);
					}
					setCurrentTime(time);
					pos = audioService.getDuration();
					// A duration of -1 is shown as 0:00.
					time = pos != -1 ? TimeFormatter.format(pos) : "0:00";
					setTotalTime(time);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L); // updating once per second
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while this playlist is in the service. The label
				// follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false /* playing */);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Play gives the service this playlist and starts it at the playlist's current index, or at 0
	 * without a playlist. Pause and stop send the matching service actions. Previous and next go
	 * through the service when it plays this list, and otherwise only move the local index and
	 * redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(this.playlist);
					audioService.retryCount = 0;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					intent.putExtra("com.example.mohadaratislamia2.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.example.mohadaratislamia2.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						CharSequence text = getString(R.string.error_no_playlist);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceType.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						CharSequence text = getString(R.string.error_no_playlist);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK,
				// ALL_TRACKS and back to OFF, each with a toast.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}
	/**
	 * The view is looked up on first use and then cached.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	/**
	 * statusText is recorded even when the view can't be found, so that later comparisons and the
	 * saved state still see it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	/**
	 * If the options menu hasn't been built yet, the request is remembered in progressWhenReady
	 * and onCreateOptionsMenu starts the animation.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}
	/**
	 * Inflates the controls, wires the click listeners and sets up the list. It then restores
	 * dialog and menu state from the bundle and either loads the playlist, builds it from
	 * resources, or waits for a load already running in the manager. Services and receivers are
	 * connected later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio504395_activity_title);
		// With the inflated id set to NO_ID, the inflated controls keep the id given in their own
		// layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved only once, so a value set earlier is kept.
		if (themeId == -1) {
			themeId = AppInfo.getThemeId(this);
		}
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A fetch that was in progress counts as pending track info, so the playlist load
			// below asks for age 0 rather than a day.
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// The extra is read here but used only once both the service and the playlist exist.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startPending = false;
		// If the manager is already loading or expanding, no second request is started. Its result
		// arrives as a broadcast once onStart has registered the receiver.
		if (!Audio504395_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio504395_track_types, R.array.Audio504395_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the saved playlist, accepting one up to a day old unless track info is being shown
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// For a list that can't be expanded, the playlist is built synchronously from the
				// resource arrays with the saved modes and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio504395/playlist_0";
				Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Audio504395_track_files, R.array.Audio504395_track_titles, R.array.Audio504395_track_descriptions, R.array.Audio504395_track_types);
				filled.creationMode = Playlist.CreationMode.AUTOMATIC;
				filled.shuffleMode = getShuffleMode();
				filled.repeatMode = getRepeatMode();
				filled.activityClassName = getClass().getName();
				playlist = filled.build();
				refreshAdapter();
			}
		} else {
			// After recreation the saved bundle already holds these flags, so they are computed
			// only on a fresh start.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio504395_track_types, R.array.Audio504395_track_files);
			}
			if (Audio504395_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys adjust media volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 derives the accent from the toolbar theme until onToolbarSwatchReady supplies a
		// color.
		applyTheme(-1);
	}
	/**
	 * Id 2 is the track info dialog and id 3 the progress dialog shown during a fetch. Closing
	 * dialog 2 by OK or by cancelling clears showingTrackInfo. Cancelling dialog 3 cancels the
	 * running task and removes the dialog so that it is rebuilt fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case 3:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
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
	/**
	 * Called each time a managed dialog is shown. For id 2, each of the five sections (title,
	 * artist, album, year, stream info and description) is filled in, with the heading, divider
	 * and text hidden when the value is empty. For id 3 the metadata fetch for pendingTrackItem
	 * starts here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView view;
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				view = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				// Artist
				View tv = trackInfoView.findViewById(R.id.artist_heading);
				View tv2 = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (tv != null) tv.setVisibility(View.VISIBLE);
					if (tv2 != null) tv2.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null) tv.setVisibility(View.GONE);
					if (tv2 != null) tv2.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
				}
				// Album
				tv = trackInfoView.findViewById(R.id.album_heading);
				tv2 = trackInfoView.findViewById(R.id.album_line);
				view = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (tv != null) tv.setVisibility(View.VISIBLE);
					if (tv2 != null) tv2.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null) tv.setVisibility(View.GONE);
					if (tv2 != null) tv2.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
				}
				// Year
				tv = trackInfoView.findViewById(R.id.year_heading);
				tv2 = trackInfoView.findViewById(R.id.year_line);
				view = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (tv != null) tv.setVisibility(View.VISIBLE);
					if (tv2 != null) tv2.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null) tv.setVisibility(View.GONE);
					if (tv2 != null) tv2.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
				}
				// Shoutcast info
				tv = trackInfoView.findViewById(R.id.shoutcast_heading);
				tv2 = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (tv != null) tv.setVisibility(View.VISIBLE);
					if (tv2 != null) tv2.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null) tv.setVisibility(View.GONE);
					if (tv2 != null) tv2.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
				}
				// Description
				tv = trackInfoView.findViewById(R.id.description_heading);
				tv2 = trackInfoView.findViewById(R.id.description_line);
				view = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (tv != null) tv.setVisibility(View.VISIBLE);
					if (tv2 != null) tv2.setVisibility(View.VISIBLE);
					if (view != null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so that it runs after layout, when the text
							// height is known, and it restores the offset saved in
							// onSaveInstanceState.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (tv != null) tv.setVisibility(View.GONE);
					if (tv2 != null) tv2.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			final AudioItem track = pendingTrackItem;
			if (track != null) {
				// A live stream is queried with a remote metadata task, unless isNewBadHtml
				// rejects its URI, in which case the info dialog opens at once with empty
				// metadata.
				if (track.type.isLiveStream()) {
					String pageUrl = track.uri;
					if (isNewBadHtml(pageUrl)) {
						pendingTrackItem = track;
						// Each callback posts to the handler because the task may report on
						// another thread. An error shows the dialog with null metadata, and
						// completion passes the empty metadata object, so neither path adds stream
						// statistics.
						final MetadataLoader callback = new MetadataLoader() {
							@Override
							public final void onStart(int requestId) {
							}
							@Override
							public final void onError(int requestId, String error) {
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										if (track != null) showTrackInfo(track, null);
									}
								});
							}
							@Override
							public final void onDone(int requestId) {
								if (handler != null) handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										if (track != null) showTrackInfo(track, StreamMetadata.empty());
									}
								});
							}
						};
						RemoteMetadataTask task = new RemoteMetadataTask(callback);
						trackInfoTask = task;
						task.execute(pageUrl);
					} else {
						showTrackInfo(track, StreamMetadata.empty());
					}
				} else {
					pendingTrackItem = track;
					final MetadataLoader callback = new MetadataLoader() {
						@Override
						public final void onStart(int requestId) {
						}
						@Override
						public final void onError(int requestId, String error) {
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									if (track != null) showTrackInfo(track, null);
								}
							});
						}
						@Override
						public final void onDone(int requestId) {
							if (handler != null) handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									if (track != null) showTrackInfo(track, null);
								}
							});
						}
					};
					// An asset path is prefixed with the playlist folder when one is set, so uri
					// "a.mp3" with folder "audio" opens "audio/a.mp3". An IOException ends the
					// fetch and shows the dialog without metadata.
					if (track.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						trackInfoTask = task;
						try {
							String trackUrl = track.uri;
							String audioFolder = playlist.folder;
							if (audioFolder != null && !"".equals(audioFolder)) {
								trackUrl = audioFolder + "/" + trackUrl;
							}
							AssetFileDescriptor assetDesc = getAssets().openFd(trackUrl);
							task.execute(assetDesc);
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									if (track != null) showTrackInfo(track, null);
								}
							});
						}
					} else {
						// Any other track is read over HTTP from its URI.
						HttpMetadataTask task = new HttpMetadataTask(callback);
						trackInfoTask = task;
						task.execute(track.uri);
					}
				}
			} else {
				// With no pending track, the progress dialog is removed through a post so that it
				// isn't torn down while it is being prepared.
				if (handler != null) handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}
	/**
	 * Share is forced into the toolbar or removed altogether. The refresh item is kept only when
	 * the playlist can be expanded, and a refresh animation requested earlier starts now that the
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				}
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Refresh saves the scroll position before expanding, so the list can return to it after the
	 * new playlist arrives. The shuffle entries leave handled false, so the superclass also sees
	 * them. The repeat entries act only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.refresh:
			saveScrollPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			CharSequence text = getString(R.string.no_current_track);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.share:
			String message = "";
			// The service's now-playing text and web URI are preferred. Otherwise the local
			// current track is used, and the app name is the final fallback.
			if (audioService != null && audioService.isPrepared()) {
				final String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, title);
				}
				final AudioItem track = audioService.getCurrentItem();
				if (track != null && track.hasWebUri()) {
					if (message.length() > 0) message += " ";
					message += track.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				final AudioItem track = playlist.getCurrentItem();
				message = buildNowPlayingText(track);
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	/**
	 * The item id carries the track index and the group id the action. Groups 1 to 3 first make
	 * sure system settings can be written and then go to the storage permission step. Other groups
	 * share, show info, play, manage the cache, or pause, stop or rewind the track only when it is
	 * the current one in the service.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int index = item.getItemId();
		if (index != -1) {
			final int groupId = item.getGroupId();
			switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						saveWithPermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					final Intent intent;
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							String message = buildNowPlayingText(track);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							intent = null;
							CharSequence text = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this, text, Toast.LENGTH_LONG).show();
						}
					} else {
						intent = null;
						CharSequence text = getString(R.string.error_no_playlist);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}
					if (intent != null) startActivity(intent);
				}
				break;
			// Showing dialog 3 with pendingTrackItem set makes onPrepareDialog start the metadata
			// fetch.
			case 6:
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						pendingTrackItem = track;
						showDialog(3);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Queues a download of a cacheable, non-live track, calling the bound cache service
			// directly or sending it a DOWNLOAD intent when it isn't bound.
			case 12:
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null && track.canCache() && !track.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(track.uri, false);
						} else {
							Intent cacheIntent = new Intent("com.example.mohadaratislamia2.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.example.mohadaratislamia2.extra.FROM_URI", track.uri);
							cacheIntent.putExtra("com.example.mohadaratislamia2.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 13:
				if (audioCacheService != null && playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) audioCacheService.cancelDownload(track.uri);
				}
				break;
			// Downloads the track and then plays it. A play intent names the index, the playlist
			// id and the manager prefix, and it carries a PendingIntent that reloads the saved
			// playlist. That play intent is wrapped as a PendingIntent for the cache service to
			// fire when the download is done.
			case 11:
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null && track.canCache() && !track.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code so that it isn't matched
						// with an earlier one for the same target that carries other extras.
						int currentRequestId = PendingIdGenerator.next();
						final Intent playIntent = new Intent("com.example.mohadaratislamia2.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.example.mohadaratislamia2.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.example.mohadaratislamia2.extra.PLAYER_TYPE", 0);
						if (playlist != null) playIntent.putExtra("com.example.mohadaratislamia2.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("com.example.mohadaratislamia2.extra.PLAYLIST_MANAGER_PREFIX", Audio504395_PlaylistManager.getPrefix());
						String trackTitle = track.title;
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.example.mohadaratislamia2.extra.TITLE", trackTitle);
						}
						Intent loadIntent = Audio504395_PlaylistManager.createLoadIntent(this, "Audio504395_playlist.json");
						PendingIntent loadPendingIntent = PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, 0);
						playIntent.putExtra("com.example.mohadaratislamia2.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
						// This PendingIntent fires once the download ends. It plays the track by
						// index in this playlist, identified by id and the manager prefix.
						PendingIntent autoPlayIntent = PendingIntent.getService(this, currentRequestId, playIntent, 0);
						if (autoPlayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(track.uri, false, true, autoPlayIntent);
							} else {
								Intent cacheIntent = new Intent("com.example.mohadaratislamia2.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.example.mohadaratislamia2.extra.FROM_URI", track.uri);
								cacheIntent.putExtra("com.example.mohadaratislamia2.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.example.mohadaratislamia2.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							CharSequence text = getString(R.string.error_unable_to_start_audio_service);
							Toast.makeText(this, text, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(track.uri);
						} else {
							final Intent deleteIntent = new Intent("com.example.mohadaratislamia2.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.example.mohadaratislamia2.extra.FROM_URI", track.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			case 16:
				if (audioService != null && playlist != null) {
					boolean itemIsPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index);
					if (itemIsPlaying) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean itemIsPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index);
					if (itemIsPlaying) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			// Rewinds the track: the playing track seeks to 0, and its saved cache progress is
			// reset to 0. For a track that isn't playing, only the cache progress is reset, and
			// only when the cache service is bound.
			case 18:
				if (audioService != null && playlist != null) {
					boolean itemIsPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index);
					boolean changed = false;
					if (itemIsPlaying) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	/**
	 * The track is taken from the adapter at the same index, and nothing happens without both a
	 * track and a service. trackTitleView is dropped so that it is looked up again, and the player
	 * UI is refreshed now or after binding, if the service isn't bound yet.
	 */
	private void playTrack(int index) {
		if (playlist != null) playlist.setCurrentIndex(index);
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		final AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.example.mohadaratislamia2.extra.TRACK_INDEX", index);
				startService(intent);
				this.trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}
	/**
	 * Cancels any metadata fetch so that its callback doesn't show a dialog on a destroyed
	 * activity, and drops the service reference that CacheSyncTask reads.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}
	/**
	 * Saves the scroll position on every pause so that returning to the screen restores it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retaining = false;
	}
	/**
	 * When an expandable playlist comes back to the front, an expanded but unsaved playlist is
	 * expanded again, and a saved one is reloaded if it is no more than a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio504395_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}
	/**
	 * The track info scroll offset is read from the live view here, because it changes without any
	 * callback.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Binds the playback service with a START action and the cache service, which is also started.
	 * Each local receiver is registered only if it isn't already, so repeated onStart calls don't
	 * register twice. The UI is then refreshed from whatever state is already known.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayMode(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.example.mohadaratislamia2.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.example.mohadaratislamia2.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so it outlives the unbind in onStop.
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.example.mohadaratislamia2.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.mohadaratislamia2.broadcast.STATE_CHANGED");
			filter.addAction("com.example.mohadaratislamia2.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.example.mohadaratislamia2.broadcast.POSITION_CHANGED");
			filter.addAction("com.example.mohadaratislamia2.broadcast.TRACK_CHANGED");
			filter.addAction("com.example.mohadaratislamia2.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.mohadaratislamia2.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.example.mohadaratislamia2.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.mohadaratislamia2.Audio504395.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.example.mohadaratislamia2.Audio504395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.example.mohadaratislamia2.Audio504395.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.example.mohadaratislamia2.Audio504395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.example.mohadaratislamia2.Audio504395.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshPlayerUi();
	}
	/**
	 * Undoes onStart in reverse: it saves an expandable playlist unless the manager is busy,
	 * cancels the cache sync, unbinds both services, unregisters the receivers, drops cached views
	 * and stops the refresh animation.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio504395_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// Saved while audioCacheService still points at the bound service.
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	/**
	 * A background of -1 means no swatch, so only the foreground tint is applied. applyTheme(-1)
	 * then falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			swatchColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}
		applyTheme(foregroundColor);
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Ignores every broadcast while the service is playing another playlist. Preparing and Playing
	 * show playback and stop the blink, Stopped resets the time and title, and Paused starts the
	 * blink. Every state change redraws the list so that the playing row updates.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction();
			if (!isPlayingPlaylist()) return;
			if ("com.example.mohadaratislamia2.broadcast.STATE_CHANGED".equals(strAction)) {
				String stateStr = intent.getStringExtra("com.example.mohadaratislamia2.extra.STATE");
				intent.getIntExtra("com.example.mohadaratislamia2.extra.PLAYER_TYPE", 0);
				// valueOf throws when the extra is missing or not a State name, so the service
				// must always send a valid one.
				switch (AudioService.State.valueOf(stateStr)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlink();
					// A real title is cleared on stop, but the no_track text is left as it is.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				// Only Paused starts the blink. Every other state stops it through stopBlink.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTask != null) {
						blinkTask.start();
					}
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.example.mohadaratislamia2.broadcast.POSITION_CHANGED".equals(strAction)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.example.mohadaratislamia2.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.example.mohadaratislamia2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(strAction)) {
				String text = intent.getStringExtra("com.example.mohadaratislamia2.extra.NOW_PLAYING_TEXT");
				// Empty text falls back to no_track. While the service is stopped, incoming text
				// replaces a real title with an empty one instead of showing it.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.example.mohadaratislamia2.broadcast.TRACK_CHANGED".equals(strAction)) {
			} else if ("com.example.mohadaratislamia2.broadcast.ERROR".equals(strAction)) {
				String message = intent.getStringExtra("com.example.mohadaratislamia2.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist with the current modes, sync it into
	 * the service and redraw the list. Only LOADED saves it and resumes the blink. NOT_LOADED
	 * falls back to expanding, and the expansion result or an ERROR_EXPANDING status ends the
	 * refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean samePlaylistPlaying;
			String strAction = intent.getAction();
			if ("com.example.mohadaratislamia2.Audio504395.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(strAction)) {
				// Decide this before the playlist field is replaced. Afterwards, matches
				// would compare against the new object. A service with no playlist counts as
				// "same", so it is handed the new one.
				samePlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio504395_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (samePlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.State.Paused) {
							if (blinkTask != null) blinkTask.start();
						}
					}
				}
			} else if ("com.example.mohadaratislamia2.Audio504395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(strAction)) {
				expandPlaylist();
			} else if ("com.example.mohadaratislamia2.Audio504395.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(strAction)) {
				// As for LOADED, this is decided before the field is replaced so that the old
				// playlist is the one compared.
				samePlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio504395_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (samePlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.example.mohadaratislamia2.Audio504395.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(strAction)) {
			} else if ("com.example.mohadaratislamia2.Audio504395.PlaylistManager.broadcast.ERROR".equals(strAction)) {
				String error = intent.getStringExtra("com.example.mohadaratislamia2.PlaylistManager.extra.STATUS");
				if (error != null) {
					// valueOf throws for a status name that isn't a PlaylistStatus, so the manager
					// must send a valid name.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	/**
	 * Listens for the two broadcasts that SetRingtoneService sends after a request from
	 * setAsRingtoneOrSound, and leaves the screen unchanged for both.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction();
			if ("com.example.mohadaratislamia2.SetRingtoneService.RINGTONE_SET".equals(strAction)) {
			} else if ("com.example.mohadaratislamia2.SetRingtoneService.ERROR".equals(strAction)) {
			}
		}
	}

	/**
	 * Brings cache records in line with the files on disk and the service's playback.
	 * doInBackground runs off the main thread, reads the activity's fields and returns true when
	 * any record changed, so that onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio504395 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			// Read once: onDestroy nulls the field on the main thread while this runs.
			final AudioService audioService = activity.audioService;
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both checks are read once per run, so every item is judged against the same
				// network state.
				final boolean cacheAllowed = NetworkChecker.isCacheAllowed();
				final boolean online = NetworkChecker.isOnline();
				if (audioService != null) {
					final boolean playingPlaylist = activity.playlist.matches(audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() is used as the
					// comparison item in place of a live one.
					final AudioItem playingItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					final int itemCount = activity.playlist.size();
					for (int index = 0; index < itemCount; ++index) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							final String url = item.uri;
							final boolean match = item.isSameTrack(playingItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A kept item whose file is missing, or that can't be cached now,
								// loses its keep flag. A downloaded item becomes kept when its
								// file exists and goes back to NONE otherwise.
								if (cacheItem.keep) {
									boolean fileExists = cacheAllowed && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
									if (!fileExists) {
										activity.audioCacheService.setItemKeep(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									boolean fileExists = cacheAllowed && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
									if (fileExists) {
										activity.audioCacheService.setItemKeep(url, true);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.State.NONE);
									}
									changed = true;
								}
								// Queued items download only while online. A PLAYING
								// or STREAMING mark on any item other than the one playing becomes
								// STOPPED.
								CacheItem.State state = cacheItem.state;
								if (online && state == CacheItem.State.QUEUED) {
									if (item.canCache() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false);
									}
								} else if (state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) {
									if (!playingPlaylist || !match) {
										activity.audioCacheService.setItemState(url, CacheItem.State.STOPPED);
										changed = true;
									}
								}
							}
							// The record of the item now playing follows the service: STREAMING or
							// PLAYING while it plays, PAUSED while it is paused.
							if (playingPlaylist && match) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.audioCacheService.setItemState(url, CacheItem.State.STREAMING);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.State.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									activity.audioCacheService.setItemState(url, CacheItem.State.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file checks run, and the continue statements
					// skip the changed flag for kept items whose file exists and for records in
					// any other state.
					final int itemCount = activity.playlist.size();
					for (int index = 0; index < itemCount; ++index) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							final String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.keep) {
									boolean fileExists = cacheAllowed && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
									if (fileExists) {
										continue;
									} else {
										activity.audioCacheService.setItemKeep(url, false);
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									boolean fileExists = cacheAllowed && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
									if (fileExists) {
										activity.audioCacheService.setItemKeep(url, true);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.State.NONE);
									}
								} else {
									continue;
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
		protected final void onPostExecute(Boolean result) {
			// The list is redrawn only for a run that wasn't cancelled and that changed something.
			if (!isCancelled()) {
				if (result && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
		@Override
		protected final void onCancelled() {
		}
	}
}
