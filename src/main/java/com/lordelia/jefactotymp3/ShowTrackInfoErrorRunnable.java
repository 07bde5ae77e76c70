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
        // The loading dialog is removed, but the fallback timer and the track fields are left as
        // they are.
        owner.removeDialog(Audio512872.LOADING_DATA_DIALOG_ID);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
