/*
 * Converts playlists between the forms MusicService uses: a JSON array string or a LocalFileModel
 * list becomes session queue items whose ids are their positions, and queue items become playable
 * browser items.
 */
package com.lanrebex;

import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.lanrebex.models.LocalFileModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueueItemHelper {


    /**
     * Parsing stops at the first malformed entry and the error is printed, never thrown; items
     * before it are kept, so a bad fourth object yields three items.
     */
    public static List<MediaSessionCompat.QueueItem> fromJSONArrayString(String jsonString, Context context) {
        List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();

        try {
            JSONArray array = new JSONArray(jsonString);

            for (int i = 0; i < array.length(); i++) {
                JSONObject itemJSON = array.getJSONObject(i);
                LocalFileModel file = new LocalFileModel().fromJSONObject(itemJSON);

                MediaSessionCompat.QueueItem qi = LocalFileModel.toQueueItem(file, i, context);
                queue.add(qi);
            }
        } catch (JSONException e) {
            System.err.println(e.toString());
        }

        return queue;
    }

    /**
     * Ids run from 0 in list order, matching the index-as-media-id scheme used for playback.
     */
    public static List<MediaSessionCompat.QueueItem> fromLocalFileModels(List<LocalFileModel> files, Context context) {
        List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();

        int i = 0;

        for (LocalFileModel file : files) {
            MediaSessionCompat.QueueItem qi = LocalFileModel.toQueueItem(file, i, context);
            queue.add(qi);
            i++;
        }

        return queue;
    }

    /**
     * Only each description carries over, without queue ids, and every item is marked playable
     * rather than browsable.
     */
    public static List<MediaBrowserCompat.MediaItem> toMediaItems(List<MediaSessionCompat.QueueItem> queueItems)
    {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        for (MediaSessionCompat.QueueItem qi : queueItems) {
            mediaItems.add(new MediaBrowserCompat.MediaItem(qi.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }

        return mediaItems;
    }
}
