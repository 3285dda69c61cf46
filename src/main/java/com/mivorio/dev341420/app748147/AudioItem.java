package com.mivorio.dev341420.app748147;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The resources name its type with a plain word: "asset" (a file under
 * the app's assets), "stream" (a live stream), "url" (a remote file) or "playlist" (a remote
 * m3u-style list that expanding replaces by its entries).
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET, STREAM, URL, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that matches no real track. */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", TrackType.URL);
    }

    /** Null-safe: two nulls are the same, a null and a track are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file that can be downloaded; live streams and assets cannot. */
    public boolean isCacheable() {
        return type == TrackType.URL && isRemote();
    }

    /** The uri is a web address (http or https), so it can be shared. */
    public boolean isRemote() {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** The same track: same uri and type. The empty placeholder matches nothing. */
    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(genre);
        dest.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            String type = in.readString();
            item.type = type == null ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
