/*
 * Turns incoming push data messages into local notifications, and manages the notification
 * channels and the permission those notifications need. onCreate rebuilds the channels.
 * onMessageReceived sends messages that carry both localization keys to processRemoteNotification.
 * That method picks a channel and a tap intent by the message type, builds the title and text from
 * plural resources, and posts the result under one fixed id. Vacant-duty messages get their whole
 * text from getVacantDutyPushNotificationInfo instead of the key map, and the static helpers let
 * the activity request the posting permission and cancel the posted notification.
 */
package de.elritra.timeoffice;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.icu.text.SimpleDateFormat;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class FirebaseNotificationService extends FirebaseMessagingService {
    /**
     * Request code sent with the permission request, so the activity can tell this request's
     * result apart from others.
     */
    private static final int LOCAL_NOTIFICATION_PERMISSION_REQUEST_CODE = 220007;
    /**
     * Every notification posted here uses this id, so a newer one replaces any still shown, and
     * cancelUnreadMessageNotification removes whichever is shown, whatever its type.
     */
    private static final int UNREAD_MESSAGE_NOTIFICATION_ID = 1008;
    /**
     * Values of the "type" data field. Being final and initialised with literals, these are
     * constant variables, which lets the switch in processRemoteNotification use them as case
     * labels.
     */
    private final String REMOTE_TYPE_ROSTER_CHANGE = "ROSTER";
    private final String REMOTE_TYPE_MESSAGE = "MESSAGE";
    private final String REMOTE_TYPE_VACANCY = "VACANT-DUTY";
    /**
     * Only used to delete a channel with this id in migrateNotificationChannels; nothing is posted
     * to it.
     */
    private final String NOTIFICATION_CHANNEL_UNREAD_MESSAGES_ID = "de.elritra.timeoffice.messages.unread";

    private final String NOTIFICATION_CHANNEL_MESSAGES_ID = "de.elritra.timeoffice.messages.new";
    private final String NOTIFICATION_CHANNEL_ROSTER_ID = "de.elritra.timeoffice.roster.change";
    private final String NOTIFICATION_CHANNEL_VACANCY_ID = "de.elritra.timeoffice.vacant.duty.change";
    /**
     * Localization keys as they arrive in the "title-loc-key" and "loc-key" data fields.
     */
    private final String REMOTE_PUSH_TITLE_NEW_UNREAD_MESSAGE = "REMOTE_PUSH.TITLE.NEW_UNREAD_MESSAGE";
    private final String REMOTE_PUSH_TITLE_NEW_UNREAD_MESSAGES = "REMOTE_PUSH.TITLE.NEW_UNREAD_MESSAGES";
    private final String REMOTE_PUSH_MESSAGE_NEW_UNREAD_MESSAGE = "REMOTE_PUSH.MESSAGE.NEW_UNREAD_MESSAGE";
    private final String REMOTE_PUSH_MESSAGE_NEW_UNREAD_MESSAGES = "REMOTE_PUSH.MESSAGE.%@_NEW_UNREAD_MESSAGES";
    private final String REMOTE_PUSH_TITLE_PERSONAL_ROSTER_CHANGE = "REMOTE_PUSH.TITLE.PERSONAL_ROSTER_CHANGE";
    private final String REMOTE_PUSH_MESSAGE_PERSONAL_ROSTER_CHANGE = "REMOTE_PUSH.MESSAGE.PERSONAL_ROSTER_CHANGE";
    private final String REMOTE_PUSH_TITLE_GROUP_ROSTER_CHANGE = "REMOTE_PUSH.TITLE.GROUP_ROSTER_CHANGE";
    private final String REMOTE_PUSH_MESSAGE_GROUP_ROSTER_CHANGE = "REMOTE_PUSH.MESSAGE.GROUP_ROSTER_CHANGE";
    private final String REMOTE_PUSH_TITLE_VACANT_DUTY_CHANGE = "REMOTE_PUSH.TITLE.VACANT_DUTY_CHANGE";
    private final String REMOTE_PUSH_MESSAGE_VACANT_DUTY_CHANGE = "REMOTE_PUSH.MESSAGE.VACANT_DUTY_CHANGE";
    /**
     * Maps those keys to plural resource ids. The singular and plural unread-message keys share
     * one resource, so the parsed count, not the key, selects the grammatical form; Map.of makes
     * the map immutable.
     */
    private final Map<String, Integer> messageMap = Map.of(
            REMOTE_PUSH_TITLE_NEW_UNREAD_MESSAGE, R.plurals.unread_msg_notification_title,
            REMOTE_PUSH_TITLE_NEW_UNREAD_MESSAGES, R.plurals.unread_msg_notification_title,
            REMOTE_PUSH_MESSAGE_NEW_UNREAD_MESSAGE, R.plurals.unread_msg_notification_msg,
            REMOTE_PUSH_MESSAGE_NEW_UNREAD_MESSAGES, R.plurals.unread_msg_notification_msg,
            REMOTE_PUSH_TITLE_PERSONAL_ROSTER_CHANGE, R.plurals.personal_roster_change_title,
            REMOTE_PUSH_MESSAGE_PERSONAL_ROSTER_CHANGE, R.plurals.personal_roster_change_message,
            REMOTE_PUSH_TITLE_GROUP_ROSTER_CHANGE, R.plurals.group_roster_change_title,
            REMOTE_PUSH_MESSAGE_GROUP_ROSTER_CHANGE, R.plurals.group_roster_change_message,
            REMOTE_PUSH_TITLE_VACANT_DUTY_CHANGE, R.plurals.vacant_duty_change_notification_title,
            REMOTE_PUSH_MESSAGE_VACANT_DUTY_CHANGE, R.plurals.vacant_duty_change_notification_message
    );

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels are deleted and recreated when the service starts, so they exist before
        // onMessageReceived runs.
        migrateNotificationChannels(getApplicationContext());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Only data payloads carrying both localization keys become local notifications here;
        // anything else goes to the base class handling.
        if (data.containsKey("title-loc-key") && data.containsKey("loc-key")) {
            processRemoteNotification(getApplicationContext(), remoteMessage);
        } else {
            super.onMessageReceived(remoteMessage);
        }

    }

    @Override
    public void onNewToken(String token) {
        // Only defers to the base class; the token is not stored or sent anywhere in this class.
        super.onNewToken(token);
    }

    /**
     * Creates the high-importance channel used for message notifications, with its title and
     * description taken from string resources.
     */
    private void createMessagesNotificationChannel(Context context) {
        var ctx = context.getApplicationContext();
        createChannel(ctx, NOTIFICATION_CHANNEL_MESSAGES_ID,
                ctx.getString(R.string.unread_msg_notification_channel_title),
                ctx.getString(R.string.unread_msg_notification_channel_desc)
        );
    }

    private void createRosterNotificationChannel(Context context) {
        var ctx = context.getApplicationContext();
        createChannel(ctx, NOTIFICATION_CHANNEL_ROSTER_ID,
                ctx.getString(R.string.roster_change_notification_channel_title),
                ctx.getString(R.string.roster_change_notification_channel_desc));
    }

    private void createVacantDutyNotificationChannel(Context context) {
        var ctx = context.getApplicationContext();
        createChannel(ctx, NOTIFICATION_CHANNEL_VACANCY_ID,
                ctx.getString(R.string.vacant_duty_change_notification_channel_title),
                ctx.getString(R.string.vacant_duty_change_notification_channel_desc));
    }


    /**
     * Deletes the channel with the unread-messages id if one exists, then creates the three
     * channels that posts use. The loop stops at the first match, since channel ids are unique.
     */
    public void migrateNotificationChannels(Context context) {
        var manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (var channel : manager.getNotificationChannels()) {
            if (Objects.equals(channel.getId(), NOTIFICATION_CHANNEL_UNREAD_MESSAGES_ID)) {
                manager.deleteNotificationChannel(channel.getId());
                break;
            }
        }
        // Creating a channel whose id already exists does not add a second one, so running this on
        // every service start is repeatable.
        createMessagesNotificationChannel(context);
        createRosterNotificationChannel(context);
        createVacantDutyNotificationChannel(context);
    }

    private static void createChannel(Context context, String channelId, String title, String description) {
        Context appContext = context.getApplicationContext();
        // High importance lets these channels make sound and appear as heads-up notifications, and
        // the badge flag allows launcher badges.
        var channel = new NotificationChannel(channelId,
                title,
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription(description);
        channel.setShowBadge(true);
        NotificationManagerCompat manager = NotificationManagerCompat.from(appContext);
        manager.createNotificationChannel(channel);
    }

    /**
     * Builds and posts one notification from the data payload. It returns without posting when no
     * intent is chosen: for a missing or unknown type, a message without messageId, or a vacancy
     * without a receiver id.
     */
    private void processRemoteNotification(Context context, RemoteMessage message) {
        Map<String, String> data = message.getData();
        String channelId;
        String type = data.get("type");
        // A missing type becomes empty so the String switch, which would throw on null, falls
        // through to default.
        if (type == null) {
            type = "";
        }
        String titleKey = data.get("title-loc-key");
        String titleArgs = data.get("title-loc-args");
        String messageKey = data.get("loc-key");
        String messageArgs = data.get("loc-args");
        String badge = data.get("badge");
        // Counts default to 1 when missing, empty or non-numeric: "3" gives 3, while "" or "x"
        // gives 1.
        int titleArgsInt = parseInt(titleArgs, 1);
        int messageArgsInt = parseInt(messageArgs, 1);
        int badgeInt = parseInt(badge, 1);
        Resources resources = context.getResources();
        String pushTitle = null;
        String pushMessage = null;
        Intent notificationIntent = null;
        // Each case chooses a channel and a view intent aimed at MainActivity, whose link path
        // depends on the type.
        switch (type) {
            case REMOTE_TYPE_ROSTER_CHANGE: {
                var url = "https://shiftplanner.example/tabs/more/roster-history";
                Uri parsedUri = Uri.parse(url);
                notificationIntent = new Intent(
                        Intent.ACTION_VIEW, parsedUri, context, MainActivity.class);
                channelId = NOTIFICATION_CHANNEL_ROSTER_ID;
                break;
            }

            case REMOTE_TYPE_MESSAGE: {

                String id = data.get("messageId");
                // Without an id there is no target to open, so no intent is made and nothing is
                // posted.
                if (id == null || id.isEmpty()) {
                    channelId = "";
                } else {
                    var url = "https://shiftplanner.example/tabs/messages/" + id;
                    Uri parsedUri = Uri.parse(url);
                    notificationIntent = new Intent(
                            Intent.ACTION_VIEW, parsedUri, context, MainActivity.class);
                    channelId = NOTIFICATION_CHANNEL_MESSAGES_ID;
                }
                break;
            }
            case REMOTE_TYPE_VACANCY: {
                // The vacancy helper also supplies the title and text, which makes the key-map
                // lookup below skip this case.
                PushNotificationInfo pushInfo = getVacantDutyPushNotificationInfo(context, message);
                if (pushInfo == null) {
                    channelId = "";
                } else {
                    channelId = pushInfo.channelId;
                    notificationIntent = pushInfo.notificationIntent;
                    pushTitle = pushInfo.title;
                    pushMessage = pushInfo.message;
                }
                break;
            }
            default:
                channelId = "";
        }
        // Every case that sets no intent also leaves channelId empty, so this check keeps
        // notifications off an empty channel id.
        if (notificationIntent == null) {
            return;
        }
        String title = pushTitle;
        String messageText = pushMessage;
        // With loc-args "3" and an unread-messages key, the plural is selected for quantity 3 and
        // 3 is also passed as the format argument. A key missing from the map leaves the title
        // null.
        if (pushTitle == null && messageMap.containsKey(titleKey)) {
            title = resources.getQuantityString(messageMap.get(titleKey), titleArgsInt, titleArgsInt);
        }
        if (pushMessage == null && messageMap.containsKey(messageKey)) {
            messageText = resources.getQuantityString(messageMap.get(messageKey), messageArgsInt, messageArgsInt);
        }

        // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TASK makes a
        // tap open MainActivity in a fresh task rather than on top of an existing one.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The type travels as an extra with the intent to MainActivity.
        notificationIntent.putExtra("type", type);
        notificationIntent.setAction(Intent.ACTION_VIEW);

        // Request code 0 is shared, but intents that differ in data URI yield distinct pending
        // intents. FLAG_UPDATE_CURRENT refreshes the extras of a matching one, and FLAG_IMMUTABLE
        // is required for pending intents from API 31 on.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The badge count comes from the "badge" field and defaults to 1; BigTextStyle shows the
        // full message text when the notification is expanded.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setContentText(messageText)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(messageText))
                        .setContentTitle(title)
                        .setNumber(badgeInt);
        // Without POST_NOTIFICATIONS granted, the built notification is discarded silently;
        // ensureLocalNotificationPermission is where that permission is requested.
        if (ActivityCompat.checkSelfPermission(context,
                android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        NotificationManagerCompat.from(context).notify(UNREAD_MESSAGE_NOTIFICATION_ID, builder.build());
    }

    /**
     * Returns defaultValue instead of throwing for null, empty or non-integer input, including
     * values outside the int range.
     */
    private int parseInt(String val, int defaultValue) {
        if (val == null || val.isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /**
     * Removes the notification posted under the shared id, whichever message type produced it.
     */
    public static void cancelUnreadMessageNotification(Context context) {
        var manager = NotificationManagerCompat.from(context.getApplicationContext());
        manager.cancel(UNREAD_MESSAGE_NOTIFICATION_ID);
    }

    /**
     * Returns null when vacantDutyReceiverId is missing or empty. Otherwise it builds an intent
     * for that receiver and text naming the duty with its localized start date and time.
     */
    private PushNotificationInfo getVacantDutyPushNotificationInfo(Context context, RemoteMessage message) {
        var data = message.getData();
        String vacantReceiverId = data.get("vacantDutyReceiverId");
        if (vacantReceiverId == null || vacantReceiverId.isEmpty()) {
            return null;
        }
        // A missing start becomes empty, which fails to parse and triggers the fallback below.
        String timeString = data.getOrDefault("dutyStart", "");
        String dutyName = data.get("dutyName");

        // falls back to the raw start value if it cannot be parsed
        String dateString = timeString;
        String timeStringFormatted;
        Locale locale = Locale.getDefault();
        // Text shaped like the pattern is parsed in the default time zone, then split into date
        // and time strings formatted by the user's locale and 12/24-hour setting.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", locale);
        try {
            Date datetime = formatter.parse(timeString);
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
            timeStringFormatted = timeFormat.format(datetime);
            dateString = dateFormat.format(datetime);
        } catch (ParseException ignored) {
            // On a parse failure the message shows the raw start value as the date and an empty
            // time.
            timeStringFormatted = "";
        }
        var url = "https://shiftplanner.example/tabs/roster-day/vacant-duty/" + vacantReceiverId;
        Uri parsedUri = Uri.parse(url);
        Intent notificationIntent = new Intent(
                Intent.ACTION_VIEW, parsedUri, context, MainActivity.class);
        Resources resources = context.getResources();
        // Quantity 1 selects the singular form. The message form also receives the duty name, date
        // and time as format arguments, in that order.
        String title = resources.getQuantityString(R.plurals.vacant_duty_change_notification_title, 1);
        String messageText = resources.getQuantityString(R.plurals.vacant_duty_change_notification_message, 1, dutyName, dateString, timeStringFormatted);
        return new PushNotificationInfo(title, messageText, NOTIFICATION_CHANNEL_VACANCY_ID, notificationIntent);
    }

    /**
     * Below API 33 there is no runtime request for this permission, so the method returns. From
     * API 33 it prompts only when the permission is not yet granted, and the result is delivered
     * to the given activity.
     */
    public static void ensureLocalNotificationPermission(Activity activity, Context context) {
        if (Build.VERSION.SDK_INT < 33) {
            return;
        }
        if (ContextCompat.checkSelfPermission(
                        context,
                        android.Manifest.permission.POST_NOTIFICATIONS
                )
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        ActivityCompat.requestPermissions(
                activity,
                new String[] {android.Manifest.permission.POST_NOTIFICATIONS},
                LOCAL_NOTIFICATION_PERMISSION_REQUEST_CODE
        );
    }
}
