package com.lordelia.jefactotymp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL to one path per intent, one at a time, and reports through local broadcasts
 * that carry the download intent's extras back: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
 * ERROR (with ERROR_MESSAGE).
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.lordelia.jefactotymp3.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.lordelia.jefactotymp3.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.lordelia.jefactotymp3.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.lordelia.jefactotymp3.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.lordelia.jefactotymp3.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.lordelia.jefactotymp3.FileDownloader.broadcast.ERROR";

    public static final String EXTRA_ACCEPT_HEADER = "com.lordelia.jefactotymp3.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.lordelia.jefactotymp3.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_TIMESTAMP = "com.lordelia.jefactotymp3.extra.TIMESTAMP";
    public static final String EXTRA_PROGRESS_BYTES = "com.lordelia.jefactotymp3.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.lordelia.jefactotymp3.extra.TOTAL_BYTES";

    // Progress is reported at most this often, so the notification is not rebuilt for every read.
    private static final long PROGRESS_INTERVAL = 500L;

    // The time of the last cancel per URL. A download whose TIMESTAMP is not later is cancelled,
    // whether it is running or still waiting in the queue.
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private volatile String currentUri;
    private volatile HttpURLConnection currentConnection;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is noted here, before it is queued behind the running download, so it takes effect
     * at once: the running download's connection is closed and a waiting one is skipped.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null) {
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
                HttpURLConnection connection = this.currentConnection;
                if ((connection != null) && uri.equals(this.currentUri)) {
                    connection.disconnect();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File target = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // The file is written under another name and renamed when complete, so a cancelled or
        // failed download leaves nothing at the target path.
        File partial = new File(target.getPath() + ".part");
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        if (isCancelled(uri, timestamp)) {
            broadcast(intent, BROADCAST_CANCELLED, null);
            return;
        }
        boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
        if (target.exists() && !overwrite) {
            broadcast(intent, BROADCAST_ERROR, "File exists: " + target.getPath());
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            this.currentUri = uri;
            this.currentConnection = connection;
            int code = connection.getResponseCode();
            if ((code < 200) || (code >= 300)) {
                broadcast(intent, BROADCAST_ERROR, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // An answer of a type the caller cannot use, such as an HTML error page, is an error.
            String type = connection.getContentType();
            String mimeType = (type == null) ? "" : type.split(";")[0].trim();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null) {
                for (String unacceptableType : unacceptable) {
                    if (unacceptableType.equalsIgnoreCase(mimeType)) {
                        broadcast(intent, BROADCAST_ERROR, "Unacceptable content type: " + mimeType);
                        return;
                    }
                }
            }
            long total = connection.getContentLength();
            broadcast(intent, BROADCAST_DOWNLOADING, null);
            broadcastProgress(intent, 0L, total);
            long done = 0L;
            long lastProgress = System.currentTimeMillis();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while (!isCancelled(uri, timestamp) && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (isCancelled(uri, timestamp)) {
                partial.delete();
                broadcast(intent, BROADCAST_CANCELLED, null);
                return;
            }
            if (overwrite) {
                target.delete();
            }
            if (!partial.renameTo(target)) {
                throw new IOException("Unable to write " + target.getPath());
            }
            broadcast(intent, BROADCAST_DOWNLOADED, null);
        } catch (IOException e) {
            partial.delete();
            // Closing the connection to cancel makes the read fail; that is a cancel, not an error.
            if (isCancelled(uri, timestamp)) {
                broadcast(intent, BROADCAST_CANCELLED, null);
            } else {
                broadcast(intent, BROADCAST_ERROR, e.toString());
            }
        } finally {
            this.currentConnection = null;
            this.currentUri = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = (uri != null) ? cancelTimes.get(uri) : null;
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    private void broadcastProgress(Intent download, long done, long total) {
        Intent intent = createBroadcast(download, BROADCAST_PROGRESS);
        intent.putExtra(EXTRA_PROGRESS_BYTES, done);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(Intent download, String action, String errorMessage) {
        Intent intent = createBroadcast(download, action);
        if (errorMessage != null) {
            intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The download's extras go back with every broadcast: the URL, the path, the autoplay extras
     * and the cache file the download was started under.
     */
    private static Intent createBroadcast(Intent download, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(download);
        return intent;
    }
}
