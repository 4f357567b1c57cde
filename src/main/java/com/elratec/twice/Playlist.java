/*
 * Keeps a screen's tracks and a current index that next and previous move through play order: item
 * order when SEQUENTIAL, or a shuffled permutation of indices when SHUFFLE, with the repeat mode
 * deciding what happens at either end. PlaylistExpander gathers tracks from parallel string arrays
 * of files, titles, descriptions and types, fetching each FEED entry as podcast RSS on the calling
 * thread, and build() turns them into a Playlist. PlaylistLoader saves a playlist with its current
 * index and play order as JSON in private app files and reads it back. Both helpers keep a state
 * in which CANCELLED, once set, is not overwritten by their end states.
 */
package com.elratec.twice;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The tracks of a screen, a current index, and the shuffle and repeat modes that move it. */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { AUTOMATIC, MANUAL }

    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Descriptive fields, copied by PlaylistExpander.build and saved and restored by
     * PlaylistLoader under the matching KEYS.
     */
    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String category;
    public String audioFolder;
    public String source;
    public String alternativeBaseDirectory;
    public String queryString;
    public String version;
    public String notes;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; setCurrentIndex maps any out-of-range value to -1.
     */
    private int currentIndex = -1;
    /** Play order while shuffled: a permutation of the item indices. */
    private int[] order;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public AudioItem get(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        currentIndex = isValidIndex(i) ? i : -1;
    }

    public AudioItem getCurrent() {
        return get(currentIndex);
    }

    public boolean isCurrent(int i) {
        // -1 never counts as current, even when currentIndex is -1.
        return i != -1 && i == currentIndex;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            String u = items.get(i).uri;
            // Null-aware match, so indexOf(null) finds the first track that has no uri.
            if (u == null ? uri == null : u.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getTrackUri(int i) {
        AudioItem item = get(i);
        return item != null ? item.uri : null;
    }

    /** Moves back in play order; before the first track only ALL_TRACKS wraps. */
    public boolean previous() {
        return move(-1, AdvanceReason.MANUAL);
    }

    /**
     * Moves on in play order. A track that ended stays with ONE_TRACK; past the last track only
     * ALL_TRACKS wraps, otherwise false.
     */
    public boolean next(AdvanceReason reason) {
        return move(1, reason);
    }

    /**
     * Shared step for next and previous: in SHUFFLE a missing or stale order is rebuilt first, and
     * with no current track either direction selects the first track in play order.
     */
    private boolean move(int step, AdvanceReason reason) {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && !hasOrder()) {
            shuffle();
        }
        if (currentIndex == -1) {
            currentIndex = indexAt(0);
            return true;
        }
        // Only an ended track repeats under ONE_TRACK; a manual next or previous still moves.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Moves by play position, not by item index; e.g. with 5 tracks under ALL_TRACKS, position
        // 4 plus 1 wraps to (5+5)%5 = 0, and position 0 minus 1 wraps to (-1+5)%5 = 4.
        int pos = positionOf(currentIndex) + step;
        if (pos < 0 || pos >= n) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                // At either end without ALL_TRACKS, the current index stays unchanged.
                return false;
            }
            pos = (pos + n) % n;
        }
        currentIndex = indexAt(pos);
        return true;
    }

    private boolean hasOrder() {
        // An order is valid only while its length matches the item count; otherwise positions fall
        // back to item order.
        return order != null && order.length == items.size();
    }

    /** Item index at a play position. */
    private int indexAt(int pos) {
        return shuffleMode == ShuffleMode.SHUFFLE && hasOrder() ? order[pos] : pos;
    }

    /** Play position of an item index. */
    private int positionOf(int index) {
        // Linear scan of play positions, each mapped through indexAt; the result is -1 when no
        // position holds the index.
        for (int pos = 0; pos < items.size(); pos++) {
            if (indexAt(pos) == index) {
                return pos;
            }
        }
        return -1;
    }

    /** New random play order, starting with the current track if there is one. */
    public void shuffle() {
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            list.add(i);
        }
        Collections.shuffle(list);
        // Moving the current track to the front keeps it at position 0; e.g. current 2 with the
        // shuffle [3, 2, 0, 1] gives [2, 3, 0, 1].
        if (isValidIndex(currentIndex)) {
            list.remove(Integer.valueOf(currentIndex));
            list.add(0, currentIndex);
        }
        order = new int[list.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = list.get(i);
        }
    }

    /** Same uris in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // Compares uris position by position through each playlist's own play order, so the same
        // tracks in a different shuffle do not match.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int pos = 0; pos < size(); pos++) {
            String a = getTrackUri(indexAt(pos));
            String b = other.getTrackUri(other.indexAt(pos));
            if (a == null ? b != null : !a.equals(b)) {
                return false;
            }
        }
        return true;
    }

    /** Equivalence: the same playlist id. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /** Identity. */
    public boolean matches(Playlist other) {
        return this == other;
    }

    /** Hook the screens call before merging playlists; nothing to sync here. */
    public static void syncState() {
    }

    /** True when any track type is FEED, so the playlist must be expanded from the network. */
    public static boolean isExpandable(Context c, int typesResId, int filesResId) {
        String[] types = c.getResources().getStringArray(typesResId);
        String[] files = c.getResources().getStringArray(filesResId);
        // Pairs are read only up to the shorter array, so a type with no file entry is ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.FEED.name().equals(types[i].trim())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static String at(String[] a, int i) {
        // Missing entries read as an empty string; an empty type then makes TrackType.valueOf
        // fail.
        return a != null && i < a.length ? a[i] : "";
    }

    /** Builds a playlist from the track arrays; FEED entries are fetched and expanded. */
    public static class PlaylistExpander {
        /**
         * PENDING until addTracks(String[]...) runs; CANCELLED, once set, is never replaced.
         */
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public String id, title, description, author, imageUrl, category, audioFolder, source,
                alternativeBaseDirectory, queryString, version, notes;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;
        /**
         * The open feed request, volatile so that cancel() on another thread can disconnect it.
         */
        private volatile HttpURLConnection connection;

        /** The screens' expander; the context is not kept. */
        public PlaylistExpander(Context c) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the entries of the four arrays as they are, without network. */
        public PlaylistExpander addTracks(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources r = c.getResources();
            String[] files = r.getStringArray(filesRes);
            String[] titles = r.getStringArray(titlesRes);
            String[] descriptions = r.getStringArray(descriptionsRes);
            String[] types = r.getStringArray(typesRes);
            // One item per file entry; an unknown or empty type makes TrackType.valueOf throw
            // IllegalArgumentException out of this method.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.valueOf(at(types, i).trim())));
            }
            return this;
        }

        /** Adds the entries, fetching and expanding each FEED entry; a failure makes build() null. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            setState(State.RUNNING);
            try {
                // Checking the state on each turn lets cancel() stop the loop before the next
                // entry.
                for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(at(types, i).trim());
                    if (type == AudioItem.TrackType.FEED) {
                        fetchFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
                setState(State.DONE);
            } catch (IOException | XmlPullParserException | IllegalArgumentException e) {
                setState(State.FAILED);
            }
            return this;
        }

        private synchronized void setState(State s) {
            // Lets a cancel from another thread win over a later RUNNING, DONE or FAILED set by
            // the worker.
            if (state != State.CANCELLED) {
                state = s;
            }
        }

        public synchronized void cancel() {
            // Disconnecting the open request cuts off a fetch in progress; any exception that
            // follows is caught in addTracks, and the state stays CANCELLED.
            state = State.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        /** The playlist built, or null when a feed failed or the expander was cancelled. */
        public Playlist build() {
            // PENDING, RUNNING and DONE all build from the items gathered so far.
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = id;
            p.title = title;
            p.description = description;
            p.author = author;
            p.imageUrl = imageUrl;
            p.category = category;
            p.audioFolder = audioFolder;
            p.source = source;
            p.alternativeBaseDirectory = alternativeBaseDirectory;
            p.queryString = queryString;
            p.version = version;
            p.notes = notes;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.items.addAll(items);
            // A shuffled playlist gets a fresh order at build time, with no current track, so any
            // item may come first.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }

        private void fetchFeed(String url) throws IOException, XmlPullParserException {
            URL feedUrl = new URL(url);
            HttpURLConnection c = (HttpURLConnection) feedUrl.openConnection();
            // Published before the cancel check, so a cancel that lands after this line still
            // finds a connection to disconnect.
            connection = c;
            try {
                if (isCancelled()) {
                    return;
                }
                c.setConnectTimeout(10000);
                c.setReadTimeout(10000);
                // Only 200 is accepted; any other code throws IOException, which fails the
                // expander.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
                }
                InputStream in = c.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser detect the encoding from the document.
                    parser.setInput(in, null);
                    parseRss(parser, feedUrl);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before disconnecting, so a later cancel() does not act on a closed
                // request.
                connection = null;
                c.disconnect();
            }
        }

        /** Podcast RSS: channel fields fill empty expander fields; each item with an enclosure is a track. */
        private void parseRss(XmlPullParser parser, URL base) throws IOException, XmlPullParserException {
            // path is a stack of local tag names whose top is the parent of the tag being closed;
            // text gathers the text read since the last tag.
            List<String> path = new ArrayList<String>();
            StringBuilder text = new StringBuilder();
            AudioItem item = null;
            for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT && !isCancelled(); ev = parser.next()) {
                if (ev == XmlPullParser.START_TAG) {
                    String name = localName(parser.getName());
                    // Reset at each tag, so a closing tag's value is only the text that follows
                    // the previous tag.
                    text.setLength(0);
                    if (name.equals("item")) {
                        item = new AudioItem(null, "", "", AudioItem.TrackType.REMOTE_FILE);
                    } else if (name.equals("enclosure") && item != null) {
                        String u = parser.getAttributeValue(null, "url");
                        // Enclosure urls are resolved against the feed URL, so a relative ep1.mp3
                        // resolves into the feed's own directory.
                        item.uri = u == null ? null : new URL(base, u.trim()).toString();
                    } else if (name.equals("image") && item == null && isEmpty(imageUrl)) {
                        imageUrl = parser.getAttributeValue(null, "href"); // itunes:image
                    } else if (name.equals("category") && item == null && isEmpty(category)) {
                        category = parser.getAttributeValue(null, "text"); // itunes:category
                    }
                    path.add(name);
                } else if (ev == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (ev == XmlPullParser.END_TAG) {
                    String name = path.remove(path.size() - 1);
                    String parent = path.isEmpty() ? "" : path.get(path.size() - 1);
                    String value = text.toString().trim();
                    text.setLength(0);
                    if (item != null) {
                        if (name.equals("item")) {
                            // Items with no enclosure url are dropped.
                            if (!isEmpty(item.uri)) {
                                items.add(item);
                            }
                            item = null;
                        } else if (parent.equals("item") && name.equals("title")) {
                            item.title = value;
                        } else if (parent.equals("item") && (name.equals("description")
                                || name.equals("summary") && isEmpty(item.description))) {
                            item.description = value;
                        }
                    } else if (parent.equals("channel")) {
                        channelField(name, value);
                    } else if (parent.equals("image") && name.equals("url") && isEmpty(imageUrl)) {
                        imageUrl = value;
                    }
                }
            }
        }

        private void channelField(String name, String value) {
            // Empty text is ignored, and each field is set only while it is empty, so a value set
            // on the expander before the fetch, or else the first value in the feed, wins.
            if (value.length() == 0) {
                return;
            }
            if (name.equals("title") && isEmpty(title)) {
                title = value;
            } else if ((name.equals("description") || name.equals("summary")) && isEmpty(description)) {
                description = value;
            } else if (name.equals("author") && isEmpty(author)) {
                author = value;
            } else if (name.equals("category") && isEmpty(category)) {
                category = value;
            }
        }

        private static String localName(String name) {
            // Drops any prefix, e.g. itunes:summary gives summary; a name without a colon is kept
            // whole, because indexOf returns -1.
            return name.substring(name.indexOf(':') + 1);
        }
    }

    /** Writes and reads a playlist as JSON in the app's private files, with its save time. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Another thread may set CANCELLED; load then stops. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Save time of the file read or written, in ms since the epoch. */
        public long timestamp;
        /**
         * Set by the constructor for save, or by a successful, uncancelled load.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist p) {
            playlist = p;
        }

        public void save(Context c, String filename) throws IOException {
            // Any JSON or IO failure sets FAILED and is rethrown as IOException; a cancel set in
            // the meantime is kept.
            state = LoaderState.RUNNING;
            try {
                timestamp = System.currentTimeMillis();
                // Serialized fully to bytes before the file is opened, so a JSON error leaves the
                // file untouched.
                byte[] data = toJson(playlist, timestamp).toString().getBytes("UTF-8");
                OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /** Reads the file; FileNotFoundException when absent, FAILED on bad JSON, stops when cancelled. */
        public void load(Context c, String filename) throws IOException {
            // A load cancelled before it starts does nothing and leaves the state CANCELLED.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = c.openFileInput(filename);
            try {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    // Cancel is checked once per 8 KB chunk; the finally still closes the stream.
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    bytes.write(buf, 0, n);
                }
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            } finally {
                in.close();
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = fromJson(json);
                // Checked again after parsing, so a cancelled load never replaces the playlist or
                // the timestamp.
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                playlist = p;
                timestamp = json.getLong("timestamp");
                finish(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
            }
        }

        /** A cancel set by another thread wins over the end state. */
        private void finish(LoaderState s) {
            if (state != LoaderState.CANCELLED) {
                state = s;
            }
        }

        /** The playlist read by load (or given to save). */
        public Playlist getPlaylist(Context c) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /**
         * Paired by position with values() and with the v[] assignments in fromJson; the three
         * lists must keep the same order.
         */
        private static final String[] KEYS = {"id", "title", "description", "author", "imageUrl",
                "category", "audioFolder", "source", "alternativeBaseDirectory", "queryString", "version", "notes"};

        private static String[] values(Playlist p) {
            return new String[]{p.id, p.title, p.description, p.author, p.imageUrl, p.category,
                    p.audioFolder, p.source, p.alternativeBaseDirectory, p.queryString, p.version, p.notes};
        }

        private static String name(Enum<?> e) {
            return e == null ? null : e.name();
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            String[] values = values(p);
            for (int i = 0; i < KEYS.length; i++) {
                // On Android's org.json, putting null removes the key, so null fields are left out
                // and read back as null through optString's fallback.
                json.put(KEYS[i], values[i]);
            }
            json.put("shuffleMode", name(p.shuffleMode));
            json.put("repeatMode", name(p.repeatMode));
            json.put("playerState", name(p.playerState));
            json.put("currentIndex", p.currentIndex);
            // The order is stored only while it is valid for the current item count.
            if (p.hasOrder()) {
                JSONArray order = new JSONArray();
                for (int i : p.order) {
                    order.put(i);
                }
                json.put("order", order);
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                o.put("type", name(item.type));
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            String[] v = new String[KEYS.length];
            for (int i = 0; i < KEYS.length; i++) {
                v[i] = json.optString(KEYS[i], null);
            }
            p.id = v[0];
            p.title = v[1];
            p.description = v[2];
            p.author = v[3];
            p.imageUrl = v[4];
            p.category = v[5];
            p.audioFolder = v[6];
            p.source = v[7];
            p.alternativeBaseDirectory = v[8];
            p.queryString = v[9];
            p.version = v[10];
            p.notes = v[11];
            // A missing mode key keeps the default (SEQUENTIAL, OFF, Stopped); an unknown name
            // throws IllegalArgumentException, which load turns into FAILED.
            p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", p.shuffleMode.name()));
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", p.repeatMode.name()));
            p.playerState = AudioService.PlaybackState.valueOf(json.optString("playerState", p.playerState.name()));
            JSONArray items = json.getJSONArray("items");
            // A cancel stops reading items; load then discards the partial playlist.
            for (int i = 0; i < items.length() && state != LoaderState.CANCELLED; i++) {
                JSONObject o = items.getJSONObject(i);
                String type = o.optString("type", null);
                AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null), type == null ? null : AudioItem.TrackType.valueOf(type));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                p.items.add(item);
            }
            // Applied after the items are added, because setCurrentIndex checks the range against
            // them; a value out of range gives -1.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            JSONArray order = json.optJSONArray("order");
            // An order whose length differs from the item count is dropped, so in SHUFFLE the
            // playlist reshuffles on its next move; an entry out of range fails the load.
            if (order != null && order.length() == p.items.size()) {
                p.order = new int[order.length()];
                for (int i = 0; i < p.order.length; i++) {
                    p.order[i] = order.getInt(i);
                    if (!p.isValidIndex(p.order[i])) {
                        throw new JSONException("bad order");
                    }
                }
            }
            return p;
        }
    }
}
