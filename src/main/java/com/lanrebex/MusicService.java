/*
 * Runs a background music player behind a media session: clients send transport commands through
 * the session, and the callback turns them into MediaPlayer work, then publishes playback state,
 * metadata and a media-style notification. Starting a track goes through playFromMediaId, which
 * resolves a queue index to a local path or to a download URL with an access token. That leads to
 * playFromUri, which builds a fresh player and prepares it asynchronously; onPrepared starts
 * playback and onCompletion advances. The queue, currentIndex, currentFile and currentState are
 * shared by the callbacks, the refresh timer thread and the token thread, and shuffle and repeat
 * modes come from settings when the session is created.
 */
package com.lanrebex;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.MediaSessionCompat.QueueItem;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.lanrebex.models.LocalFileModel;
import com.lanrebex.services.DriveService;
import com.lanrebex.services.FileService;
import com.lanrebex.services.SettingsService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MusicService extends MediaBrowserServiceCompat implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,MediaPlayer.OnErrorListener {

    /**
     * Created in onCreate and released in onDestroy; almost every method dereferences it without a
     * null check, so it must be set up before anything else runs.
     */
    private MediaSessionCompat mMediaSessionCompat;
    /**
     * Null until the first track is loaded; initMediaPlayer releases it and replaces it for each
     * new track rather than reusing it.
     */
    private MediaPlayer player;


    private QueueItem currentFile = null;
    /**
     * Static, so it can be read without a service instance; initMediaPlayer sets it to the same
     * object as player.
     */
    public static MediaPlayer currentPlayer = null;

    /**
     * Built lazily on the first state change, so the allowed actions are set once and then reused
     * for every later state.
     */
    private PlaybackStateCompat.Builder playbackStateBuilder;

    /**
     * Last published state. setMediaPlaybackState compares against it to decide whether to rebuild
     * the notification, and onPlay uses it to choose between resuming and loading.
     */
    private int currentState = PlaybackStateCompat.STATE_NONE;
    /**
     * Zero-based position of the current track in the queue; it doubles as the track's media id
     * string and as the active queue item id.
     */
    private int currentIndex = 0;

    private List<QueueItem> _playlist;

    /**
     * Replaced on each STATE_PLAYING publish, because a cancelled Timer cannot schedule again.
     */
    private Timer timer = new Timer();
    /**
     * Set while a notification is shown; onDestroy uses it to choose between leaving the
     * foreground and just cancelling notification 1.
     */
    private boolean isServiceStarted = false;

    /**
     * Falls back to the controller's queue only when the local list exists but is empty; a null
     * local list is returned as null.
     */
    public List<QueueItem> getPlaylist() {

        if (mMediaSessionCompat != null && _playlist != null && _playlist.size() == 0 && mMediaSessionCompat.getController() != null)
            return mMediaSessionCompat.getController().getQueue();

        return _playlist;
    }

    /**
     * A null playlist clears the local copy but leaves the session's queue unchanged.
     */
    public void setPlaylist(List<QueueItem> playlist) {
        if (mMediaSessionCompat != null && playlist != null)
            mMediaSessionCompat.setQueue(playlist);

        this._playlist = playlist;
    }


    public void onCreate() {
        super.onCreate();


        // The session must exist before initDefaultPlaylist, because setPlaylist pushes the queue
        // into it.
        initMediaSession();

        initDefaultPlaylist();

        // The first local track becomes current and its metadata is published without starting
        // playback, so clients can show it before play is pressed.
        if(getPlaylist().size() > 0)
        {
            currentIndex = 0;
            currentFile = getPlaylist().get(currentIndex);
            setMediaSessionMetadata();
        }
        Log.i("MusicService", "onCreate MusicService");
    }

    public void onDestroy() {

        super.onDestroy();
        Log.i("MusicService", "onDestroy Music Service");
        mMediaSessionCompat.setActive(false);
        mMediaSessionCompat.release();

        // When started, the service holds foreground status with notification 1, and
        // stopForeground(true) drops both; otherwise only the posted notification is cancelled.
        if(isServiceStarted) {
            stopForeground(true);
        }
        else{
            NotificationManagerCompat.from(this).cancel(1);
        }

        this.stopSelf();
    }

    /**
     * Handles the setPlaylist custom command. The extras carry the queue as a JSON array string
     * under PLAYLIST_CMD and an optional start index, also a string, under START_INDEX_CMD.
     */
    private void setPlaylistFromCommand(Bundle extras, ResultReceiver cb) {
        String playlistJSON = extras.getString(PLAYLIST_CMD);

        if (playlistJSON != null) {

            String startItemIndex = extras.getString(START_INDEX_CMD);

            List<QueueItem> playlist = QueueItemHelper.fromJSONArrayString(playlistJSON, this);
            setPlaylist(playlist);

            // The index string is used directly as a media id, so "2" plays the third item.
            if (startItemIndex != null) {

                mMediaSessionCompat.getController().getTransportControls().playFromMediaId(startItemIndex, null);
            }
        }


        // The receiver always gets code 0, even when the extras held no playlist or the JSON
        // yielded no items.
        if (cb != null) {
            cb.send(0, null);
        }
    }


    /**
     * Fetching the token can block on the network, so it runs on its own thread and sends the
     * built URL back through playFromUri. With auto sync on, the file is also synced using the
     * same token after playback has been requested. On IOException or GoogleAuthException nothing
     * plays, and the BUFFERING state set by onPlayFromMediaId stays.
     */
    private void getTokenAndPlay(final LocalFileModel file) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                String fileDownloadUrl = file.downloadUrl;
                try {

                    String token = DriveService.getToken(getApplicationContext());
                    // Joins the parameters with &, so downloadUrl must already contain a query
                    // string.
                    String path = fileDownloadUrl + "&alt=media&access_token=" + token;

                    mMediaSessionCompat.getController().getTransportControls().playFromUri(Uri.parse(path), null);

                    SettingsService settingsService = new SettingsService(getApplicationContext());
                    boolean isAutoSync = settingsService.getBoolean(DriveService.IS_AUTO_SYNC);
                    if(isAutoSync){
                        FileService.syncFile(getApplicationContext(), file, token);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (GoogleAuthException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    private void initMediaPlayer() {

        // Releasing the old player frees its native resources before the new one is built.
        if (player != null) {
            player.release();
            player = null;
        }


        player = new MediaPlayer();
        // The partial wake lock keeps the CPU running while the player plays with the screen off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setVolume(1, 1);
        player.setOnPreparedListener(this);
        // The completion listener is added only in onPrepared, so a player that never prepares
        // cannot advance the queue.
        player.setOnErrorListener(this);

        currentPlayer = player;
    }

    public void onPrepared(MediaPlayer player) {

        // Publishing PAUSED first moves currentState away from STOPPED and NONE, so the play()
        // that follows takes onPlay's resume branch and calls player.start instead of loading the
        // track again.
        this.setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);

        mMediaSessionCompat.getController().getTransportControls().play();

        this.player.setOnCompletionListener(this);
        // With looping on, the player restarts the track itself and never reaches onCompletion.
        this.player.setLooping(mMediaSessionCompat.getController().getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ONE);
    }

    public void onCompletion(MediaPlayer player) {
        // Goes through skipToNext, so shuffle mode applies to automatic advances as well as button
        // presses.
        mMediaSessionCompat.getController().getTransportControls().skipToNext();
    }

    private void initMediaSession() {

        // Media button events and transport controls are routed to mMediaSessionCallback through
        // the callback and flags set below.
        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        mMediaSessionCompat = new MediaSessionCompat(getApplicationContext(), "Tag", mediaButtonReceiver, null);
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.telralia.musicplayer");
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
        mMediaSessionCompat.setSessionActivity(pi);

        mMediaSessionCompat.setCallback(mMediaSessionCallback);
        mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, MediaButtonReceiver.class);
        PendingIntent mbrIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
        mMediaSessionCompat.setMediaButtonReceiver(mbrIntent);

        // Browser clients connect to this token to get a controller for the session.
        setSessionToken(mMediaSessionCompat.getSessionToken());


        SettingsService settingsService = new SettingsService(getApplicationContext());

        // Stored values are applied as they are, so the settings must hold PlaybackStateCompat
        // shuffle and repeat constants.
        int shuffleMode = settingsService.getNumber(SHUFFLE_MODE_SETTING);
        int repeatMode = settingsService.getNumber(REPEAT_MODE_SETTING);

        mMediaSessionCompat.setShuffleMode(shuffleMode);
        mMediaSessionCompat.setRepeatMode(repeatMode);
    }

    private void setMediaPlaybackState(int state) {

        // Stops any pending one-second refresh from an earlier call before a new state is
        // published.
        timer.cancel();
        long actionsList = PlaybackStateCompat.ACTION_PLAY_PAUSE |
                PlaybackStateCompat.ACTION_PLAY |
                PlaybackStateCompat.ACTION_STOP |
                PlaybackStateCompat.ACTION_PAUSE |
                PlaybackStateCompat.ACTION_SEEK_TO |
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;

        if (playbackStateBuilder == null) {
            playbackStateBuilder = new PlaybackStateCompat.Builder();
            playbackStateBuilder.setActions(actionsList);
        }

        playbackStateBuilder.setActiveQueueItemId(currentIndex);

        // The position stays -1 unless the player is actually playing; a player in a bad state
        // throws IllegalStateException, which is caught and leaves -1.
        long currentPosition = -1;

        try {

            if (player != null && player.isPlaying())
                currentPosition = player.getCurrentPosition();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // Speed is 1.0 only for PLAYING, so clients extrapolating the position stop advancing it
        // in every other state.
        playbackStateBuilder.setState(state, currentPosition, (state == PlaybackStateCompat.STATE_PLAYING) ? 1.0F : 0.0F);

        mMediaSessionCompat.setPlaybackState(playbackStateBuilder.build());

        // The notification is rebuilt only when the state changes, so the per-second refreshes
        // while playing do not repost it; NONE never shows one.
        if (state != currentState && state != PlaybackStateCompat.STATE_NONE)
            showNotification(state);


        // While playing, republish the state every second to keep the position current
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            // schedule fires only once, but each run calls this method again, which schedules the
            // next run. The result is a chain of one-second updates that ends when currentState
            // leaves PLAYING.
            timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if (currentState == PlaybackStateCompat.STATE_PLAYING)
                        setMediaPlaybackState(currentState);
                }
            };
            timer.schedule(task, 1000);
        }

        // Updated last, so the comparison above sees the previous state.
        currentState = state;
    }

    private void setMediaSessionMetadata() {

        if (currentFile == null || _playlist == null) {
            return;
        }

        // Defaults come from the queue item: its title and icon, with "Unknown Artist". If the
        // media URI names an existing local file, its tags replace the artist and title, and its
        // art replaces the icon only when embedded art exists.
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();

        Bitmap finalAlbumArt = currentFile.getDescription().getIconBitmap();
        String finalArtistName = "Unknown Artist";
        String finalSongName = currentFile.getDescription().getTitle().toString();

        try {

            String path = currentFile.getDescription().getMediaUri().toString();
            if(path != null && !path.equals("")) {
                File f = new File(path);

                if (f.exists()) {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                    retriever.setDataSource(currentFile.getDescription().getMediaUri().toString());

                    finalArtistName = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    finalSongName = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    byte[] art = retriever.getEmbeddedPicture();

                    if (art != null)
                        finalAlbumArt = BitmapFactory.decodeByteArray(art, 0, art.length);

                    retriever.release();
                }
            }
        } catch (Exception e) {
            // On an exception, whatever was read before it is kept and the rest stay at their
            // defaults.
            e.printStackTrace();
        }


        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, finalAlbumArt);
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, finalAlbumArt);
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, finalAlbumArt);


        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, finalSongName);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, finalArtistName);


        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, currentFile.getDescription().getIconUri().toString());


        // The track number is the zero-based queue index, so the first track reports 0.
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, currentIndex);
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, getPlaylist().size());


        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, currentFile.getDescription().getMediaUri().toString());
        // A custom key copied from the queue item's extras, next to the standard metadata keys.
        metadataBuilder.putString("mimeType", currentFile.getDescription().getExtras().getString("mimeType"));


        // The duration is added only while playing; in other states the key is absent.
        if (currentState == PlaybackStateCompat.STATE_PLAYING)
            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.getDuration());

        mMediaSessionCompat.setMetadata(metadataBuilder.build());
    }

    /**
     * Converts milliseconds to hh:mm:ss, and negative input gives "00:00". h is never negative
     * here, so hours always appear: 3725000 gives "01:02:05" and 65000 gives "00:01:05".
     */
    public static String formatTime(long time) {
        if (time < 0)
            return "00:00";

        long seconds = time / 1000;
        long h = seconds / 3600;
        long m = seconds / 60 % 60;
        long s = seconds % 60;
        return (h >= 0 ? ((h < 10 ? "0" : "") + h + ":") : "") + (m < 10 ? "0" : "") + m + ":" + (s < 10 ? "0" : "") + s;
    }

    private void showNotification(int state) {

        NotificationCompat.Builder builder = MediaStyleHelper.from(this, mMediaSessionCompat);

        // MediaStyleHelper may return null, in which case no notification is shown or changed.
        if(builder == null)
            return ;

        builder.setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP));
        builder.addAction(new NotificationCompat.Action(R.drawable.ic_skip_previous,
                "Previous", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)));
        builder.addAction(new NotificationCompat.Action(
                state == PlaybackStateCompat.STATE_PLAYING ? R.drawable.ic_pause : R.drawable.ic_play_arrow,
                "PlayPause", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE)));
        builder.addAction(new NotificationCompat.Action(R.drawable.ic_skip_next,
                "Next", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)));

        android.support.v4.media.app.NotificationCompat.MediaStyle style;

        // Actions 0, 1 and 2 are previous, play/pause and next, so all three show in the compact
        // view.
        style = new android.support.v4.media.app.NotificationCompat.MediaStyle().
                setShowActionsInCompactView(0, 1, 2).
                setMediaSession(mMediaSessionCompat.getSessionToken());

        builder.setStyle(style);
        builder.setSmallIcon(R.drawable.icon);
        builder.setOngoing(state == PlaybackStateCompat.STATE_PLAYING);

        // Started with startService, so the service keeps running after bound clients disconnect.
        Intent startIntent = new Intent(this, MusicService.class);
        this.startService(startIntent);

        // While playing, the notification is ongoing and the service is in the foreground. Other
        // non-stopped states post the same id 1 as a dismissible notification and leave the
        // foreground without removing it. STOPPED calls stopForeground(true) and clears
        // isServiceStarted.
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            startForeground(1, builder.build());
            isServiceStarted = true;
            mMediaSessionCompat.setActive(true);
        } else if (state != PlaybackStateCompat.STATE_STOPPED) {
            stopForeground(false);
            NotificationManagerCompat managerCompat = NotificationManagerCompat.from(this);
            managerCompat.notify(1, builder.build());
            isServiceStarted = true;
            mMediaSessionCompat.setActive(true);
        } else {
            stopForeground(true);
            isServiceStarted = false;
        }


    }

    @Nullable
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        return new BrowserRoot("DrivePlayer", null);
    }

    /**
     * parentId is ignored, and the whole queue is returned as playable items; an empty or null
     * queue is rebuilt from local files first.
     */
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaItem>> result) {
        List<QueueItem> playlist = getPlaylist();

        if (playlist == null || playlist.size() == 0) {
            result.sendResult(initDefaultPlaylist());
        } else {
            result.sendResult(QueueItemHelper.toMediaItems(playlist));
        }

        // Unless playing, the service publishes PAUSED, which posts the notification when the
        // state changes.
        if (currentState != PlaybackStateCompat.STATE_PLAYING)
            setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
    }

    /**
     * Builds two parallel views of the local files with matching indexes: media items are returned
     * to the browser, and queue items replace the current playlist.
     */
    private List<MediaItem> initDefaultPlaylist() {

        List<MediaItem> mediaItems = new ArrayList<>();

        List<LocalFileModel> allFiles = FileService.getAllLocalFiles();
        int index = 0;
        for (LocalFileModel file : allFiles) {
            mediaItems.add(LocalFileModel.toMediaItem(file, index, this));
            index++;
        }

        setPlaylist(QueueItemHelper.fromLocalFileModels(allFiles, this));

        return mediaItems;
    }

    public int onStartCommand(Intent startIntent, int flag, int startId) {
        // Media button intents from the notification actions are handed to the session, which
        // dispatches them to mMediaSessionCallback.
        MediaButtonReceiver.handleIntent(mMediaSessionCompat, startIntent);
        return super.onStartCommand(startIntent, flag, startId);
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not call onCompletion
     * afterwards and the queue does not advance.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {

        setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
        System.err.println("onError: "  + what + " " + extra );
        return true;
    }

    private  MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();


            Log.i("MusicService", "onPlay");

            List<QueueItem> playlist = getPlaylist();

            // The player is resumed only when it exists and has been prepared since the last stop.
            // Otherwise the current index is reloaded, or index 0 is loaded if there is no current
            // file; an empty queue does nothing.
            if (player != null && currentState != PlaybackStateCompat.STATE_STOPPED && currentState != PlaybackStateCompat.STATE_NONE) {
                player.start();
                setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                setMediaSessionMetadata();
            } else {

                if (currentFile != null && playlist != null && playlist.size() > 0) {
                    mMediaSessionCompat.getController().getTransportControls().playFromMediaId(Integer.toString(currentIndex), null);

                } else {

                    if (playlist != null && playlist.size() > 0) {
                        mMediaSessionCompat.getController().getTransportControls().playFromMediaId("0", null);
                    }
                }
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            Log.i("MusicService", "onPause");
            timer.cancel();
            // The state is published before pausing, while isPlaying is still true, so the
            // reported position is where playback stopped.
            setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
            if (player != null)
                player.pause();
        }

        @Override
        public void onStop() {
            super.onStop();

            Log.i("MusicService", "onStop");

            timer.cancel();

            if (player != null) {
                player.stop();
            }

            // A stopped MediaPlayer must be prepared again, and STOPPED makes the next onPlay
            // reload through playFromMediaId instead of calling start.
            setMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED);
        }

        @Override
        public void onSeekTo(long pos) {
            super.onSeekTo(pos);
            Log.i("MusicService", "onSeekTo");
            if (player != null) {
                // The position is in milliseconds, cast to int; it reaches the session on the next
                // state publish.
                player.seekTo((int) pos);
            }
        }

        public void onSetRepeatMode(int repeatMode) {

            mMediaSessionCompat.setRepeatMode(repeatMode);

            // Only REPEAT_MODE_ONE changes player behaviour. At the end of the queue, skipping
            // wraps to index 0 in every repeat mode.
            if (player != null)
                player.setLooping(repeatMode == PlaybackStateCompat.REPEAT_MODE_ONE);
        }

        public void onSetShuffleMode(int shuffleMode) {
            mMediaSessionCompat.setShuffleMode(shuffleMode);
            Log.i("MusicService", "onSetShuffleMode " + shuffleMode);
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();

            timer.cancel();

            int newIndex = currentIndex + 1;
            // Records the index being left, so onSkipToPrevious can return to it in shuffle mode.
            previousIndex = currentIndex;

            int shuffleMode = mMediaSessionCompat.getController().getShuffleMode();

            Log.i("MusicService", "onSkipToNext shuffleMode " + shuffleMode);

            if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL) {
                // randInt includes both bounds, so with five tracks it returns 0 to 5; 5 is past
                // the end, and onPlayFromMediaId turns it into index 0.
                newIndex = randInt(0, getPlaylist().size());
            }

            Log.i("MusicService", "onSkipToNext " + newIndex);

            mMediaSessionCompat.getController().getTransportControls().playFromMediaId(Integer.toString(newIndex), null);
            setMediaPlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT);
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            Log.i("MusicService", "onSkipToPrevious");

            timer.cancel();

            int shuffleMode = mMediaSessionCompat.getController().getShuffleMode();

            int newIndex = currentIndex - 1;

            // Shuffle keeps one step of history: previous returns to the last index left, then
            // previousIndex becomes the current one.
            if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL)
                newIndex = previousIndex;
            previousIndex = currentIndex;

            // Without shuffle at index 0, -1 reaches the else branch of onPlayFromMediaId, which
            // publishes STATE_NONE.
            mMediaSessionCompat.getController().getTransportControls().playFromMediaId(Integer.toString(newIndex), null);
            setMediaPlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);

            // The media id is a decimal queue index; a non-numeric id throws
            // NumberFormatException.
            int newIndex = Integer.parseInt(mediaId);

            List<QueueItem> playlist = getPlaylist();
            if (playlist != null && newIndex >= 0 && newIndex < playlist.size()) {

                QueueItem newFile = playlist.get(newIndex);
                if (newFile != null) {
                    currentIndex = newIndex;

                    LocalFileModel fileModel = LocalFileModel.fromMediaDescription(newFile.getDescription());
                    // A local path from FileService takes precedence; the download URL is used
                    // only when the path is empty and the URL is not.
                    fileModel.path = FileService.getFilePath(fileModel);

                    if(fileModel.path == null && fileModel.downloadUrl == null)
                        return;

                    if(fileModel.path.equals("") && !fileModel.downloadUrl.equals(""))
                    {
                        getTokenAndPlay(fileModel);
                    }
                    else if(!fileModel.path.equals("")){
                        Uri mediaPath = Uri.parse(fileModel.path);
                        mMediaSessionCompat.getController().getTransportControls().playFromUri(mediaPath, extras);
                    }

                    // The current file, metadata and BUFFERING state are updated whichever branch
                    // ran; playback actually starts later in onPrepared.
                    currentFile = newFile;
                    setMediaSessionMetadata();
                    setMediaPlaybackState(PlaybackStateCompat.STATE_BUFFERING);
                }
            } else if (playlist != null && newIndex >= 0 && newIndex >= playlist.size()) {
                mMediaSessionCompat.getController().getTransportControls().playFromMediaId("0", null);
            } else {
                setMediaPlaybackState(PlaybackStateCompat.STATE_NONE);
            }
        }

        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {
            super.onPlayFromUri(uri, extras);

            // Every play request gets a fresh player; if setDataSource throws IOException, it is
            // retried once on another new player.
            initMediaPlayer();

            try {
                // The query may carry an access token, so it is left out of the log
                Log.i("MusicService", "set data source " + uri.buildUpon().clearQuery().build().toString());
                player.setDataSource(uri.toString());
            } catch (IOException e) {
                e.printStackTrace();
                initMediaPlayer();

                try {
                    player.setDataSource(uri.toString());
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

            }


            try {
                // Preparation finishes asynchronously in onPrepared or onError; a player in the
                // wrong state throws IllegalStateException, which is only logged.
                player.prepareAsync();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }


            mMediaSessionCompat.setActive(true);
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {

        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            super.onCommand(command, extras, cb);

            Log.i("MusicService", command);

            // Only setPlaylist is acted on; other commands are just logged.
            if ("setPlaylist".equals(command))
                setPlaylistFromCommand(extras, cb);
        }

    };

    /**
     * Both bounds are inclusive: nextInt(max - min + 1) + min, so (0, 5) uses nextInt(6) and (0,
     * 0) always gives 0.
     */
    public static int randInt(int min, int max) {

        Random rand = new Random();

        return rand.nextInt((max - min) + 1) + min;
    }

    /**
     * Last index left by a skip; only shuffle-mode previous reads it.
     */
    private int previousIndex = 0;
    public static final int SHUFFLE_MODE_ORDER = 0;
    public static final int SHUFFLE_MODE_RANDOM = 1;
    /**
     * Settings keys read in initMediaSession.
     */
    public static final String SHUFFLE_MODE_SETTING = "SHUFFLE_MODE";
    /**
     * Extras keys for the setPlaylist custom command.
     */
    public static final String PLAYLIST_CMD = "PLAYLIST";
    public static final String START_INDEX_CMD = "START_INDEX";
    public static final String REPEAT_MODE_SETTING  = "REPEAT_MODE";

}
