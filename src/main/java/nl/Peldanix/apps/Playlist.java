/*
 * Models an ordered track list with a current index, shuffle and repeat modes, plus two nested
 * helpers that create and persist it. PlaylistExpander turns string arrays into AudioItems,
 * fetching and parsing RSS feeds for feed entries, and build() copies its settings and tracks into
 * a new Playlist. next() and previous() walk playOrder(), which is either the identity order or
 * the cached shuffledOrder; ensureShuffled rebuilds that order whenever its length no longer
 * matches the item count. PlaylistLoader writes the fields and items to a JSON file in the files
 * directory and reads them back. Both helpers poll volatile cancel flags between items, so another
 * thread can stop them.
 */
package nl.Peldanix.apps;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index and a play order. The list order is what the screen
 * shows; the play order is the list order when SEQUENTIAL, or a random permutation made by
 * shuffle() when SHUFFLE. next() and previous() follow the play order and the repeat mode.
 * A playlist is built by a PlaylistExpander and stored and read back by a PlaylistLoader.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Why next() is called: MANUAL for the user's next button, AUTOMATIC when a track has ended.
     * Only AUTOMATIC repeats a track in ONE_TRACK mode.
     */
    public enum Trigger {
        MANUAL, AUTOMATIC
    }

    /**
     * How a playlist came to be expanded: AUTOMATIC when a screen built it on its own.
     */
    public enum Source {
        AUTOMATIC, MANUAL
    }

    /**
     * The fields isSamePlaylist does not compare. It compares only the id and the item uris.
     */
    private static final String[] IGNORED_FIELDS = {
            "title", "description", "image", "creator", "link", "folder", "directory", "suffix",
            "prefix", "options", "shuffleMode", "repeatMode", "playerState", "currentIndex",
            "shuffledOrder"
    };

    /**
     * One generator is shared by every playlist's shuffle() call.
     */
    private static final Random RANDOM = new Random();

    String id;
    String title;
    String description;
    String image;
    String creator;
    String link;
    /**
     * The assets folder of the ASSET tracks; an asset is opened as folder + "/" + uri.
     */
    String folder;
    /**
     * directory, suffix, prefix and options are only carried along: build() sets them, copy() and
     * PlaylistLoader keep them, and nothing shown here reads them otherwise.
     */
    String directory;
    String suffix;
    String prefix;
    String options;
    /**
     * These defaults match the fallbacks that PlaylistLoader and PlaylistExpander use for a null
     * or unknown mode.
     */
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * copy() copies playerState, but PlaylistLoader does not write it, so a playlist read from a
     * file starts Stopped.
     */
    AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Items are added only by build(), copy() and fromJson. currentIndex and shuffledOrder hold
     * indexes into this list.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * The play order in SHUFFLE mode, as list indexes; null until shuffle() runs.
     */
    private int[] shuffledOrder;
    /**
     * List index of the current track, -1 for none.
     */
    private int currentIndex = -1;

    public Playlist() {
    }

    public int size() {
        return items.size();
    }

    /**
     * @return the item at a list index, or null when the index is out of range
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * An index out of range clears the current track (-1).
     */
    public void setCurrentIndex(int index) {
        // With 3 items, 2 is kept, while 3 or -5 becomes -1; getCurrentItem() then returns null.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // Without the -1 test, isCurrentIndex(-1) would report true while nothing is current.
        return currentIndex != -1 && index == currentIndex;
    }

    /**
     * @return the uri of the item at a list index, or null when the index is out of range
     */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * @return the list index of the item itself or, failing that, of the first item that matches
     * it (same uri and type); -1 when there is none
     */
    public int indexOf(AudioItem item) {
        if (item == null) {
            return -1;
        }
        // Identity is tried first, so when two items are equal the exact object passed in wins
        // over an earlier match.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        for (int i = 0; i < items.size(); i++) {
            if (item.matches(items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the list index of the first item with this uri, -1 when there is none
     */
    public int indexOfUri(String uri) {
        if (uri == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Two playlists are the same when they have the same id and the same item uris in the same
     * list order. The fields named by ignoredFields() are not compared. A null playlist is never
     * the same.
     */
    public boolean isSamePlaylist(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // Null-safe equality: two null ids count as equal.
        if (!(id == null ? other.id == null : id.equals(other.id))) {
            return false;
        }
        if (items.size() != other.items.size()) {
            return false;
        }
        // Uris are compared position by position, so the same tracks in another list order make a
        // different playlist. Titles and types are not compared.
        for (int i = 0; i < items.size(); i++) {
            String uri = items.get(i).uri;
            String otherUri = other.items.get(i).uri;
            if (!(uri == null ? otherUri == null : uri.equals(otherUri))) {
                return false;
            }
        }
        return true;
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /**
     * @return the names of the fields that isSamePlaylist does not compare
     */
    public static String[] ignoredFields() {
        // Returns a clone, so callers cannot change the shared array.
        return IGNORED_FIELDS.clone();
    }

    /**
     * Makes a new random play order. The current track, if any, comes first, so the tracks that
     * follow it are all the others. The order is used while shuffleMode is SHUFFLE.
     */
    public void shuffle() {
        int count = items.size();
        // The indexes are boxed so Collections.shuffle can permute them.
        List<Integer> order = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            order.add(i);
        }
        Collections.shuffle(order, RANDOM);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove(Object), which drops the value currentIndex;
            // remove(int) would drop whatever sits at that position. Example: with 4 items and
            // current 2, the shuffle [3,0,2,1] becomes [3,0,1] and then [2,3,0,1].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            result[i] = order.get(i);
        }
        shuffledOrder = result;
    }

    /**
     * @return true when the other playlist plays its list indexes in the same order as this one
     */
    public boolean hasSameOrder(Playlist other) {
        // Two sequential playlists of equal size always compare equal, because both get the
        // identity order 0..n-1. A shuffled playlist compares its stored order.
        return other != null && Arrays.equals(playOrder(), other.playOrder());
    }

    /**
     * Moves to the previous track in the play order. Before the first one it wraps to the last
     * with ALL_TRACKS and stays on the first otherwise. Without a current track it moves to the
     * first in the play order.
     *
     * @return true when the current index is now on a track it moved to
     */
    public boolean previous() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // Runs before playOrder(), so a SHUFFLE playlist never walks an order that is absent or
        // stale.
        ensureShuffled();
        int[] order = playOrder();
        // The position is -1 when nothing is current; the first track of the play order is then
        // chosen.
        int position = positionInOrder(order, currentIndex);
        if (position < 0) {
            currentIndex = order[0];
            return true;
        }
        if (position > 0) {
            currentIndex = order[position - 1];
            return true;
        }
        // At position 0 with ALL_TRACKS and 4 tracks, the index wraps to order[3]. In other modes
        // the index stays, and false tells the caller nothing changed.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[count - 1];
            return true;
        }
        return false;
    }

    /**
     * Moves to the next track in the play order. ONE_TRACK with an AUTOMATIC trigger stays on the
     * current track. After the last track it wraps to the first with ALL_TRACKS; with OFF (or
     * ONE_TRACK and a MANUAL trigger) it stays and returns false. Without a current track it
     * moves to the first in the play order.
     *
     * @return true when there is a track to play now
     */
    public boolean next(Trigger trigger) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // This is checked before any shuffling, so repeating a track never disturbs the play
        // order. Without a valid current track it falls through and starts the play order instead.
        if (repeatMode == RepeatMode.ONE_TRACK && trigger == Trigger.AUTOMATIC && isValidIndex(currentIndex)) {
            return true;
        }
        ensureShuffled();
        int[] order = playOrder();
        int position = positionInOrder(order, currentIndex);
        if (position < 0) {
            currentIndex = order[0];
            return true;
        }
        // With order [2,3,0,1] and current 1, the position is 3. Since 3+1 is not below 4, only
        // ALL_TRACKS continues, to order[0] = 2.
        if (position + 1 < count) {
            currentIndex = order[position + 1];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
            return true;
        }
        return false;
    }

    /**
     * @return a copy with its own item list (and copied items), play order, current index and
     * player state
     */
    public Playlist copy() {
        Playlist copy = new Playlist();
        copy.id = id;
        copy.title = title;
        copy.description = description;
        copy.image = image;
        copy.creator = creator;
        copy.link = link;
        copy.folder = folder;
        copy.directory = directory;
        copy.suffix = suffix;
        copy.prefix = prefix;
        copy.options = options;
        copy.shuffleMode = shuffleMode;
        copy.repeatMode = repeatMode;
        copy.playerState = playerState;
        for (AudioItem item : items) {
            // Each item is rebuilt through the AudioItem constructor that takes an item, so the
            // copy's list holds distinct objects.
            copy.items.add(new AudioItem(item));
        }
        // Cloned so that shuffling one playlist leaves the other's order untouched.
        copy.shuffledOrder = (shuffledOrder != null) ? shuffledOrder.clone() : null;
        copy.currentIndex = currentIndex;
        return copy;
    }

    /**
     * A playlist is expandable when one of its track types is "feed": such an entry is fetched
     * and replaced by its episodes, so the playlist goes through the playlist manager.
     *
     * @param typesArrayId the string array of track types
     * @param filesArrayId the string array of track files; a feed entry needs a non-empty one
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        // getStringArray throws Resources.NotFoundException for an unknown id; that is logged
        // below and read as not expandable.
        try {
            Resources resources = context.getResources();
            String[] types = resources.getStringArray(typesArrayId);
            String[] files = resources.getStringArray(filesArrayId);
            for (int i = 0; i < types.length; i++) {
                // The files array may be shorter than the types array, which the i < files.length
                // test guards. A blank file entry never makes the playlist expandable.
                if (AudioItem.Type.fromString(types[i]) == AudioItem.Type.FEED
                        && i < files.length && files[i] != null && files[i].trim().length() > 0) {
                    return true;
                }
            }
        } catch (Resources.NotFoundException e) {
            Log.w(TAG, "No track arrays", e);
        }
        return false;
    }

    /**
     * SHUFFLE mode without a play order for the current items gets one, so a mode set directly
     * on the field still shuffles.
     */
    private void ensureShuffled() {
        // The length test also catches items added or removed after the last shuffle.
        if (shuffleMode == ShuffleMode.SHUFFLE && (shuffledOrder == null || shuffledOrder.length != items.size())) {
            shuffle();
        }
    }

    /**
     * @return the play order as list indexes: the shuffled order in SHUFFLE mode (once made),
     * the list order otherwise
     */
    private int[] playOrder() {
        // Returns the stored array itself, not a copy; the callers here only read it.
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffledOrder != null && shuffledOrder.length == items.size()) {
            return shuffledOrder;
        }
        // Otherwise a fresh identity order is built, for example [0, 1, 2] for three items.
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * Linear search that returns -1 for index -1 or for any index absent from the order.
     */
    private static int positionInOrder(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes a playlist to, or reads one from, a JSON file in the app's files directory. The
     * state can be set to CANCELLED from another thread; a read or write checks it between items.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            IDLE, READING, WRITING, DONE, FAILED, CANCELLED
        }

        /**
         * volatile, so a CANCELLED set on another thread is seen by the per-item checks in toJson
         * and fromJson.
         */
        volatile LoaderState state = LoaderState.IDLE;
        /**
         * Epoch milliseconds when the file was written; set by read() and write().
         */
        long savedAt;
        /**
         * The playlist to write, or the one read.
         */
        private Playlist playlist;
        /**
         * Set only after a complete read, so a loader built for writing never hands its playlist
         * out through toPlaylist.
         */
        private boolean readDone;

        /**
         * For reading.
         */
        public PlaylistLoader() {
        }

        /**
         * For writing this playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads the playlist saved in fileName. A cancel returns early with the state CANCELLED
         * and no playlist.
         *
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read or is not a playlist
         */
        public void read(Context context, String fileName) throws IOException {
            // A cancel before the read starts leaves the state CANCELLED and reads nothing.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.READING;
            // Reset so that a failed second read on the same loader cannot expose the playlist
            // from the first read.
            readDone = false;
            File file = new File(context.getFilesDir(), fileName);
            if (!file.isFile()) {
                fail();
                throw new FileNotFoundException(file.getPath());
            }
            Playlist result;
            long time;
            try {
                JSONObject json = new JSONObject(readText(file));
                // A file without savedAt reads as 0.
                time = json.optLong("savedAt", 0L);
                result = fromJson(json);
            } catch (JSONException | RuntimeException e) {
                fail();
                throw new IOException("Not a playlist file: " + file.getPath(), e);
            } catch (IOException e) {
                fail();
                throw e;
            }
            if (result == null) {
                // Cancelled between items
                return;
            }
            playlist = result;
            savedAt = time;
            readDone = true;
            // If a cancel lands after the playlist is stored, finish() keeps CANCELLED and
            // toPlaylist still returns null.
            finish();
        }

        /**
         * Writes the playlist given to the constructor to fileName, through a temporary file so
         * an old copy is only replaced by a complete one.
         *
         * @throws IOException when there is no playlist, the write fails or it was cancelled
         */
        public void write(Context context, String fileName) throws IOException {
            // This is checked before cancellation, so a loader made with the no-argument
            // constructor always fails here with FAILED.
            if (playlist == null) {
                state = LoaderState.FAILED;
                throw new IOException("No playlist to write");
            }
            if (state == LoaderState.CANCELLED) {
                // A loader cancelled before writing throws without touching either file.
                throw new InterruptedIOException("Playlist write cancelled");
            }
            state = LoaderState.WRITING;
            File file = new File(context.getFilesDir(), fileName);
            // The temporary file sits beside the target: queue.json is written first as
            // queue.json.tmp.
            File temp = new File(file.getPath() + ".tmp");
            try {
                long time = System.currentTimeMillis();
                JSONObject json = toJson(playlist, time);
                // toJson returns null when cancelled between items. The InterruptedIOException is
                // caught below like any IOException, so the temp file is removed and fail() keeps
                // the state CANCELLED.
                if (json == null) {
                    throw new InterruptedIOException("Playlist write cancelled");
                }
                File parent = file.getParentFile();
                // fileName may name subdirectories under the files directory; they are created
                // here before the write.
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Cannot create " + parent.getPath());
                }
                // Written with two-space indentation, as UTF-8 to match readText.
                writeText(temp, json.toString(2));
                // renameTo can fail when the target already exists, so the old file is deleted and
                // the rename is tried once more.
                if (!temp.renameTo(file)) {
                    if (!file.delete() || !temp.renameTo(file)) {
                        throw new IOException("Cannot replace " + file.getPath());
                    }
                }
                // savedAt is set only after the file is in place, and it equals the value stored
                // inside the file.
                savedAt = time;
                finish();
            } catch (JSONException e) {
                fail();
                temp.delete();
                throw new IOException("Cannot write playlist", e);
            } catch (IOException e) {
                fail();
                temp.delete();
                throw e;
            }
        }

        /**
         * @return the playlist read, or null unless read() succeeded
         */
        public Playlist toPlaylist(Context context) {
            // Both tests are needed, because DONE is also the state after a successful write.
            return (readDone && state == LoaderState.DONE) ? playlist : null;
        }

        /**
         * DONE, unless cancelled meanwhile.
         */
        private void finish() {
            // Never overwrites CANCELLED, so a cancel that races a finishing read or write stays
            // visible through isCancelled().
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.DONE;
            }
        }

        /**
         * FAILED, unless cancelled meanwhile.
         */
        private void fail() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.FAILED;
            }
        }

        /**
         * @return the JSON form, or null when cancelled
         */
        private JSONObject toJson(Playlist source, long time) throws JSONException {
            JSONObject json = new JSONObject();
            // putOpt skips null values, so null fields are simply absent from the file and read
            // back as null by optString.
            json.putOpt("id", source.id);
            json.putOpt("title", source.title);
            json.putOpt("folder", source.folder);
            json.putOpt("description", source.description);
            json.putOpt("image", source.image);
            json.putOpt("creator", source.creator);
            json.putOpt("link", source.link);
            json.putOpt("directory", source.directory);
            json.putOpt("suffix", source.suffix);
            json.putOpt("prefix", source.prefix);
            json.putOpt("options", source.options);
            // Modes are stored by enum name, such as "SHUFFLE"; a null mode is written as the
            // default.
            json.put("shuffleMode", (source.shuffleMode != null ? source.shuffleMode : ShuffleMode.SEQUENTIAL).name());
            json.put("repeatMode", (source.repeatMode != null ? source.repeatMode : RepeatMode.OFF).name());
            // currentIndex is saved but shuffledOrder is not. After a read, SHUFFLE mode gets a
            // new order on the first next() or previous().
            json.put("currentIndex", source.currentIndex);
            JSONArray array = new JSONArray();
            for (AudioItem item : source.items) {
                // Checked before each item, so writing a long list can be abandoned quickly.
                if (state == LoaderState.CANCELLED) {
                    return null;
                }
                JSONObject entry = new JSONObject();
                entry.putOpt("uri", item.uri);
                entry.putOpt("title", item.title);
                entry.putOpt("description", item.description);
                entry.putOpt("artist", item.artist);
                entry.putOpt("album", item.album);
                entry.putOpt("year", item.year);
                entry.putOpt("type", item.type != null ? item.type.name() : null);
                array.put(entry);
            }
            json.put("items", array);
            json.put("savedAt", time);
            return json;
        }

        /**
         * @return the playlist, or null when cancelled
         */
        private Playlist fromJson(JSONObject json) throws JSONException {
            Playlist result = new Playlist();
            result.id = optString(json, "id");
            result.title = optString(json, "title");
            result.folder = optString(json, "folder");
            result.description = optString(json, "description");
            result.image = optString(json, "image");
            result.creator = optString(json, "creator");
            result.link = optString(json, "link");
            result.directory = optString(json, "directory");
            result.suffix = optString(json, "suffix");
            result.prefix = optString(json, "prefix");
            result.options = optString(json, "options");
            // An unknown or absent mode name falls back to the default instead of failing the
            // read.
            result.shuffleMode = parseEnum(ShuffleMode.class, optString(json, "shuffleMode"), ShuffleMode.SEQUENTIAL);
            result.repeatMode = parseEnum(RepeatMode.class, optString(json, "repeatMode"), RepeatMode.OFF);
            JSONArray array = json.optJSONArray("items");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    if (state == LoaderState.CANCELLED) {
                        return null;
                    }
                    // getJSONObject throws JSONException for an entry that is not an object, and
                    // read() turns that into an IOException.
                    JSONObject entry = array.getJSONObject(i);
                    String uri = optString(entry, "uri");
                    AudioItem item = new AudioItem(uri, optString(entry, "title"), optString(entry, "description"),
                            AudioItem.Type.fromString(optString(entry, "type"), uri));
                    item.artist = optString(entry, "artist");
                    item.album = optString(entry, "album");
                    item.year = optString(entry, "year");
                    result.items.add(item);
                }
            }
            // Set after the items exist, so setCurrentIndex can range-check it. A saved 5 with
            // three items, or no value at all, becomes -1.
            result.setCurrentIndex(json.optInt("currentIndex", -1));
            return result;
        }

        /**
         * @return the string value, or null when the key is missing or null
         */
        private static String optString(JSONObject json, String key) {
            // isNull is true both for an absent key and for JSON null; optString alone would turn
            // JSON null into the text "null".
            return json.isNull(key) ? null : json.optString(key, null);
        }

        private static <E extends Enum<E>> E parseEnum(Class<E> type, String name, E fallback) {
            if (name != null) {
                try {
                    // Enum.valueOf is case-sensitive: "shuffle" is unknown, so it logs a warning
                    // and gives the fallback.
                    return Enum.valueOf(type, name);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Unknown " + type.getSimpleName() + " " + name);
                }
            }
            return fallback;
        }

        private static String readText(File file) throws IOException {
            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
                // Reads in 4096-char chunks until end of stream; try-with-resources closes the
                // file even when reading throws.
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
            }
            return text.toString();
        }

        private static void writeText(File file, String text) throws IOException {
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
                writer.write(text);
            }
        }
    }

    /**
     * Builds a playlist from the track arrays (files, titles, descriptions, types). An entry of
     * type "feed" is an RSS 2.0 feed: it is fetched over HTTP and replaced by its episodes (each
     * item's title, description and enclosure url) as REMOTE tracks. Other entries become tracks
     * as they are. addTracks may run on a worker thread while cancel() is called from another.
     */
    public static class PlaylistExpander {
        /**
         * The assets folder of the tracks.
         */
        static final String DEFAULT_FOLDER = "audio";
        /**
         * The timeout applies separately to connecting and to reading, so a stalled feed can hold
         * addTracks for about ten seconds per phase.
         */
        private static final int TIMEOUT_MILLIS = 10000;

        String id;
        String title;
        String description;
        String image;
        String creator;
        String link;
        String folder = DEFAULT_FOLDER;
        String directory;
        String suffix;
        String prefix;
        String options;
        Source expandedFrom;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Class name of the activity that asked for the playlist.
         */
        String triggeringActivity;

        /**
         * Tracks collect across all addTracks calls on one expander.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Feed entries that could not be fetched or read.
         */
        private int failedEntries;
        /**
         * These three are volatile because isQueued, isRunning and isCancelled may be polled, and
         * cancel() called, from threads other than the one running addTracks.
         */
        private volatile boolean queued = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds the tracks of four string-array resources.
         *
         * @throws Resources.NotFoundException when an array does not exist
         */
        public PlaylistExpander addTracks(Context context, int filesArrayId, int titlesArrayId,
                int descriptionsArrayId, int typesArrayId) {
            Resources resources = context.getResources();
            // getStringArray throws for an unknown id before any track is added.
            return addTracks(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
                    resources.getStringArray(descriptionsArrayId), resources.getStringArray(typesArrayId));
        }

        /**
         * Adds one track per file entry; the other arrays may be shorter (missing titles and
         * descriptions are empty, a missing type is taken from the file). A feed that cannot be
         * fetched is left out. Stops between entries when cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            queued = false;
            running = true;
            try {
                if (files != null) {
                    // cancelled is tested before every entry, so a cancel stops the loop once the
                    // current feed fetch returns.
                    for (int i = 0; i < files.length && !cancelled; i++) {
                        String file = (files[i] != null) ? files[i].trim() : "";
                        // Blank or null entries are skipped and not counted as failures.
                        if (file.length() == 0) {
                            continue;
                        }
                        AudioItem.Type type = AudioItem.Type.fromString(entry(types, i), file);
                        if (type == AudioItem.Type.FEED) {
                            // A blocking network fetch on the calling thread.
                            List<AudioItem> episodes = fetchFeed(file);
                            if (episodes != null) {
                                tracks.addAll(episodes);
                            }
                            else {
                                // Counted so that build() can tell a playlist made only of failed
                                // feeds from one that was simply given no files.
                                failedEntries++;
                            }
                        }
                        else {
                            // With three files and two titles, the third track gets an empty
                            // title.
                            tracks.add(new AudioItem(file, entry(titles, i), entry(descriptions, i), type));
                        }
                    }
                }
            } finally {
                // finally clears running even if a step above throws.
                running = false;
            }
            return this;
        }

        /**
         * @return the playlist, or null when cancelled or when every track came from feeds that
         * failed (nothing to play). Without any addTracks call the playlist is empty.
         */
        public Playlist build() {
            // One failed feed plus one asset entry still builds a one-track playlist; only
            // failures with nothing gathered give null. A cancel always gives null, even after
            // tracks were added.
            if (cancelled || (failedEntries > 0 && tracks.isEmpty())) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.image = image;
            playlist.creator = creator;
            playlist.link = link;
            playlist.folder = folder;
            playlist.directory = directory;
            playlist.suffix = suffix;
            playlist.prefix = prefix;
            playlist.options = options;
            playlist.shuffleMode = (shuffleMode != null) ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = (repeatMode != null) ? repeatMode : RepeatMode.OFF;
            // The new playlist holds the same AudioItem objects as tracks, so a second build()
            // shares them.
            playlist.items.addAll(tracks);
            return playlist;
        }

        /**
         * True from construction until addTracks starts.
         */
        public boolean isQueued() {
            return queued;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        private static String entry(String[] array, int index) {
            return (array != null && index < array.length && array[index] != null) ? array[index] : "";
        }

        /**
         * @return the feed's episodes, or null when it cannot be fetched or parsed
         */
        private List<AudioItem> fetchFeed(String url) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                connection.setRequestProperty("Accept", "application/rss+xml, application/xml, text/xml");
                // getResponseCode sends the request; anything other than 200 counts as a failed
                // feed.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "Feed " + url + " answered " + code);
                    return null;
                }
                // The stream is closed before disconnect() runs in the finally block.
                try (InputStream in = connection.getInputStream()) {
                    return parseFeed(in);
                }
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                // RuntimeException covers a non-http URL and network use on the main thread
                Log.w(TAG, "Cannot read feed " + url, e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Reads the items of an RSS 2.0 document. An item without an enclosure url is skipped.
         */
        private List<AudioItem> parseFeed(InputStream in) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, getName returns the prefixed name, so a tag such as
            // itunes:title does not match "title".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the document.
            parser.setInput(in, null);
            List<AudioItem> episodes = new ArrayList<>();
            boolean inItem = false;
            String itemTitle = null;
            String itemDescription = null;
            String enclosure = null;
            int event = parser.getEventType();
            // A cancel ends the loop early and returns the episodes found so far; addTracks then
            // stops, and build() returns null.
            while (event != XmlPullParser.END_DOCUMENT && !cancelled) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    // Resetting at each item keeps one episode's title or enclosure from leaking
                    // into the next.
                    if ("item".equals(name)) {
                        inItem = true;
                        itemTitle = null;
                        itemDescription = null;
                        enclosure = null;
                    }
                    else if (inItem && "title".equals(name)) {
                        // nextText leaves the parser on the closing title tag, and the next() at
                        // the end of the loop moves past it. The inItem test ignores titles
                        // outside an item, such as the channel's own title.
                        itemTitle = parser.nextText();
                    }
                    else if (inItem && "description".equals(name)) {
                        itemDescription = parser.nextText();
                    }
                    else if (inItem && "enclosure".equals(name)) {
                        // If an item has several enclosures, the last url wins.
                        enclosure = parser.getAttributeValue(null, "url");
                    }
                }
                else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    if (inItem && enclosure != null && enclosure.trim().length() > 0) {
                        String uri = enclosure.trim();
                        String text = plainText(itemTitle);
                        if (text.length() == 0) {
                            // Falls back to the last path segment: a uri ending in /ep/42.mp3 gets
                            // the title 42.mp3.
                            text = uri.substring(uri.lastIndexOf('/') + 1);
                        }
                        episodes.add(new AudioItem(uri, text, plainText(itemDescription), AudioItem.Type.REMOTE));
                    }
                    inItem = false;
                }
                event = parser.next();
            }
            return episodes;
        }

        /**
         * Drops markup, the common character entities and runs of white space from a feed text
         * (a description is often HTML); null gives "".
         */
        private static String plainText(String text) {
            if (text == null) {
                return "";
            }
            // Tags become spaces so the words on either side stay apart. &amp; is decoded last, so
            // &amp;lt; ends up as the text &lt; rather than <.
            String plain = text.replaceAll("<[^>]*>", " ")
                    .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                    .replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'")
                    .replace("&amp;", "&");
            // "<p>Hi&nbsp;there</p>" becomes " Hi there " after the replacements, and then "Hi
            // there".
            return plain.replaceAll("\\s+", " ").trim();
        }
    }
}
