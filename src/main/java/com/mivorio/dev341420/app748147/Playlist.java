/*
 * Holds a fixed track list with a cursor and a play order. advance() and previous() map the
 * cursor's item index to a play position through playPosition(), step the position, and map back
 * through playedAt(). PlaylistExpander builds a playlist from a screen's resource arrays and pulls
 * remote lists over HTTP into it. PlaylistLoader writes a playlist, including its cursor and
 * order, as JSON in private storage, and restores it onto a fresh Playlist. Both helpers keep
 * volatile flags so another thread can cancel them.
 */
package com.mivorio.dev341420.app748147;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * A list of tracks with a play order and a cursor. Item indices never change; shuffle() only
 * changes the order advance() and previous() walk in SHUFFLE mode.
 *
 * At the end of the play order advance() wraps to the start under ALL_TRACKS; otherwise the
 * current index becomes -1 (nothing left to play), and a later advance() starts again at the
 * first track. previous() at the start wraps to the last track under ALL_TRACKS and otherwise
 * stays on the first track; from -1 it goes to the last track.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * The same charset hashes ids, decodes remote lists and writes and reads the JSON file, so
     * saved bytes read back unchanged.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public String id;
    public String name;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String description;
    public String author;
    public String imageUrl;
    public String artwork;

    /**
     * Set once by the constructor and never changed by this class, which keeps order.length equal
     * to size().
     */
    private final List<AudioItem> items;
    /** order[k] is the item index played k-th in SHUFFLE mode. */
    private int[] order;
    /**
     * -1 means no current track; setCurrentIndex takes any int, and getCurrentItem returns null
     * for an out-of-range value.
     */
    private int currentIndex = -1;

    private Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        // Starts as the identity permutation, so a SHUFFLE walk works even before shuffle() is
        // called.
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, so with duplicates the lowest index is returned.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches no item and yields -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** A new random play order over every track; the current track stays current. */
    public void shuffle() {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indices.add(i);
        }
        // Uses Collections' default random source, so each call gives a new, unrepeatable order.
        Collections.shuffle(indices);
        // order.length equals items.size(), so every item index appears in order exactly once.
        for (int k = 0; k < order.length; k++) {
            order[k] = indices.get(k);
        }
    }

    public void advance(AdvanceReason reason) {
        // Only an automatic advance repeats one track; a manual skip under ONE_TRACK moves on as
        // under OFF.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        // Worked trace in SHUFFLE with order {2,0,1}: currentIndex 0 sits at position 1, so the
        // next track is order[2] = 1. From currentIndex 1 (position 2) the step runs past the end:
        // it goes to order[0] = 2 under ALL_TRACKS, otherwise to -1. From -1 the position is -1,
        // so the step lands on position 0.
        int position = playPosition(currentIndex);
        // On an empty list the position is -1 and 0 < 0 fails, so the cursor ends at -1 whatever
        // the repeat mode.
        if (position + 1 < items.size()) {
            currentIndex = playedAt(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = playedAt(0);
        } else {
            currentIndex = -1;
        }
    }

    public void previous() {
        int position = playPosition(currentIndex);
        // With order {2,0,1} and currentIndex 1 (position 2), this goes to order[1] = 0.
        if (position > 0) {
            currentIndex = playedAt(position - 1);
        } else if ((position == -1 || repeatMode == RepeatMode.ALL_TRACKS) && !items.isEmpty()) {
            currentIndex = playedAt(items.size() - 1);
        }
    }

    /** The same playlist (same id), even when it is another object, e.g. a reloaded copy. */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even this object's own id, because of the id != null test.
        return other != null && id != null && id.equals(other.id);
    }

    /** Exactly this list: the same object, or the same id with the same tracks in the same order. */
    public boolean isIdenticalTo(Object other) {
        if (this == other) {
            return true;
        }
        // A list counts as identical only if isSameAs also holds, so equal tracks under different
        // ids do not count.
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
            return false;
        }
        Playlist list = (Playlist) other;
        if (list.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(list.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same instance, or a list that plays the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (this == other) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int k = 0; k < items.size(); k++) {
            // Compares in play order, not index order, so a shuffled list can match a sequential
            // list whose items are stored in the shuffled sequence.
            if (!items.get(playedAt(k)).matches(other.items.get(other.playedAt(k)))) {
                return false;
            }
        }
        return true;
    }

    /** Hook called before the identity test; a playlist keeps no state that needs checking. */
    public static void checkState() {
    }

    /** True when a track of the list is a remote list, so the list is expanded by its manager. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        // Only the part both arrays cover is checked; valueOf throws IllegalArgumentException for
        // a name that is not a TrackType.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (trackType(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    private int playedAt(int position) {
        // SEQUENTIAL ignores order without clearing it, so switching back to SHUFFLE resumes the
        // stored permutation.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int playPosition(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        // A linear search over the permutation, so each step costs up to size() comparisons in
        // SHUFFLE mode.
        for (int k = 0; k < order.length; k++) {
            if (order[k] == index) {
                return k;
            }
        }
        return -1;
    }

    private static AudioItem.TrackType trackType(String type) {
        return AudioItem.TrackType.valueOf(type.trim().toUpperCase(Locale.US));
    }

    private static String text(String[] values, int index) {
        // A missing entry reads as "", so titles, descriptions and types may be shorter than
        // files.
        return index < values.length ? values[index] : "";
    }

    private static String string(JSONObject json, String key) {
        // isNull is true for a missing key as well as an explicit JSON null, so both come back as
        // null rather than as text.
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Builds a playlist from a screen's four parallel resource arrays (files, titles,
     * descriptions, track types). On the manager side expand() also fetches every "playlist"
     * track (one uri per line, '#' lines skipped) and puts its entries in its place.
     */
    public static class PlaylistExpander {

        private enum State { PENDING, RUNNING, DONE, FAILED }

        public String name;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public String author;
        public String imageUrl;
        public String artwork;

        private String id;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These fields are volatile because cancel() is meant to run on another thread while
         * expand() and fetchEntries() loop.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        /**
         * This constructor leaves id null, so build() derives the id from ownerClassName and name.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            return expand(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions), res.getStringArray(types));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            // Cancelling stops before the next track; the run still ends DONE with the tracks
            // gathered so far.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = trackType(text(types, i));
                if (type == AudioItem.TrackType.PLAYLIST) {
                    try {
                        fetchEntries(files[i], text(descriptions, i));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // One unreadable remote list fails the whole expansion, and build() then
                        // returns null.
                        state = State.FAILED;
                        return this;
                    }
                } else {
                    items.add(new AudioItem(files[i], text(titles, i), text(descriptions, i), type));
                }
            }
            state = State.DONE;
            return this;
        }

        /** The playlist; null when a remote list could not be read. */
        public Playlist build() {
            if (state == State.FAILED) {
                return null;
            }
            String playlistId = id;
            if (playlistId == null) {
                // A name-based UUID of "owner/name" gives the same id each time a screen builds
                // its list, which is what isSameAs compares. A null part is joined as the text
                // "null".
                playlistId = UUID.nameUUIDFromBytes((ownerClassName + "/" + name).getBytes(UTF_8)).toString();
            }
            // The copy keeps a later expand() on this expander from changing a playlist already
            // built.
            Playlist playlist = new Playlist(playlistId, name, new ArrayList<>(items));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.artwork = artwork;
            // Shuffling happens on the new playlist, so a SHUFFLE list starts in a random order
            // instead of the identity.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
            // Read into a local because fetchEntries can null the field between the null check and
            // the disconnect.
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        private void fetchEntries(String listUrl, String description) throws IOException {
            URL base = new URL(listUrl);
            HttpURLConnection conn = (HttpURLConnection) base.openConnection();
            // Published so that cancel() on another thread can disconnect the connection being
            // read.
            connection = conn;
            try {
                // A timeout of 15000 ms applies to the connect and to each read.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + listUrl);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), UTF_8));
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith("#")) {
                        continue;
                    }
                    // A relative line resolves against the list's own URL, so it points into the
                    // list's directory. The title is the last path segment: path /dir/b.mp3 gives
                    // b.mp3.
                    URL entry = new URL(base, line);
                    String path = entry.getPath();
                    String title = path.substring(path.lastIndexOf('/') + 1);
                    // Every entry becomes a URL track carrying the list's description.
                    items.add(new AudioItem(entry.toString(), title, description, AudioItem.TrackType.URL));
                }
                reader.close();
            } finally {
                // Cleared before the disconnect so cancel() does not act on a connection that is
                // already finished.
                connection = null;
                conn.disconnect();
            }
        }
    }

    /**
     * Saves a playlist with its save time as JSON in the app's private files, and loads it back.
     * state is set to CANCEL from the main thread to stop a load that is under way.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCEL }

        /**
         * Volatile so that a CANCEL set on the main thread is seen by load() running on another
         * thread.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the playlist was saved, in epoch milliseconds. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its timestamp; readPlaylist() then gives the playlist. */
        public void load(Context context, String file) throws FileNotFoundException, IOException {
            // A loader cancelled before it starts reads nothing, and json stays null, so
            // readPlaylist() then throws.
            if (state == LoadState.CANCEL) {
                return;
            }
            state = LoadState.RUNNING;
            try {
                FileInputStream in = context.openFileInput(file);
                String text;
                try {
                    text = readAll(in);
                } finally {
                    in.close();
                }
                // Checked again after the blocking read; a cancel here leaves json unset and keeps
                // state at CANCEL.
                if (state == LoadState.CANCEL) {
                    return;
                }
                json = new JSONObject(text);
                // timestamp is required; a file without it raises JSONException, which becomes an
                // IOException below.
                timestamp = json.getLong("timestamp");
            } catch (IOException ex) {
                fail();
                throw ex;
            } catch (JSONException ex) {
                fail();
                throw new IOException("Bad playlist file " + file, ex);
            }
            // A cancel that arrives during parsing is not overwritten by DONE.
            if (state != LoadState.CANCEL) {
                state = LoadState.DONE;
            }
        }

        /**
         * Builds a new Playlist on each call from the JSON kept by load(); the context is not
         * used.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            if (json == null) {
                throw new IOException("No playlist loaded");
            }
            try {
                JSONObject data = json.getJSONObject("playlist");
                JSONArray array = data.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // A missing type makes getString throw, and an unknown name makes valueOf
                    // throw; both are rethrown as IOException.
                    AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = string(o, "artist");
                    item.album = string(o, "album");
                    item.year = string(o, "year");
                    item.genre = string(o, "genre");
                    items.add(item);
                }
                Playlist result = new Playlist(string(data, "id"), string(data, "name"), items);
                result.folder = string(data, "folder");
                result.shuffleMode = ShuffleMode.valueOf(data.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(data.getString("repeatMode"));
                result.description = string(data, "description");
                result.author = string(data, "author");
                result.imageUrl = string(data, "imageUrl");
                result.artwork = string(data, "artwork");
                // The cursor is restored as stored and is not checked against the item count.
                result.currentIndex = data.getInt("currentIndex");
                JSONArray order = data.getJSONArray("order");
                // Copies only as many entries as both arrays hold; positions with no saved value
                // keep the constructor's identity values.
                for (int k = 0; k < order.length() && k < result.order.length; k++) {
                    result.order[k] = order.getInt(k);
                }
                return result;
            } catch (JSONException | IllegalArgumentException ex) {
                throw new IOException("Bad playlist data", ex);
            }
        }

        /** Writes the playlist and the current time; a save is not cancelled. */
        public void save(Context context, String file) throws IOException {
            // Unlike load(), save() replaces any earlier state, CANCEL included, with RUNNING.
            state = LoadState.RUNNING;
            try {
                // Set before anything is written, so timestamp holds the new time even when the
                // write fails.
                timestamp = System.currentTimeMillis();
                JSONObject data = new JSONObject();
                data.put("id", playlist.id);
                data.put("name", playlist.name);
                // A null field ends up absent or null in the file, and string() reads both back as
                // null.
                data.put("folder", playlist.folder);
                data.put("shuffleMode", playlist.shuffleMode.name());
                data.put("repeatMode", playlist.repeatMode.name());
                data.put("description", playlist.description);
                data.put("author", playlist.author);
                data.put("imageUrl", playlist.imageUrl);
                data.put("artwork", playlist.artwork);
                data.put("currentIndex", playlist.currentIndex);
                JSONArray order = new JSONArray();
                // The permutation is saved as it is, even in SEQUENTIAL mode, so a later switch to
                // SHUFFLE keeps the same order.
                for (int index : playlist.order) {
                    order.put(index);
                }
                data.put("order", order);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("genre", item.genre);
                    o.put("type", item.type.name());
                    array.put(o);
                }
                data.put("items", array);
                JSONObject root = new JSONObject();
                root.put("timestamp", timestamp);
                root.put("playlist", data);
                // MODE_PRIVATE writes to the app's own files and replaces an existing file of the
                // same name.
                FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(root.toString().getBytes(UTF_8));
                } finally {
                    out.close();
                }
            } catch (IOException ex) {
                fail();
                throw ex;
            } catch (JSONException ex) {
                fail();
                throw new IOException("Cannot write playlist " + file, ex);
            }
            if (state != LoadState.CANCEL) {
                state = LoadState.DONE;
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCEL;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        /**
         * Never replaces CANCEL, so isCancelled() stays true after an exception in a cancelled
         * run.
         */
        private void fail() {
            if (state != LoadState.CANCEL) {
                state = LoadState.FAILED;
            }
        }

        /**
         * Collects every byte before decoding once, so a multi-byte UTF-8 character split across
         * two buffers still decodes correctly.
         */
        private static String readAll(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return new String(bytes.toByteArray(), UTF_8);
        }
    }
}
