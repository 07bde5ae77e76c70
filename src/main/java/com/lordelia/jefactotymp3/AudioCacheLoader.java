/*
 * Loads a saved cache file on the service's worker thread. onStartCommand marks the file as queued
 * when the request arrives; onHandleIntent reads the file, registers the map, clears the mark and
 * reports the outcome by local broadcast. The queued set is static and synchronized, since the
 * main thread adds to it while the worker removes from it, and isQueued exposes it to callers.
 */
package com.lordelia.jefactotymp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads a cache file from the app's files into a map, registers it with
 * AudioCacheService.putCacheMap under the file's name and broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "com.lordelia.jefactotymp3.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.lordelia.jefactotymp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.lordelia.jefactotymp3.AudioCacheLoader.broadcast.ERROR";

    public static final String EXTRA_MERGE_AND_DELETE = "com.lordelia.jefactotymp3.extra.MERGE_AND_DELETE";

    // The files whose loads are waiting or running, so that a second load is not queued.
    private static final Set<String> queued = Collections.synchronizedSet(new HashSet<String>());

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static boolean isQueued(String filename) {
        return queued.contains(filename);
    }

    /**
     * Marks the file before the request goes to the worker, so isQueued already reports it while
     * the load waits behind others; a request without a file name is not marked.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (intent.getStringExtra(AudioCacheService.EXTRA_FILENAME) != null)) {
            queued.add(intent.getStringExtra(AudioCacheService.EXTRA_FILENAME));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        try {
            // The map is registered only when the whole file was read. FileNotFoundException is
            // caught before IOException because it is a subclass and would otherwise be reported
            // as ERROR.
            AudioCacheService.putCacheMap(filename, read(this, filename));
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        // Cleared before broadcasting, so a receiver that checks isQueued sees the load as
        // finished.
        queued.remove(filename);
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // Echoes the request's flag, or false when the request has none.
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Reads the format AudioCacheSaver.write writes.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // Field order must match AudioCacheSaver.write exactly: a count, then for each record the
        // key, file name, flag, status name and progress. openFileInput throws
        // FileNotFoundException when the file is missing.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                String fileName = in.readUTF();
                // An empty string stands for no file name, since the writer stores null that way.
                item.fileName = (fileName.length() > 0) ? fileName : null;
                item.downloaded = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
            return map;
        } finally {
            in.close();
        }
    }
}
