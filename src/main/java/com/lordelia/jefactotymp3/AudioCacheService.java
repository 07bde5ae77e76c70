/*
 * Keeps the download cache of audio files for one current cache file and reports every change over
 * in-process local broadcasts. Commands come through onStartCommand (save, load, download, delete)
 * or through bound callers. Slow work goes to other services (AudioCacheLoader, AudioCacheSaver,
 * FileDownloader, AudioCacheUpdater), and their results come back as broadcasts handled by the
 * four inner receivers. The static filename-to-map registry lets those services reach a map by
 * name. The filename fields stop duplicate loads and saves, and the pending set with
 * activeDownloads keeps the service in the foreground while downloads run. When the last download
 * ends, the service saves if lastRequestTime is newer than lastSaveTime.
 */
package com.lordelia.jefactotymp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound callers get a ServiceBinder wrapping this instance, and started callers send the ACTION_*
 * intents. onCreate must run first, since it creates the broadcast manager and registers the
 * receivers that every result path depends on.
 */
@SuppressWarnings("ALL")
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Handles AudioCacheLoader results. A plain load counts only when its name matches
     * loadingFilename, so the result of a load that a later loadCache call replaced is dropped. A
     * load flagged for merging goes through mergeCache instead.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.lordelia.jefactotymp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.length() > 0) {

                    // The merge flag marks a load whose map is folded into the current cache,
                    // after which its file is deleted; see mergeCache.
                    boolean merge = intent.getBooleanExtra("com.lordelia.jefactotymp3.extra.MERGE_AND_DELETE", false);

                    if (merge) {

                        // When mergeCache returns false (the name is empty, it is the current
                        // file, or no map is registered), nothing is broadcast and no later branch
                        // runs.
                        if (mergeCache(filename)) {

                            // Moving lastRequestTime forward makes hasChanged true, so the next
                            // saveIfChanged writes the merged result under the current name.
                            lastRequestTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            return;
                        }
                    }
                    else if (filename.equals(loadingFilename)) {

                        // The clear argument makes switchCache merge the previous current map into
                        // the loaded one when the two differ.
                        switchCache(filename, true);

                        if (filename.equals(queuedFilename)) {

                            // Clearing the queued name keeps the saver receiver from starting a
                            // second load of a file that is already loaded.
                            queuedFilename = "";
                        }

                        lastRequestTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // loadingFilename is cleared last; from here on, loadCache accepts this
                        // name again.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.lordelia.jefactotymp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A cancel for any name other than the awaited load is ignored.
                if (filename != null && filename.equals(loadingFilename)) {

                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.lordelia.jefactotymp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra("com.lordelia.jefactotymp3.extra.MERGE_AND_DELETE", false);

                // A merge load whose file is missing is only flagged in preferences, with no error
                // broadcast, because the current cache is untouched.
                if (merge) {

                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename != null && filename.equals(loadingFilename)) {

                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.lordelia.jefactotymp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra("com.lordelia.jefactotymp3.extra.MERGE_AND_DELETE", false);

                // Errors from merge loads are dropped; only the awaited plain load reports an
                // error.
                if (!merge &&  filename != null && filename.equals(loadingFilename)) {

                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each of SAVED, CANCELLED and ERROR ends the save whose name
     * matches savingFilename and then starts any load held in queuedFilename. The load waits until
     * the save has finished.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.lordelia.jefactotymp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFilename)) {

                    // Only a successful save advances lastSaveTime. After a cancel or an error,
                    // hasChanged stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {

                        // loadCache clears queuedFilename itself when it starts that load. The
                        // extra clear below also covers the case where loadCache returned early
                        // because the file was already loading.
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.lordelia.jefactotymp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFilename)) {

                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {

                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.lordelia.jefactotymp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFilename)) {

                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {

                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results. The updater records a finished download in a cache file
     * that is not current (see requestUpdate). On SAVED it fires any autoplay intent, then
     * broadcasts the download as finished.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.lordelia.jefactotymp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                final String key = intent.getStringExtra("com.lordelia.jefactotymp3.extra.KEY");

                if (key != null && key.length() > 0) {

                    final String path = intent.getStringExtra("com.lordelia.jefactotymp3.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                    if (autoplay) {

                        // The autoplay extras are present because requestUpdate copies every extra
                        // of the downloader's intent into the updater's intent.
                        final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                        if (autoplayIntent != null) {

                            try {

                                // A cancelled PendingIntent only means that nothing plays; the
                                // download is still reported.
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException exc) {

                                // do nothing
                            }
                        }
                    }

                    // The pending check makes finishDownload run once per download. A key whose
                    // download was already finished in FileDownloaderReceiver is broadcast without
                    // touching activeDownloads.
                    if (isPending(key)) {

                        removePending(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                        return;
                    }

                    broadcastDownloaded(key, path);
                }
            }
            else if ("com.lordelia.jefactotymp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.lordelia.jefactotymp3.extra.KEY");

                if (key != null && key.length() > 0) {

                    if (isPending(key)) {

                        removePending(key);
                        finishDownload();
                    }
                }
            }
            else if ("com.lordelia.jefactotymp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.lordelia.jefactotymp3.extra.KEY");

                if (key != null && key.length() > 0) {

                    if (isPending(key)) {

                        removePending(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. isCurrent is true when the download was started while the
     * current cache file was the one named in the intent. Otherwise an event counts only if the
     * current map still holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // If the current file changed while a download ran, isCurrent is false, and DOWNLOADED
            // hands the result to that other file through requestUpdate.
            boolean isCurrent = (filename != null && filename.equals(currentFilename));

            if ("com.lordelia.jefactotymp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String key = intent.getStringExtra(EXTRA_FROM_URI);

                // Adding the key again is harmless because pendingUrls is a set.
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.containsItem(key))) {

                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);

                    addPending(key);
                    broadcastDownloading(key, path);
                }
            }

            // These are separate ifs rather than else-ifs. Each later branch returns, and a
            // DOWNLOADING action matches none of them.
            if ("com.lordelia.jefactotymp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String key = intent.getStringExtra(EXTRA_FROM_URI);

                if (key != null && key.length() > 0) {

                    boolean is_pending = true;

                    if (isCurrent || cacheMap.containsItem(key)) {

                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                        if (autoplay) {

                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                            if (autoplayIntent != null) {

                                try {

                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException exc) {

                                    // do nothing
                                }
                            }
                        }

                        // This must be read before removePending, which would make isPending
                        // false. A current-file download always finishes its count, even without a
                        // pending entry.
                        is_pending = (isCurrent || isPending(key));
                        removePending(key);
                        broadcastDownloaded(key, path);

                        if (is_pending) {
                            finishDownload();
                        }
                    }

                    // For a download that belongs to another cache file, AudioCacheUpdater records
                    // it in that file. Its SAVED broadcast then reaches AudioCacheUpdaterReceiver,
                    // which finishes the download if the key is still pending. This runs even when
                    // the current map also held the key.
                    if (!isCurrent) {

                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        requestUpdate(filename, key, path, intent);
                    }
                }

                return;
            }

            if ("com.lordelia.jefactotymp3.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String key = intent.getStringExtra(EXTRA_FROM_URI);

                if (key != null && key.length() > 0 && (isCurrent || cacheMap.containsItem(key))) {

                    // Missing extras read as 0.
                    long downloadedBytes = intent.getLongExtra("com.lordelia.jefactotymp3.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.lordelia.jefactotymp3.extra.TOTAL_BYTES", 0L);

                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    String name = (path != null) ? baseName(path) : "";

                    // The shared builder keeps the title and flags from getNotificationBuilder;
                    // only the text and the progress change here.
                    Notification notification = getNotificationBuilder()
                        .setContentText(name)
                        .setProgress((int) totalBytes, (int) downloadedBytes, false)
                        .build();

                    // This uses the same id as the foreground notification posted by
                    // startDownload, so progress replaces that notification instead of adding a
                    // new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

                return;
            }

            if ("com.lordelia.jefactotymp3.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra(EXTRA_FROM_URI);

                if (key != null && key.length() > 0 && (isCurrent || cacheMap.containsItem(key))) {

                    // The status is set whenever the key is known. The download count is only
                    // decremented for the current file or a pending key.
                    cacheMap.setStatus(key, CacheItem.Status.CANCELLED);

                    if (isCurrent || isPending(key)) {

                        removePending(key);
                        finishDownload();
                    }
                }

                return;
            }

            if ("com.lordelia.jefactotymp3.FileDownloader.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra(EXTRA_FROM_URI);

                if (key != null && key.length() > 0 && (isCurrent || cacheMap.containsItem(key))) {

                    cacheMap.setStatus(key, CacheItem.Status.ERROR);

                    String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                    // A non-empty message is sent with the key in EXTRA_FILE. Otherwise the
                    // generic error goes out with an empty EXTRA_FILE.
                    if (error != null && error.length() > 0) {

                        broadcastErrorMessage(key, error);
                    }
                    else {

                        broadcastError();
                    }

                    if (isCurrent || isPending(key)) {

                        removePending(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheUpdater to mark the key as downloaded at the path inside the named cache
     * file. It does nothing if any of the three strings is null or empty.
     */
    private void requestUpdate(String filename, String key, String path, Intent downloadIntent) {

        if (filename == null
            || filename.isEmpty()
            || key == null
            || key.isEmpty()
            || path == null
            || path.isEmpty())
        {
            return;
        }

        final Intent intent = new Intent("com.lordelia.jefactotymp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),  AudioCacheUpdater.class);

        if (downloadIntent != null) {

            // Copying the downloader's extras carries the autoplay flag and the PendingIntent
            // through to the updater's SAVED broadcast. The three puts below override any copies
            // with the same name.
            intent.putExtras(downloadIntent.getExtras());
        }

        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, filename);
        intent.putExtra("com.lordelia.jefactotymp3.extra.KEY", key);
        intent.putExtra("com.lordelia.jefactotymp3.extra.PATH", path);

        // On API 26 and later, ContextCompat uses startForegroundService, which requires the
        // started service to call startForeground soon afterwards.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Static registry from cache filename to map, shared within the process so that the loader,
     * the saver and this service exchange maps by name. It stays null until the first putCacheMap,
     * so readers check for null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null map removes the name. A null or empty name is ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {

        if (filename == null || filename.length() <= 0) {

            return;
        }

        if (cacheMaps == null) {

            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps == null) {

            return;
        }

        if (cacheMap != null) {

            cacheMaps.put(filename, cacheMap);
        }
        else {

            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, an unset registry or an unknown name.
     */
    public static AudioCacheMap getCacheMap(String filename) {

        if (filename != null && filename.length() > 0 && cacheMaps != null) {

            return cacheMaps.get(filename);
        }

        return null;
    }

    /**
     * Sets the flag "notfound_" plus the filename in the private "AudioCacheService" preferences;
     * isNotFound reads the same key. apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {

        if (filename == null || filename.length() <= 0) {

            return;
        }

        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

        if (preferences == null) {

            return;
        }

        SharedPreferences.Editor editor = preferences.edit();

        if (editor == null) {

            return;
        }

        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Precondition: filename is not null, since its length is read directly. An empty name or a
     * missing flag gives false.
     */
    static boolean isNotFound(Context context, String filename) {

        boolean not_found = false;

        if (filename.length() > 0) {

            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (preferences != null) {

                not_found = preferences.getBoolean("notfound_" + filename, false);
            }
        }

        return not_found;
    }

    /**
     * Keys whose downloads are running. It is set back to null when it empties, so null means
     * none.
     */
    private Set<String> pendingUrls;
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of startDownload calls not yet matched by finishDownload. The foreground notification
     * is removed when it reaches 0.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Time of the latest change to the cache; compared with lastSaveTime in hasChanged.
     */
    private long lastRequestTime;
    private long lastSaveTime;
    /**
     * Name of the file cacheMap belongs to. When it is empty, saveIfChanged and startSave do
     * nothing.
     */
    String currentFilename = "";
    /**
     * File a save is running for, or empty. startSave drops a second save for the same name rather
     * than queueing it.
     */
    private String savingFilename;
    /**
     * File whose load is awaited, or empty. Only the result for this name is accepted by the
     * loader receiver.
     */
    private String loadingFilename;
    /**
     * Load to start once the running save ends; cleared when that load starts.
     */
    private String queuedFilename = "";
    /**
     * Optional extra listener that receives each status change after the broadcast; null skips
     * forwarding.
     */
    private StatusListener statusListener;

    /**
     * Set on every map this service adopts. It turns the map's own deletions into DELETED
     * broadcasts, or into ERROR broadcasts carrying a localized message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onDeleted(String filename, String path, boolean success) {

            if (success) {

                broadcastDeleted(filename, path);
            }
            else {

                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map of the current cache file. switchCache and mergeCache replace it, and onDestroy sets it
     * to null, so every public accessor checks for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Each status change moves lastRequestTime forward, which marks the cache as changed. It then
     * broadcasts the status name with the URL.
     */
    private StatusListener statusChangeListener = new StatusListener() {

        @Override
        public void onStatusChanged(String url, CacheItem.Status status) {

           lastRequestTime = System.currentTimeMillis();

           Intent intent = new Intent();
           intent.setAction(BROADCAST_STATUS_CHANGE);
           intent.addCategory(Intent.CATEGORY_DEFAULT);
           intent.putExtra(EXTRA_STATUS, status.name());
           intent.putExtra(EXTRA_FILE, url);

           broadcastManager.sendBroadcast(intent);

           if (statusListener != null) {

               statusListener.onStatusChanged(url, status);
           }
        }
    };

    /**
     * Example: the last save finished at 1000 and a status changed at 1500, so the result is true.
     * After a save at 2000 it is false. Equal times give false.
     */
    private boolean hasChanged() {

        return (lastRequestTime > lastSaveTime);
    }

    private void saveIfChanged() {

        if (hasChanged()) {

            // Only the current file is saved. With no current file, startSave ignores the empty
            // name.
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * The map is registered under the name before the saver starts, so AudioCacheSaver can look it
     * up with getCacheMap. savingFilename is set first so the saver receiver can match the result.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {

        if (filename == null
            || filename.length() <= 0
            || cacheMap == null
            || filename.equals(savingFilename)) {

            return;
        }

        Intent saveIntent = new Intent(this, AudioCacheSaver.class);

        putCacheMap(filename, cacheMap);

        saveIntent.putExtra(EXTRA_FILENAME, filename);

        savingFilename = filename;

        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Adopts the loaded map of filename as the current map: it gets this service's listeners,
     * merge is called on it with the old current map, and it is registered under currentFilename.
     * The loaded file is then deleted, flagged as not found and unregistered. currentFilename
     * stays the same. Returns false, with nothing changed, for an empty name, the current name or
     * an unregistered name.
     */
    private boolean mergeCache(String filename) {

        if (filename == null || filename.length() <= 0 || filename.equals(currentFilename)) {

            return false;
        }

        AudioCacheMap fromCache = getCacheMap(filename);

        if (fromCache == null) {

            return false;
        }

        if (fromCache != null) {

            fromCache.deleteListener = deleteListener;
            fromCache.statusListener = statusChangeListener;

            if (fromCache != cacheMap && cacheMap != null) {

                fromCache.merge(cacheMap);
            }

            cacheMap = fromCache;

            putCacheMap(currentFilename, cacheMap);
        }

        // getFileStreamPath resolves the name inside the app's private files directory.
        File file = getFileStreamPath(filename);

        String path = file.getAbsolutePath();

        if (file.exists()) {

            // The deletion runs through FileDeleter, and its result is not used.
            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {

                @Override
                public void onResult(boolean success) {

                }
            });

            deleter.execute(path);
        }

        // The flag lets isNotFound report the merged file as gone from now on.
        markNotFound(this, filename);

        if (filename != null && filename.length() > 0 && cacheMaps != null) {

            cacheMaps.remove(filename);
        }

        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true makes Android call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // This must be created first, since every receiver registration below uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. This one is low importance and hidden on
        // the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map is made here if the field is null or holds the EMPTY map, so the listener below is
        // never set on the EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {

            cacheMap = new AudioCacheMap(deleteListener);
        }

        // The constructor takes only the delete listener, so the status listener is attached here.
        cacheMap.statusListener = statusChangeListener;

        if (downloaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.lordelia.jefactotymp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lordelia.jefactotymp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lordelia.jefactotymp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lordelia.jefactotymp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lordelia.jefactotymp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {

                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter("com.lordelia.jefactotymp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lordelia.jefactotymp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lordelia.jefactotymp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {

                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starting at empty means no save is running.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.lordelia.jefactotymp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lordelia.jefactotymp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lordelia.jefactotymp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lordelia.jefactotymp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {

                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starting at empty means no load is awaited.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {

            IntentFilter filter = new IntentFilter("com.lordelia.jefactotymp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lordelia.jefactotymp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lordelia.jefactotymp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {

                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are removed before the final save, so that save's result is never received here.
     * The save registers the map by name, so the saver still finds it after cacheMap is set to
     * null below.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {

            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {

            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {

            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {

            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {

            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    /**
     * Assumes a non-null intent with a non-null action. START_NOT_STICKY means the system does not
     * restart the service after killing it unless new start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals(AudioCacheService.ACTION_START)) {

            // do nothing
        }
        else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {

            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

            // An empty name falls back to the current file. If both are empty, startSave ignores
            // the request.
            if (filename == null || filename.length() == 0) {

                if (currentFilename != null && currentFilename.length() > 0) {

                    filename = currentFilename;
                }
            }

            // With ONLY_IF_CHANGED set, the save is skipped unless something changed after the
            // last successful save.
            boolean onlyIfChanged = intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false);

            if (!onlyIfChanged || hasChanged()) {

                saveCache(filename);
            }
        }
        else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {

            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

            if (filename == null || filename.length() == 0) {

                if (currentFilename != null && currentFilename.length() > 0) {

                    filename = currentFilename;
                }
            }

            loadCache(filename);
        }
        else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {

        }
        else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {

            // The download reads its key, overwrite flag, autoplay flag and autoplay intent from
            // the command's extras.
            startDownload(
                intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false),
                intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false),
                (PendingIntent) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
        }
        else if (action.equals(AudioCacheService.ACTION_DELETE)) {

            deleteCached(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }

        // START_NOT_STICKY: the service is not restarted with this command if the system kills it.
        return START_NOT_STICKY;
    }

    /**
     * Actions accepted by onStartCommand.
     */
    public static final String ACTION_START = "com.lordelia.jefactotymp3.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.lordelia.jefactotymp3.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.lordelia.jefactotymp3.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.lordelia.jefactotymp3.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.lordelia.jefactotymp3.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.lordelia.jefactotymp3.AudioCache.action.DELETE";

    /**
     * Extra keys shared with the loader, saver, downloader and updater intents and with this
     * service's broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.lordelia.jefactotymp3.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.lordelia.jefactotymp3.extra.STATUS";
    public static final String EXTRA_FILE = "com.lordelia.jefactotymp3.extra.FILE";
    public static final String EXTRA_FROM_URI = "com.lordelia.jefactotymp3.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.lordelia.jefactotymp3.extra.TO_PATH";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.lordelia.jefactotymp3.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_OVERWRITE = "com.lordelia.jefactotymp3.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.lordelia.jefactotymp3.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.lordelia.jefactotymp3.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.lordelia.jefactotymp3.extra.AUDIO_CACHE_FILENAME";

    /**
     * Actions of the local broadcasts this service sends to its listeners.
     */
    public static final String BROADCAST_SAVED = "com.lordelia.jefactotymp3.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.lordelia.jefactotymp3.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_DELETED = "com.lordelia.jefactotymp3.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_DOWNLOADED = "com.lordelia.jefactotymp3.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.lordelia.jefactotymp3.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.lordelia.jefactotymp3.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_CANCELLED = "com.lordelia.jefactotymp3.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_STATUS_CHANGE = "com.lordelia.jefactotymp3.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ERROR = "com.lordelia.jefactotymp3.AudioCache.broadcast.ERROR";

    /**
     * Channel id, used both for the channel made in onCreate and for the builder.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_cache";

    /**
     * Builds the notification once and reuses it. Callers only change the text and the progress,
     * and the builder keeps whatever was set last.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPending(String key) {

        if (pendingUrls == null) {

            // The set is created on first use; removePending drops it again when it empties.
            pendingUrls = new ArraySet<>();
        }

        pendingUrls.add(key);
    }

    private void removePending(String key) {

        if (pendingUrls != null) {

            pendingUrls.remove(key);

            if (pendingUrls.isEmpty()) {

                pendingUrls = null;
            }
        }
    }

    boolean isPending(String key) {

        return (pendingUrls != null && key != null && pendingUrls.contains(key));
    }

    /**
     * Example: with two downloads, the first call lowers the count from 2 to 1 and nothing else
     * happens. The second lowers it to 0, saves if changed and removes the foreground
     * notification. The clamp keeps extra calls from leaving the count negative.
     */
    private void finishDownload() {

        --activeDownloads;

        if (activeDownloads <= 0) {

            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Example: "/a/b/song.mp3" gives "song.mp3". A backslash is searched only when no slash
     * exists, and "song.mp3" comes back unchanged.
     */
    private static String baseName(String path) {

        if (path == null) {

            return "";
        }

        int index = path.lastIndexOf('/');

        if (index < 0) {

            index = path.lastIndexOf('\\');
        }

        if (index >= 0) {

            return path.substring(index + 1);
        }

        return path;
    }

    public boolean queueDownload(String key) {

        // A plain download: no overwrite and no autoplay.
        return startDownload(key, false, false, null);
    }

    /**
     * Returns true at once if the key is already pending. Otherwise the count goes up and the
     * service enters the foreground. Every exit then either calls finishDownload or leaves the key
     * pending for the receivers to finish. An exit finishes at once for a missing map or empty key
     * (false), a cached file that still exists (true), or no network (false).
     */
    public boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        if (isPending(key)) {

            return true;
        }

        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();

        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap == null || key == null || key.length() <= 0) {

            finishDownload();
            return false;
        }

        // With overwrite set, this check is skipped, and an existing cached file is downloaded
        // again.
        if (!overwrite && cacheMap.isInCache(key)) {

            String path = cacheMap.getCachePath(key);

            // A cache entry whose file is gone is downloaded again instead of being reported as
            // cached.
            if (new File(path).exists()) {

                cacheMap.setStatus(key, CacheItem.Status.READY);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TO_PATH, path);

                broadcastManager.sendBroadcast(intent);
                finishDownload();
                return true;
            }
        }

        if (!NetworkChecker.isNetworkAvailable()) {

            finishDownload();
            return false;
        }

        cacheMap.setStatus(key, CacheItem.Status.QUEUED);

        File dir = new File(cacheMap.getDirectory());
        // Makes sure the cache directory exists; the result is not checked.
        dir.mkdirs();

        String path = cacheMap.createPath(key);

        cacheMap.setPath(key, path);

        Intent intent = new Intent(this, FileDownloader.class);

        intent.putExtra(EXTRA_FROM_URI, key);
        // The cache path is read after setPath, so the extra carries the path just recorded.
        intent.putExtra(EXTRA_TO_PATH, cacheMap.getCachePath(key));
        intent.putExtra("com.lordelia.jefactotymp3.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // The downloader sends this name back in its broadcasts, and FileDownloaderReceiver
        // compares it with currentFilename to compute isCurrent.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
        intent.putExtra("com.lordelia.jefactotymp3.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoplayIntent != null) {

            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }

        // The overwrite argument only decides the in-cache check above; the downloader is always
        // sent false.
        intent.putExtra(EXTRA_OVERWRITE, false);

        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");

        intent.putStringArrayListExtra("com.lordelia.jefactotymp3.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

        startService(intent);
        // Marked as pending after the start, so a second call for this key returns true at the top
        // without starting again.
        addPending(key);
        return true;
    }

    /**
     * All broadcast helpers go through LocalBroadcastManager, so they reach receivers in this
     * process only.
     */
    void broadcastDownloaded(String key, String path) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled loads and cancelled saves alike; the extras carry only the filename.
     */
    void broadcastCancelled(String filename) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename parameter goes into EXTRA_FROM_URI; deleteCached passes the key here.
     */
    void broadcastDeleted(String filename, String path) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, filename);
        intent.putExtra(EXTRA_TO_PATH, path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Ignores empty names and the name already loading. loadingFilename is set before the start so
     * the LOADED result matches. A later load of another name replaces it, and the earlier load's
     * result is then dropped.
     */
    void loadCache(String filename) {

        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) {

            return;
        }

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);

        loadingFilename = filename;
        startService(loadIntent);

        if (filename.equals(queuedFilename)) {

            queuedFilename = "";
        }
    }

    void broadcastLoaded(String filename) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    void saveCache(String filename) {

        startSave(filename, cacheMap);
    }

    void broadcastSaved(String filename) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * If no map is registered for filename, an empty map becomes current, is registered, and a
     * load starts through loadCache, which does nothing if that name is already loading. Otherwise
     * the registered map is adopted with this service's listeners, and when clear is set and the
     * map differs from the current one, merge is called with the old current map. currentFilename
     * is set in both cases.
     */
    void switchCache(String filename, boolean clear) {

        AudioCacheMap map = getCacheMap(filename);

        if (map == null) {

            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusChangeListener;

            putCacheMap(filename, cacheMap);
            loadCache(filename);
        }
        else {

            map.deleteListener = deleteListener;
            map.statusListener = statusChangeListener;

            if (clear && cacheMap != null && map != cacheMap) {

                map.merge(cacheMap);
            }

            cacheMap = map;
        }

        currentFilename = filename;
    }

    /**
     * The filename or key goes into EXTRA_FILE next to the message.
     */
    void broadcastErrorMessage(String filename, String errorMessage) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, filename);

        broadcastManager.sendBroadcast(intent);
    }

    public static final String EXTRA_ERROR_MESSAGE = "com.lordelia.jefactotymp3.extra.ERROR_MESSAGE";

    /**
     * Generic error with an empty EXTRA_FILE, for callers that have no key or message.
     */
    void broadcastError() {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false for no map, an empty key, no network, or a key that is not cached. Otherwise
     * it returns true. If the file exists, it is deleted asynchronously and the item is reset in
     * the callback. If the file is already gone, the item is reset at once without a broadcast.
     */
    public boolean deleteCached(final String key) {

        if (cacheMap == null
            || key == null
            || key.length() <= 0
            || !NetworkChecker.isNetworkAvailable())
        {
            return false;
        }

        if (cacheMap.isInCache(key)) {

            final String path = cacheMap.getCachePath(key);

            if (path != null && path.length() > 0) {

                File file = new File(path);

                if (file.exists()) {

                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {

                        @Override
                        public void onResult(boolean success) {

                            // On success the item keeps its entry but is marked as not downloaded
                            // and READY, so a later startDownload fetches it again.
                            if (success) {

                                cacheMap.setDownloaded(key, false);
                                cacheMap.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            }
                            else {

                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    deleter.execute(path);
                    return true;
                }
                else {

                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    public void setStatus(String url, CacheItem.Status status) {

        if (cacheMap != null) {

            cacheMap.setStatus(url, status);
        }
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is present.
     */
    public CacheItem getItem(String key) {

        if (cacheMap != null) {

            return cacheMap.getItem(key);
        }

        return CacheItem.empty();
    }

    public boolean containsItem(String key) {

        if (cacheMap != null) {

            return cacheMap.containsItem(key);
        }

        return false;
    }

    public boolean isInCache(String key) {

        if (cacheMap != null) {

            return cacheMap.isInCache(key);
        }

        return false;
    }

    /**
     * Returns an empty string, never null, when no map is present.
     */
    public String getCachePath(String key) {

        if (cacheMap != null) {

            return cacheMap.getCachePath(key);
        }

        return "";
    }

    /**
     * The position is stored as the item's progress in the map.
     */
    public void setResumePosition(String key, int position) {

        if (cacheMap != null) {

            cacheMap.setProgress(key, position);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {

        if (cacheMap != null) {

            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * The full path of a file in the cache folder, from the name a cache record holds.
     */
    String getFilePath(String fileName) {

        // Falls back to the EMPTY map's directory when no map is present, for example after
        // onDestroy.
        AudioCacheMap map = (cacheMap != null) ? cacheMap : AudioCacheMap.EMPTY;

        return new File(map.getDirectory(), fileName).getPath();
    }

    /**
     * Stops using a cache file: its map loses this service's listeners, and when it was the current
     * file no file is current until the next switchCache. The map stays registered, so a save
     * already started still finds it.
     */
    void close(String filename) {

        AudioCacheMap map = getCacheMap(filename);

        if (map != null) {

            map.deleteListener = null;
            map.statusListener = null;
        }

        // A null name or another file's name leaves currentFilename unchanged.
        if (filename != null && filename.equals(currentFilename)) {

            currentFilename = "";
        }
    }

    /**
     * True while a load of the file waits or runs, whether this service or a screen started it.
     */
    static boolean isLoaderQueued(AudioCacheService service, String filename) {

        // Even with a null service, the loader's own queue is still checked.
        return (service != null && filename != null && filename.equals(service.loadingFilename))
            || AudioCacheLoader.isQueued(filename);
    }
}
