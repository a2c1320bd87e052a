/*
 * Checks how FirebaseNotificationService turns data pushes into notifications. The pushes go
 * through Host.push, which builds the RemoteMessage from a string map and returns the notification
 * under the id it watches, or null when that slot did not change. Each test starts a fresh Host,
 * so MainActivity is running and POST_NOTIFICATIONS is granted. The tests cover channel set-up,
 * the three push types, fallbacks for missing or bad fields, cases that post nothing, and clearing
 * by the activity.
 */
package de.elritra.timeoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import de.elritra.timeoffice.start.Host;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private Host host;
    private NotificationManager manager;

    @Before
    public void start() {
        host = new Host();
        manager = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String title(Notification notification) {
        // toString throws NullPointerException if the extra is absent, so a missing title or text
        // fails the test here.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static Intent opens(Notification notification) {
        // The PendingIntent's shadow returns the intent it was created with, which holds the link
        // and extras that a tap delivers.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void serviceCreationDeletesTheRetiredChannelAndCreatesTheThreeChannels() {
        // A channel under the retired id is created first, so the test can see service creation
        // delete it rather than merely not create it.
        manager.createNotificationChannel(new NotificationChannel(
                "de.elritra.timeoffice.messages.unread", "Unread", NotificationManager.IMPORTANCE_HIGH));
        Robolectric.setupService(FirebaseNotificationService.class);

        assertNull(manager.getNotificationChannel("de.elritra.timeoffice.messages.unread"));
        // With the retired channel gone, a count of three shows that no other channel is left or
        // added.
        assertEquals(3, manager.getNotificationChannels().size());
        NotificationChannel roster = manager.getNotificationChannel("de.elritra.timeoffice.roster.change");
        assertEquals("Roster changes", roster.getName());
        assertEquals(host.activity.getString(R.string.roster_change_notification_channel_desc), roster.getDescription());
        assertEquals("Messages", manager.getNotificationChannel("de.elritra.timeoffice.messages.new").getName());
        assertEquals("Vacant duties", manager.getNotificationChannel("de.elritra.timeoffice.vacant.duty.change").getName());
    }

    @Test
    public void rosterChangeIsPostedWithItsCountsBadgeAndLink() {
        Notification posted = host.push(Map.of("type", "ROSTER",
                "title-loc-key", "REMOTE_PUSH.TITLE.PERSONAL_ROSTER_CHANGE", "title-loc-args", "3",
                "loc-key", "REMOTE_PUSH.MESSAGE.GROUP_ROSTER_CHANGE", "loc-args", "1", "badge", "4"));

        // The returned notification is the one stored under the id Host watches, so a later push
        // replaces it in that slot.
        assertEquals(posted, shadowOf(manager).getNotification(1008));
        assertEquals("de.elritra.timeoffice.roster.change", posted.getChannelId());
        // title-loc-args "3" is the count in the title, while loc-args "1" is the count in the
        // text, which takes the singular form; badge "4" becomes the notification's number.
        assertEquals("3 changes to your roster", title(posted));
        assertEquals("Your group's roster has 1 change.", text(posted));
        assertEquals(4, posted.number);
        assertEquals("https://shiftplanner.example/tabs/more/roster-history", opens(posted).getDataString());
        assertEquals(MainActivity.class.getName(), opens(posted).getComponent().getClassName());
        assertEquals("ROSTER", opens(posted).getStringExtra("type"));
    }

    @Test
    public void countsThatAreMissingOrNotNumbersCountOne() {
        Notification posted = host.push(Map.of("type", "ROSTER",
                "title-loc-key", "REMOTE_PUSH.TITLE.GROUP_ROSTER_CHANGE", "title-loc-args", "many",
                "loc-key", "REMOTE_PUSH.MESSAGE.PERSONAL_ROSTER_CHANGE", "badge", "99999999999"));

        // Each count falls back to one: "many" is not a number, loc-args is absent, and
        // 99999999999 is too large for an int, so the badge also becomes 1.
        assertEquals("1 change to your group's roster", title(posted));
        assertEquals("Your roster has 1 change.", text(posted));
        assertEquals(1, posted.number);
    }

    @Test
    public void newMessageOpensTheMessageAndNeedsItsId() {
        Notification posted = host.push(Map.of("type", "MESSAGE", "messageId", "42",
                "title-loc-key", "REMOTE_PUSH.TITLE.NEW_UNREAD_MESSAGES", "title-loc-args", "5",
                "loc-key", "REMOTE_PUSH.MESSAGE.%@_NEW_UNREAD_MESSAGES", "loc-args", "5"));

        assertEquals("de.elritra.timeoffice.messages.new", posted.getChannelId());
        assertEquals("5 new messages", title(posted));
        assertEquals("You have 5 unread messages.", text(posted));
        // messageId 42 ends the link to the message, while the count 5 fills both title and text.
        assertEquals("https://shiftplanner.example/tabs/messages/42", opens(posted).getDataString());

        // Without messageId nothing is posted, so push returns null.
        assertNull(host.push(Map.of("type", "MESSAGE",
                "title-loc-key", "REMOTE_PUSH.TITLE.NEW_UNREAD_MESSAGE", "loc-key", "REMOTE_PUSH.MESSAGE.NEW_UNREAD_MESSAGE")));
    }

    @Test
    public void vacantDutyNamesDutyDateAndTimeAndNeedsItsReceiverId() {
        Notification posted = host.push(Map.of("type", "VACANT-DUTY", "vacantDutyReceiverId", "7",
                "dutyName", "Night shift", "dutyStart", "2026-12-24T22:00:00",
                "title-loc-key", "REMOTE_PUSH.TITLE.VACANT_DUTY_CHANGE", "loc-key", "REMOTE_PUSH.MESSAGE.VACANT_DUTY_CHANGE"));

        assertEquals("de.elritra.timeoffice.vacant.duty.change", posted.getChannelId());
        assertEquals("Vacant duty", title(posted));
        // The duty start is shown in the short date and time forms the assertion expects, joined
        // with the duty name.
        assertEquals("Night shift on 12/24/26 at 10:00 PM is vacant.", text(posted));
        assertEquals("https://shiftplanner.example/tabs/roster-day/vacant-duty/7", opens(posted).getDataString());

        Notification unparsed = host.push(Map.of("type", "VACANT-DUTY", "vacantDutyReceiverId", "8",
                "dutyName", "Night shift", "dutyStart", "Christmas Eve",
                "title-loc-key", "REMOTE_PUSH.TITLE.VACANT_DUTY_CHANGE", "loc-key", "REMOTE_PUSH.MESSAGE.VACANT_DUTY_CHANGE"));
        // A start that does not parse goes into the text as it came, and the time is left empty; a
        // missing start leaves both empty.
        assertEquals("Night shift on Christmas Eve at  is vacant.", text(unparsed));
        Notification noStart = host.push(Map.of("type", "VACANT-DUTY", "vacantDutyReceiverId", "9", "dutyName", "Night shift",
                "title-loc-key", "REMOTE_PUSH.TITLE.VACANT_DUTY_CHANGE", "loc-key", "REMOTE_PUSH.MESSAGE.VACANT_DUTY_CHANGE"));
        assertEquals("Night shift on  at  is vacant.", text(noStart));

        // Without vacantDutyReceiverId no notification is posted.
        assertNull(host.push(Map.of("type", "VACANT-DUTY", "dutyName", "Night shift", "dutyStart", "2026-12-24T22:00:00",
                "title-loc-key", "REMOTE_PUSH.TITLE.VACANT_DUTY_CHANGE", "loc-key", "REMOTE_PUSH.MESSAGE.VACANT_DUTY_CHANGE")));
    }

    @Test
    public void nothingIsPostedForAnUnknownTypeMissingLocKeysOrWithoutPermission() {
        // An unknown type posts nothing even with valid loc keys, and so does a roster push
        // without loc-key.
        assertNull(host.push(Map.of("type", "HOLIDAY",
                "title-loc-key", "REMOTE_PUSH.TITLE.PERSONAL_ROSTER_CHANGE", "loc-key", "REMOTE_PUSH.MESSAGE.PERSONAL_ROSTER_CHANGE")));
        assertNull(host.push(Map.of("type", "ROSTER", "title-loc-key", "REMOTE_PUSH.TITLE.PERSONAL_ROSTER_CHANGE")));

        // A push with valid fields also posts nothing once POST_NOTIFICATIONS is denied after
        // start-up.
        shadowOf(host.activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(host.push(Map.of("type", "ROSTER",
                "title-loc-key", "REMOTE_PUSH.TITLE.PERSONAL_ROSTER_CHANGE", "loc-key", "REMOTE_PUSH.MESSAGE.PERSONAL_ROSTER_CHANGE")));
    }

    @Test
    public void mainActivityClearsThePostedNotificationWhenItStartsOrResumes() {
        Map<String, String> roster = Map.of("type", "ROSTER",
                "title-loc-key", "REMOTE_PUSH.TITLE.PERSONAL_ROSTER_CHANGE", "loc-key", "REMOTE_PUSH.MESSAGE.PERSONAL_ROSTER_CHANGE");
        assertNotNull(host.push(roster));
        // Pausing and resuming alone clears the notification; the second round checks the path
        // through stop and start as well.
        host.controller.pause().resume();
        assertNull(shadowOf(manager).getNotification(1008));

        assertNotNull(host.push(roster));
        host.controller.pause().stop().start();
        assertNull(shadowOf(manager).getNotification(1008));
    }
}
