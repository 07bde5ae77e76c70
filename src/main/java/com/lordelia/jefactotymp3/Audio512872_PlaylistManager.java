/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through app-local broadcasts. Every step records a LoadStatus both in a
 * volatile field and in private SharedPreferences, so static helpers such as getStatus and
 * isExpanding can read it from other components. A LOAD result is kept in the static
 * loadedPlaylist, which later EXPAND and SAVE requests read and which EXPAND replaces. A CANCEL
 * request is caught in onStartCommand on the main thread, which flags the running loader or
 * expander while the worker is still busy.
 */
package com.lordelia.jefactotymp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.lordelia.jefactotymp3.Playlist.PlaylistExpander;
import com.lordelia.jefactotymp3.Playlist.PlaylistLoader;
import com.lordelia.jefactotymp3.Playlist.PlaylistLoader.LoadState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class Audio512872_PlaylistManager extends IntentService {

    /**
     * Set in onCreate, before any intent is handled; every result and error broadcast goes through
     * it and stays inside the app process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Last status passed to setStatus; volatile because onDestroy reads it on the main thread
     * while onHandleIntent writes it on the worker thread. broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast copy it, so setStatus has to run before them.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Besides prefixing every action and broadcast name, this string without its trailing dot
     * names the SharedPreferences file that holds the persisted status.
     */
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.lordelia.jefactotymp3.Audio512872.PlaylistManager.";

    private static final String PLAYLIST_MANAGER_ACTION_LOAD                =  PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND              =  PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    private static final String PLAYLIST_MANAGER_ACTION_SAVE                =  PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    private static final String PLAYLIST_MANAGER_ACTION_CANCEL              =  PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR            =  PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED  =  PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED
            =  PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED  =  PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED  =  PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String PLAYLIST_MANAGER_EXTRA_STATUS     = "com.lordelia.jefactotymp3.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST_MANAGER_EXTRA_FILENAME   = "com.lordelia.jefactotymp3.PlaylistManager.extra.FILENAME";
    public static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.lordelia.jefactotymp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.lordelia.jefactotymp3.PlaylistManager.extra.PLAYLIST_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_RES_ID_FILES   = "com.lordelia.jefactotymp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_RES_ID_TITLES   = "com.lordelia.jefactotymp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_RES_ID_DESCRIPTIONS   = "com.lordelia.jefactotymp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_RES_ID_TRACK_TYPES   = "com.lordelia.jefactotymp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.lordelia.jefactotymp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Replaced by each load, save and expansion; volatile so onStartCommand and onDestroy on the
     * main thread see the current instance when they cancel it.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent in onStartCommand; the LOAD and EXPAND handlers check it after
     * their work returns.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives this service instance; LOAD and EXPAND store their results here, and
     * SAVE and EXPAND read it.
     */
    private static Playlist loadedPlaylist;

    public Audio512872_PlaylistManager() {
        super("Audio512872_PlaylistManager");
    }

    /**
     * Generate playlist load intent
     *
     * @param context
     * @param filename playlist filename, relative to app's files
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent loadIntent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context,
                Audio512872_PlaylistManager.class);
        loadIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so the file loads however long
        // ago its last successful load was.
        loadIntent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L); // load any age!!
        return loadIntent;
    }

    /**
     * Load playlist
     *
     * @param filename
     * @param maxAgeMillisecs
     * @return resulting playlist object
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // The loader is kept in the field before load runs, so a CANCEL arriving meanwhile can
        // mark it cancelled.
        loader = new PlaylistLoader();
        try {
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns null without changing status, so the LOAD handler still
            // sees LOADING until it detects the cancel. A FAILED load reports ERROR_LOADING.
            if (loader.isCancelled()) {
                // cancelled mid-load
                return null;
            }

            if (LoadState.FAILED == loader.state) {
                setStatus(LoadStatus.ERROR_LOADING);
                return null;
            } else {
                // For example, now = 10,000 and lastLoadedMillis = 4,000 give an age of 6,000;
                // with a max age of 5,000 the status becomes STALE and null is returned. A
                // negative age, meaning a last load later than now, counts as stale too.
                long ageOfLastSuccessfulLoad = now - loader.lastLoadedMillis;
                // check if oldest last successful load date is past Max Age Milliseconds, if Max Age provided
                if (maxAgeMillisecs > 0 && (ageOfLastSuccessfulLoad < 0
                        || ageOfLastSuccessfulLoad > maxAgeMillisecs)) {
                    setStatus(LoadStatus.STALE);
                    return playlist;
                }
                // Only a fresh playlist is built and handed to AudioService; the FRESH status is
                // set before the LOAD handler broadcasts it.
                playlist = new Playlist(loader, this);
                setStatus(LoadStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }

        } catch (FileNotFoundException fnfe) {
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Check on current status -- for use with any activity that needs to know
     *
     * @param context
     * @return
     */
    static LoadStatus getStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        // Reads the status that setStatus committed, from the preferences file named by the prefix
        // without its final dot; UNKNOWN when nothing has been stored yet.
        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_ACTION_PREFIX.substring(0,PLAYLIST_MANAGER_ACTION_PREFIX.length()-1), MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = LoadStatus.valueOf(settings.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, for example when nothing has been loaded, or a null or empty filename
        // ends with ERROR_SAVING and an error broadcast before any file is opened.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            OutputStream os = null;
            DataOutputStream dos = null;
            try {
                // The loader's state follows the write: SAVING, then DONE, or FAILED when the
                // IOException is rethrown to the outer catch.
                loader.state = LoadState.SAVING;
                // openFileOutput with MODE_PRIVATE creates the file in the app's private files
                // directory, replacing any earlier content.
                os = openFileOutput(filename, Context.MODE_PRIVATE);
                dos = new DataOutputStream(new BufferedOutputStream(os));
                loader.write(dos);
                loader.state = LoadState.DONE;
            } catch (final IOException ioe) {
                loader.state = LoadState.FAILED;
                throw ioe;
            } finally {
                if (dos != null) {
                    // The stream is closed even when the flush fails.
                    try {
                        dos.flush();
                    } finally {
                        dos.close();
                    }
                }
            }
            // Reached only when write, flush and close all succeed; an IOException from any of
            // them jumps to the catch below and ends with ERROR_SAVING and an error broadcast.
            setStatus(LoadStatus.SAVED);
            Intent response = new Intent();
            response.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
            response.addCategory(Intent.CATEGORY_DEFAULT);
            response.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(response);
            return;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * Set playlist loading status and persist it
     *
     * @param status
     */
    private void setStatus(LoadStatus status) {
        // The field is set first and the value is then committed; commit writes synchronously on
        // the calling worker thread, so the stored status is updated before the next step runs.
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_ACTION_PREFIX.substring(0,PLAYLIST_MANAGER_ACTION_PREFIX.length()-1), MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit(); // persist current playlist status
            }
        }
    }

    /**
     * Broadcast an error carrying the current status
     *
     * @param reqFile
     */
    private void broadcastError(String reqFile, String reqId) {
        // Carries the current status field, so callers set the error status before calling; the
        // filename and playlist id are added only when not null.
        Intent response = new Intent();
        response.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        if (reqFile != null) {
            response.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, reqFile);
        }
        if (reqId != null) {
            response.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, reqId);
        }
        broadcaster.sendBroadcast(response);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     *
     * @param context
     * @return true IFF playlist manager is currently in Expanding state
     */
    static boolean isExpanding(ContextWrapper context) {
        // Goes by the persisted status, so it reflects the last setStatus call even from a
        // component that holds no reference to the service.
        return getStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     *
     * @param context
     * @return true IFF playlist manager is currently in Loading or Expanding state
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }
    /**
     *
     * @param context
     * @return true IFF playlist manager is currently in Saving or Expanding state
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left as it is; otherwise a loader still
        // loading or saving is marked CANCELLED, and a pending or running expansion is cancelled,
        // since the worker thread may still be inside them.
        if (status != LoadStatus.SAVING) {
            if (loader != null && (loader.state == LoadState.LOADING || loader.state == LoadState.SAVING)) {
                loader.state = LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.state == PlaylistExpander.ExpandState.PENDING || expander.state == PlaylistExpander.ExpandState.EXPANDING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Gets data from the incoming Intent
        if (workIntent != null) {
            String action = workIntent.getAction();
            // LOAD answers with exactly one broadcast: an error on an empty filename or a cancel,
            // PLAYLIST_LOADED with filename and id, or PLAYLIST_NOT_LOADED with the reason status.
            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String reqFile = workIntent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets 0.
                final long maxAge = workIntent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS); // default to 1 day in milliseconds

                if (reqFile == null || "".equals(reqFile)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(reqFile, null);
                    return;
                }
                Playlist playlist = loadPlaylist(reqFile, maxAge);
                // Cancellation is checked before the result, so a cancel that arrived during the
                // load reports CANCELLED_LOADING even if a playlist came back.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // cancelled by user...
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(reqFile, null);
                    return;
                }
                else if (playlist != null) {
                    // announce newly loaded playlist (if applicable)
                    if (playlist != null) {
                        Intent response = new Intent();
                        response.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored in the static field so that later EXPAND and SAVE intents work on
                        // this playlist.
                        loadedPlaylist = playlist;
                        response.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, reqFile);
                        response.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(response);
                    }
                    return;
                }
                else {
                    Intent response = new Intent();
                    response.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    // This status tells receivers why nothing loaded: for example STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    response.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
                    response.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, reqFile);
                    broadcaster.sendBroadcast(response);
                    return;
                }
            } else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Read once into a local, so the handler keeps working on the same playlist even
                // if setLoadedPlaylist replaces the static field meanwhile.
                Playlist playlistWorkingCopy = loadedPlaylist;
                if (playlistWorkingCopy != null) {
                    final String reqPlaylist = playlistWorkingCopy.id;
                    int resIdFiles = workIntent.getIntExtra(PLAYLIST_MANAGER_EXTRA_RES_ID_FILES, 0);
                    int resIdTitles = workIntent.getIntExtra(PLAYLIST_MANAGER_EXTRA_RES_ID_TITLES, 0);
                    int resIdDescriptions = workIntent.getIntExtra(PLAYLIST_MANAGER_EXTRA_RES_ID_DESCRIPTIONS, 0);
                    int resIdTrackTypes = workIntent.getIntExtra(PLAYLIST_MANAGER_EXTRA_RES_ID_TRACK_TYPES, 0);
                    final String filename = workIntent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);

                    // Only an empty filename is excluded here; a null filename with the flag set
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && workIntent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistWorkingCopy.id);
                        return;
                    }
                    else if (playlistWorkingCopy == null) {
                        // bad request.  Bad programmer.
                    } else if (getResources() != null) {

                        Resources res = getResources();

                        // The new expander is stored in the field so a CANCEL or onDestroy can
                        // cancel it while expand runs.
                        expander = new PlaylistExpander(playlistWorkingCopy.id, playlistWorkingCopy.name);
                        if (expander != null) {
                            // The four string arrays come from resource ids passed in the extras,
                            // which default to 0 when an extra is absent.
                            String files[] = res.getStringArray(resIdFiles);
                            String titles[] = res.getStringArray(resIdTitles);
                            String descriptions[] = res.getStringArray(resIdDescriptions);
                            String trackTypes[] = res.getStringArray(resIdTrackTypes);

                            // The working copy's mode, index, position and flags are copied onto
                            // the expander before expand and build run.
                            expander.mode = playlistWorkingCopy.mode;
                            expander.index = playlistWorkingCopy.index;
                            expander.position = playlistWorkingCopy.position;
                            expander.flags = playlistWorkingCopy.flags;

                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // A cancel during expansion takes precedence over the result; a null result
                    // without a cancel is reported as ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, reqPlaylist);
                        return;
                    } else if (expandedPlaylist == null) {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, reqPlaylist);
                    } else {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService is given the working copy as it was before expansion, while
                        // loadedPlaylist becomes the expanded playlist just below.
                        AudioService.onPlaylistExpanded(playlistWorkingCopy);
                        if (expandedPlaylist != null) {
                            Intent response = new Intent();
                            response.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            response.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(response);
                        }
                        // Saving runs after the EXPANDED broadcast, moving the status on to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    // With nothing loaded there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            } else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
                // SAVE writes whatever loadedPlaylist holds at this moment; a null playlist or
                // filename ends in ERROR_SAVING inside savePlaylist.
                setStatus(LoadStatus.SAVING);
                final String filename = workIntent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expansion that onHandleIntent is still running; the queued CANCEL intent itself does
        // nothing when it is handled.
        if (intent != null && PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
