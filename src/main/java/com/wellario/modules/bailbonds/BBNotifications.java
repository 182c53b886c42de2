/*
 * Posts an error notification whose text is the bail_bonds_play_services_error string filled with
 * the given error code, under the app name as title.
 */
package com.wellario.modules.bailbonds;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.wellario.seattleclouds.R;

public class BBNotifications {
    /**
     * The id is fixed, so each new error notification replaces the previous one instead of
     * stacking up.
     */
    private static final int PLAY_SERVICES_ERROR_NOTIFICATION_ID = 1;

    public static void sendPlayServicesErrorNotification(int errorCode, Context context) {
        // Auto-cancel dismisses the notification when it is tapped; no content intent is set, so
        // the tap opens nothing.
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.bail_bonds_play_services_error, errorCode))
                .setAutoCancel(true)
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(PLAY_SERVICES_ERROR_NOTIFICATION_ID, notification);
    }
}
