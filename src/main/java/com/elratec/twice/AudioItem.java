/*
 * A Parcelable value for one playlist entry: uri, title, description, optional tags, and a track
 * type that decides how it is played or cached. Two items count as the same track by uri and type
 * through areSameTrack. EMPTY is one shared placeholder.
 */
package com.elratec.twice;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: an asset, a remote file, a live stream or a feed to expand. */
public class AudioItem implements Parcelable {

    /** Names are the values of the Audio4226NN_track_types string arrays. */
    public enum TrackType {
        ASSET, REMOTE_FILE, LIVE_STREAM, FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Its uri is empty, so areSameTrack matches it only with itself.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** One shared item standing for "no track"; it is the same track as nothing else. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Played over http. */
    public boolean isRemote() {
        return type == TrackType.REMOTE_FILE || type == TrackType.LIVE_STREAM;
    }

    /** A remote file that can be downloaded to the cache. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE_FILE && uri != null && uri.length() > 0;
    }

    public boolean isSameTrack(AudioItem other) {
        return areSameTrack(this, other);
    }

    /** Same non-empty uri and same type; null is the same track as nothing. */
    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return false;
        }
        return a == b || (a.uri != null && a.uri.length() > 0 && a.uri.equals(b.uri) && a.type == b.type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel: uri, title, description,
        // artist, album, year, type.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type travels as its name, or null when no type is set.
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor takes uri, title, description in that order, matching the first
            // three strings written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // A type name that is not a TrackType makes valueOf throw.
            item.type = type == null ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
