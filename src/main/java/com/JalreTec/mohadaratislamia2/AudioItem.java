package com.JalreTec.mohadaratislamia2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. An asset uri is relative to the playlist's folder inside the app's
 * assets; the other kinds carry a full uri. Parcelable, so a screen can keep an item in its saved
 * state.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track comes from. PODCAST is a feed that has not been expanded into its episodes;
     * the episodes themselves are URL items.
     */
    public enum Type {
        ASSET, URL, STREAM, PODCAST;

        /**
         * @return true for a live stream, which has no end and no file to cache.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String artist;
    public String album;
    public String year;
    public String date;
    public String uri;
    public String description;
    public Type type = Type.URL;

    public AudioItem() {
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        date = in.readString();
        uri = in.readString();
        description = in.readString();
        type = Type.valueOf(in.readString());
    }

    /**
     * @return the one shared item that stands for "no item". It matches no real track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe isSameTrack: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null) {
            return b == null;
        }
        return a.isSameTrack(b);
    }

    /**
     * @return true when the uri is an http or https address.
     */
    public boolean hasWebUri() {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * @return true when the uri names a file on this device, as a path or a file:// uri.
     */
    public boolean isLocalFile() {
        return uri != null && (uri.startsWith("/") || uri.startsWith("file://"));
    }

    /**
     * @return true for a remote file that can be downloaded to the cache. Live streams, assets
     * and unexpanded feeds cannot.
     */
    public boolean canCache() {
        return type == Type.URL && hasWebUri();
    }

    /**
     * Same kind, same uri and same title.
     */
    public boolean isSameTrack(AudioItem other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        return type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(date);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
