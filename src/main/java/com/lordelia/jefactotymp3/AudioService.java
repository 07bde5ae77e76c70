package com.lordelia.jefactotymp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player. It plays the tracks of one playlist through a MediaPlayer, is started with the
 * audio actions and bound by the screen, and reports every change through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    static final String ACTION_PLAY = "com.lordelia.jefactotymp3.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.lordelia.jefactotymp3.audio.action.PAUSE";
    static final String ACTION_STOP = "com.lordelia.jefactotymp3.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.lordelia.jefactotymp3.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.lordelia.jefactotymp3.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.lordelia.jefactotymp3.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.lordelia.jefactotymp3.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.lordelia.jefactotymp3.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.lordelia.jefactotymp3.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.lordelia.jefactotymp3.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.lordelia.jefactotymp3.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.lordelia.jefactotymp3.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.lordelia.jefactotymp3.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.lordelia.jefactotymp3.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.lordelia.jefactotymp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.lordelia.jefactotymp3.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.lordelia.jefactotymp3.broadcast.ERROR";

    /**
     * The running instance, so the playlist manager can hand it a list it has loaded.
     */
    private static volatile AudioService runningService;

    /**
     * Failed tracks since the screen last reset it.
     */
    public int errorCount;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    private boolean streaming;
    private boolean playWhenReady;
    // Where the track being prepared starts, in ms.
    private int startPosition;
    // A PLAY that waits for its list to be loaded by the playlist manager.
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private AudioCacheController cacheController;
    private boolean cacheBound;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            AudioService.this.cacheController = (AudioCacheController) ((ServiceBinder) service).serviceRef.get();
        }

        public final void onServiceDisconnected(ComponentName name) {
            AudioService.this.cacheController = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // The cache service keeps each track's resume position and downloaded file.
        this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        runningService = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (this.playlist != null) {
                this.playlist.moveToPrevious();
                playTrack(this.playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if ((this.playlist != null) && (this.playlist.moveToNext(Playlist.ChangeReason.MANUAL))) {
                playTrack(this.playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (runningService == this) {
            runningService = null;
        }
        keepPosition();
        releasePlayer();
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        super.onDestroy();
    }

    /**
     * A PLAY naming a list this service does not hold asks the playlist manager for it and plays
     * once it arrives. Otherwise the track at TRACK_INDEX plays, and a paused current track
     * resumes.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if ((playlistId != null) && ((this.playlist == null) || (!playlistId.equals(this.playlist.id)))) {
            this.pendingPlaylistId = playlistId;
            this.pendingIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    this.pendingPlaylistId = null;
                }
            }
            return;
        }
        this.pendingPlaylistId = null;
        if (this.playlist == null) {
            return;
        }
        // Without a current track the list starts from its first one.
        if (!this.playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = this.playlist.getItem(index);
        if ((item != null) && (this.state != State.Stopped) && (AudioItem.isSameTrack(item, this.currentItem))) {
            this.playlist.setCurrentIndex(index);
            if (this.state == State.Paused) {
                this.player.start();
                setState(State.Playing);
            } else {
                this.playWhenReady = true;
            }
            return;
        }
        playTrack(index);
    }

    /**
     * Called by the playlist manager, on its own thread, when a saved list is loaded.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        handTo(loaded);
    }

    /**
     * Called by the playlist manager, on its own thread, when a list is expanded.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        handTo(expanded);
    }

    private static void handTo(final Playlist list) {
        final AudioService service = runningService;
        if ((service != null) && (list != null)) {
            service.handler.post(new Runnable() {
                public final void run() {
                    service.takePlaylist(list);
                }
            });
        }
    }

    /**
     * A list the service waits for is taken and its pending track played. A service without a
     * list takes any list.
     */
    private void takePlaylist(Playlist list) {
        if ((this.pendingPlaylistId != null) && (this.pendingPlaylistId.equals(list.id))) {
            this.pendingPlaylistId = null;
            this.playlist = list;
            this.errorCount = 0;
            playTrack(list.isValidIndex(this.pendingIndex) ? this.pendingIndex : 0);
        } else if (this.playlist == null) {
            this.playlist = list;
        }
    }

    /**
     * Starts the track at index from its resume position: from the cache when its file is
     * downloaded, from the address for a remote or live track, and from the assets otherwise.
     */
    private void playTrack(int index) {
        keepPosition();
        releasePlayer();
        AudioItem item = (this.playlist != null) ? this.playlist.getItem(index) : null;
        if (item == null) {
            setState(State.Stopped);
            return;
        }
        this.playlist.setCurrentIndex(index);
        this.currentItem = item;
        this.playWhenReady = true;
        this.startPosition = 0;
        if ((this.cacheController != null) && (!item.type.isLive())) {
            this.startPosition = this.cacheController.getItem(item.uri).progress;
        }
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        try {
            if ((this.cacheController != null) && (this.cacheController.isInCache(item.uri)) && (new File(this.cacheController.getCachePath(item.uri)).exists())) {
                this.streaming = false;
                this.player.setDataSource(this.cacheController.getCachePath(item.uri));
            } else if (item.isAsset()) {
                this.streaming = false;
                String folder = this.playlist.folder;
                String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                this.player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                this.streaming = item.isRemote() || item.type.isLive();
                this.player.setDataSource(item.uri);
            }
            this.player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failTrack();
            return;
        }
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != this.player) {
            return;
        }
        if (this.startPosition > 0) {
            mp.seekTo(this.startPosition);
        }
        // A pause while preparing leaves the prepared track paused.
        if (this.playWhenReady) {
            mp.start();
            setState(State.Playing);
        } else {
            setState(State.Paused);
        }
    }

    /**
     * A finished track starts from the beginning next time. The list's modes pick the next track,
     * and the player stops when there is none or the list advances only by hand.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != this.player) {
            return;
        }
        // Released first, so the end position is not kept as the track's resume position.
        releasePlayer();
        if ((this.cacheController != null) && (this.currentItem != null)) {
            this.cacheController.setResumePosition(this.currentItem.uri, 0);
        }
        if ((this.playlist != null) && (this.playlist.advanceMode != Playlist.AdvanceMode.MANUAL) && (this.playlist.moveToNext(Playlist.ChangeReason.AUTOMATIC))) {
            playTrack(this.playlist.getCurrentIndex());
            return;
        }
        setState(State.Stopped);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == this.player) {
            failTrack();
        }
        return true;
    }

    private void failTrack() {
        releasePlayer();
        this.errorCount++;
        setState(State.Stopped);
        String title = (this.currentItem != null) ? this.currentItem.title : "";
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, title)));
    }

    private void pause() {
        if (this.state == State.Playing) {
            keepPosition();
            this.player.pause();
            setState(State.Paused);
        } else if (this.state == State.Preparing) {
            this.playWhenReady = false;
        }
    }

    private void stop() {
        keepPosition();
        releasePlayer();
        this.pendingPlaylistId = null;
        setState(State.Stopped);
        stopSelf();
    }

    /**
     * Puts the position of a prepared track into its cache record, where the next start of the
     * track reads it.
     */
    private void keepPosition() {
        if ((this.cacheController != null) && (this.currentItem != null) && (!this.currentItem.type.isLive()) && (isPrepared())) {
            this.cacheController.setResumePosition(this.currentItem.uri, this.player.getCurrentPosition());
        }
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    private boolean isPrepared() {
        return (this.player != null) && ((this.state == State.Playing) || (this.state == State.Paused));
    }

    private void setState(State newState) {
        this.state = newState;
        if (this.playlist != null) {
            this.playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public State getState() {
        return this.state;
    }

    public boolean isPlaying() {
        return this.state == State.Playing;
    }

    public boolean isPaused() {
        return this.state == State.Paused;
    }

    public boolean isStopped() {
        return this.state == State.Stopped;
    }

    /**
     * True while a live stream or a remote file plays from its address rather than from a file.
     */
    public boolean isStreaming() {
        return this.streaming && (this.state != State.Stopped);
    }

    public boolean hasTrack() {
        return (this.currentItem != null) && (this.state != State.Stopped);
    }

    /**
     * The current track's title, or its address when it has none.
     */
    public String getNowPlayingText() {
        if (this.currentItem == null) {
            return getString(R.string.no_track);
        }
        if ((this.currentItem.title != null) && (this.currentItem.title.length() > 0)) {
            return this.currentItem.title;
        }
        return this.currentItem.uri;
    }

    public int getCurrentPosition() {
        return isPrepared() ? this.player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? this.player.getDuration() : -1;
    }

    /**
     * Seeks a prepared track; a track still preparing starts at the position instead.
     */
    public void seekTo(int position) {
        if (isPrepared()) {
            this.player.seekTo(position);
        } else if (this.state == State.Preparing) {
            this.startPosition = position;
        } else {
            return;
        }
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
    }

    /**
     * False makes a track that is still preparing wait, paused, instead of starting.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (this.playlist != null) ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
