package com.lordelia.jefactotymp3;

/**
 * The cache record of one track. AudioCacheMap keeps these by the track's URL.
 */
public class CacheItem {

    /**
     * One status for the download and for the playback of a track.
     */
    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    // The name of the downloaded file inside the cache folder, null until a download is started.
    public String fileName;
    public boolean downloaded;
    public Status status = Status.NONE;
    // The position to resume playback from, in ms.
    public int progress;

    /**
     * A new record with no file, for a track the map does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
