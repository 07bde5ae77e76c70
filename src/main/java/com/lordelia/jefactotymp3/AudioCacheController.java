/*
 * Operations of the track download cache, each addressed by a track's key: queuing and starting
 * downloads, reading a track's record, path and cached state, and changing its status, resume
 * position and downloaded flag, or deleting its cached file.
 */
package com.lordelia.jefactotymp3;

import android.app.PendingIntent;

/**
 * What the download cache offers its clients; AudioCacheService implements it.
 */
public interface AudioCacheController {

    boolean queueDownload(String key);

    boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void setStatus(String url, CacheItem.Status status);

    CacheItem getItem(String key);

    boolean containsItem(String key);

    boolean isInCache(String key);

    String getCachePath(String key);

    void setResumePosition(String key, int position);

    void setDownloaded(String key, boolean downloaded);

    boolean deleteCached(String key);
}
