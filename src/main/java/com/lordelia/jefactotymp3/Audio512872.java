/*
 * Runs an audio playlist screen. It shows the list, drives playback through a bound AudioService
 * and keeps download state in step through a bound AudioCacheService. onStart binds both services
 * and registers local broadcast receivers, and onStop undoes all of it; each time the cache
 * connection comes up, a CacheSyncTask checks the cache records against the files on storage. An
 * expandable playlist is loaded, expanded and saved by the Audio512872_PlaylistManager service:
 * requests go out as intents, results come back as broadcasts, and the list itself is passed
 * through that manager's static loaded-playlist slot. Row context menus set sounds, share,
 * download, restart or delete tracks and open a track info dialog filled by background tag
 * lookups.
 */
package com.lordelia.jefactotymp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lordelia.jefactotymp3.Playlist.PlaylistLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio512872 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Showing
     * LOADING_DATA_DIALOG_ID starts a lookup, and its result opens TRACK_INFO_DIALOG_ID through
     * showTrackInfo.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int LOADING_DATA_DIALOG_ID = 3;
    /**
     * A track info lookup that has not answered within this time ends in TrackInfoFallback.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 10000L;
    /**
     * Position of this class in the activity_000_classes array, found once in onCreate. It stays
     * -1 when no entry matches, and it is passed to ActivityNames.getTitle for the fallback share
     * text.
     */
    int activityIndex = -1;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background pass that checks each cache record of the shown list against the files on storage
     * and, when the player is bound, against the player's current track. The activity field must
     * be set before execute, as the cache connection does. doInBackground returns a Boolean saying
     * whether any record changed, and onPostExecute uses it to decide whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio512872 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist taskPlaylist = this.activity.playlist;
            boolean changed = false;
            // Without a list or a bound cache service there is nothing to reconcile, and the task
            // returns false.
            if ((taskPlaylist != null) && (this.activity.cacheService != null)) {
                String storageState = Environment.getExternalStorageState();
                // A read-only mount still counts as available, because this pass only checks that
                // files exist. For example, MEDIA_MOUNTED_READ_ONLY gives true, while
                // MEDIA_UNMOUNTED gives false, and every record marked as downloaded then has its
                // flag cleared.
                boolean storageAvailable = (Environment.MEDIA_MOUNTED.equals(storageState)) || (Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState));
                boolean networkAvailable = NetworkChecker.isNetworkAvailable();
                // With the player bound, play-state statuses are reconciled as well as the file
                // flags; the else branch at 145 handles only the file flags.
                if (this.activity.playerService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSameList(this.activity.playerService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrentPlaylist) {
                        currentItem = this.activity.playerService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = this.activity.playlist.size();
                    // The loop checks isCancelled on every row, so a cancel from onStop or from a
                    // new cache connection ends the pass part way through.
                    for (int index = 0; (index < count) && (!isCancelled()); index++) {
                        AudioItem trackItem = this.activity.playlist.getItem(index);
                        if (trackItem == null) {
                            continue;
                        }
                        String uri = trackItem.uri;
                        boolean isCurrentItem;
                        // URIs are compared after normalizeUri and without regard to case; a null
                        // URI on either side means the row is not the current track.
                        if ((currentItem != null) && (trackItem.uri != null) && (currentItem.uri != null)) {
                            isCurrentItem = AudioItem.normalizeUri(trackItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                        } else {
                            isCurrentItem = false;
                        }
                        if (this.activity.cacheService.containsItem(uri)) {
                            CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                            // A record flagged as downloaded whose file is gone, or whose storage
                            // is unavailable, loses the flag. For example, a record flagged true
                            // with an unmounted card is set to false and counts as a change.
                            if (cacheItem.downloaded) {
                                if (!(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName))) {
                                    this.activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                    this.activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    this.activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.Status state = cacheItem.status;
                            // queued tracks are handed to the cache service while the network is available
                            if ((networkAvailable) && (state == CacheItem.Status.QUEUED)) {
                                if ((trackItem.isDownloadable()) && (!trackItem.type.isLive())) {
                                    this.activity.cacheService.queueDownload(trackItem.uri);
                                }
                            } else if (((state == CacheItem.Status.PLAYING) || (state == CacheItem.Status.STREAMING)) && ((!isCurrentPlaylist) || (!isCurrentItem))) {
                                this.activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row takes its status from the live player: STREAMING or
                        // PLAYING while playing, PAUSED while paused. When the player is stopped
                        // the status is left as it is.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (this.activity.playerService.isPlaying()) {
                                if (this.activity.playerService.isStreaming()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                } else {
                                    this.activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                }
                                changed = true;
                            } else if (this.activity.playerService.isPaused()) {
                                this.activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run. A row that needs no change
                    // hits continue, so only an actual repair sets changed.
                    int count = this.activity.playlist.size();
                    for (int index = 0; (index < count) && (!isCancelled()); index++) {
                        AudioItem trackItem = this.activity.playlist.getItem(index);
                        if (trackItem == null) {
                            continue;
                        }
                        String uri = trackItem.uri;
                        if (this.activity.cacheService.containsItem(uri)) {
                            CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                this.activity.cacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                    this.activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    this.activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // The primitive is boxed into a Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Only a pass that changed something redraws the list, and the whole adapter is
            // notified because any row may have changed.
            Boolean changed = (Boolean) result;
            if ((!isCancelled()) && (changed) && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the player's local broadcasts. Every broadcast is ignored while
     * the service plays a list other than this screen's, so another list's state never drives
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio512872.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.lordelia.jefactotymp3.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be an AudioService.State name, or valueOf throws.
                AudioService.State state = AudioService.State.valueOf(intent.getStringExtra("com.lordelia.jefactotymp3.extra.STATE"));
                intent.getIntExtra("com.lordelia.jefactotymp3.extra.PLAYER_TYPE", 0);
                switch (state) {
                    // While preparing, the pause button is shown before any sound starts. The time
                    // goes back to 0:00, and stopProgressUpdates ends any paused-state blinking.
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressUpdates();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again before it is reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopProgressUpdates();
                        // The title is blanked on stop, unless it already shows the no-track text,
                        // which is kept.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi reads duration and position again and, while playing,
                        // posts the once-a-second progress runnable.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopProgressUpdates();
                        break;
                    case Paused:
                        // While paused, the current time blinks, through startBlinking.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows show play state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.lordelia.jefactotymp3.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar's maximum comes from the service's getDuration, so the position
                // extra is applied in the same units and formatted by TimeFormatter.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lordelia.jefactotymp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.lordelia.jefactotymp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.lordelia.jefactotymp3.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track string. A real text is blanked while
                // the service is stopped and the title is not already the no-track string, which
                // matches the Stopped case above.
                if ((text != null) && (text.length() != 0)) {
                    if ((playerService != null) && (playerService.getState() == AudioService.State.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR changes the screen here: its message replaces the title. TRACK_CHANGED is
            // registered but leads to no change in this receiver.
            if ((!"com.lordelia.jefactotymp3.broadcast.TRACK_CHANGED".equals(action)) && ("com.lordelia.jefactotymp3.broadcast.ERROR".equals(action))) {
                String errorMessage = intent.getStringExtra("com.lordelia.jefactotymp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the results of the load, expand and save requests sent to
     * Audio512872_PlaylistManager. The playlist itself is not in the intent: it is read from the
     * manager's static getLoadedPlaylist slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.lordelia.jefactotymp3.Audio512872.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is only given the new list when it is bound and holds either no list
                // or this same list. For example, a service playing a different list keeps it,
                // while a service with no list receives the loaded one.
                if ((playerService == null) || ((playerService.getPlaylist() != null) && (!playerService.getPlaylist().isSameList(playlist)))) {
                    updateService = false;
                }
                // Repeat and shuffle modes come from the preferences and override whatever was
                // stored with the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio512872_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track into the new list
                    // before the list is shown.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The list is written back through the manager so the file holds the modes
                    // from the preferences.
                    savePlaylist();
                    if (updateService) {
                        playerService.setPlaylist(playlist);
                        playerService.errorCount = 0;
                    }
                    refreshPlaybackUi();
                    // refreshPlaybackUi does not start blinking, so a paused player of this list
                    // gets it here.
                    if ((playerService != null) && (isPlayingCurrentPlaylist()) && (playerService.getState() == AudioService.State.Paused)) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.lordelia.jefactotymp3.Audio512872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports no saved list, the list is rebuilt from resources by an
                // expand request.
                expandPlaylist();
                return;
            }
            if ("com.lordelia.jefactotymp3.Audio512872.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same service rule as for a load. The manager saves after expanding, because
                // expandPlaylist sets SAVE_AFTER_EXPANDING, so no save is sent here.
                if ((playerService == null) || ((playerService.getPlaylist() != null) && (!playerService.getPlaylist().isSameList(playlist)))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio512872_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        playerService.setPlaylist(playlist);
                        playerService.errorCount = 0;
                    }
                }
                // The refresh spinner stops even when no list arrived.
                stopRefreshAnimation();
                return;
            }
            if ((!"com.lordelia.jefactotymp3.Audio512872.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.lordelia.jefactotymp3.Audio512872.PlaylistManager.broadcast.ERROR".equals(action))) {
                String status = intent.getStringExtra("com.lordelia.jefactotymp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a LoadStatus name, or valueOf throws. Only
                    // ERROR_EXPANDING has an effect, which is to stop the refresh animation.
                    switch (LoadStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lordelia.jefactotymp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lordelia.jefactotymp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Starting tint for the play controls, used until applyThemeColors replaces it with the
     * toolbar theme's text color or with a given color.
     */
    private int accentColor = -536870913;
    /**
     * The four enabled flags gate both the row context menu entries and their handling in
     * onContextItemSelected.
     */
    private boolean alarmEnabled = true;
    /**
     * Row to play once the service is ready, read from the AutoPlayTrack extra; -1 means none.
     * refreshPlaylistView or the service connection uses it once and then resets it.
     */
    private int autoPlayIndex = -1;
    private boolean autoPlayPending;
    /**
     * Set when a bind is sent, so onStart does not bind again before the connection arrives;
     * onStop clears it after unbinding.
     */
    private boolean bindRequested = false;
    /**
     * The list this screen shows. The service connection may replace it with the service's own
     * instance of the same list, and load or expand broadcasts replace it with the manager's list.
     */
    private Playlist playlist;
    private boolean blinkOn = false;
    /**
     * Each run shows or hides the current time and flips blinkOn, so successive runs alternate.
     * startBlinking posts the first run, and stopProgressUpdates removes it and leaves the time
     * visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public final void run() {
            if (Audio512872.this.currentTimeView != null) {
                if (Audio512872.this.blinkOn) {
                    Audio512872.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio512872.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio512872.this.blinkOn = (!Audio512872.this.blinkOn);
            }
        }
    });

    private boolean cacheBound;
    /**
     * At most one sync task is kept: a new cache connection cancels the old one, and onStop
     * cancels it too.
     */
    private CacheSyncTask cacheTask;
    /**
     * On connect, the cache service is switched to the shared "audio_cache.dat" file. If another
     * file is open, it is saved and closed first; with no cache map yet, or no current file, the
     * shared file is opened directly. A loader is then started for this screen's own file, with
     * MERGE_AND_DELETE set, unless one is already queued or that file is already current.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio512872.this.cacheService = ((AudioCacheService) ((ServiceBinder) binder).serviceRef.get());
            Audio512872.this.cacheBound = true;
            AudioCacheService service = Audio512872.this.cacheService;
            String sharedFilename = "audio_cache.dat";
            if (sharedFilename.length() > 0) {
                if (service.cacheMap != null) {
                    if (!sharedFilename.equals(service.currentFilename)) {
                        // For example, current file "x.dat" is saved, closed and replaced; a null
                        // or empty current name goes straight to switchCache with true;
                        // "audio_cache.dat" already current leaves the service alone.
                        if ((service.currentFilename == null) || (service.currentFilename.length() <= 0))
                            service.switchCache(sharedFilename, true);
                        else {
                            service.saveCache(service.currentFilename);
                            service.close(service.currentFilename);
                            service.switchCache(sharedFilename, false);
                        }
                    }
                } else service.switchCache(sharedFilename, false);

            }

            String ownFilename = "Audio512872_cache.dat";
            if ((ownFilename.length() > 0) && (!AudioCacheService.isLoaderQueued(service, ownFilename)) && (!ownFilename.equals(service.currentFilename))) {
                Intent loadIntent = new Intent(service, AudioCacheLoader.class);
                loadIntent.putExtra("com.lordelia.jefactotymp3.extra.FILENAME", "Audio512872_cache.dat");
                loadIntent.putExtra("com.lordelia.jefactotymp3.extra.MERGE_AND_DELETE", true);
                service.startService(loadIntent);
            }
            // The sync pass reads the cache service, so it runs once the service is bound.
            if (Audio512872.this.cacheTask != null) {
                Audio512872.this.cacheTask.cancel(true);
            }
            Audio512872.this.cacheTask = new CacheSyncTask();
            Audio512872.this.cacheTask.activity = Audio512872.this;
            Audio512872.this.cacheTask.execute();
        }

        // The cacheService reference is not cleared here, so later code can still reach the old
        // instance through it.
        public final void onServiceDisconnected(ComponentName name) {
            Audio512872.this.cacheBound = false;
            Audio512872.this.pendingLoader = null;
        }
    };
    private AudioCacheService cacheService;
    /**
     * The running track info lookup task. The loading dialog's cancel, onTrackInfoRetrieved and
     * onDestroy cancel it.
     */
    LoadingTask currentTask;
    private TextView currentTimeView;
    private int iconColor = -536870913;
    /**
     * Whether the refresh action stays in the options menu. It is true for expandable lists and is
     * kept across recreation.
     */
    private boolean needRefresh;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Created with the activity, so posted runnables, such as the lookup timeout and the result
     * display, run on the main thread.
     */
    private final Handler handler = new Handler();
    private PlaylistLoader pendingLoader;
    private boolean notificationEnabled = true;
    private boolean paused;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Whether the list is built by the playlist manager rather than fixed from resources. It
     * decides the load and save calls in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Null until onCreateOptionsMenu finds the refresh entry, and stays null when that entry is
     * removed. Without it the refresh animation is only recorded in refreshAnimating.
     */
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    /**
     * True while the info dialog is up. It is saved in the state bundle, and onPrepareDialog fills
     * the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The pending timeout of the running track info lookup, posted on handler.
     */
    private TrackInfoFallback trackInfoFallback;
    /**
     * While playing, this reads the position and reposts itself on the seek bar every second. It
     * stops once the player is not playing or the service or seek bar is gone. A position of -1
     * shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        public final void run() {
            if (Audio512872.this.playerService != null) {
                if (Audio512872.this.seekBar != null) {
                    int i = Audio512872.this.playerService.getCurrentPosition();
                    if (i != -1) {
                        Audio512872.this.seekBar.setProgress(i);
                        Audio512872.this.setCurrentTimeText(TimeFormatter.format(i));
                    } else {
                        Audio512872.this.seekBar.setProgress(i);
                        Audio512872.this.setCurrentTimeText("0:00");
                    }
                    if (Audio512872.this.playerService.isPlaying()) {
                        Audio512872.this.seekBar.postDelayed(Audio512872.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    private boolean ringtoneEnabled = true;
    /**
     * The sound request carried across the permission dialogs: a row and a type from 1 to 3. -1 in
     * either means nothing is pending.
     */
    private int pendingItemIndex = -1;
    private int pendingRequestType = -1;
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private boolean serviceBound = false;
    private AudioService playerService;
    /**
     * On connect, the controls are refreshed and the playlists reconciled. A service holding this
     * same non-empty list has its instance adopted, so the screen and the service share one
     * object; an empty service receives this list; a service playing a different list keeps it.
     * Any pending autoplay runs after that.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio512872.this.playerService = ((AudioService) ((ServiceBinder) binder).serviceRef.get());
            Audio512872.this.serviceBound = true;
            Audio512872.this.refreshPlaybackUi();
            if ((Audio512872.this.playerService != null) && (Audio512872.this.isPlayingCurrentPlaylist()) && (Audio512872.this.playerService.getState() == AudioService.State.Paused)) {
                Audio512872.this.startBlinking();
            }
            if ((Audio512872.this.playlist != null) && (Audio512872.this.playerService != null)) {
                Playlist servicePlaylist = Audio512872.this.playerService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (Audio512872.this.playlist.isSameList(servicePlaylist)) {
                        // adopt the list the service is already playing
                        Audio512872.this.playlist = servicePlaylist;
                        Audio512872.this.playerService.errorCount = 0;
                        Audio512872.this.playerService.setPlayWhenReady(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) Audio512872.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio512872.this.playerService.setPlaylist(Audio512872.this.playlist);
                    Audio512872.this.playerService.errorCount = 0;
                    Audio512872.this.playerService.setPlayWhenReady(false);
                }
                // An autoplay index from the launching intent wins over autoPlayPending, and both
                // are used only once.
                if (Audio512872.this.autoPlayIndex >= 0) {
                    Audio512872.this.playTrackAt(Audio512872.this.autoPlayIndex);
                    Audio512872.this.autoPlayIndex = -1;
                    Audio512872.this.autoPlayPending = false;
                } else if (Audio512872.this.autoPlayPending) {
                    Audio512872.this.playTrackAt(0);
                    Audio512872.this.autoPlayPending = false;
                }
            }
            // The indicators are redrawn from the saved modes once the service is known.
            Audio512872.this.updateShuffleIndicator(Audio512872.this.getShuffleMode());
            Audio512872.this.updateRepeatIndicator(Audio512872.this.getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName name) {
            Audio512872.this.serviceBound = false;
        }
    };
    private boolean refreshAnimating;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private AudioServiceReceiver playerReceiver;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to decide whether later updates may overwrite the title.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Scroll offset and contents of the info dialog. They are saved in the state bundle so a
     * recreated activity can fill the dialog again.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info lookup is running or about to start. It is parcelled into the state bundle,
     * so a recreated activity restarts the lookup in onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * URI of a live stream whose lookup failed. isDifferentFromLastHtml then skips querying that
     * stream again. Being volatile, a write from any thread is visible to later reads.
     */
    volatile String lastBadHtml;
    private int displayRotation = -1;
    private LocalBroadcastManager broadcastManager;
    private static boolean defaultFlag = true;
    private int toolbarColor;
    /**
     * A single Toast is reused, so quick mode toggles replace the shown text rather than queue
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * -1 means take the text color of the toolbar theme; any other value is used as the accent
     * directly. iconColor is the theme's secondary text color, with the accent as fallback.
     * onCreate passes -1, and onToolbarSwatchReady passes the requested color.
     */
    private void applyThemeColors(int themeIndex) {
        int i;
        if (themeIndex == -1) {
            i = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (i != 0) {
                themeIndex = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, i));
                this.accentColor = themeIndex;
            }
        } else {
            this.accentColor = themeIndex;
        }
        this.iconColor = this.accentColor;
        i = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (i != 0) {
            this.iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, i), this.accentColor);
        }
        // Play, pause, previous, next, title and times use the accent; shuffle and repeat use
        // iconColor until their indicators are redrawn.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.accentColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    /**
     * Request types 1, 2 and 3 map to the RingtoneManager types TYPE_RINGTONE, TYPE_NOTIFICATION
     * and TYPE_ALARM. The pending pair is stored first because the rationale dialog and
     * onRequestPermissionsResult read it later. It is reset to -1 once it has been used or
     * refused.
     */
    private void checkPermissionAndSetSound(int requestType, int itemIndex) {
        this.pendingRequestType = requestType;
        this.pendingItemIndex = itemIndex;
        // The request code equals the request type, so the result handler can tell which sound
        // was asked for.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // With a rationale due, the request waits for the user. OK asks for the permission
                // under the pending type, and any other answer clears the pending pair.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                                Audio512872.this.pendingRequestType = -1;
                                Audio512872.this.pendingItemIndex = -1;
                                return;
                            // Any other button also drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio512872.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio512872.this.pendingRequestType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio512872.this.pendingRequestType = -1;
                                Audio512872.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio512872.this.pendingRequestType = -1;
                        Audio512872.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            return;
        }
        // With storage already granted, the sound is set at once. An unknown type does nothing but
        // still clears the pending pair.
        switch (requestType) {
            case 1:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Creates the adapter the first time and later only swaps in the current list. It then scrolls
     * to the row saved under "listIndex" by savePlaybackState and, when the service is bound, runs
     * a pending autoplay.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                int i = pref.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(i);
                }
            }
            if ((this.playlist != null) && (this.playerService != null)) {
                if (this.autoPlayIndex >= 0) {
                    boolean keepPlaylist = this.playlist.isSameList(this.playerService.getPlaylist());
                    // Autoplay only takes over a stopped player, or a player paused on a different
                    // list. For example, with the service playing, autoPlayIndex 3 is dropped
                    // without playing; with it stopped, row 3 starts.
                    if ((this.playerService.isStopped()) || ((this.playerService.isPaused()) && (!keepPlaylist))) {
                        playTrackAt(this.autoPlayIndex);
                    }
                    this.autoPlayIndex = -1;
                } else if (this.autoPlayPending) {
                    boolean keepPlaylist = this.playlist.isSameList(this.playerService.getPlaylist());
                    if ((this.playerService.isStopped()) || ((this.playerService.isPaused()) && (!keepPlaylist))) {
                        playTrackAt(0);
                    }
                } else {
                    return;
                }
                this.autoPlayPending = false;
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen started by requestWriteSettingsPermission. If the
        // grant was given, the storage permission step resumes with the pending pair; otherwise
        // the pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((this.pendingRequestType != -1) && (this.pendingItemIndex != -1)) {
                    checkPermissionAndSetSound(this.pendingRequestType, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void onToolbarSwatchReady(int vibrantColorInt, int requestedColorInt) {
        // -1 means no vibrant color was found, and the controls bar keeps its background. The
        // theme colors are applied either way.
        if (vibrantColorInt != -1) {
            this.toolbarColor = vibrantColorInt;
            LinearLayout musicLayout = findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(requestedColorInt);
    }

    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields. Both ways of closing clear
                // showingTrackInfo.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        Audio512872.this.showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio512872.this.showingTrackInfo = false;
                    }
                });
                return builder.create();
            case LOADING_DATA_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and its timeout and drops the item. removeDialog
                // discards the dialog, so the next showDialog builds a fresh one and
                // onPrepareDialog starts a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio512872.this.currentTask != null) {
                            Audio512872.this.currentTask.cancel(true);
                            Audio512872.this.currentTask = null;
                            Audio512872.this.stopTrackInfoFallbackTimeoutTimer();
                            Audio512872.this.pendingItem = null;
                            Audio512872.this.removeDialog(LOADING_DATA_DIALOG_ID);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            // Each section is hidden when its value is empty. A missing title shows the
            // track_has_no_title string.
            if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((this.trackTitle != null) && (this.trackTitle.length() > 0) ? this.trackTitle : getString(R.string.track_has_no_title));
                }
                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, this.trackYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.trackShoutcast);
                showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, this.trackDescription);
                if ((this.trackDescription != null) && (this.trackDescription.length() > 0) && (this.trackInfoView.findViewById(R.id.description_text) != null)) {
                    // The scroll is posted so it runs after the dialog has laid out the
                    // description; scrolling earlier would have no room to move.
                    final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public final void run() {
                                scrollView.scrollTo(0, Audio512872.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == LOADING_DATA_DIALOG_ID) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // A lookup that fails or takes too long ends in TrackInfoFallback; a result stops
                // this timer.
                stopTrackInfoFallbackTimeoutTimer();
                this.trackInfoFallback = new TrackInfoFallback(this, item);
                this.handler.postDelayed(this.trackInfoFallback, TRACK_INFO_TIMEOUT_MILLIS);
                // Live streams get server statistics from a Shoutcast lookup. A stream that failed
                // before, or has a null URI, shows the dialog at once with empty metadata.
                if (item.type.isLive()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        this.pendingItem = item;
                        // A result is shown by showTrackInfo; a failed lookup keeps the stream in
                        // lastBadHtml and ends in the fallback.
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new MetadataLoadCallback(this, item));
                        this.currentTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                // The tags callback clears the lookup state and posts the result, so
                // TrackInfoLoadCallback always runs on the main thread.
                TrackTagsListener tagsListener = new TrackTagsListener() {
                    public final void onTagsLoaded(final String title, final String artist, final String album, final String year) {
                        Audio512872.this.pendingItem = null;
                        Audio512872.this.currentTask = null;
                        if (Audio512872.this.handler != null) {
                            Audio512872.this.handler.post(new Runnable() {
                                public final void run() {
                                    new TrackInfoLoadCallback(Audio512872.this, item).onTrackInfoLoaded(new TrackInfo(title, artist, album, year));
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetTagTask assetTask = new AssetTagTask(tagsListener);
                    this.currentTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist.folder;
                        // Asset names are relative to the list's folder. For example, folder
                        // "music" and URI "a.mp3" open "music/a.mp3"; a null or empty folder opens
                        // "a.mp3".
                        String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.currentTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                public final void run() {
                                    Audio512872.this.showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is read from its URI by UrlTagTask.
                UrlTagTask urlTask = new UrlTagTask(tagsListener);
                this.currentTask = urlTask;
                urlTask.execute(item.uri);
                return;
            }
            // With no pending item (its result was lost, as in a recreation after the lookup
            // ended), the loading dialog is removed on a later message rather than during its own
            // preparation, and the user is told there is no info.
            if (this.handler != null) {
                this.handler.post(new ShowTrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * A null or empty value hides the heading, divider and text together, so no empty section
     * shows.
     */
    private void showTrackInfoSection(int headingId, int lineId, int textId, String value) {
        View heading = this.trackInfoView.findViewById(headingId);
        View line = this.trackInfoView.findViewById(lineId);
        TextView text = this.trackInfoView.findViewById(textId);
        int visibility = (value != null) && (value.length() > 0) ? View.VISIBLE : View.GONE;
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        if (line != null) {
            line.setVisibility(visibility);
        }
        if (text != null) {
            if (visibility == View.VISIBLE) {
                text.setText(value);
            }
            text.setVisibility(visibility);
        }
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio512872_activity_title);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Each entry's item id is the playlist row and its group id the action, as set in
     * onCreateItemContextMenu. Groups 1 to 19 return true even when their action is skipped; other
     * groups go to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int itemPosition = item.getItemId();
        if (itemPosition == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 only records the item and shows the loading dialog; onPrepareDialog starts the
        // lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem infoItem = this.playlist.getItem(itemPosition);
                if (infoItem != null) {
                    infoItem.type.isLive();
                    this.pendingItem = infoItem;
                    showDialog(LOADING_DATA_DIALOG_ID);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Sound types first need the system write-settings grant, then storage permission,
                // each through its own dialog flow with the same type and row.
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(1, itemPosition);
                    } else {
                        requestWriteSettingsPermission(1, itemPosition);
                    }
                    return true;
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(2, itemPosition);
                    } else {
                        requestWriteSettingsPermission(2, itemPosition);
                    }
                    return true;
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(3, itemPosition);
                    } else {
                        requestWriteSettingsPermission(3, itemPosition);
                    }
                    return true;
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(itemPosition);
                        if (shareItem != null) {
                            // describeItem always wraps its text in the listening_to string.
                            String shareText = describeItem(shareItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ActivityNames.getTitle(this, this.activityIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Download-and-play passes the cache service a PendingIntent for a PLAY intent to
            // AudioService, with the row, list id and manager prefix, and a second PendingIntent
            // that loads the saved playlist file. IdGenerator.next gives each PendingIntent its
            // own request code, so neither replaces another one held by the system.
            case 11:
                if (this.playlist != null) {
                    AudioItem streamItem = this.playlist.getItem(itemPosition);
                    if ((streamItem != null) && (streamItem.isDownloadable()) && (!streamItem.type.isLive())) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = streamItem.title;
                        Intent playIntent = new Intent("com.lordelia.jefactotymp3.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.lordelia.jefactotymp3.extra.TRACK_INDEX", itemPosition);
                        playIntent.putExtra("com.lordelia.jefactotymp3.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.lordelia.jefactotymp3.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.lordelia.jefactotymp3.extra.PLAYLIST_MANAGER_PREFIX", Audio512872_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.lordelia.jefactotymp3.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio512872_PlaylistManager.createLoadIntent(this, "Audio512872_playlist.json");
                        playIntent.putExtra("com.lordelia.jefactotymp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // Without a bound cache service, the same download goes out as a
                            // DOWNLOAD intent that carries the autoplay PendingIntent.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(streamItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.lordelia.jefactotymp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lordelia.jefactotymp3.extra.FROM_URI", streamItem.uri);
                                downloadIntent.putExtra("com.lordelia.jefactotymp3.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lordelia.jefactotymp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                // Download only queues the file. Without a bound cache service, a DOWNLOAD intent
                // with AUTOPLAY false asks the service to do the same.
                if (this.playlist != null) {
                    AudioItem cacheItem = this.playlist.getItem(itemPosition);
                    if ((cacheItem != null) && (cacheItem.isDownloadable()) && (!cacheItem.type.isLive())) {
                        if (this.cacheService != null) {
                            this.cacheService.queueDownload(cacheItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.lordelia.jefactotymp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.lordelia.jefactotymp3.extra.FROM_URI", cacheItem.uri);
                        downloadIntent.putExtra("com.lordelia.jefactotymp3.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // A cancel is sent only for a record that is QUEUED or DOWNLOADING. It goes to
                // FileDownloader with the URI, a timestamp and the current cache file name.
                if ((this.playlist != null) && (this.cacheService != null)) {
                    AudioItem cancelItem = this.playlist.getItem(itemPosition);
                    if (cancelItem != null) {
                        String fromUri = cancelItem.uri;
                        if ((this.cacheService.cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
                            CacheItem.Status status = this.cacheService.cacheMap.getItem(fromUri).status;
                            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                                Intent cancelIntent = new Intent("com.lordelia.jefactotymp3.FileDownloader.action.CANCEL", null, this.cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.lordelia.jefactotymp3.extra.FROM_URI", fromUri);
                                cancelIntent.putExtra("com.lordelia.jefactotymp3.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.lordelia.jefactotymp3.extra.AUDIO_CACHE_FILENAME", this.cacheService.currentFilename);
                                this.cacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(itemPosition);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only on the row the service is playing from this same list;
                // on any other row nothing is sent.
                if ((this.playerService != null) && (this.playlist != null) && (this.playlist.isSameList(this.playerService.getPlaylist())) && (this.playlist.isCurrent(itemPosition))) {
                    this.playerService.errorCount = 0;
                    this.playerService.setPlayWhenReady(false);
                    startService(new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass()));
                    return true;
                }
                break;
            case 17:
                if ((this.playerService != null) && (this.playlist != null) && (this.playlist.isSameList(this.playerService.getPlaylist())) && (this.playlist.isCurrent(itemPosition))) {
                    this.playerService.errorCount = 0;
                    this.playerService.setPlayWhenReady(false);
                    startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                    return true;
                }
                break;
            case 18:
                // Restart rewinds the current track to 0 and clears its saved resume position. Any
                // other row only has its resume position cleared, which needs the cache service.
                // The list is redrawn when either happened.
                if ((this.playerService != null) && (this.playlist != null)) {
                    boolean restarted = false;
                    if ((this.playlist.isSameList(this.playerService.getPlaylist())) && (this.playlist.isCurrent(itemPosition))) {
                        this.playerService.errorCount = 0;
                        this.playerService.setPlayWhenReady(false);
                        this.playerService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setResumePosition(this.playlist.getUri(itemPosition), 0);
                        }
                        restarted = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setResumePosition(this.playlist.getUri(itemPosition), 0);
                        restarted = true;
                    }
                    if (restarted) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached file, directly through the bound service or with a DELETE
                // intent.
                if (this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(itemPosition);
                    if (deleteItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCached(deleteItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.lordelia.jefactotymp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.lordelia.jefactotymp3.extra.FROM_URI", deleteItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean wasShowingTrackInfo = false;
        setToolbarTitle(R.string.Audio512872_activity_title);
        // The controls layout goes into the stub. With -1 as the inflated id, the inflated root
        // keeps the id from its own layout.
        ViewStub v = findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.music_controls);
            v.setInflatedId(-1);
            View view = v.inflate();
            if (view == null) {
                v.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView is required: later code uses it without a null check.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Looks this class up in activity_000_classes by full name, where the array holds names
        // relative to the package. For example, the entry "Audio512872" is compared as
        // "com.lordelia.jefactotymp3.Audio512872". With no match the index stays -1.
        if (this.activityIndex == -1) {
            String[] activities = getResources().getStringArray(R.array.activity_000_classes);
            String myClassName = getClass().getName();
            String packageName = getPackageName() + ".";
            int count = activities.length;
            int i = 0;
            while (true) {
                if (i < count) {
                    if (myClassName.equals(packageName + activities[i])) {
                        break;
                    }
                    i++;
                } else {
                    i = -1;
                    break;
                }
            }
            this.activityIndex = i;
        }
        boolean retrievedTrackInfo = false;
        // Restores the info dialog state, the last title and the refresh flags. A restored
        // pendingItem counts as a lookup still in progress.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = wasShowingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                retrievedTrackInfo = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The launching intent may name a row to play once the list and service are ready.
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is busy, the outcome arrives by broadcast, so only flags and the
        // spinner are set here. Expandability is decided afresh only on a first start; after
        // recreation it comes from the bundle.
        if (Audio512872_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                boolean expand = Playlist.isExpandable(this);
                this.playlistExpandable = expand;
                this.needRefresh = expand;
            }
            if (Audio512872_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // The max age is 0 when track info was showing or pending. Otherwise it is one day.
                loadPlaylist((wasShowingTrackInfo) || (retrievedTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A fixed list is built straight from the four resource arrays and shown at once,
                // with no manager involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio512872/playlist_951854_683406_512872";
                expander.expandState = Playlist.PlaylistExpander.ExpandState.FIXED;
                Resources res = getResources();
                expander.setTracks(res.getStringArray(R.array.Audio512872_track_files), res.getStringArray(R.array.Audio512872_track_titles), res.getStringArray(R.array.Audio512872_track_descriptions), res.getStringArray(R.array.Audio512872_track_types));
                expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistView();
            }
        }
        // The volume keys change playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * The share entry is pinned to the action bar with its icon when enabled, and removed
     * otherwise. The refresh entry stays only when needRefresh is set; a spin recorded before the
     * menu existed is started once the entry is known.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        boolean bShareButtonAdded = false;
        if (this.shareIconEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                bShareButtonAdded = true;
            }
            if (bShareButtonAdded) {
                shareItem = menu.findItem(R.id.share);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    protected void onDestroy() {
        // Cancels the running info task and its timeout so neither reaches a finished activity.
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        stopTrackInfoFallbackTimeoutTimer();
        this.pendingItem = null;
        this.playerService = null;
        super.onDestroy();
    }

    /**
     * Options are matched by id. Every branch counts as handled, except that a shuffle choice, or
     * a repeat choice with no list, is also passed to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = true;

        switch (item.getItemId()) {
            case R.id.stop:
                if (this.playerService != null) {
                    Intent stopIntent = new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.share:
                StringBuilder shareBuilder = new StringBuilder();
                // With a track loaded, the share text is the listening_to line plus the URI of a
                // remote track. Without one, it describes this list's current item. An empty
                // result falls back to this screen's title.
                if ((this.playerService != null) && (this.playerService.hasTrack())) {
                    String title = this.playerService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        String shareText = getString(R.string.listening_to, title);
                        shareBuilder.append(shareText);
                    }
                    AudioItem currentTrack = this.playerService.getCurrentItem();
                    if ((currentTrack != null) && (currentTrack.isRemote())) {
                        if (shareBuilder.length() > 0) {
                            shareBuilder.append(" ");
                        }
                        shareBuilder.append(currentTrack.uri);
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    String description = describeItem(this.playlist.getCurrentItem());
                    shareBuilder.append(description);
                }
                String shareText = shareBuilder.toString();
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityNames.getTitle(this, this.activityIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            case R.id.refresh:
                // The scroll position and state are saved before the expand replaces the list.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                boolean bPlaylistHandled = false;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                switch (item.getItemId()) {
                    case R.id.repeat_mode_single:
                        if (this.playlist != null) {
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, null);
                            bPlaylistHandled = true;
                        }
                        break;
                    case R.id.repeat_mode_all:
                        if (this.playlist != null) {
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, null);
                            bPlaylistHandled = true;
                        }
                        break;
                    case R.id.shuffle_mode_off:
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(shuffleMode, null);
                        break;
                    case R.id.shuffle_mode_on:
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(shuffleMode, null);
                        break;
                    case R.id.repeat_mode_off:
                        if (this.playlist != null) {
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, null);
                            bPlaylistHandled = true;
                        }
                        break;
                    default:
                        break;
                    }
                    if (!bPlaylistHandled) {
                        itemHandled = super.onOptionsItemSelected(item);
                    }
        }
        if (itemHandled)
        {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position, player state and current row are stored on every pause.
        savePlaybackState();
        this.paused = false;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the shuffle and repeat submenu entries that match the saved modes; any mode other
        // than the two named ones ticks repeat off.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem = null;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_off);
                    }
                    if (subMenuItem != null) {
                        subMenuItem.setChecked(true);
                    }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type from checkPermissionAndSetSound. A grant sets that sound
     * for the pending row, a denial does nothing, and every path clears the pending pair.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingRequestType = -1;
        this.pendingItemIndex = -1;
    }

    protected void onRestart() {
        super.onRestart();
        // Coming back to an expandable list: a finished expand is run again, and a saved list is
        // reloaded if no older than a day. Other manager states leave the list as it is.
        if (this.playlistExpandable) {
            AdHelper.onActivityRestarted();
            LoadStatus status = Audio512872_PlaylistManager.getStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == LoadStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        this.paused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        // Key names must match those read in onCreate. The scroll offset is only read from the
        // live dialog while it is showing.
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        //启动并绑定音频播放服务
        if ((!serviceBound) && (!bindRequested))
        {
            bindRequested = true;
            // The player is bound with a START intent, and BIND_AUTO_CREATE creates the service if
            // it is not running.
            Intent startIntent = new Intent("com.lordelia.jefactotymp3.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.lordelia.jefactotymp3.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound with the intent AudioService binds it with, so the screen and
        // the player share one instance.
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only if onStop has cleared it, so repeated
        // starts never register twice.
        if (this.playerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lordelia.jefactotymp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lordelia.jefactotymp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lordelia.jefactotymp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lordelia.jefactotymp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lordelia.jefactotymp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playerReceiver = new AudioServiceReceiver();
            if (this.playerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playerReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lordelia.jefactotymp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lordelia.jefactotymp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lordelia.jefactotymp3.Audio512872.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lordelia.jefactotymp3.Audio512872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lordelia.jefactotymp3.Audio512872.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lordelia.jefactotymp3.Audio512872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lordelia.jefactotymp3.Audio512872.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Resets the controls at once, before the service has connected.
        refreshPlaybackUi();
    }

    protected void onStop() {
        super.onStop();
        // An expandable list is saved, unless the manager is already saving or expanding it.
        if ((this.playlistExpandable) && (!Audio512872_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // The flags are cleared together, so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.playerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playerReceiver);
            this.playerReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped, so later lookups find them again.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public void onClick(View target) {
        if (target != null) {
            int targetID = target.getId();
            // Play hands the service this list and starts it at the list's current row, or at 0
            // without a list.
            if (targetID == R.id.play) {
                if (this.playerService == null)
                    return;
                this.playerService.setPlaylist(this.playlist);
                this.playerService.errorCount = 0;
                //创建播放intent并启动服务
                Intent playIntent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
                if (this.playlist != null) {
                    playIntent.putExtra("com.lordelia.jefactotymp3.extra.TRACK_INDEX", this.playlist.getCurrentIndex());
                } else {
                    playIntent.putExtra("com.lordelia.jefactotymp3.extra.TRACK_INDEX", 0);
                }
                playIntent.putExtra("com.lordelia.jefactotymp3.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
                return;
            }
            if (targetID == R.id.pause) {
                if (this.playerService == null)
                    return;
                Intent pauseIntent = new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass());
                startService(pauseIntent);
                return;
            }
            if (targetID == R.id.stop) {
                if (this.playerService == null)
                    return;
                Intent stopIntent = new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass());
                startService(stopIntent);
                return;
            }
            // When the service plays this list, previous and next go to the service. Otherwise
            // only this list's selection moves, and nothing plays.
            if (targetID == R.id.prev) {
                //以服务中的播放列表为准
                if (isPlayingCurrentPlaylist()) {
                    Intent previousIntent = new Intent(this.playerService.getPreviousAction(), null, this, this.playerService.getClass());
                    startService(previousIntent);
                    return;
                }
                //以UI线程中的播放列表为准
                if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                return;

            }
            if (targetID == R.id.next) {
                //以服务中的播放列表为准
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(this.playerService.getNextAction(), null, this, this.playerService.getClass());
                    startService(nextIntent);
                    return;
                }
                //以UI线程中的播放列表为准
                if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }

                if (this.playlist != null) {
                    this.playlist.moveToNext(Playlist.ChangeReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                return;
            }

            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new mode.
            if (targetID == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                return;

            }
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. ALL_TRACKS
            // leaves the switch and falls to the OFF assignment below.
            if (targetID == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    default:
                        return;
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                }
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                return;

            }

        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int playlistPosition) {
        if ((this.playlist == null) || (!this.playlist.isValidIndex(playlistPosition))) {
            return;
        }
        AudioItem item = this.playlist.getItem(playlistPosition);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, playlistPosition, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs telephony, since setAsSound refuses ringtones on devices
        // without it.
        if ((this.ringtoneEnabled) && (isTelephonyAvailable())) {
            menu.add(1, playlistPosition, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            menu.add(2, playlistPosition, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            menu.add(3, playlistPosition, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            menu.add(4, playlistPosition, 0, R.string.audio_context_menu_share);
        }
        // Only a file on a server can be downloaded; a live stream has no end to download.
        if ((item != null) && (item.isDownloadable()) && (!item.type.isLive())) {
            menu.add(11, playlistPosition, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, playlistPosition, 0, R.string.audio_context_menu_download);
        }
        // These entries are always added; onContextItemSelected checks the download and play state
        // before acting.
        menu.add(13, playlistPosition, 0, R.string.audio_context_menu_cancel_download);
        // Groups 14 and 15 both play the row; one entry is enough.
        menu.add(14, playlistPosition, 0, R.string.audio_context_menu_play);
        menu.add(16, playlistPosition, 0, R.string.audio_context_menu_pause);
        menu.add(17, playlistPosition, 0, R.string.audio_context_menu_stop);
        menu.add(18, playlistPosition, 0, R.string.audio_context_menu_restart);
        menu.add(19, playlistPosition, 0, R.string.audio_context_menu_delete_download);
    }

    /**
     * Builds the text shared for one item. For example, title "Song", artist "A", empty album and
     * year "1999" give "Song (A, 1999)", followed by " " and the URI for a remote item. With no
     * title, the URI alone is used, and the result is always wrapped in listening_to.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String[] details = new String[]{item.artist, item.album, item.year};
                StringBuilder detailBuilder = new StringBuilder();
                for (String detail : details) {
                    if ((detail != null) && (detail.length() > 0)) {
                        if (detailBuilder.length() > 0) {
                            detailBuilder.append(", ");
                        }
                        detailBuilder.append(detail);
                    }
                }
                if (detailBuilder.length() > 0) {
                    title = title + " (" + detailBuilder + ")";
                }
                if (item.isRemote()) {
                    description = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    description = title;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Removes the pending timeout from the handler and forgets it, so a later lookup starts with
     * no stale timer.
     */
    void stopTrackInfoFallbackTimeoutTimer() {
        if (this.trackInfoFallback != null) {
            this.handler.removeCallbacks(this.trackInfoFallback);
            this.trackInfoFallback = null;
        }
    }

    /**
     * The lookup is over, by a result or by the fallback: a task still running is stopped so it
     * cannot show a second dialog, and the new dialog starts at the top.
     */
    void onTrackInfoRetrieved() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingItem = null;
        this.trackInfoScrollY = 0;
    }

    /**
     * The info dialog shows no picture and the tags read carry none, so there is no art to set.
     */
    void setAlbumArt() {
    }

    /**
     * Clears the lookup state at once, then fills the dialog on a later main-thread message, after
     * removing the loading dialog. With null metadata or the empty instance, only the item's title
     * is shown. Otherwise the song title follows the item title after a blank line, and the server
     * figures fill the Shoutcast section.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        stopTrackInfoFallbackTimeoutTimer();
        this.currentTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    Audio512872.this.removeDialog(LOADING_DATA_DIALOG_ID);
                    String newLineChar = System.getProperty("line.separator");
                    if ((metadata == null) || (metadata == TrackMetadata.empty())) {
                        Audio512872.this.trackTitle = item.title;
                        Audio512872.this.trackShoutcast = "";
                    } else {
                        StringBuilder builder = new StringBuilder();
                        if (metadata.getSongTitle().length() > 0) {
                            builder.append(item.title).append(newLineChar).append(newLineChar).append(metadata.getSongTitle());
                            Audio512872.this.trackTitle = builder.toString();
                        } else {
                            Audio512872.this.trackTitle = item.title;
                        }
                        builder = new StringBuilder();
                        // A metadata status of 0 shows the offline text; any other value shows
                        // online.
                        if (metadata.status == 0) {
                            builder.append(Audio512872.this.getString(R.string.metadata_status_offline)).append(newLineChar);
                        } else {
                            builder.append(Audio512872.this.getString(R.string.metadata_status_online)).append(newLineChar);
                        }
                        builder.append(Audio512872.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(newLineChar);
                        builder.append(Audio512872.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newLineChar);
                        builder.append(Audio512872.this.getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newLineChar);
                        builder.append(Audio512872.this.getString(R.string.metadata_bitrate, metadata.bitrate));
                        Audio512872.this.trackShoutcast = builder.toString();
                    }
                    // Artist, album and year are always emptied, so their sections are hidden in
                    // this dialog.
                    Audio512872.this.trackArtist = "";
                    Audio512872.this.trackAlbum = "";
                    Audio512872.this.trackYear = "";
                    Audio512872.this.trackDescription = item.description;
                    Audio512872.this.trackInfoScrollY = 0;
                    Audio512872.this.showingTrackInfo = true;
                    Audio512872.this.showDialog(TRACK_INFO_DIALOG_ID);
                    Audio512872.this.isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * A null URI gives false, so a live lookup is skipped and empty metadata is shown.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        return (uri != null) && (!uri.equals(this.lastBadHtml));
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent; any other mode resets the
     * drawable and tints it with iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int color;
        ImageButton shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
            }
            shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Applies the mode to the service and this list, redraws the icon and stores the mode's name
     * under REPEAT_MODE. commit writes synchronously, so getRepeatMode reads the new value at
     * once.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (this.playerService != null) {
            this.playerService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both tinted with the
     * accent. OFF shows the repeat icon tinted with iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color = accentColor;
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                case OFF:
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
            }
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Below API 23 (M), the write-settings grant is not asked for at run time, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean bCanWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bCanWrite = Settings.System.canWrite(this);
        }
        return bCanWrite;
    }

    /**
     * OK opens the system write-settings page for this package with request code 50, and
     * onActivityResult carries on from there. Any other answer drops the pending pair.
     */
    private void requestWriteSettingsPermission(int requestType, int index) {
        this.pendingRequestType = requestType;
        this.pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                        Audio512872.this.pendingRequestType = -1;
                        Audio512872.this.pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lordelia.jefactotymp3"));
                        Audio512872.this.startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio512872.this.pendingRequestType = -1;
                        Audio512872.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Audio512872.this.pendingRequestType = -1;
                Audio512872.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * The one listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True only when the service is bound and holds the same list as this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (this.playerService != null) && (this.playlist != null) && (this.playlist.isSameList(this.playerService.getPlaylist()));
    }

    /**
     * Opened by name, so any component that uses this name reads the same shuffle and repeat
     * modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lordelia.jefactotymp3.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored value must be a ShuffleMode name, or valueOf throws. A missing value
            // gives SEQUENTIAL. The list and service are asked only when the preferences are
            // missing.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.playerService != null) {
                mode = this.playerService.getShuffleMode();
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            mode = Playlist.RepeatMode.OFF;
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.playerService != null) {
                mode = this.playerService.getRepeatMode();
            }
        }
        return mode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Shuffling this list first lets its order be copied to the service below.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.playerService != null) {
            servicePlaylist = this.playerService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copiedShuffleOrder = false;
                // The service list copies this list's shuffle order unless there is no order to
                // copy, or the service's non-empty item list has a different size, in which case
                // the service list shuffles itself. For example, 10 items on both sides copy; 10
                // against 12 reshuffle.
                if ((this.playlist == null) || (this.playlist.shuffleOrder == null) || ((servicePlaylist.items != null) && (servicePlaylist.items.size() != 0) && (this.playlist.shuffleOrder.size() != servicePlaylist.items.size()))) {
                } else {
                    servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    copiedShuffleOrder = true;
                }
                if (!copiedShuffleOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, which getShuffleMode reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    @Override
    public void onItemClick(int position) {
        // A negative position from the adapter is ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports no telephony.
     */
    private boolean isTelephonyAvailable() {
        boolean bAvailable = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            bAvailable = false;
        }
        return bAvailable;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * soundType must be TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, or getSoundTypeName
     * throws. Writable storage is required, so a read-only mount is refused. Live streams are
     * refused too, as is the ringtone type on devices without telephony.
     */
    private void setAsSound(int itemIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String title = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, title, Toast.LENGTH_LONG).show();
        } else if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem selectedItem = null;
            if (this.playlist.isValidIndex(itemIndex)) {
                selectedItem = this.playlist.getItem(itemIndex);
            }
            if (selectedItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (selectedItem.type.isLive()) {
                String title = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                Toast.makeText(this, title, Toast.LENGTH_LONG).show();
            } else if ((isTelephonyAvailable()) || (soundType != RingtoneManager.TYPE_RINGTONE)) {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.lordelia.jefactotymp3.SetRingtoneService.AUDIO_ITEM", selectedItem);
                intent.putExtra("com.lordelia.jefactotymp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.lordelia.jefactotymp3.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for the error toasts.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName = "";
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeName;
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call, because onStop drops it.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Controls are live only when the service plays this list; otherwise everything resets
            // to 0:00 with the no-track title.
            if ((this.playerService != null) && (isPlayingCurrentPlaylist())) {
                this.seekBar.setEnabled(true);
                if (this.playerService.hasTrack()) {
                    int duration = this.playerService.getDuration();
                    this.seekBar.setMax(duration);
                    // The title is overwritten only when no title view is cached yet, no text
                    // exists, or the text is the no-track string, so an error or blank title is
                    // kept.
                    if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
                        String nowPlaying = this.playerService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }
                    String currentTimeString;
                    int position = this.playerService.getCurrentPosition();
                    // -1 means the player has no position yet, and the bar and time show 0.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTimeString = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }
                    setCurrentTimeText(currentTimeString);
                    String totalTimeString = "0:00";
                    duration = this.playerService.getDuration();
                    if (duration != -1) {
                        totalTimeString = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(totalTimeString);
                    if (this.playerService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A drag seeks only when the service plays this list; the time label follows the
                // drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (Audio512872.this.playerService != null) {
                                if (Audio512872.this.isPlayingCurrentPlaylist()) {
                                    Audio512872.this.playerService.seekTo(progress);
                                }
                                Audio512872.this.setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.playerService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopProgressUpdates();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is kept even when the view is missing, so it can be saved and shown later.
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Selects the row in this list, then reads the item from the adapter's list at the same
     * position. Play starts only when that item exists and the service is bound; otherwise nothing
     * is sent.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if ((adapter != null) && (adapter.playlist != null)) {
            selectedItem = adapter.playlist.getItem(position);
        }
        if ((selectedItem != null) && (this.playerService != null)) {
            this.playerService.setPlaylist(this.playlist);
            this.playerService.errorCount = 0;
            this.playerService.setPlayWhenReady(false);
            Intent playIntent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
            playIntent.putExtra("com.lordelia.jefactotymp3.extra.TRACK_INDEX", position);
            startService(playIntent);
            // The title view is looked up again on the next update.
            titleView = null;
            // If the screen is not yet bound, it binds with the play intent; the connection then
            // refreshes the controls.
            if (!this.serviceBound) {
                bindRequested = true;
                bindService(playIntent, this.playerConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.lordelia.jefactotymp3.Audio512872.PlaylistManager.action.LOAD", null, this, Audio512872_PlaylistManager.class);
        loadIntent.putExtra("com.lordelia.jefactotymp3.PlaylistManager.extra.FILENAME", "Audio512872_playlist.json");

        // The manager loads Audio512872_playlist.json, subject to this maximum age; 0 is passed
        // when track info was showing or pending.
        loadIntent.putExtra("com.lordelia.jefactotymp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.lordelia.jefactotymp3.Audio512872.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio512872_PlaylistManager.class);
        // An empty list carrying only the id, modes and owner is placed in the manager's static
        // slot first. The manager then fills it from the four resource arrays named in the intent
        // and saves it after expanding.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio512872/playlist_951854_683406_512872";
        expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist playlist = expander.build();
        Audio512872_PlaylistManager.setLoadedPlaylist(playlist);
        expandIntent.putExtra("com.lordelia.jefactotymp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio512872_track_files);
        expandIntent.putExtra("com.lordelia.jefactotymp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio512872_track_titles);
        expandIntent.putExtra("com.lordelia.jefactotymp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio512872_track_descriptions);
        expandIntent.putExtra("com.lordelia.jefactotymp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio512872_track_types);
        expandIntent.putExtra("com.lordelia.jefactotymp3.PlaylistManager.extra.FILENAME", "Audio512872_playlist.json");
        expandIntent.putExtra("com.lordelia.jefactotymp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.lordelia.jefactotymp3.Audio512872.PlaylistManager.action.SAVE", null, this, Audio512872_PlaylistManager.class);
        saveIntent.putExtra("com.lordelia.jefactotymp3.PlaylistManager.extra.FILENAME", "Audio512872_playlist.json");
        // The list goes into the static slot before the SAVE intent, so the manager finds it when
        // it runs.
        Audio512872_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(saveIntent);
    }

    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
        // refreshAnimating ends true only when there is no menu item yet, meaning
        // onCreateOptionsMenu should start the spin later; with the item present, the spin is
        // started now and the flag is false.
        this.refreshAnimating = false;
        // without a menu item yet, start the animation once the menu is created
        if ((this.refreshMenuItem == null) && (!this.refreshAnimating)) {
            this.refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimating = false;
    }

    private void startBlinking() {
        if (this.blinker != null) {
            // The running flag keeps a second start from posting another blink chain.
            if (!this.blinker.running) {
                this.blinker.handler.postDelayed(this.blinker.runnable, this.blinker.interval);
                this.blinker.running = true;
            }
        }
    }

    private void stopProgressUpdates() {
        // Does nothing until currentTimeView has been looked up; otherwise the blink is removed
        // and the time left visible.
        if ((this.blinker != null) && (this.currentTimeView != null)) {
            this.blinker.handler.removeCallbacks(this.blinker.runnable);
            this.blinker.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cachedFileExists(String fileName) {
        // True only when the cache service is bound, the name is not empty and the file at the
        // service's path exists.
        return (this.cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.cacheService.getFilePath(fileName)).exists());
    }

    // Hands the new playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((this.playerService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = this.playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                Playlist current = this.playlist;
                boolean identical = true;
                // The service's list is compared with this screen's list field by field; the same
                // object, or equal fields, count as identical.
                if (current != servicePlaylist) {
                    if (current != null) {
                        if ((!ObjectUtils.areEqual(servicePlaylist.advanceMode, current.advanceMode)) || (!ObjectUtils.areEqual(servicePlaylist.id, current.id))
                                || (!ObjectUtils.areEqual(servicePlaylist.name, current.name)) || (!ObjectUtils.areEqual(servicePlaylist.folder, current.folder))
                                || (!ObjectUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)) || (!ObjectUtils.areEqual(servicePlaylist.className, current.className))
                                || (!ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)) || (!ObjectUtils.areEqual(servicePlaylist.expandState, current.expandState))
                                || (!ObjectUtils.areEqual(servicePlaylist.items, current.items)) || (!ObjectUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder))) {
                            identical = false;
                        }
                    } else {
                        identical = false;
                    }
                }
                if (!identical) {
                    // A changed list is applied only when it is the same list as the one the
                    // service plays; any other list leaves the service untouched.
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.isSameTrack(servicePlaylist.getItem(index), this.playerService.getCurrentItem()))) {
                        index = -1;
                        AudioItem currentItem = this.playerService.getCurrentItem();
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if ((newPlaylist.items != null) && (uri != null)) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state, which savePlaybackState later
                // stores.
                newPlaylist.playerState = this.playerService.getState();
            }
            this.playerService.setPlaylist(newPlaylist);
            this.playerService.errorCount = 0;
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while playing this very list; otherwise play is shown.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, and the list reopens at the top.
            int visibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleIndex == -1) {
                visibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // listIndex is read back by refreshPlaylistView; playerState and currentTrack
                    // record the list's state and row.
                    editor.putInt("listIndex", visibleIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        int trackIndex = this.playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }
}
