/*
 * Robolectric tests that drive AudioCacheService through a ServiceHost and check what it records
 * in several cases: downloads that fail or get a web page, a finished download reported for
 * another cache file, a load that switches files, file naming in AudioCacheMap, and saving on
 * destroy with a single merge of the screen's old cache file. Downloads, loads and saves finish
 * asynchronously and report by local broadcast. So each test polls with host.await, allowing up to
 * 10 s, before it checks the result.
 */
package com.lordelia.jefactotymp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    @After
    public void tearDown() {
        // putCacheMap is static and keyed by file name. Putting null for every name these tests
        // touch drops the maps held in memory, so the next test starts from the files and not from
        // a map left by this one.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio512872_cache.dat", null);
        AudioCacheService.putCacheMap("other_cache.dat", null);
    }

    @Test
    public void anHtmlAnswerOrAFailedRequestEndsInErrorAndLeavesNoFile() throws IOException {
        AtomicReference<String> accept = new AtomicReference<>();
        // Port 0 lets the system pick a free port. The handler answers only /page.mp3, with a 200
        // HTML page, and records its Accept header. Any other path, such as /missing.mp3, has no
        // context and gets the server's default not-found answer.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page.mp3", exchange -> {
            accept.set(exchange.getRequestHeaders().getFirst("Accept"));
            byte[] page = "<html><body>Sign in</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            ServiceHost host = new ServiceHost();
            AudioCacheService cache = host.service(AudioCacheService.class);
            // startDownload returns true once the request is accepted, and the outcome only shows
            // later in the item's status. That is why the test waits until both items read ERROR.
            assertTrue(cache.startDownload(base + "/page.mp3", false, false, null));
            assertTrue(cache.startDownload(base + "/missing.mp3", false, false, null));
            host.await(() -> (cache.getItem(base + "/page.mp3").status == CacheItem.Status.ERROR)
                    && (cache.getItem(base + "/missing.mp3").status == CacheItem.Status.ERROR), 10000);
            assertEquals("audio/*", accept.get());
            assertFalse(cache.isInCache(base + "/page.mp3"));
            assertFalse(new File(cache.getCachePath(base + "/page.mp3")).exists());
            assertFalse(new File(cache.getCachePath(base + "/missing.mp3")).exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aDownloadStartedUnderAnotherCacheFileIsRecordedInThatFile() {
        ServiceHost host = new ServiceHost();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The service works on audio_cache.dat while the broadcast below names other_cache.dat.
        // The completion must therefore be written to that file and not to the current map.
        cache.switchCache("audio_cache.dat", true);
        String a = "http://127.0.0.1:1/a.mp3";
        String path = new File(AudioCacheMap.EMPTY.getDirectory(), "a.mp3").getPath();
        Intent done = new Intent(FileDownloader.BROADCAST_DOWNLOADED);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, "other_cache.dat");
        done.putExtra(AudioCacheService.EXTRA_FROM_URI, a);
        done.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        // The broadcast imitates FileDownloader's completion notice and carries the cache file
        // name, source URI and target path.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(done);
        // Reads other_cache.dat from disk until it maps a to path. An IOException, for instance
        // while the file is not yet written, counts as not ready, and the poll goes on.
        host.await(() -> {
            try {
                return AudioCacheLoader.read(host.app, "other_cache.dat").getCachePath(a).equals(path);
            } catch (IOException e) {
                return false;
            }
        }, 10000);
        // The current map, audio_cache.dat, must not gain the item recorded for the other file.
        assertFalse(cache.containsItem(a));
    }

    @Test
    public void aLoadOfAnotherCacheFileSwitchesToIt() throws IOException {
        ServiceHost host = new ServiceHost();
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.switchCache("audio_cache.dat", true);
        String a = "http://127.0.0.1:1/a.mp3";
        // other_cache.dat is written holding a before the load, so containsItem(a) can only become
        // true if the service read that file.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath(a, other.createPath(a));
        AudioCacheSaver.write(host.app, "other_cache.dat", other);
        AtomicBoolean loaded = new AtomicBoolean();
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded.set("other_cache.dat".equals(intent.getStringExtra(AudioCacheService.EXTRA_FILENAME)));
            }
        }, filter);
        // onStartCommand is called directly with start id 1. The receiver sets loaded only when
        // BROADCAST_LOADED names other_cache.dat, and then currentFilename must have switched.
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "other_cache.dat"), 0, 1);
        host.await(loaded::get, 10000);
        assertEquals("other_cache.dat", cache.currentFilename);
        assertTrue(cache.containsItem(a));
    }

    @Test
    public void aNewPathNeverTakesAnotherTracksFile() throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // createPath takes the URL's last path segment as a name in the map's directory, so
        // .../x/tone.mp3 gives tone.mp3. After setPath, the same URL gets the same path again,
        // while another URL with the same name, .../y/tone.mp3, gets tone-1.mp3.
        String first = map.createPath("http://127.0.0.1:1/x/tone.mp3");
        assertEquals(new File(map.getDirectory(), "tone.mp3").getPath(), first);
        map.setPath("http://127.0.0.1:1/x/tone.mp3", first);
        assertEquals(first, map.createPath("http://127.0.0.1:1/x/tone.mp3"));
        assertEquals(new File(map.getDirectory(), "tone-1.mp3").getPath(), map.createPath("http://127.0.0.1:1/y/tone.mp3"));
        // A file left on disk is not overwritten either.
        File other = new File(map.getDirectory(), "song.mp3");
        // mkdirs returns false when the directory already exists, so this assertion relies on the
        // directory not yet being there in this test.
        assertTrue(other.getParentFile().mkdirs() && other.createNewFile());
        assertEquals(new File(map.getDirectory(), "song-1.mp3").getPath(), map.createPath("http://127.0.0.1:1/song.mp3"));
    }

    @Test
    public void theCacheIsSavedWhenTheServiceIsDestroyedAndLoadedWithTheOldFileMergedOnce() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context app = new ServiceHost().app;
        String a = "http://127.0.0.1:1/a.mp3";
        String b = "http://127.0.0.1:1/b.mp3";
        // The screen's old cache file holds a downloaded track.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(a, old.createPath(a));
        old.setDownloaded(a, true);
        old.setProgress(a, 1234);
        // The old file is written under the screen's own name, Audio512872_cache.dat, with a
        // downloaded and at progress 1234. The track's file is then created so it exists on disk.
        AudioCacheSaver.write(app, "Audio512872_cache.dat", old);
        File fileA = new File(old.getCachePath(a));
        assertTrue(fileA.getParentFile().mkdirs() && fileA.createNewFile());

        ServiceHost host = new ServiceHost();
        // serveAppBinds lets the activity built next bind to the host's services, as the screen
        // does when it opens.
        host.serveAppBinds();
        Robolectric.buildActivity(Audio512872.class).setup();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Both conditions mark the merge: a is in the current cache and the old file has been
        // deleted.
        host.await(() -> cache.isInCache(a) && !app.getFileStreamPath("Audio512872_cache.dat").exists(), 10000);
        assertEquals(1234, cache.getItem(a).progress);
        // isNotFound reports the old file gone, so a later start has nothing to merge a second
        // time.
        assertTrue(AudioCacheService.isNotFound(app, "Audio512872_cache.dat"));
        // b is never downloaded. It only gets a resume position of 99 and PAUSED, and both must
        // survive the save as well.
        cache.setResumePosition(b, 99);
        cache.setStatus(b, CacheItem.Status.PAUSED);

        AtomicBoolean saved = new AtomicBoolean();
        IntentFilter filter = new IntentFilter(AudioCacheSaver.BROADCAST_SAVED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saved.set(true);
            }
        }, filter);
        // onDestroy is expected to save the map and announce it with BROADCAST_SAVED, which the
        // receiver above turns into saved.
        cache.onDestroy();
        host.await(saved::get, 10000);

        // A new process has no map in memory: the next service reads the file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        ServiceHost next = new ServiceHost();
        next.serveAppBinds();
        Robolectric.buildActivity(Audio512872.class).setup();
        AudioCacheService again = next.service(AudioCacheService.class);
        // The second service must rebuild its map from audio_cache.dat. The resume position set
        // with setResumePosition reads back as b's progress, 99.
        next.await(() -> again.isInCache(a) && (again.getItem(b).progress == 99), 10000);
        assertEquals(fileA.getPath(), again.getCachePath(a));
        assertEquals(1234, again.getItem(a).progress);
        assertEquals(CacheItem.Status.PAUSED, again.getItem(b).status);
    }
}
