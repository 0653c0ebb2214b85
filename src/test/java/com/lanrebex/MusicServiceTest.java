/*
 * Exercises MusicService under Robolectric through a MediaControllerCompat built on its session
 * token. Tests feed it playlists with the setPlaylist command and drive it with transport
 * controls, media button intents and the main looper clock. They then check the published state,
 * queue, metadata, the shadow player's data source and the notification. Before each test the
 * static FileService library state is cleared and every source reports a 60000 ms duration with no
 * preparation delay, so idleFor(60000) plays one track to its end. start must run before any
 * controller call; resetLibrary and localItem serve other tests too.
 */
package com.lanrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.lanrebex.models.LocalFileModel;

import com.lanrebex.services.DriveService;
import com.lanrebex.services.FileService;
import com.lanrebex.services.SettingsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can deliver intents to the running service through startCommand.
     */
    private ServiceController<MusicService> phone;
    private MediaControllerCompat controller;

    /** The library's paths and mapping are static: each test starts on its own external storage. */
    public static void resetLibrary() {
        // FileService keeps these in statics that outlive a test; nulling files also makes the
        // next lookup read files.json again.
        FileService.rootFolderPath = null;
        FileService.mediaFolderPath = null;
        FileService.fileMappingPath = null;
        FileService.files = null;
    }

    @Before
    public void setUp() {
        resetLibrary();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private MusicService start() throws Exception {
        phone = Robolectric.buildService(MusicService.class).create();
        // The controller talks to the session directly, with no browser connection, so start must
        // precede setPlaylist and activeItem.
        controller = new MediaControllerCompat(app, phone.get().getSessionToken());
        return phone.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long activeItem() {
        // Queue ids follow playlist positions, as QueueItemHelperTest shows, so 1 means the second
        // item.
        return controller.getPlaybackState().getActiveQueueItemId();
    }

    /** A downloaded file: a file of the given bytes, named by a playlist item in LocalFileModel's keys. */
    static String localItem(String title, byte[] bytes) throws Exception {
        // Writes title.mp3 into the cache directory, replacing any earlier file of that title, and
        // records its byte count as fileSize so the size matches the file on disk.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), title + ".mp3");
        Files.write(file.toPath(), bytes);
        LocalFileModel item = new LocalFileModel();
        item.title = title;
        item.fileSize = Integer.toString(bytes.length);
        item.mimeType = "audio/mpeg";
        item.path = file.getPath();
        item.isMedia = true;
        // toString gives the JSON object text that setPlaylist joins into an array.
        return item.toString();
    }

    private void setPlaylist(String... items) {
        Bundle extras = new Bundle();
        // Two items give text like [{...},{...}]; the start index "0" picks the first.
        extras.putString(MusicService.PLAYLIST_CMD, "[" + String.join(",", items) + "]");
        extras.putString(MusicService.START_INDEX_CMD, "0");
        controller.sendCommand("setPlaylist", extras, null);
        // The command runs on the main looper, so idle completes it before the queue is checked.
        idle();
    }

    @Test
    public void startsWithAnEmptyLibraryThenSetPlaylistSetsTheQueueAndPlaysTheStartItem() throws Exception {
        start();
        assertEquals(0, controller.getQueue().size());
        controller.getTransportControls().pause(); // nothing has played yet
        idle();
        // Pausing before any playlist still publishes STATE_PAUSED.
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());

        setPlaylist(localItem("One", new byte[] {1, 2, 3}), localItem("Two", new byte[] {4, 5}));

        assertEquals(2, controller.getQueue().size());
        assertEquals("Two", controller.getQueue().get(1).getDescription().getTitle().toString());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        assertEquals("One", controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE));
        // Compared as a DataSource built from the same path, the form in which the shadow player
        // records it.
        assertEquals(DataSource.toDataSource(new File(RuntimeEnvironment.getApplication().getCacheDir(), "One.mp3").getPath()),
                shadowOf(MusicService.currentPlayer).getDataSource());
    }

    @Test
    public void driveItemStreamsWithTheAccountsTokenAndAutoSyncDownloadsItIntoTheLibrary() throws Exception {
        SettingsService settings = new SettingsService(app);
        settings.setString(DriveService.PREF_ACCOUNT_NAME, "listener@example.com");
        settings.setBoolean(DriveService.IS_AUTO_SYNC, true);
        start();
        String url = "https://drive.example/download/song-id?e=download";
        LocalFileModel song = new LocalFileModel();
        song.title = "Song";
        song.fileSize = "3";
        // The item has a download URL and no path, so it can only be streamed.
        song.downloadUrl = url;

        setPlaylist(song.toString());
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        // Waits up to 100 rounds of 20 ms until a download request exists and playback has begun,
        // idling the main looper each round.
        for (int i = 0; i < 100 && (downloads.getRequestCount() == 0 || controller.getPlaybackState().getState()
                != PlaybackStateCompat.STATE_PLAYING); i++) {
            Thread.sleep(20); // the token is asked for on a thread of its own
            idle();
        }

        // The URL already has a query, so "&alt=media&access_token=" and the account's token are
        // appended; the same URL is both played and downloaded.
        String streamed = url + "&alt=media&access_token=" + DriveService.getToken(app);
        assertEquals(DataSource.toDataSource(streamed), shadowOf(MusicService.currentPlayer).getDataSource());
        ShadowDownloadManager.ShadowRequest download = shadowOf(downloads.getRequest(0));
        assertEquals(streamed, download.getUri().toString());
        // The download lands in the media folder under md5Encode of the title, not under the title
        // itself.
        assertEquals(new File(FileService.getMediaFolder(), FileService.md5Encode("Song")).getPath(), download.getDestination().getPath());
        // The library records the item by title with its original URL, without the token.
        assertEquals(url, FileService.getFileByTitle("Song").downloadUrl);
    }

    @Test
    public void startLoadsTheDownloadedFilesOfFilesJsonAsQueueAndBrowseChildren() throws Exception {
        LocalFileModel file = new LocalFileModel().fromJSONObject(localItem("Kept", new byte[] {7, 7, 7}));
        FileService.init();
        FileService.saveFile(file);
        // Drops the cached list so the service has to read the saved file from files.json.
        FileService.files = null;

        MusicService service = start();
        ComponentName component = new ComponentName(app, MusicService.class);
        // Registers this instance's binder so the browser's connect reaches it rather than a new
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // No setPlaylist is sent, so the queue played here comes from the library loaded at start.
        controller.getTransportControls().play();
        idle();
        List<String> children = new ArrayList<>();
        browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) {
                for (MediaBrowserCompat.MediaItem item : items) {
                    children.add(item.getDescription().getTitle().toString());
                }
            }
        });
        idle();

        assertEquals(Collections.singletonList("Kept"), children);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        assertEquals("Kept", controller.getQueue().get(0).getDescription().getTitle().toString());
        assertEquals("Kept", controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE));
    }

    @Test
    public void pausePlayStopAndSeekPublishTheirStatesWithTheNotificationInTheForegroundWhilePlaying() throws Exception {
        MusicService service = start();
        setPlaylist(localItem("One", new byte[] {1}));
        ShadowService shadowService = shadowOf(service);
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // Starting a playlist puts the service in the foreground with a notification titled after
        // the item.
        assertFalse(shadowService.isForegroundStopped());
        assertEquals("One", shadowService.getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        controller.getTransportControls().pause();
        idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());
        // Pausing leaves the foreground, while notification id 1 stays posted with three actions.
        assertTrue(shadowService.isForegroundStopped());
        assertEquals(3, notifications.getNotification(1).actions.length);

        controller.getTransportControls().play();
        idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        assertFalse(shadowService.isForegroundStopped());

        controller.getTransportControls().seekTo(1000);
        idle();
        // Polls up to 40 times, 50 ms apart, about 2 seconds, since the new position appears only
        // with a later publication.
        for (int i = 0; i < 40 && controller.getPlaybackState().getPosition() != 1000; i++) {
            Thread.sleep(50); // the playing state is published again once a second
        }
        assertEquals(1000, controller.getPlaybackState().getPosition());

        controller.getTransportControls().stop();
        idle();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, controller.getPlaybackState().getState());
        // Stop halts the shadow player and removes the foreground notification.
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(MusicService.currentPlayer).getState());
        assertNull(shadowService.getLastForegroundNotification());
    }

    @Test
    public void endOfTrackPlaysTheNextAndNextAfterTheLastPlaysTheFirstPreviousGoesBackAlsoInShuffleRepeatOneLoops() throws Exception {
        start();
        setPlaylist(localItem("One", new byte[] {1}), localItem("Two", new byte[] {2}));

        // 60000 ms is the duration every source reports, so this plays One to its end and the
        // service moves on to item 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        assertEquals(1, activeItem());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());

        controller.getTransportControls().setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_ALL);
        controller.getTransportControls().skipToNext();
        idle();
        controller.getTransportControls().skipToPrevious();
        idle();
        // With two items, previous after a shuffled next comes back to item 1.
        assertEquals(1, activeItem());
        controller.getTransportControls().setShuffleMode(PlaybackStateCompat.SHUFFLE_MODE_NONE);

        controller.getTransportControls().skipToPrevious();
        idle();
        assertEquals(0, activeItem());

        controller.getTransportControls().skipToNext();
        idle();
        // From item 0 the first next goes to 1 and the second wraps to 0.
        controller.getTransportControls().skipToNext();
        idle();
        assertEquals(0, activeItem());
        assertEquals("One", controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE));

        controller.getTransportControls().setRepeatMode(PlaybackStateCompat.REPEAT_MODE_ONE);
        idle();
        // Repeat one shows up as a looping player.
        assertTrue(MusicService.currentPlayer.isLooping());
    }

    @Test
    public void shuffleAndRepeatModesStoredInPrefsAreTheSessionsAtStart() throws Exception {
        // Written before start so creating the service reads them; stored as floats, 1 maps to
        // SHUFFLE_MODE_ALL and 2 to REPEAT_MODE_ALL, and commit writes synchronously.
        app.getSharedPreferences("prefs.db", Context.MODE_PRIVATE).edit()
                .putFloat(MusicService.SHUFFLE_MODE_SETTING, 1).putFloat(MusicService.REPEAT_MODE_SETTING, 2).commit();

        start();

        assertEquals(PlaybackStateCompat.SHUFFLE_MODE_ALL, controller.getShuffleMode());
        assertEquals(PlaybackStateCompat.REPEAT_MODE_ALL, controller.getRepeatMode());
    }

    @Test
    public void mediaPauseButtonReachingOnStartCommandPauses() throws Exception {
        start();
        setPlaylist(localItem("One", new byte[] {1}));

        phone.withIntent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE))).startCommand(0, 1);
        idle();

        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());
        assertFalse(MusicService.currentPlayer.isPlaying());
    }

    @Test
    public void formatTimeGivesHoursMinutesSeconds() {
        // 65000 ms is 1 minute 5 seconds and 36000000 ms is 10 hours; a negative time gives the
        // shorter "00:00" form.
        assertEquals("00:01:05", MusicService.formatTime(65000));
        assertEquals("10:00:00", MusicService.formatTime(36000000));
        assertEquals("00:00", MusicService.formatTime(-1));
    }
}
