package com.lanrebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.telralia.musicplayer.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The start: does the phone's and a media client's part, and prints what the app does.
 * mvn -q test -Dtest=Launch -Dplaylist=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    private static final int TRACK_MS = 180000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName component = new ComponentName(app, MusicService.class);
    private MediaBrowserCompat browser;

    @Test
    public void start() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("Activity: " + activity.getLifecycle().getCurrentState());

        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
        connect(service.get());

        MediaControllerCompat controller = new MediaControllerCompat(app, browser.getSessionToken());
        Bundle extras = new Bundle();
        extras.putString(MusicService.PLAYLIST_CMD,
                new String(Files.readAllBytes(Paths.get(System.getProperty("playlist"))), StandardCharsets.UTF_8));
        extras.putString(MusicService.START_INDEX_CMD, "0");
        controller.sendCommand("setPlaylist", extras, null);
        idle();
        StringBuilder titles = new StringBuilder();
        for (MediaSessionCompat.QueueItem item : controller.getQueue()) {
            titles.append(titles.length() == 0 ? "" : ", ").append(item.getDescription().getTitle());
        }
        System.out.println("Queue: " + titles);
        for (int i = 0; i < 100 && !isPlaying(controller); i++) {
            Thread.sleep(20);
            idle();
        }
        printState(controller);
    }

    private void connect(MusicService service) {
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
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

    private static boolean isPlaying(MediaControllerCompat controller) {
        PlaybackStateCompat state = controller.getPlaybackState();
        return state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
    }

    private static void printState(MediaControllerCompat controller) throws IllegalAccessException {
        PlaybackStateCompat state = controller.getPlaybackState();
        MediaMetadataCompat metadata = controller.getMetadata();
        System.out.println("State: " + (state == null ? null : stateName(state.getState()))
                + ", title: " + (metadata == null ? null : metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)));
    }

    private static String stateName(int state) throws IllegalAccessException {
        for (java.lang.reflect.Field field : PlaybackStateCompat.class.getFields()) {
            if (field.getName().startsWith("STATE_") && field.getInt(null) == state) {
                return field.getName();
            }
        }
        return Integer.toString(state);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
