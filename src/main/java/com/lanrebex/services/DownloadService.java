/*
 * Queues one file download with the Android DownloadManager, which runs it in the background and
 * shows a system notification.
 */
package com.lanrebex.services;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

public class DownloadService
{
    /**
     * Does nothing when context is null. Only spaces in url are encoded, as %20; other characters
     * pass through unchanged.
     */
    public static void downloadFile(String url,
                                           String downloadFolder,
                                           String localFileName,
                                           String title,
                                           Context context)
    {
        if (context != null)
        {
            DownloadManager.Request downloadRequest = new DownloadManager.Request(Uri.parse(
                    url.replaceAll(" ", "%20")));
            String notificationDescription = "Clouds Player";
            downloadRequest.setDescription(notificationDescription);
            downloadRequest.setTitle(title);
            downloadRequest.setDestinationUri(Uri.parse("file://" + downloadFolder + "/" + localFileName));
            DownloadManager manager =
                    (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // The download id returned by enqueue is not kept.
            manager.enqueue(downloadRequest);
        }
    }

}
