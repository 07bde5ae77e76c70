package com.lordelia.jefactotymp3;

/**
 * Told of every status a cache record is given.
 */
public interface StatusListener {

    void onStatusChanged(String url, CacheItem.Status status);
}
