/*
 * Carries a vacant-duty notification's title, text, channel id and tap intent from the helper that
 * builds them to processRemoteNotification, which reads these package-private fields directly.
 */
package de.elritra.timeoffice;

import android.content.Intent;

public class PushNotificationInfo {
    String title;
    String message;
    String channelId;
    Intent notificationIntent;

    public PushNotificationInfo(String title,
                                String message,
                                String channelId,
                                Intent notificationIntent) {
        this.title = title;
        this.message = message;
        this.channelId = channelId;
        this.notificationIntent = notificationIntent;
    }
}
