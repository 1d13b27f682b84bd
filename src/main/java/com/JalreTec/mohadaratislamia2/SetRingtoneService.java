/*
 * Runs each request on IntentService's single worker thread, one intent at a time. onHandleIntent
 * reads the item, folder and type extras, and copyTrack brings the bytes from the app's assets or
 * over HTTP into a local file. The MediaStore row is then built one of two ways. Below Android 10
 * it points at the copied file by path; from Android 10 on it gets a relative folder and the bytes
 * are written into it. An IOException or RuntimeException at any step, including a missing item,
 * sends ERROR instead of RINGTONE_SET.
 */
package com.JalreTec.mohadaratislamia2;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track is copied to
 * the public Ringtones, Notifications or Alarms folder, registered in MediaStore with the matching
 * flag and set through RingtoneManager. The outcome is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.example.mohadaratislamia2.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.example.mohadaratislamia2.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.example.mohadaratislamia2.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.example.mohadaratislamia2.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.example.mohadaratislamia2.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // When the type extra is missing, the track is set as the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            // A null item throws a NullPointerException here, which the catch below turns into the
            // ERROR broadcast.
            String name = Uri.parse(item.uri).getLastPathSegment();
            if (name == null || name.length() == 0) {
                name = "sound";
            }
            // From Android 10 on, MediaStore writes the public folders itself: the track is
            // fetched into the cache folder first and then copied into the new MediaStore row.
            boolean scopedStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            // Below Android 10 the track is written straight into the public folder, for example
            // Ringtones/name.mp3.
            File dir = scopedStorage ? getCacheDir() : Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
            // The result is ignored. If the folder cannot be made, opening the output file fails
            // and ends in ERROR.
            dir.mkdirs();
            File file = new File(dir, name);
            copyTrack(item, folder, file);
            // For example "talk.mp3" gives the extension "mp3", which the map turns into
            // audio/mpeg. An unknown extension gives null.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            if (mimeType == null) {
                mimeType = "audio/*";
            }

            String path = file.getAbsolutePath();
            // getContentUriForPath chooses the internal or the external audio table from where the
            // path lies.
            Uri contentUri = scopedStorage ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.getContentUriForPath(path);
            ContentValues values = new ContentValues();
            if (scopedStorage) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // RELATIVE_PATH, such as "Ringtones", is the public folder in which MediaStore
                // creates the row's file.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryName(type));
            } else {
                // A row left from an earlier copy of the same file is replaced, not duplicated.
                getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
                values.put(MediaStore.MediaColumns.DATA, path);
            }
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            // At most one of these three flags is true. A type other than the three known ones
            // sets none of them, yet is still stored under Ringtones by getDirectoryName's
            // default.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(contentUri, values);
            if (scopedStorage) {
                if (uri == null) {
                    throw new IOException("MediaStore refused " + name);
                }
                // The cache copy only carries the bytes into the row. It is deleted once the copy
                // into the MediaStore row's stream succeeds.
                InputStream in = new FileInputStream(file);
                try {
                    copy(in, getContentResolver().openOutputStream(uri));
                } finally {
                    in.close();
                }
                file.delete();
            } else if (uri == null) {
                // Below Android 10, a refused insert falls back to a file URI of the copied track.
                uri = Uri.fromFile(file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            Intent done = new Intent(BROADCAST_RINGTONE_SET);
            // A receiver's IntentFilter must list CATEGORY_DEFAULT to match, because every
            // category on an intent must appear in the filter.
            done.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers a refused MediaStore or settings write (SecurityException).
            Intent error = new Intent(BROADCAST_ERROR);
            error.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
    }

    /**
     * Maps the ringtone type to a public folder name. Ringtones and any unknown type fall to the
     * default.
     */
    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Copies the track into file: an asset from the playlist folder, or a remote file over HTTP.
     */
    private void copyTrack(AudioItem item, String folder, File file) throws IOException {
        if (item.isAsset()) {
            // With folder "lectures" and uri "a.mp3" the asset opened is "lectures/a.mp3". A null
            // or empty folder uses the uri alone.
            String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            copy(getAssets().open(assetPath), file);
        } else if (item.hasWebUri()) {
            // Any status other than 200 ends the copy with an IOException, so an error page is
            // never saved as the track.
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + item.uri);
                }
                copy(connection.getInputStream(), file);
            } finally {
                connection.disconnect();
            }
        } else {
            throw new IOException("Cannot copy " + item.uri);
        }
    }

    /**
     * Both streams end closed: the inner copy closes the file stream and this finally closes in,
     * even on failure.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            copy(in, new FileOutputStream(file));
        } finally {
            in.close();
        }
    }

    /**
     * Copies in to out and closes out.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
