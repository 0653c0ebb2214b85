/*
 * Checks that QueueItemHelper turns playlist JSON text into session queue items and back. Each
 * LocalFileModel in the array becomes a queue item whose queue id and media id are its position,
 * and whose description converts back to an equal model through fromMediaDescription. toMediaItems
 * then gives a playable browse item with the same title, while text that is not a JSON array gives
 * an empty list.
 */
package com.lanrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.lanrebex.models.LocalFileModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QueueItemHelperTest {
    @Test
    public void playlistJsonBecomesQueueItemsWhoseDescriptionsGiveTheFilesBack() {
        LocalFileModel file = new LocalFileModel();
        file.fileHash = "hash.cp";
        file.fileSize = "42";
        file.title = "Song";
        file.modifiedDate = "2020-01-01T00:00:00.000Z";
        file.downloadUrl = "https://drive.example/song?e=download";
        file.mimeType = "audio/mpeg";
        file.path = "/sdcard/telralia/media/hash.cp";
        file.thumbnailLink = "https://drive.example/song.jpg";
        file.isSynced = true;
        file.isMedia = true;

        // An empty model comes first so the full one sits at index 1 and its ids are checked
        // against a non-zero position.
        List<MediaSessionCompat.QueueItem> queue = QueueItemHelper.fromJSONArrayString(
                "[" + new LocalFileModel() + "," + file + "]", RuntimeEnvironment.getApplication());

        assertEquals(1, queue.get(1).getQueueId());
        assertEquals("1", queue.get(1).getDescription().getMediaId());
        // Comparing toString output checks that every field survives the round trip, including
        // path, thumbnail and both flags.
        assertEquals(file.toString(), LocalFileModel.fromMediaDescription(queue.get(1).getDescription()).toString());
        MediaBrowserCompat.MediaItem item = QueueItemHelper.toMediaItems(queue).get(1);
        assertTrue(item.isPlayable());
        assertEquals("Song", item.getDescription().getTitle().toString());
        assertTrue(QueueItemHelper.fromJSONArrayString("not a list", RuntimeEnvironment.getApplication()).isEmpty());
    }
}
