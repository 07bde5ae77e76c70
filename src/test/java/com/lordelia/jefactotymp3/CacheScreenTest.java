/*
 * Runs the download cache through the main screen's context menu against a local HTTP server. Its
 * handler sends the first half of a 64 KiB body and then blocks on a latch, so a test can watch a
 * running download and release or cancel it. setUp adds the server's file as row 0 of the shipped
 * list after the list loads. pick and openMenu long-press a row, click an entry by its text, then
 * deliver any service start it caused.
 */
package com.lordelia.jefactotymp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The download cache as a user runs it: a row of a file served from 127.0.0.1 and its context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheScreenTest {

    /**
     * 64 KiB filled from a seeded Random, so the bytes are the same on every run and the
     * downloaded file can be compared to them.
     */
    private final byte[] body = new byte[64 * 1024];
    // The server sends half the file, then waits for this before sending the rest.
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private String url;
    private ServiceHost host;
    private ActivityController<Audio512872> controller;
    private RecyclerView list;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        new Random(7).nextBytes(this.body);
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler blocks on the gate; the default executor runs exchanges on one thread, so a
        // pool keeps the server answering while one request waits.
        this.server.setExecutor(Executors.newCachedThreadPool());
        this.server.createContext("/tones/remote.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Content-Length is the whole body, so the client knows the full size, 65536, while
            // only the first half has arrived.
            exchange.sendResponseHeaders(200, this.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(this.body, 0, this.body.length / 2);
                out.flush();
                // The wait ends after 20 s even if no test releases the gate.
                this.gate.await(20, TimeUnit.SECONDS);
                out.write(this.body, this.body.length / 2, this.body.length - this.body.length / 2);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        this.server.start();
        this.url = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/tones/remote.mp3";
        this.host = new ServiceHost();
        // The player binds the cache service when it is created, so the cache is served first.
        this.host.serveAppBinds();
        this.controller = Robolectric.buildActivity(Audio512872.class).setup();
        this.list = this.controller.get().findViewById(R.id.recycler);
        // The list is filled after setup; more than one row means the shipped rows have arrived
        // and row 0 can be inserted before them.
        this.host.await(() -> (this.list.getAdapter() != null) && (this.list.getAdapter().getItemCount() > 1), 30000);
        this.cache = this.host.service(AudioCacheService.class);
        // The shipped list has no file on a server: the test's own comes first.
        ((PlaylistAdapter) this.list.getAdapter()).playlist.items.add(0, new AudioItem(this.url, "Remote", "", AudioItem.Type.RECORDED));
        this.list.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Releases a handler still blocked on the gate before the server stops, as the cancel test
        // never opens it.
        this.gate.countDown();
        this.server.stop(0);
        // Puts null for audio_cache.dat so the next test does not start from the cache map this
        // one built.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    @Test
    public void downloadShowsProgressThenPlaysTheFileAndDeleteRemovesIt() throws IOException {
        NotificationManager notifications = (NotificationManager) this.host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        pick(0, R.string.audio_context_menu_download);
        // While the server holds back the second half, the notification shows the progress.
        this.host.await(() -> {
            Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            // A PROGRESS_MAX equal to the body length, 65536, shows the size was taken from
            // Content-Length before the rest of the body arrived.
            return (n != null) && (n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == this.body.length);
        }, 10000);
        assertEquals("remote.mp3", shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        this.gate.countDown();
        this.host.await(() -> this.cache.isInCache(this.url), 10000);
        File file = new File(this.cache.getCachePath(this.url));
        // The file is named after the URL's last path segment, in the directory of
        // AudioCacheMap.EMPTY.
        assertEquals(new File(AudioCacheMap.EMPTY.getDirectory(), "remote.mp3"), file);
        assertArrayEquals(this.body, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, this.cache.getItem(this.url).status);

        // Playing the row now plays the file, not the stream.
        this.list.findViewHolderForAdapterPosition(0).itemView.performClick();
        this.host.deliverStarted();
        AudioService player = this.host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());

        pick(0, R.string.audio_context_menu_delete_download);
        this.host.await(() -> !file.exists(), 10000);
        assertFalse(this.cache.isInCache(this.url));
        assertEquals(CacheItem.Status.READY, this.cache.getItem(this.url).status);
    }

    @Test
    public void downloadAndPlayPlaysTheFileWhenItEndsAndTheSyncPassClearsARemovedFile() {
        this.gate.countDown();
        // The last row of the shipped list is the live one; its menu offers no download entries
        // but keeps delete download.
        int live = this.list.getAdapter().getItemCount() - 1;
        assertTrue(((PlaylistAdapter) this.list.getAdapter()).playlist.getItem(live).type.isLive());
        List<String> liveMenu = entries(live);
        assertFalse(liveMenu.contains(text(R.string.audio_context_menu_download)));
        assertFalse(liveMenu.contains(text(R.string.audio_context_menu_download_and_play)));
        assertTrue(liveMenu.contains(text(R.string.audio_context_menu_delete_download)));

        // The gate was opened first, so the download runs to its end and playback then starts from
        // the file.
        pick(0, R.string.audio_context_menu_download_and_play);
        AudioService player = this.host.service(AudioService.class);
        this.host.await(player::isPlaying, 10000);
        assertEquals(this.url, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());

        // The sync pass runs when the screen binds the cache again.
        assertTrue(new File(this.cache.getCachePath(this.url)).delete());
        // Deleting the file outside the cache leaves a stale entry; cycling the activity makes it
        // bind the cache again, and the entry must then be dropped.
        this.controller.pause().stop().start().resume();
        this.host.await(() -> !this.cache.isInCache(this.url), 10000);
    }

    @Test
    public void cancelStopsARunningDownloadAtOnce() {
        pick(0, R.string.audio_context_menu_download);
        // The download is seen as DOWNLOADING while the gate still holds the second half.
        this.host.await(() -> this.cache.getItem(this.url).status == CacheItem.Status.DOWNLOADING, 10000);
        String path = this.cache.getCachePath(this.url);

        // The server still holds back the rest of the file.
        pick(0, R.string.audio_context_menu_cancel_download);
        // Cancel must end the download within 5000 and leave neither the file nor its .part file.
        this.host.await(() -> this.cache.getItem(this.url).status == CacheItem.Status.CANCELLED, 5000);
        assertFalse(this.cache.isInCache(this.url));
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    private String text(int id) {
        return this.controller.get().getString(id);
    }

    /** Long-presses the row and returns the context menu the window shows. */
    private ListView openMenu(int position) {
        // Scrolling and idling first makes the RecyclerView bind a view holder for the position,
        // which findViewHolderForAdapterPosition needs.
        this.list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        this.list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The context menu shows as an AlertDialog whose list items are the MenuItems.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private List<String> entries(int position) {
        ListView menu = openMenu(position);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        }
        // Dismissed so the next openMenu finds its own dialog as the latest.
        ShadowDialog.getLatestDialog().dismiss();
        return titles;
    }

    private void pick(int position, int textId) {
        ListView menu = openMenu(position);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (text(textId).equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) {
                // A row view is built through the adapter to click, and the following
                // deliverStarted delivers any service start the entry sent.
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                this.host.deliverStarted();
                return;
            }
        }
        // Fails the test when no entry has that text, for example a download entry on the live
        // row.
        throw new AssertionError("no menu entry " + text(textId));
    }
}
