/*
 * Robolectric tests of Playlist and its nested PlaylistExpander and PlaylistLoader. They cover how
 * the current index moves under each repeat and shuffle mode, how .m3u and .pls entries expand
 * into tracks, how a failed or cancelled expansion builds nothing, and how a list written by the
 * loader reads back. serve starts a local HttpServer on a free port that serves every remote entry
 * and logs each requested path. stopServer stops it after each test. fixed builds a list with no
 * fetching by giving its tracks directly.
 */
package com.lordelia.jefactotymp3;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lordelia.jefactotymp3.Playlist.ChangeReason;
import com.lordelia.jefactotymp3.Playlist.PlaylistExpander;
import com.lordelia.jefactotymp3.Playlist.PlaylistLoader;
import com.lordelia.jefactotymp3.Playlist.RepeatMode;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the server's handler thread adds paths while the test thread reads the
     * list.
     */
    private final List<String> requested = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    /**
     * Set by a test before it expands slow.pls; the handler cancels it while that request is being
     * answered.
     */
    private PlaylistExpander cancelOnRequest;

    @After
    public void stopServer() {
        if (this.server != null) {
            this.server.stop(0);
        }
    }

    /** Serves a .pls and an .m3u; missing.m3u is not found, and slow.pls cancels cancelOnRequest. */
    private String serve() throws Exception {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            this.requested.add(path);
            // Cancelling inside the handler makes the cancel arrive while the expander is still
            // reading this entry.
            if (path.equals("/lists/slow.pls")) {
                this.cancelOnRequest.cancel();
            }
            // Every .pls path gets the same body: two entries listed out of order, with only entry
            // 1 titled. Every other path gets a one-track .m3u.
            byte[] body = path.endsWith(".pls")
                    ? "[playlist]\nNumberOfEntries=2\nFile2=two.mp3\nTitle1=Remote One\nFile1=http://127.0.0.1/other/one.mp3\nVersion=2\n".getBytes(StandardCharsets.UTF_8)
                    : "#EXTM3U\nthree.mp3\n".getBytes(StandardCharsets.UTF_8);
            // Any path containing "missing" gets a 404, and the body is still sent.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        this.server.start();
        return "http://127.0.0.1:" + this.server.getAddress().getPort();
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            uris.add(item.uri);
        }
        return uris;
    }

    private static Playlist fixed(String... files) {
        PlaylistExpander expander = new PlaylistExpander("fixed", "Fixed");
        // The file names double as titles; descriptions and types are arrays of nulls.
        expander.setTracks(files, files, new String[files.length], new String[files.length]);
        return expander.build();
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffleModes() {
        Playlist playlist = fixed("a", "b", "c");
        // -1 means no track is current; the first automatic move goes to 0.
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(ChangeReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.isCurrent(0));

        // OFF: the list ends after the last track and does not go back past the first
        playlist.setCurrentIndex(2);
        // At the last index with repeat OFF, both reasons return false and the index stays at 2.
        // moveToPrevious at 0 stays at 0.
        assertFalse(playlist.moveToNext(ChangeReason.AUTOMATIC));
        assertFalse(playlist.moveToNext(ChangeReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        playlist.moveToPrevious();
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK repeats the track when the player advances, not when the user skips
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(playlist.moveToNext(ChangeReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(ChangeReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        // ALL_TRACKS goes round both ways
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertTrue(playlist.moveToNext(ChangeReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.moveToPrevious();
        assertEquals(2, playlist.getCurrentIndex());

        // SHUFFLE walks the shuffle order
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Starting from index 2 with order [2, 0, 1], the moves walk the order: 0, then 1, then
        // back to 2 under ALL_TRACKS. moveToPrevious from 2, first in the order, wraps to the
        // last, 1.
        playlist.shuffleOrder = new ArrayList<>(asList(2, 0, 1));
        playlist.moveToNext(ChangeReason.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.moveToNext(ChangeReason.AUTOMATIC);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(ChangeReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.moveToPrevious();
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = RepeatMode.OFF;
        // With repeat OFF, next from 1, last in the order, returns false. Previous from 2, first
        // in the order, stays at 2.
        assertFalse(playlist.moveToNext(ChangeReason.AUTOMATIC));
        playlist.setCurrentIndex(2);
        playlist.moveToPrevious();
        assertEquals(2, playlist.getCurrentIndex());

        // an order that no longer fits the list is made anew, holding every index once
        playlist.items.add(new AudioItem("d", "d", null, null));
        // Adding d gives four items against a three-entry order, so this move must build a new
        // order. Sorted, that order must be 0 to 3, each once.
        playlist.moveToNext(ChangeReason.MANUAL);
        List<Integer> order = new ArrayList<>(playlist.shuffleOrder);
        Collections.sort(order);
        assertEquals(asList(0, 1, 2, 3), order);

        // Only the id differs between fixed("x") and the list named other, so isSameList goes by
        // id and not by items. null never matches.
        assertTrue(playlist.isSameList(fixed("x")));
        assertFalse(playlist.isSameList(new PlaylistExpander("other", "Fixed").build()));
        assertFalse(playlist.isSameList(null));
        // With four items (0 to 3), index 4 gives null.
        assertNull(playlist.getItem(4));
    }

    @Test
    public void expandTurnsM3uAndPlsEntriesIntoTheirTracks() throws Exception {
        String base = serve();
        // Three entries must give five tracks. morning.mp3 stays as it is, night.m3u gives
        // night1.mp3 and night2.mp3, and radio.pls gives File1 then File2. The relative two.mp3 is
        // resolved against the .pls URL's directory.
        String[] files = {"morning.mp3", "night.m3u", base + "/lists/radio.pls"};
        String[] titles = {"Morning Tone", "Night Tones", "Radio"};
        String[] descriptions = {"high", "two", "remote"};
        String[] types = {"recorded", "recorded", "live"};
        PlaylistExpander expander = new PlaylistExpander(this.context);
        expander.id = "expanded";
        Playlist playlist = expander.expand(files, titles, descriptions, types).build();

        assertEquals(asList("morning.mp3", "night1.mp3", "night2.mp3", "http://127.0.0.1/other/one.mp3", base + "/lists/two.mp3"), uris(playlist));
        List<String> gotTitles = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            gotTitles.add(item.title);
        }
        // a track the file gives no title keeps its entry's title
        assertEquals(asList("Morning Tone", "Night Tone One", "Night Tone Two", "Remote One", "Radio"), gotTitles);
        // A track keeps its entry's description and type: night2.mp3 at index 2 gets "two" and
        // RECORDED, and two.mp3 at index 4 gets LIVE.
        assertEquals("two", playlist.getItem(2).description);
        assertEquals(AudioItem.Type.RECORDED, playlist.getItem(2).type);
        assertEquals(AudioItem.Type.LIVE, playlist.getItem(4).type);
        assertEquals(PlaylistExpander.ExpandState.EXPANDED, playlist.expandState);
        assertTrue(Playlist.isExpandable(this.context));

        PlaylistExpander fixed = new PlaylistExpander(this.context);
        // setTracks takes the entries as given with no expansion, so the built URIs equal files.
        fixed.setTracks(files, titles, descriptions, types);
        assertEquals(asList(files), uris(fixed.build()));
    }

    @Test
    public void unreadableOrCancelledExpansionBuildsNothing() throws Exception {
        String base = serve();
        PlaylistExpander failing = new PlaylistExpander("a", "A");
        String[] one = {"x"};
        // The 404 for missing.m3u makes build return null.
        assertNull(failing.expand(new String[]{base + "/missing.m3u"}, one, one, one).build());

        // a cancel while the first entry is read stops before the second is fetched
        PlaylistExpander cancelled = new PlaylistExpander("b", "B");
        this.cancelOnRequest = cancelled;
        String[] two = {"x", "y"};
        assertNull(cancelled.expand(new String[]{base + "/lists/slow.pls", base + "/lists/next.m3u"}, two, two, two).build());
        assertTrue(cancelled.isCancelled());
        // requested must hold only these two paths, so next.m3u was never fetched.
        assertEquals(asList("/missing.m3u", "/lists/slow.pls"), this.requested);
    }

    @Test
    public void writeAndLoadRoundTrip() throws Exception {
        Playlist playlist = fixed("morning.mp3", "http://127.0.0.1/a.mp3");
        playlist.getItem(0).artist = "Jefactoty";
        playlist.getItem(1).type = AudioItem.Type.LIVE;
        playlist.folder = "music";
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Every field set here is checked again after the round trip.
        playlist.setCurrentIndex(1);
        try (DataOutputStream out = new DataOutputStream(this.context.openFileOutput("list.json", 0))) {
            new PlaylistLoader(playlist).write(out);
        }

        PlaylistLoader loader = new PlaylistLoader();
        // load sets state and lastLoadedMillis on the loader. The Playlist built from the loader
        // then takes its items, id, name, folder, modes and current index.
        loader.load(this.context, "list.json");
        assertEquals(PlaylistLoader.LoadState.DONE, loader.state);
        // lastLoadedMillis must be within 60 s of the current time.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.lastLoadedMillis) < 60000);
        Playlist loaded = new Playlist(loader, this.context);
        assertEquals(playlist.items, loaded.items);
        assertEquals("fixed", loaded.id);
        assertEquals("Fixed", loaded.name);
        assertEquals("music", loaded.folder);
        assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(1, loaded.getCurrentIndex());

        // a file that is no saved list fails; a missing one is not found
        try (FileOutputStream out = this.context.openFileOutput("list.json", 0)) {
            out.write("not a list".getBytes(StandardCharsets.UTF_8));
        }
        // Plain text sets the state to FAILED instead of throwing; only a missing file throws
        // FileNotFoundException.
        loader.load(this.context, "list.json");
        assertEquals(PlaylistLoader.LoadState.FAILED, loader.state);
        try {
            loader.load(this.context, "none.json");
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
            // the manager reports NOT_FOUND
        }
    }
}
