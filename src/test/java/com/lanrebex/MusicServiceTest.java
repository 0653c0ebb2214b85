package com.lanrebex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.lanrebex.services.FileService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    private MediaControllerCompat controller;

    @Before
    public void setUp() {
        FileService.rootFolderPath = null;
        FileService.mediaFolderPath = null;
        FileService.fileMappingPath = null;
        FileService.files = null;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private MusicService start() throws Exception {
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        controller = new MediaControllerCompat(RuntimeEnvironment.getApplication(), service.getSessionToken());
        return service;
    }

    /** A downloaded file: a file of the given bytes, named by a playlist item in LocalFileModel's keys. */
    static String localItem(String title, byte[] bytes) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), title + ".mp3");
        Files.write(file.toPath(), bytes);
        return "{\"fileHash\": \"\", \"fileSize\": \"" + bytes.length + "\", \"title\": \"" + title
                + "\", \"modifiedDate\": \"\", \"downloadUrl\": \"\", \"mimeType\": \"audio/mpeg\", \"path\": \""
                + file.getPath() + "\", \"thumbnailLink\": \"\", \"id\": \"\", \"isFolder\": false, \"isSynced\": false, \"isMedia\": true}";
    }

    private void setPlaylist(String... items) {
        Bundle extras = new Bundle();
        extras.putString(MusicService.PLAYLIST_CMD, "[" + String.join(",", items) + "]");
        extras.putString(MusicService.START_INDEX_CMD, "0");
        controller.sendCommand("setPlaylist", extras, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsWithAnEmptyLibraryThenSetPlaylistSetsTheQueueAndPlaysTheStartItem() throws Exception {
        start();
        assertEquals(0, controller.getQueue().size());

        setPlaylist(localItem("One", new byte[] {1, 2, 3}), localItem("Two", new byte[] {4, 5}));

        assertEquals(2, controller.getQueue().size());
        assertEquals("Two", controller.getQueue().get(1).getDescription().getTitle().toString());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        assertEquals("One", controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE));
        assertEquals(DataSource.toDataSource(new File(RuntimeEnvironment.getApplication().getCacheDir(), "One.mp3").getPath()),
                shadowOf(MusicService.currentPlayer).getDataSource());
    }
}
