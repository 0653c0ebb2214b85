/*
 * Runs the app under Robolectric as a scripted session and prints what it observes. It builds the
 * activity, then reads a playlist from a JSON file or lists a folder served by DriveServer. It
 * starts MusicService, connects a media browser, builds a controller from the browser's session
 * token and sends the playlist with the setPlaylist command. Each control from the controls
 * property is then applied, settled and followed by a printed state line; the notification and
 * foreground status come last. The delivered set persists across settle calls and restarts, so
 * each enqueued download is fetched once.
 */
package com.lanrebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.lanrebex.models.DriveOptions;
import com.lanrebex.models.LocalFileModel;
import com.lanrebex.services.DriveService;
import com.lanrebex.services.DriveServiceTest;
import com.lanrebex.services.SettingsService;
import com.lanrebex.stubs.DriveServer;
import com.telralia.musicplayer.Activity;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The start: does the phone's and a media client's part, and prints what the app does.
 * mvn -q test -Dtest=Launch -Dplaylist=FILE [-Dcontrols=play,pause,seek:MS,next,previous,end,shuffle:N,repeat:N,button:KEY,stop,restart]
 * or, with the files of a folder served as the user's Drive:
 * mvn -q test -Dtest=Launch -Ddrive=FOLDER -Daccount=NAME [-DautoSync=true] [-Dquery=Q] [-DmaxResults=N] [-Dcontrols=...]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * Duration in milliseconds that every media source reports; the end control subtracts the
     * current position from it.
     */
    private static final int TRACK_MS = 180000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName component = new ComponentName(app, MusicService.class);
    /**
     * Ids of download requests already copied; HashSet.add returns false for a repeated id, so the
     * many deliverDownloads calls fetch each request once.
     */
    private final Set<Long> delivered = new HashSet<>();
    /**
     * Replaced by each connect; controllers are built from its session token, so it must be
     * connected first.
     */
    private MediaBrowserCompat browser;

    @Test
    public void start() throws Exception {
        // Set before any player exists, so every data source, a local path or a stream URL alike,
        // prepares with a 180000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("Activity: " + activity.getLifecycle().getCurrentState());
        // A drive property takes precedence; without it the playlist property must name a file of
        // JSON text, read as UTF-8.
        String playlist = System.getProperty("drive") == null
                ? new String(Files.readAllBytes(Paths.get(System.getProperty("playlist"))), StandardCharsets.UTF_8)
                : listDrive(new DriveServer(new File(System.getProperty("drive"))));

        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
        connect(service.get());

        MediaControllerCompat controller = new MediaControllerCompat(app, browser.getSessionToken());
        Bundle extras = new Bundle();
        extras.putString(MusicService.PLAYLIST_CMD, playlist);
        // The start index is passed as text; "0" starts playback at the first queue item.
        extras.putString(MusicService.START_INDEX_CMD, "0");
        controller.sendCommand("setPlaylist", extras, null);
        idle();
        StringBuilder titles = new StringBuilder();
        for (MediaSessionCompat.QueueItem item : controller.getQueue()) {
            titles.append(titles.length() == 0 ? "" : ", ").append(item.getDescription().getTitle());
        }
        System.out.println("Queue: " + titles);
        // Settling before printing lets a Drive item that is still buffering get its token, its
        // stream and its download.
        settle(controller);
        printState(controller);

        String controls = System.getProperty("controls", "");
        // An empty property gives no controls; otherwise each comma-separated control is a name,
        // optionally followed by ":" and one argument, as in seek:30000.
        for (String control : controls.isEmpty() ? new String[0] : controls.split(",")) {
            String[] parts = control.split(":");
            MediaControllerCompat.TransportControls transport = controller.getTransportControls();
            switch (parts[0]) {
                case "play": transport.play(); break;
                case "pause": transport.pause(); break;
                case "stop": transport.stop(); break;
                case "seek":
                    transport.seekTo(Long.parseLong(parts[1]));
                    idle();
                    Thread.sleep(1100); // the service publishes the position of a playing item once a second
                    break;
                case "next": transport.skipToNext(); break;
                case "previous": transport.skipToPrevious(); break;
                // N is a PlaybackStateCompat mode value, so shuffle:1 is SHUFFLE_MODE_ALL and
                // repeat:1 is REPEAT_MODE_ONE.
                case "shuffle": transport.setShuffleMode(Integer.parseInt(parts[1])); break;
                case "repeat": transport.setRepeatMode(Integer.parseInt(parts[1])); break;
                case "end":
                    // Moves the main looper clock by the time left in the track, e.g. 180000 -
                    // 30000 = 150000 ms at position 30000, so the shadow player reaches
                    // completion.
                    MediaPlayer player = MusicService.currentPlayer;
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(player.getDuration() - player.getCurrentPosition()));
                    break;
                case "button":
                    // KEY is the key code's name without its prefix, so button:MEDIA_PAUSE sends
                    // KEYCODE_MEDIA_PAUSE as a media button intent through onStartCommand.
                    KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.keyCodeFromString("KEYCODE_" + parts[1]));
                    service.withIntent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key)).startCommand(0, 1);
                    break;
                case "restart":
                    // Pending downloads are copied before the old instance is destroyed, so the
                    // new one starts with their files on disk.
                    deliverDownloads();
                    browser.disconnect();
                    service.destroy();
                    service = Robolectric.buildService(MusicService.class).create();
                    connect(service.get());
                    // The old controller held the destroyed session's token.
                    controller = new MediaControllerCompat(app, browser.getSessionToken());
                    break;
                default:
                    throw new IllegalArgumentException("Unknown control " + control);
            }
            settle(controller);
            System.out.print(control + " -> ");
            printState(controller);
        }

        // Only a notification posted under id 1 is printed, with its title and its action titles
        // in order.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        if (notification != null) {
            StringBuilder actions = new StringBuilder();
            for (Notification.Action action : notification.actions) {
                actions.append(actions.length() == 0 ? "" : ", ").append(action.title);
            }
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " [" + actions + "]");
        }
        // After a restart this is the newest instance; foreground is true only with a last
        // foreground notification and no stop since.
        ShadowService phone = shadowOf(service.get());
        System.out.println("Foreground: " + (phone.getLastForegroundNotification() != null && !phone.isForegroundStopped()));
    }

    /** The script layer's part: stores the account and auto-sync, lists the Drive files and makes them a playlist. */
    private String listDrive(DriveServer drive) throws Exception {
        // Sets the stub's address as drive.rootUrl before any listing, as DriveServiceTest's setup
        // does.
        System.setProperty("drive.rootUrl", drive.rootUrl());
        SettingsService settings = new SettingsService(app);
        // Without an account property an empty name is stored, for which DriveServiceTest shows
        // getToken gives null.
        settings.setString(DriveService.PREF_ACCOUNT_NAME, System.getProperty("account", ""));
        // Boolean.getBoolean is true only when the autoSync property equals "true", ignoring case.
        settings.setBoolean(DriveService.IS_AUTO_SYNC, Boolean.getBoolean("autoSync"));

        DriveOptions options = new DriveOptions();
        options.query = System.getProperty("query", "mimeType contains 'audio'");
        options.maxResult = Integer.getInteger("maxResults", 0);
        // Blocks for the listing callback for at most 30 seconds; a failed listing gives null.
        String json = DriveServiceTest.getFiles(options);
        System.out.println("Drive files: " + json);

        JSONArray playlist = new JSONArray();
        // A null result or a missing items array leaves the playlist empty; optJSONArray gives
        // null for the latter, which the loop condition checks.
        JSONArray items = json == null ? new JSONArray() : new JSONObject(json).optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            LocalFileModel file = new LocalFileModel();
            file.id = item.optString("id");
            file.title = item.optString("title");
            file.fileSize = item.optString("fileSize");
            file.mimeType = item.optString("mimeType");
            file.modifiedDate = item.optString("modifiedDate");
            file.downloadUrl = item.optString("downloadUrl");
            file.thumbnailLink = item.optString("thumbnailLink");
            file.isMedia = LocalFileModel.isMedia(file);
            playlist.put(file.toJSONObject());
        }
        return playlist.toString();
    }

    /** The phone's DownloadManager: fetches each request that the app enqueued into its destination. */
    private void deliverDownloads() throws IOException {
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        // Ids run from 0 up to the request count; an id with no request gives null and is skipped.
        for (long id = 0; id < downloads.getRequestCount(); id++) {
            DownloadManager.Request request = downloads.getRequest(id);
            if (request != null && delivered.add(id)) {
                ShadowDownloadManager.ShadowRequest download = shadowOf(request);
                // The request's URI, for a Drive item the stream URL with its token, is read
                // directly and copied over any file at the destination.
                try (InputStream in = new URL(download.getUri().toString()).openStream()) {
                    Files.copy(in, Paths.get(download.getDestination().getPath()), StandardCopyOption.REPLACE_EXISTING);
                }
                System.out.println("Downloaded: " + download.getTitle() + " -> " + download.getDestination().getPath());
            }
        }
    }

    /**
     * Robolectric does not bind services itself, so this instance's binder from onBind is
     * registered for the component before the browser connects.
     */
    private void connect(MusicService service) {
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // Connection completes on the main looper, and getRoot is valid only once connected.
        idle();
        System.out.println("Browse root: " + browser.getRoot());
        browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                StringBuilder titles = new StringBuilder();
                for (MediaBrowserCompat.MediaItem child : children) {
                    titles.append(titles.length() == 0 ? "" : ", ").append(child.getDescription().getTitle());
                }
                System.out.println("Children: [" + titles + "]");
            }
        });
        idle();
    }

    /** Lets the service finish what a control started: a Drive item gets its token on a thread of its own. */
    private void settle(MediaControllerCompat controller) throws Exception {
        idle();
        // Polls up to 100 times, 20 ms apart, while the state is STATE_BUFFERING; a null or other
        // state ends the wait at once.
        for (int i = 0; i < 100 && controller.getPlaybackState() != null
                && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_BUFFERING; i++) {
            Thread.sleep(20);
            idle();
        }
        deliverDownloads();
    }

    private static void printState(MediaControllerCompat controller) throws IllegalAccessException {
        PlaybackStateCompat state = controller.getPlaybackState();
        MediaMetadataCompat metadata = controller.getMetadata();
        // An absent state or metadata prints as "null"; otherwise a line reads like "State:
        // STATE_PLAYING at 0, item 0, title: One, shuffle 0, repeat 0".
        System.out.println("State: " + (state == null ? null : stateName(state.getState()) + " at " + state.getPosition()
                + ", item " + state.getActiveQueueItemId())
                + ", title: " + (metadata == null ? null : metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE))
                + ", shuffle " + controller.getShuffleMode() + ", repeat " + controller.getRepeatMode());
    }

    private static String stateName(int state) throws IllegalAccessException {
        // Finds the public PlaybackStateCompat constant with the STATE_ prefix and this value,
        // e.g. 3 gives STATE_PLAYING; an unmatched number is returned as digits.
        for (java.lang.reflect.Field field : PlaybackStateCompat.class.getFields()) {
            if (field.getName().startsWith("STATE_") && field.getInt(null) == state) {
                return field.getName();
            }
        }
        return Integer.toString(state);
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving its clock; time passes only
        // through idleFor, as in the end control.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
