/*
 * Builds notification builders for media playback, filling title, texts, large icon and intents
 * from the session's current metadata. Both builder methods first call initChannel, which creates
 * the low-importance channel on Android O and later. They then use the channel-aware Builder
 * constructor on O and later, and the legacy constructor below it. from returns null instead of
 * throwing when any lookup in its chain is null, such as a session with no metadata.
 */
package com.lanrebex;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

public class MediaStyleHelper {

    /**
     * Used as both the channel id and its user-visible name, and every builder made on O and later
     * is bound to it.
     */
    public final static String DEFAULT_CHANNEL = "com.telralia.MusicPlayer";

    public static NotificationCompat.Builder from(Context context, MediaSessionCompat mediaSession) {

        // Any NullPointerException in this block makes from return null, for example when
        // getMetadata returns null because nothing has been set, so callers must check the result.
        try {
            MediaControllerCompat controller = mediaSession.getController();
            MediaMetadataCompat mediaMetadata = controller.getMetadata();
            MediaDescriptionCompat description = mediaMetadata.getDescription();

            // The channel has to exist before a notification on it is posted, so from does not
            // depend on an earlier initChannel call.
            initChannel(context);

            NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new NotificationCompat.Builder(context, DEFAULT_CHANNEL);
            } else {
                builder = new NotificationCompat.Builder(context);
            }

            builder.setContentTitle(description.getTitle())
                    .setContentText(description.getSubtitle())
                    .setSubText(description.getDescription())
                    .setLargeIcon(description.getIconBitmap())
                    .setContentIntent(controller.getSessionActivity())
                    .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP))
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            return builder;

        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void initChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // If the system service is unavailable, no channel is created and nothing fails here.
            if (notificationManager != null) {
                // The channel is created only once, and later calls find it and do nothing.
                if (notificationManager.getNotificationChannel(DEFAULT_CHANNEL) == null) {
                    NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL, DEFAULT_CHANNEL, NotificationManager.IMPORTANCE_LOW);
                    notificationManager.createNotificationChannel(channel);
                }
            }
        }
    }

    /**
     * Returns a builder on the same channel with no content set, for callers that fill it in
     * themselves.
     */
    public static NotificationCompat.Builder blankNotification(Context context) {
        initChannel(context);
        NotificationCompat.Builder notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new NotificationCompat.Builder(context, DEFAULT_CHANNEL);
        } else {
            notification = new NotificationCompat.Builder(context);
        }
        return notification;
    }
}
