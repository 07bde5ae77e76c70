package com.lordelia.jefactotymp3;

/**
 * Told the result of a track info lookup; null when the lookup returned nothing.
 */
interface TrackInfoCallback {

    void onTrackInfoLoaded(TrackInfo trackInfo);
}
