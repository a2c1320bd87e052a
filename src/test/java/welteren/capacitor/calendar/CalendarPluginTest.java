/*
 * Checks the Calendar plugin end to end. Each call goes through Host.call as the web page's bridge
 * message, and results are checked both in the reply and in the content provider that Host
 * registers for the calendar authority. Helpers insert calendars as a sync adapter, read back a
 * created calendar's account, owner and type, and list stored events in id order. The tests cover
 * availability, the allow and deny paths of the prompt, how a new calendar picks its account, the
 * colour format of the list, and creating and deleting events.
 */
package welteren.capacitor.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import de.elritra.timeoffice.start.Host;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarPluginTest {
    /**
     * Shared event whose times carry an explicit +01:00 offset.
     */
    private static final String EVENT = "{title: 'Early shift', startDate: '2026-12-21T06:00:00+01:00', endDate: '2026-12-21T14:00:00+01:00'}";

    private Host host;
    private ContentResolver resolver;

    @Before
    public void start() {
        host = new Host();
        resolver = host.activity.getContentResolver();
    }

    private JSONObject call(String method, String options) throws Exception {
        // No answer is passed, so any permission prompt the call opens stays unanswered.
        return host.call("Calendar", method, new JSONObject(options), null);
    }

    private void calendar(String name, String account, String owner, int primary, Integer color) {
        ContentValues values = new ContentValues();
        values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(Calendars.ACCOUNT_NAME, account);
        values.put(Calendars.OWNER_ACCOUNT, owner);
        values.put(Calendars.IS_PRIMARY, primary);
        values.put(Calendars.CALENDAR_COLOR, color);
        // The insert goes through the sync-adapter URI, with account name and type, so these
        // calendars get type com.example and differ from the LOCAL ones the plugin creates.
        resolver.insert(Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, account).appendQueryParameter(Calendars.ACCOUNT_TYPE, "com.example").build(), values);
    }

    /** Account and owner of the calendar of that name, and whether it is local. */
    private String account(String name) {
        try (Cursor cursor = resolver.query(Calendars.CONTENT_URI,
                new String[] {Calendars.ACCOUNT_NAME, Calendars.OWNER_ACCOUNT, Calendars.ACCOUNT_TYPE},
                Calendars.NAME + " = ?", new String[] {name}, null)) {
            // The name must match a calendar: with no row, moveToFirst is false and getString
            // throws.
            cursor.moveToFirst();
            return cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getString(2);
        }
    }

    /** The stored events' titles and app urls, by id. */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        try (Cursor cursor = resolver.query(Events.CONTENT_URI,
                new String[] {Events._ID, Events.TITLE, Events.CUSTOM_APP_URI}, null, null, Events._ID)) {
            while (cursor.moveToNext()) {
                events.add(cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getString(2));
            }
        }
        return events;
    }

    @Test
    public void isAvailable() throws Exception {
        assertEquals("{\"isAvailable\":true}", call("isAvailable", "{}").getJSONObject("data").toString());
    }

    @Test
    public void permissionsResolveWhenAllowedAndOnceGranted() throws Exception {
        // The first call opens the prompt and Host allows it; the second passes no answer and
        // still resolves, since the permissions are already granted.
        assertTrue(host.call("Calendar", "requestReadWritePermissions", null, "allow").getBoolean("success"));
        assertTrue(call("requestReadWritePermissions", "{}").getBoolean("success"));
    }

    @Test
    public void deniedPermissionsRejectThenRejectForGood() throws Exception {
        // Host flips the rationale flag at each denial. The first denial leaves a rationale to
        // show, giving prompt-with-rationale; the second clears it, which reads as denied.
        JSONObject first = host.call("Calendar", "requestReadWritePermissions", null, "deny");
        assertEquals("Calendar permissions not granted. State <prompt-with-rationale>",
                first.getJSONObject("error").getString("message"));
        JSONObject second = host.call("Calendar", "requestReadWritePermissions", null, "deny");
        assertEquals("Calendar permissions not granted. State <denied>",
                second.getJSONObject("error").getString("message"));
        // Now denied for good, the call rejects at once, and answerPrompt returning false shows
        // that it opened no new prompt.
        JSONObject forGood = call("requestReadWritePermissions", "{}");
        assertEquals("Calendar permissions denied", forGood.getJSONObject("error").getString("message"));
        assertFalse(host.answerPrompt("allow"));
    }

    @Test
    public void createCalendarTakesAccountFromPrimaryElseFirstElseExample() throws Exception {
        // With no calendars, account and owner fall back to Example Org and the type is LOCAL; the
        // new calendar gets id 1.
        assertEquals("{\"id\":\"1\",\"name\":\"Shifts\"}", call("createCalendar", "{name: 'Shifts'}").getJSONObject("data").toString());
        assertEquals("Example Org Example Org LOCAL", account("Shifts"));
        // Clearing all calendars means the next account choice depends only on the two inserted
        // below.
        resolver.delete(Calendars.CONTENT_URI, null, null);

        calendar("Personal", "me@example.org", "me@example.org", 0, null);
        calendar("Work", "work@example.org", "owner@example.org", 1, null);
        // Work is primary, so its account and owner are used even though Personal was inserted
        // first.
        call("createCalendar", "{name: 'Primary'}");
        assertEquals("work@example.org owner@example.org LOCAL", account("Primary"));

        // With no primary calendar left, the first calendar, Personal, supplies the account.
        resolver.delete(Calendars.CONTENT_URI, Calendars.IS_PRIMARY + " = 1", null);
        call("createCalendar", "{name: 'First'}");
        assertEquals("me@example.org me@example.org LOCAL", account("First"));
    }

    @Test
    public void calendarListGivesColorsAsSixHexDigitsOrEmpty() throws Exception {
        // 0xFF3F51B5 loses its alpha byte to give #3F51B5, 0x0000FF is padded to six digits as
        // #0000FF, and a calendar with no colour gives an empty string.
        calendar("Work", "a", "a", 0, 0xFF3F51B5);
        calendar("Blue", "a", "a", 0, 0x0000FF);
        calendar("Plain", "a", "a", 0, null);
        assertEquals("[{\"id\":\"1\",\"name\":\"Work\",\"color\":\"#3F51B5\"},"
                + "{\"id\":\"2\",\"name\":\"Blue\",\"color\":\"#0000FF\"},"
                + "{\"id\":\"3\",\"name\":\"Plain\",\"color\":\"\"}]",
                call("getCalendarList", "{}").getJSONObject("data").getJSONArray("calendars").toString());
    }

    @Test
    public void createEventsWritesAllWithTheAppUrl() throws Exception {
        // The call's appUrl is stored on every event of the batch, and the optional note on the
        // second event does not change that.
        assertTrue(call("createEvents", "{calendarId: '1', appUrl: 'app://roster', events: [" + EVENT
                + ", {title: 'Late shift', startDate: '2026-12-22T13:00:00Z', endDate: '2026-12-22T21:00:00Z', note: 'Ward 3'}]}")
                .getBoolean("success"));
        assertEquals(List.of("1 Early shift app://roster", "2 Late shift app://roster"), events());
        try (Cursor cursor = resolver.query(Events.CONTENT_URI, new String[] {Events.DTSTART, Events.CALENDAR_ID}, null, null, null)) {
            cursor.moveToFirst();
            // The first row is the early shift: 06:00 at +01:00 is 05:00 UTC, stored as epoch
            // milliseconds.
            assertEquals(1797829200000L, cursor.getLong(0));
            assertEquals(1, cursor.getInt(1));
        }
    }

    @Test
    public void aBadEventRejectsTheWholeBatch() throws Exception {
        // The bad events lack a title, lack an end, or have times without an offset.
        for (String bad : new String[] {
                "{startDate: '2026-12-22T13:00:00Z', endDate: '2026-12-22T21:00:00Z'}",
                "{title: 'Late', startDate: '2026-12-22T13:00:00Z'}",
                "{title: 'Late', startDate: '2026-12-22T13:00:00', endDate: '2026-12-22T21:00:00'}"}) {
            JSONObject result = call("createEvents", "{calendarId: '1', appUrl: 'app://roster', events: [" + EVENT + ", " + bad + "]}");
            assertEquals("Failed to create calendar events", result.getJSONObject("error").getString("message"));
        }
        // The valid event before each bad one is not kept either, so a batch is written all or
        // nothing.
        assertEquals(List.of(), events());
    }

    @Test
    public void deleteEventsDeletesOnlyThoseWithTheAppUrl() throws Exception {
        call("createEvents", "{calendarId: '1', appUrl: 'app://roster', events: [" + EVENT + ", " + EVENT + "]}");
        call("createEvents", "{calendarId: '1', appUrl: 'app://other', events: [" + EVENT + "]}");
        assertTrue(call("deleteEvents", "{appUrl: 'app://roster'}").getBoolean("success"));
        // Ids 1 and 2 held the roster events; id 3 remains because the app URL alone decides what
        // is deleted.
        assertEquals(List.of("3 Early shift app://other"), events());
    }

    @Test
    public void deleteEventsByIdDeletesThoseEvents() throws Exception {
        call("createEvents", "{calendarId: '1', appUrl: 'app://roster', events: [" + EVENT + ", " + EVENT + ", " + EVENT + "]}");
        // Ids are passed as strings, and id 2 in the middle is left.
        assertTrue(call("deleteEventsById", "{eventIds: ['1', '3']}").getBoolean("success"));
        assertEquals(List.of("2 Early shift app://roster"), events());
    }
}
