package com.lordelia.jefactotymp3;

/**
 * Told, on the main thread, what an audio file's tags say. A tag the file does not hold is null;
 * all four are null when the file could not be read.
 */
interface TrackTagsListener {

    void onTagsLoaded(String title, String artist, String album, String year);
}
