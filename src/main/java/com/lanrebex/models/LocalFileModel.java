/*
 * Represents one file record as public string and flag fields, and converts it to and from JSON
 * and to and from Android media-browser descriptions. The JSON methods use the same twelve key
 * names in both directions, so toJSONObject output can be read back by fromJSONObject. The media
 * helpers build one MediaDescriptionCompat and wrap it as a browsable item or a queue item. Fields
 * that the description has no slot for travel in an extras Bundle under the same key names, and
 * fromMediaDescription reads them back from there.
 */
package com.lanrebex.models;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalFileModel
{
    /**
     * String fields start as empty strings rather than null, so callers can test them with
     * equals("") without a null guard.
     */
    public String fileHash = "";
    public String fileSize = "";
    public String title = "";
    public String modifiedDate = "";
    public String downloadUrl = "";
    public String mimeType = "";
    public String path = "";
    public String thumbnailLink = "";
    public boolean isSynced = false;
    public boolean isFolder = false;
    public boolean isMedia = false;
    public String id = "";

    static public final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    @Override
    public String toString()
    {
        // Delegates to toJSONObject, so the text always carries all twelve keys.
        return toJSONObject().toString();
    }

    public LocalFileModel()
    {

    }

    /**
     * Malformed text is printed to stderr and leaves this instance unchanged; this is returned
     * either way.
     */
    public LocalFileModel fromJSONObject(String text)
    {
        try
        {
            JSONObject json = new JSONObject(text);
            fromJSONObject(json);
        } catch (JSONException e)
        {
            System.err.println(e);
        }
        return this;
    }

    /**
     * Keys are read in a fixed order, and the first missing or mistyped key throws and stops the
     * loop. For example, JSON without "path" updates fileHash through mimeType but leaves path,
     * thumbnailLink, id and the three flags at their previous values. Returning this allows
     * chaining, as in new LocalFileModel().fromJSONObject(json).
     */
    public LocalFileModel fromJSONObject(JSONObject json)
    {
        try
        {
            this.fileHash = json.getString("fileHash");
            this.fileSize = json.getString("fileSize");
            this.title = json.getString("title");
            this.modifiedDate = json.getString("modifiedDate");
            this.downloadUrl = json.getString("downloadUrl");
            this.mimeType = json.getString("mimeType");
            this.path = json.getString("path");
            this.thumbnailLink = json.getString("thumbnailLink");
            this.id = json.getString("id");
            this.isFolder = json.getBoolean("isFolder");
            this.isSynced = json.getBoolean("isSynced");
            this.isMedia = json.getBoolean("isMedia");
        } catch (JSONException e)
        {
            System.err.println(e);
        }
        return this;
    }

    /**
     * Builds a new JSONObject on each call; a JSONException is printed and the partly filled
     * object is returned.
     */
    public JSONObject toJSONObject()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("fileHash", fileHash);
            json.put("fileSize", fileSize);
            json.put("title", title);
            json.put("modifiedDate", modifiedDate);
            json.put("downloadUrl", downloadUrl);
            json.put("mimeType", mimeType);
            json.put("path", path);
            json.put("thumbnailLink", thumbnailLink);
            json.put("id", id);
            json.put("isFolder", isFolder);
            json.put("isSynced", isSynced);
            json.put("isMedia", isMedia);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * The media id is the list position as a string, not the id field, so it identifies the file
     * only within the list it was built from. The default thumbnail path under the app data
     * directory is used only when thumbnailLink is null; an empty string is parsed as it is.
     */
    static public MediaDescriptionCompat.Builder toMediaDescriptionCompatBuilder(LocalFileModel fileModel,
                                                                                  int position,
                                                                                  Context context)
    {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        builder.setTitle(fileModel.title);
        builder.setMediaId(Integer.toString(position));
        builder.setMediaUri(Uri.parse(fileModel.downloadUrl));

        Uri uriThumbnail;
        if (fileModel.thumbnailLink != null)
        {
            uriThumbnail = Uri.parse(fileModel.thumbnailLink);
        } else
        {
            uriThumbnail = Uri.parse(
                    context.getApplicationInfo().dataDir + "/images/default-thumbnail.jpg");
        }
        builder.setIconUri(uriThumbnail);

        // Carries the fields that have no slot in the description, under the same key names the
        // JSON form uses; id is not included.
        Bundle extras = new Bundle();
        extras.putString("mimeType", fileModel.mimeType);
        extras.putString("modifiedDate", fileModel.modifiedDate);
        extras.putString("path", fileModel.path);
        extras.putString("fileSize", fileModel.fileSize);
        extras.putString("fileHash", fileModel.fileHash);
        extras.putBoolean("isSynced", fileModel.isSynced);
        extras.putBoolean("isMedia", fileModel.isMedia);
        extras.putBoolean("isFolder", fileModel.isFolder);
        builder.setExtras(extras);

        return builder;
    }

    /**
     * Every item gets FLAG_PLAYABLE, whatever isFolder says.
     */
    static public MediaBrowserCompat.MediaItem toMediaItem(LocalFileModel fileModel,
                                                           int position,
                                                           Context context)
    {
        MediaDescriptionCompat mediaDescriptionCompat = toMediaDescriptionCompatBuilder(fileModel,
                position, context).build();
        return new MediaBrowserCompat.MediaItem(mediaDescriptionCompat,
                MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * The queue id equals the position, so it matches the media id set by
     * toMediaDescriptionCompatBuilder.
     */
    static public MediaSessionCompat.QueueItem toQueueItem(LocalFileModel fileModel,
                                                           int position,
                                                           Context context)
    {
        MediaDescriptionCompat mediaDescriptionCompat = toMediaDescriptionCompatBuilder(fileModel,
                position, context).build();
        return new MediaSessionCompat.QueueItem(mediaDescriptionCompat, position);
    }

    /**
     * Reverses toMediaDescriptionCompatBuilder: title, media URI and icon URI come from the
     * description and the rest from its extras. The id field stays "". A string key absent from
     * the extras comes back as null, and an absent boolean comes back as false.
     */
    static public LocalFileModel fromMediaDescription(MediaDescriptionCompat mediaDescription)
    {
        LocalFileModel fileModel = new LocalFileModel();
        Bundle extras = mediaDescription.getExtras();

        fileModel.title = mediaDescription.getTitle().toString();
        fileModel.downloadUrl = mediaDescription.getMediaUri().toString();
        fileModel.thumbnailLink = mediaDescription.getIconUri().toString();
        fileModel.mimeType = extras.getString("mimeType");
        fileModel.modifiedDate = extras.getString("modifiedDate");
        fileModel.path = extras.getString("path");
        fileModel.fileSize = extras.getString("fileSize");
        fileModel.fileHash = extras.getString("fileHash");
        fileModel.isSynced = extras.getBoolean("isSynced");
        fileModel.isMedia = extras.getBoolean("isMedia");
        fileModel.isFolder = extras.getBoolean("isFolder");

        return fileModel;
    }

    /**
     * Checks mimeType, not the isMedia field. A type containing "audio" or "video" anywhere
     * returns true: "audio/mpeg" is true and "application/pdf" is false. A null model or an empty
     * type returns false.
     */
    static public boolean isMedia(LocalFileModel fileModel)
    {
        boolean result = false;
        if (fileModel != null && !fileModel.mimeType.equals(""))
        {
            if (fileModel.mimeType.contains("audio") || fileModel.mimeType.contains("video"))
            {
                return true;
            }
        }
        return result;
    }
}
