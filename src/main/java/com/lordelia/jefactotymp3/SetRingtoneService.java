package com.lordelia.jefactotymp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's default ringtone, notification or alarm sound. The track is copied
 * into the shared folder of that kind, added to MediaStore as that kind of sound and set as the
 * default of its type. The work is file and network IO, so it runs on the IntentService's thread,
 * and the outcome is told with a local broadcast.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.lordelia.jefactotymp3.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.lordelia.jefactotymp3.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.lordelia.jefactotymp3.SetRingtoneService.RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = "com.lordelia.jefactotymp3.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.lordelia.jefactotymp3.SetRingtoneService.ERROR";

    // The shared cache file the screen switches the cache service to. Its map is published in
    // AudioCacheService's static registry, so it is reachable without binding the service.
    private static final String CACHE_FILENAME = "audio_cache.dat";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            // The source is opened first, so a track that cannot be read leaves nothing behind.
            InputStream in = openTrack(item, folder);
            Uri uri;
            try {
                uri = saveSound(in, item, type);
            } finally {
                in.close();
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to set the track as sound type " + type, e);
            broadcast(BROADCAST_ERROR);
        }
    }

    /**
     * Types 1, 2 and 4 are RingtoneManager's ringtone, notification and alarm types.
     */
    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Assets sit under the playlist folder when one is set. A downloaded copy in the cache is used
     * before the network.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if ((cacheMap != null) && (cacheMap.isInCache(item.uri))) {
            return new FileInputStream(cacheMap.getCachePath(item.uri));
        }
        // An error status makes getInputStream throw, so a missing file is reported.
        return new URL(item.uri).openConnection().getInputStream();
    }

    /**
     * From Android 10 on, MediaStore places the file in the shared folder and hands out the stream
     * to write it. Before that the file is written there directly and its path is registered.
     */
    private Uri saveSound(InputStream in, AudioItem item, int type) throws IOException {
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryName(type));
            uri = resolver.insert(contentUri, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + name);
            }
            try {
                copy(in, resolver.openOutputStream(uri));
            } catch (IOException e) {
                resolver.delete(uri, null, null);
                throw e;
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
            dir.mkdirs();
            File file = new File(dir, name);
            try {
                copy(in, new FileOutputStream(file));
            } catch (IOException e) {
                // A half-written file would later show up as a broken sound in the shared folder.
                file.delete();
                throw e;
            }
            String path = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            // MediaStore keeps one row per file, so an older row for this path goes first.
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            uri = resolver.insert(contentUri, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + path);
            }
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
