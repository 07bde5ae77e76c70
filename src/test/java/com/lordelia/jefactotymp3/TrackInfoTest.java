/*
 * Checks the screen's Track info lookup, from the loading dialog through the tag dialog for asset
 * and URL rows, to the status dialog for a live row and its fallbacks, plus the tag reader and
 * status-line parser behind them. Before each test, a local HttpServer starts to serve an MP3 and
 * a status page whose answer the test sets through statusPage. Rows are pointed at it by rewriting
 * their playlist URIs. Each lookup is started with chooseTrackInfo, waited on with awaitInfoDialog
 * and closed with closeInfo, while ServiceHost keeps services and the looper moving.
 */
package com.lordelia.jefactotymp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Each test instance gets its own host, and with it a fresh LocalBroadcastManager.
     */
    private final ServiceHost host = new ServiceHost();
    /**
     * Counted on the server thread for every status request, held ones included.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Opened only in stopServer, so a held request stays blocked until the test ends.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /** The 7.html answer: null for a 404, "hold" to answer only once the test is over. */
    private volatile String statusPage;
    private HttpServer server;
    private String base;
    /**
     * Kept so a test can recreate the activity.
     */
    private ActivityController<Audio512872> controller;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, read back for base.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/7.html", exchange -> {
            this.statusRequests.incrementAndGet();
            // The field is read once, so the hold decision and the body agree even if the test
            // changes it meanwhile.
            String page = this.statusPage;
            // A held answer blocks this server thread on release while the test advances its own
            // looper time.
            if ("hold".equals(page)) {
                try {
                    this.release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = (page == null) ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            // A null page gives a 404, and -1 sends no body; writing the empty array then adds
            // nothing.
            exchange.sendResponseHeaders((page == null) ? 404 : 200, (body.length == 0) ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        this.server.createContext("/evening.mp3", exchange -> {
            // The asset is read anew for each request.
            byte[] body = readAll(this.host.app.getAssets().open("evening.mp3"));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        this.server.start();
        this.base = "http://127.0.0.1:" + this.server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Releasing first lets a held handler finish, so stop(0) is not left waiting on it.
        this.release.countDown();
        this.server.stop(0);
    }

    @Test
    public void assetRowShowsItsTagsAndTheDialogComesBackAfterRecreation() {
        Audio512872 activity = startScreen();
        // chooseTrackInfo does not idle after the pick, so the loading ProgressDialog is still the
        // latest dialog here.
        chooseTrackInfo(activity, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog info = awaitInfoDialog();
        assertEquals("Morning Tone", text(info, R.id.title_text));
        assertEquals("Jefactoty", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("A short high tone for the morning.", text(info, R.id.description_text));
        // The status heading stays hidden for a tagged file.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());

        // The activity is rebuilt, and the dialog comes back showing with its fields filled.
        this.controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals("Morning Tone", text(restored, R.id.title_text));
        assertEquals("Tones", text(restored, R.id.album_text));
    }

    @Test
    public void urlRowShowsTheTagsOfTheServedFile() {
        Audio512872 activity = startScreen();
        // Rewriting row 1's URI makes its lookup fetch evening.mp3 from this server.
        playlist(activity).getItem(1).uri = this.base + "/evening.mp3";
        chooseTrackInfo(activity, 1);
        Dialog info = awaitInfoDialog();
        assertEquals("Evening Tone", text(info, R.id.title_text));
        assertEquals("Jefactoty", text(info, R.id.artist_text));
        assertEquals("A short low tone for the evening.", text(info, R.id.description_text));
    }

    @Test
    public void liveRowShowsTheStatusLineAndAFailedStreamIsNotAskedAgain() {
        Audio512872 activity = startScreen();
        String stream = this.base + "/live";
        playlist(activity).getItem(4).uri = stream;
        // In parse's order, the body gives 3 listeners, status 1, peak 9, max 100, 2 unique and
        // 128 kbps; the rest is the song title, commas included.
        this.statusPage = "<html><body>3,1,9,100,2,128,Band, The - Song</body></html>";
        chooseTrackInfo(activity, 4);
        Dialog info = awaitInfoDialog();
        String nl = System.getProperty("line.separator");
        // The station title, a blank line, then the song.
        assertEquals("Local Radio" + nl + nl + "Band, The - Song", text(info, R.id.title_text));
        String block = text(info, R.id.shoutcast_text);
        // With status 1 the block opens with Online, and listeners 3 and unique 2 share one line.
        assertTrue(block, block.startsWith("Online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 9"));
        assertTrue(block, block.endsWith("Bitrate: 128 kbps"));
        closeInfo(activity);

        // the page fails: the fallback shows title and description, and the stream is remembered
        this.statusPage = null;
        chooseTrackInfo(activity, 4);
        info = awaitInfoDialog();
        assertEquals("Local Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A live stream on this machine.", text(info, R.id.description_text));
        // The failed stream's URI is remembered in lastBadHtml.
        assertEquals(stream, activity.lastBadHtml);
        closeInfo(activity);

        chooseTrackInfo(activity, 4);
        info = awaitInfoDialog();
        assertEquals("Local Radio", text(info, R.id.title_text));
        // The first lookup made one request and the failing one a second; the third asked nothing,
        // so the count stays 2.
        assertEquals(2, this.statusRequests.get());
    }

    @Test
    public void aSlowLookupEndsInTheFallbackAndCancellingTheLoadingDialogStopsIt() {
        Audio512872 activity = startScreen();
        playlist(activity).getItem(4).uri = this.base + "/live";
        // The answer is held until the test ends, so only the timeout can finish the lookup.
        this.statusPage = "hold";
        chooseTrackInfo(activity, 4);
        // The task is taken right after the pick, before any idling.
        LoadingTask slow = activity.currentTask;
        // Ten seconds of looper time pass without an answer, after which the fallback dialog is
        // showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Local Radio", text(info, R.id.title_text));
        assertTrue(slow.isCancelled());
        // Unlike the 404 above, a timeout does not mark the stream as failed.
        assertNull(activity.lastBadHtml);
        closeInfo(activity);

        chooseTrackInfo(activity, 4);
        LoadingTask cancelled = activity.currentTask;
        Dialog loading = ShadowDialog.getLatestDialog();
        // Cancels the loading dialog, as pressing back would.
        loading.cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(cancelled.isCancelled());
        assertNull(activity.currentTask);
        // No info dialog followed: the latest dialog is still the cancelled loading one.
        assertSame(loading, ShadowDialog.getLatestDialog());
    }

    @Test
    public void readsId3v2FramesAndFillsGapsFromId3v1() throws IOException {
        // v2.3: UTF-16 with a byte order mark, ISO-8859-1, no album; the album comes from ID3v1
        byte[] v23 = concat(tag(3, frame(3, "TIT2", 1, "Tōne", StandardCharsets.UTF_16), frame(3, "TPE1", 0, "Jefactoty", StandardCharsets.ISO_8859_1),
                frame(3, "TYER", 0, "1999", StandardCharsets.ISO_8859_1)), new byte[300], v1("Other", "Nobody", "Tones", "2000"));
        // Results come as title, artist, album and year: v2 values win over v1, as 1999 over 2000
        // shows, and the album missing from v2 is taken from v1.
        assertArrayEquals(new String[]{"Tōne", "Jefactoty", "Tones", "1999"}, AssetTagTask.readTags(new ByteArrayInputStream(v23)));

        // v2.4: UTF-8, UTF-16BE, a syncsafe frame size over 127 and a TDRC timestamp
        String longAlbum = new String(new char[150]).replace('\0', 'a');
        // 150 characters in UTF-16BE plus the encoding byte make a 301-byte frame, with syncsafe
        // size bytes 0, 0, 2, 45; read as a plain integer they would give 557.
        byte[] v24 = concat(tag(4, frame(4, "TIT2", 3, "Ünï", StandardCharsets.UTF_8), frame(4, "TALB", 2, longAlbum, StandardCharsets.UTF_16BE),
                frame(4, "TPE1", 0, "X", StandardCharsets.ISO_8859_1), frame(4, "TDRC", 0, "2024-05-01", StandardCharsets.ISO_8859_1)), new byte[50]);
        // The TDRC timestamp is cut to its year.
        assertArrayEquals(new String[]{"Ünï", "X", longAlbum, "2024"}, AssetTagTask.readTags(new ByteArrayInputStream(v24)));

        // v2.2 three-letter frames
        byte[] v22 = tag(2, frame(2, "TT2", 0, "T", StandardCharsets.ISO_8859_1), frame(2, "TP1", 0, "A", StandardCharsets.ISO_8859_1),
                frame(2, "TAL", 0, "B", StandardCharsets.ISO_8859_1), frame(2, "TYE", 0, "1980", StandardCharsets.ISO_8859_1));
        assertArrayEquals(new String[]{"T", "A", "B", "1980"}, AssetTagTask.readTags(new ByteArrayInputStream(v22)));

        // ID3v1 alone, and no tag at all
        assertArrayEquals(new String[]{"Old", "Artist", null, "1970"},
                AssetTagTask.readTags(new ByteArrayInputStream(concat(new byte[10000], v1("Old", "Artist", "", "1970")))));
        // With no tag at all, every field is null.
        assertArrayEquals(new String[4], AssetTagTask.readTags(new ByteArrayInputStream(new byte[500])));
    }

    @Test
    public void parsesTheStatusLineAndRejectsOtherPages() {
        // The HTML tags are matched in upper case as well.
        TrackMetadata metadata = ShoutcastInfoTask.parse("<HTML><BODY>5,0,7,50,4,64,A, B, C</BODY></HTML>");
        assertEquals(5, metadata.currentListeners);
        assertEquals(0, metadata.status);
        assertEquals(7, metadata.peakListeners);
        assertEquals(50, metadata.maxListeners);
        assertEquals(4, metadata.uniqueListeners);
        assertEquals(64, metadata.bitrate);
        assertEquals("A, B, C", metadata.getSongTitle());
        // A page without the status line, a non-numeric field, and text that is not HTML each give
        // null.
        assertNull(ShoutcastInfoTask.parse("<html><body>It works!</body></html>"));
        assertNull(ShoutcastInfoTask.parse("<html><body>1,1,x,1,1,1,Song</body></html>"));
        assertNull(ShoutcastInfoTask.parse("ICY 200 OK"));
    }

    private Audio512872 startScreen() {
        this.host.serveAppBinds();
        this.controller = Robolectric.buildActivity(Audio512872.class).setup();
        RecyclerView list = this.controller.get().findViewById(R.id.recycler);
        this.host.await(() -> (list.getAdapter() != null) && (list.getAdapter().getItemCount() == 5), 30000);
        return this.controller.get();
    }

    private static Playlist playlist(Audio512872 activity) {
        // Reaches into the adapter's playlist so a test can change a row's URI before looking it
        // up.
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    /** Long-presses the row and picks Track info from its context menu. */
    private static void chooseTrackInfo(Audio512872 activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        // Idling lets the scroll lay out the holder before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (activity.getString(R.string.audio_context_menu_track_info).equals(((MenuItem) menu.getListView().getItemAtPosition(i)).getTitle().toString())) {
                // There is no idle after the pick, so callers can still see the loading dialog and
                // the current task before the lookup runs.
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no Track info item");
    }

    private Dialog awaitInfoDialog() {
        // The support AlertDialog class is checked because the loading ProgressDialog and the
        // context menu are android.app dialogs and never match.
        this.host.await(() -> (ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog)
                && ShadowDialog.getLatestDialog().isShowing(), 10000);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Presses OK. Robolectric's showDialog prepares a dialog only when it creates it, so the
     * closed one is also dropped for the next lookup to fill a new one.
     */
    private static void closeInfo(Audio512872 activity) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.removeDialog(2);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden fields read as null, so assertNull can check them and a text check on them fails.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    private static byte[] tag(int version, byte[]... frames) {
        byte[] body = concat(frames);
        int n = body.length;
        // The header is ID3, the version, a zero revision and zero flags, then the body size in
        // four 7-bit groups; a 300-byte body gives 0, 0, 2, 44.
        return concat(new byte[]{'I', 'D', '3', (byte) version, 0, 0, (byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)}, body);
    }

    private static byte[] frame(int version, String id, int encoding, String text, Charset charset) {
        byte[] data = concat(new byte[]{(byte) encoding}, text.getBytes(charset));
        int n = data.length;
        // v2.2 frames use a 3-byte big-endian size and no flags; v2.3 uses a plain 4-byte size and
        // v2.4 a syncsafe one, each followed by two zero flag bytes.
        byte[] size = (version == 2) ? new byte[]{(byte) (n >> 16), (byte) (n >> 8), (byte) n}
                : (version == 4) ? new byte[]{(byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f), 0, 0}
                : new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n, 0, 0};
        // Ids are written as given, so callers pass three letters for v2.2 and four otherwise.
        return concat(id.getBytes(StandardCharsets.ISO_8859_1), size, data);
    }

    private static byte[] v1(String title, String artist, String album, String year) {
        // The 128-byte ID3v1 block holds TAG, then 30-byte slots for title, artist and album, and
        // a year at 93; unused bytes stay zero.
        byte[] tag = new byte[128];
        String[] fields = {"TAG", title, artist, album, year};
        int[] offsets = {0, 3, 33, 63, 93};
        for (int i = 0; i < fields.length; i++) {
            byte[] bytes = fields[i].getBytes(StandardCharsets.ISO_8859_1);
            // Values are copied at their offsets with no length check, so one longer than its slot
            // runs into the next field.
            System.arraycopy(bytes, 0, tag, offsets[i], bytes.length);
        }
        return tag;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            // ByteArrayOutputStream's write(byte[], int, int) declares no IOException.
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }
}
