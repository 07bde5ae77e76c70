package com.lordelia.jefactotymp3;

import android.widget.Toast;

/**
 *
 * Show track info error
 */
final class ShowTrackInfoErrorRunnable implements Runnable {

    Audio512872 owner;

    ShowTrackInfoErrorRunnable(Audio512872 owner) {
        this.owner = owner;
    }
    @Override
    public void run() {
        // Dialog 3 is removed, but the fallback timer and the track fields are left as they are.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
