package com.lordelia.jefactotymp3;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset (a path relative to the playlist folder), a remote file or a
 * live stream.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        RECORDED,
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Reads a track type from the track types array. Anything but "live" is a recorded track.
         */
        public static Type from(String name) {
            return "live".equalsIgnoreCase(name) ? LIVE : RECORDED;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.RECORDED);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = (type != null) ? type : Type.RECORDED;
    }

    protected AudioItem(Parcel in) {
        this.uri = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.artist = in.readString();
        this.album = in.readString();
        this.year = in.readString();
        this.type = Type.valueOf(in.readString());
    }

    /**
     * The one empty item, compared by identity where no track is current.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Trims and decodes a URI, so two spellings of one track compare equal ignoring case.
     */
    public static String normalizeUri(String uri) {
        return (uri == null) ? "" : Uri.decode(uri.trim());
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return (a != null) && (b != null) && (a.uri != null) && (b.uri != null)
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    public boolean isRemote() {
        String lower = (this.uri == null) ? "" : this.uri.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Anything without a scheme is a file in the app's assets.
     */
    public boolean isAsset() {
        return (this.uri != null) && (this.uri.length() > 0) && (!this.uri.contains(":"));
    }

    /**
     * Only a remote file can be kept in the download cache.
     */
    public boolean isDownloadable() {
        return isRemote();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.areEqual(this.uri, other.uri) && ObjectUtils.areEqual(this.title, other.title)
                && ObjectUtils.areEqual(this.description, other.description) && ObjectUtils.areEqual(this.artist, other.artist)
                && ObjectUtils.areEqual(this.album, other.album) && ObjectUtils.areEqual(this.year, other.year)
                && (this.type == other.type);
    }

    @Override
    public int hashCode() {
        return (this.uri == null) ? 0 : this.uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uri);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.year);
        dest.writeString(this.type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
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
