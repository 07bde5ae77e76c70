package com.lordelia.jefactotymp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The screen's track list: its tracks, the current index and the modes that decide which track
 * comes next. PlaylistExpander builds one from the track arrays, PlaylistLoader saves and loads it.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum AdvanceMode {
        AUTOMATIC,
        MANUAL
    }

    public enum ChangeReason {
        MANUAL,
        AUTOMATIC
    }

    /**
     * The application context, kept from the calls that are handed a context, so that an expander
     * the playlist manager creates with only an id and a name can still read the assets.
     */
    private static Context appContext;

    public String id;
    public String name;
    public String folder = "";
    public String className;
    public ArrayList<AudioItem> items = new ArrayList<>();
    public ArrayList<Integer> shuffleOrder;
    public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistExpander.ExpandState expandState = PlaylistExpander.ExpandState.FIXED;
    public AudioService.State playerState = AudioService.State.Stopped;
    public int mode;
    public int index = -1;
    public int position;
    public int flags;

    private Playlist() {
    }

    /**
     * The list a loader read from its file.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        keepContext(context);
        Playlist loaded = loader.playlist;
        this.id = loaded.id;
        this.name = loaded.name;
        this.folder = loaded.folder;
        this.items = loaded.items;
        this.advanceMode = loaded.advanceMode;
        this.shuffleMode = loaded.shuffleMode;
        this.repeatMode = loaded.repeatMode;
        this.expandState = loaded.expandState;
        this.index = loaded.index;
    }

    private static void keepContext(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * Lists hold everything they need from the start, so there is nothing to set up before two
     * of them are compared.
     */
    public static void prepare() {
    }

    /**
     * Whether the screen's track list names a playlist file (.m3u or .pls) that must be expanded
     * into its tracks.
     */
    public static boolean isExpandable(Context context) {
        keepContext(context);
        for (String file : context.getResources().getStringArray(R.array.Audio512872_track_files)) {
            if (isPlaylistFile(file)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistFile(String file) {
        String lower = file.trim().toLowerCase(Locale.US);
        return lower.endsWith(".m3u") || lower.endsWith(".pls");
    }

    public int size() {
        return this.items.size();
    }

    public boolean isValidIndex(int i) {
        return (i >= 0) && (i < size());
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? this.items.get(i) : null;
    }

    public String getUri(int i) {
        AudioItem item = getItem(i);
        return (item != null) ? item.uri : null;
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return isValidIndex(this.index) ? this.index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public void setCurrentIndex(int i) {
        this.index = i;
    }

    public boolean isCurrent(int i) {
        return isValidIndex(i) && (i == this.index);
    }

    /**
     * Lists are the same list when they carry the same id, whatever tracks they hold.
     */
    public boolean isSameList(Playlist other) {
        return (other != null) && ObjectUtils.areEqual(this.id, other.id);
    }

    /**
     * A new random order of all indexes, walked instead of the list order while shuffling.
     */
    public void shuffle() {
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        this.shuffleOrder = order;
    }

    /**
     * The indexes in the order they play. A shuffle order that no longer fits the list (modes are
     * stamped on loaded lists without shuffling them) is made anew.
     */
    private ArrayList<Integer> playOrder() {
        if (this.shuffleMode == ShuffleMode.SHUFFLE) {
            if ((this.shuffleOrder == null) || (this.shuffleOrder.size() != size())) {
                shuffle();
            }
            return this.shuffleOrder;
        }
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order. At the end the list starts again unless repeat is
     * off, and then false says the list has ended. When the player advances by itself, repeating
     * one track keeps it current.
     */
    public boolean moveToNext(ChangeReason reason) {
        if (size() == 0) {
            return false;
        }
        if ((reason == ChangeReason.AUTOMATIC) && (this.repeatMode == RepeatMode.ONE_TRACK) && (getCurrentIndex() != -1)) {
            return true;
        }
        ArrayList<Integer> order = playOrder();
        int next = order.indexOf(getCurrentIndex()) + 1;
        if (next >= order.size()) {
            if (this.repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        this.index = order.get(next);
        return true;
    }

    /**
     * Moves to the previous track in play order. Before the first track the list goes round to
     * the last one when it repeats, and otherwise stays on the first.
     */
    public void moveToPrevious() {
        if (size() == 0) {
            return;
        }
        ArrayList<Integer> order = playOrder();
        int previous = order.indexOf(getCurrentIndex()) - 1;
        if (previous < 0) {
            previous = (this.repeatMode == RepeatMode.OFF) ? 0 : order.size() - 1;
        }
        this.index = order.get(previous);
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * Builds a list from the four track arrays: setTracks takes each entry as a track, expand
     * turns each .m3u or .pls entry into the tracks it names. The fields are the list's settings.
     */
    public static class PlaylistExpander {

        public enum ExpandState {
            FIXED,
            PENDING,
            EXPANDING,
            EXPANDED,
            FAILED,
            CANCELLED
        }

        private static final Pattern PLS_KEY = Pattern.compile("(?i)(file|title)(\\d+)");

        public String id;
        public String name;
        /** What the built list records about itself: FIXED, or PENDING until expanded. */
        public ExpandState expandState = ExpandState.PENDING;
        /** How this expander's own work stands; cancel may change it from another thread. */
        public volatile ExpandState state = ExpandState.PENDING;
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public int mode;
        public int index = -1;
        public int position;
        public int flags;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(Context context) {
            keepContext(context);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.items.clear();
            for (int i = 0; i < files.length; i++) {
                this.items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.from(types[i])));
            }
        }

        /**
         * Each .m3u or .pls entry, from the assets or a URL, becomes the tracks it names; the
         * other entries stay as they are. A playlist that cannot be read fails the whole list.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            moveTo(ExpandState.EXPANDING);
            this.items.clear();
            try {
                for (int i = 0; (i < files.length) && (!isCancelled()); i++) {
                    AudioItem entry = new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.from(types[i]));
                    if (isPlaylistFile(entry.uri)) {
                        addTracksOf(entry);
                    } else {
                        this.items.add(entry);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                moveTo(ExpandState.FAILED);
                return this;
            }
            moveTo(ExpandState.EXPANDED);
            if (!isCancelled()) {
                this.expandState = ExpandState.EXPANDED;
            }
            return this;
        }

        /**
         * The tracks keep the entry's description and type, and its title where the file gives
         * none. Relative names are taken from where the playlist file sits.
         */
        private void addTracksOf(AudioItem entry) throws IOException {
            String text;
            URL base = null;
            String assetFolder = "";
            if (entry.isRemote()) {
                base = new URL(entry.uri.trim());
                HttpURLConnection connection = (HttpURLConnection) base.openConnection();
                try {
                    text = readText(connection.getInputStream());
                } finally {
                    connection.disconnect();
                }
            } else {
                // This screen's playlist folder is empty, so an entry's path is its path in assets.
                text = readText(appContext.getAssets().open(entry.uri));
                assetFolder = entry.uri.substring(0, entry.uri.lastIndexOf('/') + 1);
            }
            boolean pls = entry.uri.trim().toLowerCase(Locale.US).endsWith(".pls");
            for (String[] track : pls ? readPls(text) : readM3u(text)) {
                String uri;
                if (base != null) {
                    uri = new URL(base, track[0]).toString();
                } else {
                    uri = track[0].contains(":") ? track[0] : assetFolder + track[0];
                }
                String title = (track[1] != null) ? track[1] : entry.title;
                this.items.add(new AudioItem(uri, title, entry.description, entry.type));
            }
        }

        /**
         * An .m3u names one track a line; an #EXTINF:seconds,Title line before it gives its title.
         */
        private static ArrayList<String[]> readM3u(String text) {
            ArrayList<String[]> tracks = new ArrayList<>();
            String title = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    title = ((comma != -1) && (comma < line.length() - 1)) ? line.substring(comma + 1).trim() : null;
                } else if ((line.length() > 0) && (!line.startsWith("#"))) {
                    tracks.add(new String[]{line, title});
                    title = null;
                }
            }
            return tracks;
        }

        /**
         * A .pls names its tracks with FileN= keys and their titles with TitleN= keys, in the
         * order of N.
         */
        private static ArrayList<String[]> readPls(String text) {
            TreeMap<Integer, String[]> numbered = new TreeMap<>();
            for (String line : text.split("\r?\n")) {
                int equals = line.indexOf('=');
                if (equals == -1) {
                    continue;
                }
                Matcher key = PLS_KEY.matcher(line.substring(0, equals).trim());
                if (key.matches()) {
                    Integer number = Integer.valueOf(key.group(2));
                    String[] track = numbered.get(number);
                    if (track == null) {
                        track = new String[2];
                        numbered.put(number, track);
                    }
                    track["file".equalsIgnoreCase(key.group(1)) ? 0 : 1] = line.substring(equals + 1).trim();
                }
            }
            ArrayList<String[]> tracks = new ArrayList<>();
            for (Map.Entry<Integer, String[]> track : numbered.entrySet()) {
                if (track.getValue()[0] != null) {
                    tracks.add(track.getValue());
                }
            }
            return tracks;
        }

        /**
         * Null when the expansion failed or was cancelled.
         */
        public Playlist build() {
            if ((this.state == ExpandState.FAILED) || (this.state == ExpandState.CANCELLED)) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = this.id;
            playlist.name = this.name;
            playlist.className = this.ownerClassName;
            playlist.items = new ArrayList<>(this.items);
            playlist.advanceMode = this.advanceMode;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.expandState = this.expandState;
            playlist.mode = this.mode;
            playlist.index = this.index;
            playlist.position = this.position;
            playlist.flags = this.flags;
            return playlist;
        }

        /**
         * A cancel is final: the work stops at the next entry and build gives nothing.
         */
        public synchronized void cancel() {
            this.state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == ExpandState.CANCELLED;
        }

        private synchronized void moveTo(ExpandState next) {
            if (this.state != ExpandState.CANCELLED) {
                this.state = next;
            }
        }
    }

    /**
     * Writes a list to a JSON file in the app's files and reads it back. The file records when it
     * was saved, which the playlist manager compares with its max age.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        /** Set by the playlist manager as well, from another thread when it cancels. */
        public volatile LoadState state;
        /** When the loaded or written file was saved. */
        public long lastLoadedMillis;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return this.state == LoadState.CANCELLED;
        }

        /**
         * Reads the file from the app's files. A file that is not a saved list leaves the state
         * FAILED.
         */
        public void load(Context context, String filename) throws FileNotFoundException, IOException {
            this.state = LoadState.LOADING;
            String text = readText(context.openFileInput(filename));
            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", "");
                loaded.advanceMode = AdvanceMode.valueOf(json.optString("advanceMode", AdvanceMode.AUTOMATIC.name()));
                loaded.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                loaded.index = json.optInt("index", -1);
                // Only expanded lists are saved.
                loaded.expandState = PlaylistExpander.ExpandState.EXPANDED;
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; (i < tracks.length()) && (!isCancelled()); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.Type.valueOf(track.optString("type", AudioItem.Type.RECORDED.name())));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    loaded.items.add(item);
                }
                this.lastLoadedMillis = json.getLong("saved");
                this.playlist = loaded;
                finish(LoadState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                finish(LoadState.FAILED);
            }
        }

        /**
         * Writes the list as JSON, stamped with the time of writing.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("id", this.playlist.id);
                json.put("name", this.playlist.name);
                json.put("folder", this.playlist.folder);
                json.put("advanceMode", this.playlist.advanceMode.name());
                json.put("shuffleMode", this.playlist.shuffleMode.name());
                json.put("repeatMode", this.playlist.repeatMode.name());
                json.put("index", this.playlist.getCurrentIndex());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : this.playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                this.lastLoadedMillis = System.currentTimeMillis();
                json.put("saved", this.lastLoadedMillis);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private synchronized void finish(LoadState next) {
            if (this.state != LoadState.CANCELLED) {
                this.state = next;
            }
        }
    }
}
