package com.lordelia.jefactotymp3;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by track URL. Its methods are synchronized, because
 * the sync pass and the loader, saver and updater threads use a map while the main thread changes
 * it.
 */
public class AudioCacheMap {

    public interface DeleteListener {

        void onDeleted(String filename, String path, boolean success);
    }

    /**
     * Stands for no map. AudioCacheService replaces it and never gives it listeners.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;
    StatusListener statusListener;
    // Read and filled by AudioCacheLoader and AudioCacheSaver while holding this map's lock.
    final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean containsItem(String key) {
        return this.items.containsKey(key);
    }

    /**
     * Never null: a track with no record gets a new empty one, which is not stored.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * A track is in the cache once its download ended and until the download is deleted.
     */
    public synchronized boolean isInCache(String key) {
        CacheItem item = this.items.get(key);
        return (item != null) && item.downloaded;
    }

    /**
     * The full path of the track's file, or an empty string when it has none.
     */
    public synchronized String getCachePath(String key) {
        CacheItem item = this.items.get(key);
        if ((item == null) || (item.fileName == null) || (item.fileName.length() == 0)) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * The cache folder, "audio_cache" in the app's files on external storage (the folder
     * Context.getExternalFilesDir names), so the sync pass checks its files by the storage state.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.lordelia.jefactotymp3/files/audio_cache").getPath();
    }

    /**
     * A new path in the cache folder for the track: the last part of its URL, with "-1", "-2"...
     * before the extension while that name is taken by a file or by another record, so that no
     * download overwrites another track's file.
     */
    public synchronized String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = (name == null) ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        String candidate = name;
        for (int n = 1; isNameTaken(key, candidate); n++) {
            candidate = base + "-" + n + extension;
        }
        return new File(getDirectory(), candidate).getPath();
    }

    private boolean isNameTaken(String key, String name) {
        if (new File(getDirectory(), name).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            if (name.equals(entry.getValue().fileName) && !entry.getKey().equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the track's file by its name in the cache folder. A file the record named before is
     * deleted, since no record points at it any more.
     */
    public void setPath(String key, String path) {
        String oldPath;
        synchronized (this) {
            oldPath = getCachePath(key);
            obtain(key).fileName = new File(path).getName();
        }
        if ((oldPath.length() > 0) && !oldPath.equals(path) && new File(oldPath).exists()) {
            deleteFile(key, oldPath);
        }
    }

    /**
     * Every call is reported to the status listener, since each one may follow other changes of
     * the record that have to be saved.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        StatusListener listener = this.statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * Folds another map's records into this one. A record of the other map is taken when this map
     * has none for the track, or has no download where the other has one. When both hold a
     * download of the track in different files, the other map's file is deleted.
     */
    public void merge(AudioCacheMap other) {
        if ((other == null) || (other == this)) {
            return;
        }
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
            String key = entry.getKey();
            CacheItem otherItem = entry.getValue();
            String otherPath = null;
            synchronized (this) {
                CacheItem item = this.items.get(key);
                if ((item == null) || (!item.downloaded && otherItem.downloaded)) {
                    this.items.put(key, otherItem);
                } else if (item.downloaded && otherItem.downloaded && (otherItem.fileName != null)
                        && !otherItem.fileName.equals(item.fileName)) {
                    otherPath = new File(getDirectory(), otherItem.fileName).getPath();
                }
            }
            if ((otherPath != null) && new File(otherPath).exists()) {
                deleteFile(key, otherPath);
            }
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    private void deleteFile(final String key, final String path) {
        new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onResult(boolean success) {
                DeleteListener listener = AudioCacheMap.this.deleteListener;
                if (listener != null) {
                    listener.onDeleted(key, path, success);
                }
            }
        }).execute(path);
    }
}
