/*
 * Robolectric tests of Audio512872_PlaylistManager, which expands, saves and loads the screen's
 * playlist and reports each step by local broadcast. Before each test, listen registers one
 * receiver for the five broadcasts and turns each one into a short string in heard, which the
 * tests compare in order. start and stop wait for one more PLAYLIST_SAVED than was heard before,
 * so each step begins only after the manager has saved again. The first test follows the list
 * across screen starts: not found, loaded while fresh, expanded again when stale, refreshed from
 * the menu and reloaded after a restart. The second calls the service directly and checks the
 * error statuses it reports.
 */
package com.lordelia.jefactotymp3;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Broadcast names are this prefix plus "broadcast.", and action names this prefix plus
     * "action.".
     */
    private static final String PREFIX = "com.lordelia.jefactotymp3.Audio512872.PlaylistManager.";
    private static final String STATUS = "com.lordelia.jefactotymp3.PlaylistManager.extra.STATUS";
    /**
     * The longest each wait on the manager may take, 30 s.
     */
    private static final long WAIT = 30000;

    private final ServiceHost host = new ServiceHost();
    /** Each broadcast's action after the prefix, with its STATUS extra, or for LOADED the manager's status. */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void listen() throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // PREFIX.length() + 10 skips the prefix and the ten characters of "broadcast.", so
                // the result is the bare name, for example PLAYLIST_SAVED.
                String action = intent.getAction().substring(PREFIX.length() + 10);
                String status = intent.getStringExtra(STATUS);
                if (action.equals("PLAYLIST_LOADED")) {
                    // the status the load left, before the screen's save replaces it
                    status = Audio512872_PlaylistManager.getStatus(PlaylistManagerTest.this.host.app).name();
                }
                // An entry with no status is the bare name, for example PLAYLIST_SAVED; otherwise
                // it is name and status, for example PLAYLIST_NOT_LOADED NOT_FOUND. count matches
                // whole entries, so it only counts broadcasts that carry no status.
                PlaylistManagerTest.this.heard.add((status != null) ? action + " " + status : action);
            }
        }, filter);
        // setLoadedPlaylist is static, so it is cleared here to keep a list held by an earlier
        // test from carrying over.
        Audio512872_PlaylistManager.setLoadedPlaylist(null);
    }

    private static Playlist shown(Audio512872 screen) {
        // Returns the Playlist object the adapter holds, so tests can check its identity and modes
        // and not only its rows.
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    /** The titles of the screen's rows, the visible ones and those scrolled out of sight. */
    private List<String> rows(Audio512872 screen) {
        // Idling 100 ms lets the rows lay out before row 0 is read. The titles are then taken from
        // the playlist for every index, including rows not laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals("Morning Tone", ((TextView) recycler.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            rows.add(shown(screen).getItem(i).title);
        }
        return rows;
    }

    /** Starts the screen and waits until the manager's work has saved the list again. */
    private ActivityController<Audio512872> start() {
        // The count is taken before the activity is built, so a save that happens during setup
        // still counts as new.
        int saved = count("PLAYLIST_SAVED");
        ActivityController<Audio512872> controller = Robolectric.buildActivity(Audio512872.class).setup();
        this.host.await(() -> count("PLAYLIST_SAVED") > saved, WAIT);
        return controller;
    }

    private void stop(ActivityController<Audio512872> controller) {
        int saved = count("PLAYLIST_SAVED");
        controller.pause().stop().destroy();
        this.host.await(() -> count("PLAYLIST_SAVED") > saved, WAIT);
        // heard is cleared after the save, so the next start's broadcasts begin at index 0.
        this.heard.clear();
    }

    private int count(String broadcast) {
        int count = 0;
        for (String heard : this.heard) {
            count += heard.equals(broadcast) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void screenExpandsSavesLoadsAndRefreshesItsList() throws Exception {
        List<String> shipped = asList("Morning Tone", "Evening Tone", "Night Tone One", "Night Tone Two", "Local Radio");
        this.host.serveAppBinds();
        ActivityController<Audio512872> first = start();
        // With no file yet, the manager reports NOT_FOUND, expands the shipped list and saves it.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), this.heard);
        assertEquals(shipped, rows(first.get()));
        File file = new File(this.host.app.getFilesDir(), "Audio512872_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The saved file holds expanded tracks, not the shipped entries: track 2 is night1.mp3,
        // shown as Night Tone One.
        assertEquals("night1.mp3", json.getJSONArray("tracks").getJSONObject(2).getString("uri"));
        stop(first);

        // within a day the file is loaded, and the modes in the preferences are stamped on it
        this.host.app.getSharedPreferences("com.lordelia.jefactotymp3.AudioActivity", 0).edit()
                .putString("REPEAT_MODE", "ALL_TRACKS").commit();
        // The repeat mode put in the preferences just before this start must show on the loaded
        // list. A fresh load must not be followed by an expansion.
        ActivityController<Audio512872> second = start();
        assertEquals("PLAYLIST_LOADED FRESH", this.heard.get(0));
        assertFalse(this.heard.toString().contains("EXPANDED"));
        assertEquals(shipped, rows(second.get()));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown(second.get()).repeatMode);
        stop(second);

        // a file saved two days ago is stale and the list is expanded again
        json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moves the saved time back two days (2 × 86400000 ms), so the next start finds the file
        // STALE and expands again.
        json.put("saved", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        ActivityController<Audio512872> third = start();
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED"), this.heard.subList(0, 2));
        assertEquals(shipped, rows(third.get()));

        // Refresh spins until the list is expanded again, then shows the new list
        Toolbar toolbar = third.get().findViewById(android.support.v7.appcompat.R.id.action_bar);
        // The refresh item is taken from the toolbar's menu so its action view can be checked:
        // expanded while the work runs, collapsed once PLAYLIST_EXPANDED is heard.
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        Playlist shown = shown(third.get());
        this.heard.clear();
        shadowOf(third.get()).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        this.host.await(() -> this.heard.contains("PLAYLIST_EXPANDED"), WAIT);
        assertFalse(refresh.isActionViewExpanded());
        // assertNotSame shows the adapter got a new Playlist object, even though the rows are
        // unchanged.
        assertNotSame(shown, shown(third.get()));
        assertEquals(shipped, rows(third.get()));

        // back on screen after a stop, the saved list is loaded
        this.host.await(() -> this.heard.contains("PLAYLIST_SAVED"), WAIT);
        // The refresh's save was awaited just above, so the save from this stop makes the count
        // exactly 2. After restart and resume, the list must load FRESH from that file.
        third.pause().stop();
        this.host.await(() -> count("PLAYLIST_SAVED") == 2, WAIT);
        this.heard.clear();
        third.restart().resume();
        this.host.await(() -> this.heard.contains("PLAYLIST_LOADED FRESH"), WAIT);
        stop(third);
    }

    @Test
    public void failuresAndCancelsBroadcastErrorWithTheirStatus() throws Exception {
        // The service is created but never started. onHandleIntent runs on the test thread, so
        // each step ends before the next one begins.
        Audio512872_PlaylistManager manager = Robolectric.buildService(Audio512872_PlaylistManager.class).create().get();
        // nothing to expand or save
        manager.onHandleIntent(new Intent(PREFIX + "action.EXPAND"));
        // With no playlist loaded, EXPAND and SAVE are each expected to broadcast ERROR, with
        // ERROR_EXPANDING and ERROR_SAVING, as the final list shows.
        manager.onHandleIntent(new Intent(PREFIX + "action.SAVE"));
        // a file that is no saved list is an error, not a load that never ends
        try (FileOutputStream out = manager.openFileOutput("Audio512872_playlist.json", 0)) {
            out.write("no list".getBytes(StandardCharsets.UTF_8));
        }
        // The file written just above holds plain text, so the load must end in ERROR_LOADING and
        // a PLAYLIST_NOT_LOADED broadcast.
        manager.onHandleIntent(Audio512872_PlaylistManager.createLoadIntent(manager, "Audio512872_playlist.json"));
        assertEquals(LoadStatus.ERROR_LOADING, Audio512872_PlaylistManager.getStatus(manager));
        // a cancel stops the load that follows it
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        // The load handled after the CANCEL command must report CANCELLED_LOADING instead of
        // reading the file.
        manager.onHandleIntent(Audio512872_PlaylistManager.createLoadIntent(manager, "Audio512872_playlist.json"));
        // LocalBroadcastManager delivers through the main looper, so idling it lets the queued
        // broadcasts reach heard before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING", "PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR CANCELLED_LOADING"), this.heard);
    }
}
