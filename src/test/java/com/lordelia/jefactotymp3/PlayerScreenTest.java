/*
 * Robolectric tests that open Audio512872 with a ServiceHost serving the app's binds, then work it
 * as a user would through rows, views, menu items and context items. They check the resulting
 * state of AudioService, AudioCacheService and the screen's views. Each test calls startScreen
 * first, because it fixes every track's duration, builds the activity and waits for the list.
 * After each control that sends a command to the service, deliverStarted is called before the
 * assertions. The main looper is advanced by hand wherever a timed update or a posted change has
 * to show.
 */
package com.lordelia.jefactotymp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The player as a user runs it: the screen's shipped list, a tap on a row and the bar's controls.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * Both fields are set by startScreen; the tests reach the services and rows through them.
     */
    private ServiceHost host;
    private RecyclerView list;

    /** The screen as the user opens it, once its list shows. Every track the host plays is 10 s long. */
    private Audio512872 startScreen() {
        // MediaInfo(10000, 0) gives every source a duration of 10000 ms and no preparation delay,
        // which is why the total time reads 0:10.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        this.host = new ServiceHost();
        this.host.serveAppBinds();
        Audio512872 activity = Robolectric.buildActivity(Audio512872.class).setup().get();
        this.list = activity.findViewById(R.id.recycler);
        // At least two rows are needed because the tests tap row 1.
        this.host.await(() -> (this.list.getAdapter() != null) && (this.list.getChildCount() > 1), 30000);
        return activity;
    }

    @Test
    public void tappingARowPlaysItAndTheBarControlsIt() {
        Audio512872 activity = startScreen();
        AudioService service = this.host.service(AudioService.class);
        TextView title = activity.findViewById(R.id.track_title);
        TextView elapsed = activity.findViewById(R.id.time_current);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        View play = activity.findViewById(R.id.play);
        View pause = activity.findViewById(R.id.pause);

        // Row 1 is evening.mp3, so the tap must make index 1 current, start playback and show
        // Evening Tone with the pause button in place of play.
        this.list.getChildAt(1).performClick();
        this.host.deliverStarted();
        assertTrue(service.isPlaying());
        assertEquals("evening.mp3", service.getCurrentItem().uri);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Evening Tone", title.getText().toString());
        assertEquals("0:10", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals(View.GONE, play.getVisibility());
        // Advancing the main looper by 1000 ms lets the screen's timed update run. Elapsed then
        // reads 0:01, and the seek bar, counted in ms, is near 1000 within 50.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", elapsed.getText().toString());
        assertEquals(1000, seekBar.getProgress(), 50);

        // A drag of the seek bar seeks the track.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        // The change is passed with fromUser true, as a drag would be. Idling the looper lets the
        // seek reach the service, whose position must then be near 4000 ms.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, service.getCurrentPosition(), 50);

        pause.performClick();
        // Pause is also a command to the service, so it is delivered before the service is
        // checked.
        this.host.deliverStarted();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, play.getVisibility());
        // After 600 ms in pause the elapsed time is expected to be INVISIBLE, not GONE, so it
        // keeps its place in the layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, elapsed.getVisibility());
        // The paused position is kept in the track's cache record; restart (item 18) resets it.
        AudioCacheService cache = this.host.service(AudioCacheService.class);
        assertEquals(4000, cache.getItem("evening.mp3").progress, 50);
        // Item id 1 picks row 1, evening.mp3. After the looper runs, both its cache progress and
        // the player's position must be 0.
        RoboMenuItem restart = new RoboMenuItem(1);
        restart.setGroupId(18);
        activity.onContextItemSelected(restart);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, cache.getItem("evening.mp3").progress);
        assertEquals(0, service.getCurrentPosition());

        play.performClick();
        this.host.deliverStarted();
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, elapsed.getVisibility());

        // Next moves from index 1 to 2 and playback goes on.
        activity.findViewById(R.id.next).performClick();
        this.host.deliverStarted();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        // Stop comes from the options menu. It must reset the elapsed text and the seek bar to
        // zero and show play again.
        shadowOf(activity).clickMenuItem(R.id.stop);
        this.host.deliverStarted();
        assertTrue(service.isStopped());
        assertEquals("0:00", elapsed.getText().toString());
        assertEquals(0, seekBar.getProgress());
        assertEquals(View.VISIBLE, play.getVisibility());
    }

    @Test
    public void modesAndShareFromTheScreen() {
        Audio512872 activity = startScreen();
        AudioService service = this.host.service(AudioService.class);

        // From the starting modes, a tap on the repeat indicator must give ONE_TRACK and one on
        // the shuffle indicator SHUFFLE, each with a toast. The menu items then set ALL_TRACKS and
        // SEQUENTIAL directly.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        // The modes are kept for the next time the screen opens.
        SharedPreferences prefs = activity.getSharedPreferences("com.lordelia.jefactotymp3.AudioActivity", 0);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        // With nothing played yet, going to the current track only shows a toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        this.list.getChildAt(1).performClick();
        this.host.deliverStarted();
        shadowOf(activity).clickMenuItem(R.id.share);
        // Share from the menu starts an activity whose text names the playing track, Evening Tone.
        assertEquals("Listening to Evening Tone", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // A context item in group 4 with item id 0 shares row 0, Morning Tone, not the playing
        // track.
        RoboMenuItem shareRow = new RoboMenuItem(0);
        shareRow.setGroupId(4);
        activity.onContextItemSelected(shareRow);
        assertEquals("Listening to Morning Tone", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
