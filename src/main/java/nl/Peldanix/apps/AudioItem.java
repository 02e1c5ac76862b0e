/*
 * Describes one playable track and carries it between components. The Type enum maps the resource
 * track-type strings to a source kind, falling back to a guess from the uri. The predicates
 * isAsset, isRemote and isDownloadable read that kind. Identity is uri plus type, through matches
 * and the null-tolerant areSame; titles and tags are ignored. The order of fields in a parcel is
 * fixed jointly by writeToParcel and the Parcel constructor, which must list them identically.
 */
package nl.Peldanix.apps;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is (an asset file name under the playlist's folder, or an
 * http URL), what it is called and what kind of source it is. Parcelable, so the activities can
 * keep a pending track in their saved state and hand a track to other services in an intent.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of source. The resource track-type strings "asset", "remote", "stream" and
     * "feed" name the four constants.
     */
    public enum Type {
        /** A file bundled in the assets, under the playlist's folder. */
        ASSET("asset"),
        /** A remote file reached over http; it can be downloaded into the cache. */
        REMOTE("remote"),
        /** A live stream over http; it is never downloaded. */
        LIVE_STREAM("stream"),
        /** A podcast feed; the expander replaces it by its episodes. */
        FEED("feed");

        /** The resource string for this type. */
        private final String key;

        Type(String key) {
            this.key = key;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Maps a resource track-type string (case-insensitive; the constant names are accepted
         * too). An unknown or null string gives ASSET.
         */
        public static Type fromString(String type) {
            return fromString(type, null);
        }

        /**
         * Maps a resource track-type string (case-insensitive; the constant names are accepted
         * too). An unknown or null string gives REMOTE when the uri starts with http, else ASSET.
         */
        public static Type fromString(String type, String uri) {
            if (type != null) {
                // Surrounding blanks are ignored, and each constant is tried against both its
                // resource key and its name, so "stream" and "live_stream" both give LIVE_STREAM.
                String trimmed = type.trim();
                for (Type value : values()) {
                    if (value.key.equalsIgnoreCase(trimmed) || value.name().equalsIgnoreCase(trimmed)) {
                        return value;
                    }
                }
            }
            if (uri != null && uri.trim().toLowerCase(Locale.US).startsWith("http")) {
                return REMOTE;
            }
            return ASSET;
        }
    }

    /** Shared instance returned by empty(); it matches no real track. */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    /**
     * The fields are package-private and mutable; AudioService reads uri, title and artist
     * directly.
     */
    String uri;
    String title;
    String description;
    String artist;
    String album;
    String year;
    Type type;

    public AudioItem() {
        this("", "", "", Type.ASSET);
    }

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = "";
        this.album = "";
        this.year = "";
        this.type = (type != null) ? type : Type.fromString(null, uri);
    }

    /**
     * Copies every field of another item.
     */
    AudioItem(AudioItem other) {
        this.uri = other.uri;
        this.title = other.title;
        this.description = other.description;
        this.artist = other.artist;
        this.album = other.album;
        this.year = other.year;
        this.type = other.type;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a change to one must be
     * mirrored in the other.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String typeName = in.readString();
        // The constant name is read back with valueOf, matching type.name() in writeToParcel; a
        // null name gives ASSET.
        type = (typeName != null) ? Type.valueOf(typeName) : Type.ASSET;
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

    /**
     * The shared empty item (empty strings); compare with == or matches.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe matches: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem first, AudioItem second) {
        if (first == null || second == null) {
            return first == second;
        }
        return first.matches(second);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * True for the http sources, a remote file or a live stream.
     */
    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.LIVE_STREAM;
    }

    /**
     * Only a remote file can be downloaded into the cache; a live stream has no end.
     */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    /**
     * Same uri and same type.
     */
    public boolean matches(AudioItem other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // Title, description and tags are ignored, so a renamed track still matches, while the
        // same uri as REMOTE and as LIVE_STREAM does not.
        return type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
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
        // The enum name is written, not the resource key, because the Parcel constructor parses it
        // with valueOf.
        dest.writeString(type != null ? type.name() : null);
    }

    @Override
    public String toString() {
        return "AudioItem{" + type + " " + uri + " \"" + title + "\"}";
    }
}
