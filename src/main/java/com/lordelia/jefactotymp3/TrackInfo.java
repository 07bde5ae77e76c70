package com.lordelia.jefactotymp3;

/**
 * What a track's own tags say about it. A tag the file does not hold is null.
 */
final class TrackInfo {

    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
