/*
 * Robolectric tests of the main screen. Each test serves the app's service binds before building
 * the activity, then checks the screen's first state or how it restores after recreation.
 */
package com.lordelia.jefactotymp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio512872Test {

    @Test
    public void opensWithTheShippedRows() {
        ServiceHost host = new ServiceHost();
        host.serveAppBinds();
        ActivityController<Audio512872> controller = Robolectric.buildActivity(Audio512872.class).setup();
        Audio512872 activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The rows arrive after setup returns, so the test polls until the adapter exists and
        // holds the five shipped rows, giving up after 30000.
        host.await(() -> (list.getAdapter() != null) && (list.getAdapter().getItemCount() == 5), 30000);

        // Rows 0, 2 and 4 are sampled; with no track chosen the title shows no_track and both
        // times read 0:00.
        Playlist playlist = ((PlaylistAdapter) list.getAdapter()).playlist;
        assertEquals("Morning Tone", playlist.getItem(0).title);
        assertEquals("Night Tone One", playlist.getItem(2).title);
        assertEquals("Local Radio", playlist.getItem(4).title);
        assertEquals("Audio", activity.getSupportActionBar().getTitle().toString());
        assertEquals(activity.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
    }

    @Test
    public void aRecreatedScreenKeepsTheRefreshSpinning() {
        ServiceHost host = new ServiceHost();
        host.serveAppBinds();
        ActivityController<Audio512872> controller = Robolectric.buildActivity(Audio512872.class).setup();
        // the playlist manager is in the middle of an expansion when the screen is recreated
        host.app.getSharedPreferences("com.lordelia.jefactotymp3.Audio512872.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", LoadStatus.EXPANDING.name()).commit();
        // The status is committed before recreate, so the new activity reads EXPANDING while
        // restoring and must show the refresh item with its action view expanded.
        controller.recreate();
        // Idling the main looper runs the work the recreation posted before the toolbar menu is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        // The toolbar is found by appcompat's action_bar id.
        Toolbar toolbar = controller.get().findViewById(android.support.v7.appcompat.R.id.action_bar);
        assertTrue(toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
    }
}
