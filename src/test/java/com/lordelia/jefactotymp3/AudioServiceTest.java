/*
 * Drives AudioService through start intents and its public getters, watching the local broadcasts
 * it sends. setUp opens an HTTP server on a free port that gives the track URLs their address,
 * binds the cache service to test_cache.dat, and records every state, error and now-playing
 * broadcast in order. send and play start the service and then have the host deliver the start, so
 * the asserts right after them see the result. idleFor moves the main looper's clock so tracks can
 * reach their end, and lastState reads the newest recorded state.
 */
package com.lordelia.jefactotymp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The player service on its own: URL tracks from a server on 127.0.0.1, each 1000 ms long, played
 * through the audio actions, with the real cache service bound for resume positions.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private HttpServer server;
    private ServiceHost host;
    private AudioService service;
    private AudioCacheService cache;
    /**
     * Filled on the main thread by the receiver registered in setUp, in arrival order; lastState
     * and the error test read its tail.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which uri reads back from getAddress; no
        // context is created on the server.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.start();
        // MediaInfo(1000, 0) gives every source a 1000 ms length and no preparation delay, so
        // idleFor(1100) carries a playing track past its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        this.host = new ServiceHost();
        this.host.serveAppBinds();
        this.cache = this.host.service(AudioCacheService.class);
        this.cache.switchCache("test_cache.dat", false);
        this.service = this.host.service(AudioService.class);
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AudioServiceTest.this.broadcasts.add(intent);
            }
        }, filter);
        this.host.deliverStarted();
    }

    @After
    public void tearDown() {
        this.server.stop(0);
    }

    /**
     * Builds a playlist with the given id through PlaylistExpander: track i gets uri(i), the title
     * "Track i" and the type "recorded", and the third array is left all null.
     */
    private Playlist list(String id, int size) {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = uri(i);
            titles[i] = "Track " + i;
            types[i] = "recorded";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this.host.app);
        expander.id = id;
        expander.setTracks(files, titles, new String[size], types);
        return expander.build();
    }

    private String uri(int i) {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/track" + i + ".mp3";
    }

    private void send(String action) {
        this.host.app.startService(new Intent(action, null, this.host.app, AudioService.class));
        this.host.deliverStarted();
    }

    private void play(int index) {
        this.host.app.startService(new Intent(AudioService.ACTION_PLAY, null, this.host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, index));
        this.host.deliverStarted();
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int index() {
        return this.service.getPlaylist().getCurrentIndex();
    }

    /**
     * Returns the state extra of the newest STATE_CHANGED broadcast, or null before any; error and
     * now-playing broadcasts are skipped.
     */
    private String lastState() {
        String state = null;
        for (Intent intent : this.broadcasts) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                state = intent.getStringExtra(AudioService.EXTRA_STATE);
            }
        }
        return state;
    }

    @Test
    public void endOfTrackFollowsRepeatAndShuffle() {
        Playlist playlist = list("modes", 3);
        this.service.setPlaylist(playlist);

        // Repeat off: the last track ends the list.
        play(2);
        assertEquals("Playing", lastState());
        // 1100 ms passes the 1000 ms end with 100 ms to spare; with repeat off, the last track
        // stops the service and the position then reads -1.
        idleFor(1100);
        assertTrue(this.service.isStopped());
        assertEquals("Stopped", lastState());
        assertEquals(-1, this.service.getCurrentPosition());

        // Repeat one: the track starts again.
        this.service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Repeat one replays track 1, so after its end the service still plays at index 1.
        play(1);
        idleFor(1100);
        assertTrue(this.service.isPlaying());
        assertEquals(1, index());

        // Repeat all: the last track goes round to the first.
        this.service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        idleFor(1100);
        assertTrue(this.service.isPlaying());
        assertEquals(0, index());

        // Shuffle: the next track is the next one in the shuffled order.
        this.service.setRepeatMode(Playlist.RepeatMode.OFF);
        // The shuffle mode is set and the order drawn before playing, so the end of
        // shuffleOrder[0] leads to shuffleOrder[1], both as index and as URI.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        play(playlist.shuffleOrder.get(0));
        idleFor(1100);
        assertEquals((int) playlist.shuffleOrder.get(1), index());
        assertEquals(uri(playlist.shuffleOrder.get(1)), this.service.getCurrentItem().uri);
    }

    @Test
    public void pauseResumeNextAndStopThroughIntents() {
        this.service.setPlaylist(list("controls", 3));
        assertEquals(-1, this.service.getDuration());

        play(0);
        assertTrue(this.service.isPlaying());
        assertEquals(1000, this.service.getDuration());
        assertEquals("Track 0", this.service.getNowPlayingText());
        idleFor(400);

        send(AudioService.ACTION_PAUSE);
        assertTrue(this.service.isPaused());
        assertEquals("Paused", lastState());
        int pausedAt = this.service.getCurrentPosition();
        // 400 ms of playback within 50 ms of tolerance; the following 300 ms idle must not move a
        // paused position at all.
        assertEquals(400, pausedAt, 50);
        idleFor(300);
        assertEquals(pausedAt, this.service.getCurrentPosition());

        // PLAY of the paused track resumes it where it was.
        play(0);
        assertTrue(this.service.isPlaying());
        idleFor(100);
        // Expected position is pausedAt plus the 100 ms just played, within 50 ms, not 100 from
        // the start.
        assertEquals(pausedAt + 100, this.service.getCurrentPosition(), 50);

        send(AudioService.ACTION_NEXT);
        assertTrue(this.service.isPlaying());
        assertEquals(1, index());
        assertEquals(uri(1), this.service.getCurrentItem().uri);

        send(AudioService.ACTION_PREVIOUS);
        assertEquals(0, index());

        send(AudioService.ACTION_STOP);
        assertTrue(this.service.isStopped());
        assertEquals("Stopped", lastState());
        assertEquals(-1, this.service.getCurrentPosition());
        // STOP also returns the duration to -1, the value it had before any track played.
        assertEquals(-1, this.service.getDuration());
    }

    @Test
    public void aFailedTrackBroadcastsError() {
        this.service.setPlaylist(list("errors", 2));
        // Setting uri(1) as a data source now throws IOException, so play(1) fails before
        // playback; the newest broadcast must be the error naming the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri(1)), new IOException("gone"));

        play(1);
        Intent error = this.broadcasts.get(this.broadcasts.size() - 1);
        assertEquals(AudioService.BROADCAST_ERROR, error.getAction());
        assertEquals("Could not play Track 1", error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertEquals(1, this.service.errorCount);
        assertTrue(this.service.isStopped());
        assertEquals("Stopped", lastState());

        // A track that fails while it plays counts too.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // This track starts normally and errors 200 ms in; idleFor(300) crosses that point, so
        // errorCount rises to 2 and the service stops.
        failing.scheduleErrorAtOffset(200, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri(0)), failing);
        play(0);
        assertTrue(this.service.isPlaying());
        idleFor(300);
        assertEquals(2, this.service.errorCount);
        assertTrue(this.service.isStopped());
        assertEquals(AudioService.BROADCAST_ERROR, this.broadcasts.get(this.broadcasts.size() - 1).getAction());
    }

    @Test
    public void resumePositionIsKeptAndResetAtTheEnd() {
        this.service.setPlaylist(list("resume", 2));

        play(0);
        idleFor(600);
        send(AudioService.ACTION_STOP);
        // Stopping at about 600 ms stores that position as the track's progress in the cache
        // service.
        assertEquals(600, this.cache.getItem(uri(0)).progress, 50);

        // The next start of the track begins where it stopped, and the rest of it plays.
        play(0);
        // Trace: start at 600; 300 ms later, at about 900, it is still index 0; 200 ms more passes
        // 1000, so repeat off moves it to index 1.
        assertEquals(600, this.service.getCurrentPosition(), 50);
        idleFor(300);
        assertEquals(0, index());
        idleFor(200);
        assertEquals(1, index());
        // A finished track starts from the beginning next time.
        assertEquals(0, this.cache.getItem(uri(0)).progress);
    }

    @Test
    public void playOfAnotherListLoadsItAndPlaysWhenItArrives() {
        this.service.setPlaylist(list("mine", 2));
        // The load intent targets the playlist manager with a test action and is wrapped as a
        // PendingIntent that the service sends when asked to play a list it does not hold.
        Intent loadIntent = new Intent("com.lordelia.jefactotymp3.test.LOAD", null, this.host.app, Audio512872_PlaylistManager.class);
        Intent playIntent = new Intent(AudioService.ACTION_PLAY, null, this.host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "other")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this.host.app, 1, loadIntent, 0));

        // Called directly, so the state is checked right after: the id "other" differs from
        // "mine", so the service sends the load intent and stays stopped.
        this.service.onStartCommand(playIntent, 0, 1);
        assertEquals("com.lordelia.jefactotymp3.test.LOAD", shadowOf(this.host.app).getNextStartedService().getAction());
        assertTrue(this.service.isStopped());

        // Handing over the loaded list, then a 10 ms idle for posted work, makes the service
        // switch to "other" and play the waiting index 1.
        AudioService.onPlaylistLoaded(list("other", 2));
        idleFor(10);
        assertEquals("other", this.service.getPlaylist().id);
        assertEquals(1, index());
        assertTrue(this.service.isPlaying());
    }
}
