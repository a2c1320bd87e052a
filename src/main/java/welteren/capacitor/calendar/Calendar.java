/*
 * Reads, creates and deletes Android calendar-provider rows through a ContentResolver supplied by
 * the caller. getAllCalendars turns each calendar row into a CalendarModel. createCalendar reuses
 * that list to pick a primary calendar, whose owner and account name label the new local calendar.
 * Event inserts and id-based deletes are collected into ContentProviderOperation lists and sent in
 * one applyBatch call, while deleteEvents removes every event with a given custom app URI in a
 * single delete. The class keeps no state beyond its projection constants.
 */
package welteren.capacitor.calendar;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.List;

public class Calendar {

  /**
   * The column order here fixes the PROJECTION_*_INDEX constants below, so inserting or reordering
   * a column means renumbering them to match.
   */
  public static final String[] CALENDAR_PROJECTION = new String[] {
    CalendarContract.Calendars._ID,
    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
    CalendarContract.Calendars.NAME,
    CalendarContract.Calendars.ACCOUNT_NAME,
    CalendarContract.Calendars.IS_PRIMARY,
    CalendarContract.Calendars.OWNER_ACCOUNT,
    CalendarContract.Calendars.CALENDAR_COLOR
  };
  private static final int PROJECTION_ID_INDEX = 0;
  private static final int PROJECTION_DISPLAY_NAME_INDEX = 1;
  private static final int PROJECTION_NAME_INDEX = 2;
  private static final int PROJECTION_ACCOUNT_NAME_INDEX = 3;
  private static final int PROJECTION_IS_PRIMARY_INDEX = 4;
  private static final int PROJECTION_OWNER_ACCOUNT_INDEX = 5;
  private static final int PROJECTION_COLOR_INDEX = 6;

  /**
   * Builds a local, visible calendar with event syncing off. The returned model holds the new row
   * id, uses calendarName as both name and display name, and leaves account, owner and color
   * empty.
   */
  public CalendarModel createCalendar(ContentResolver contentResolver, String calendarName) {
    // get account name from default calendar
    CalendarModel primaryCalendar = getPrimaryCalendar(contentResolver);
    // When getPrimaryCalendar returns null, the same literal fills both the owner and the account
    // name.
    String defaultOwner = (primaryCalendar != null) ? primaryCalendar.ownerAccount : "Example Org";
    String defaultName = (primaryCalendar != null) ? primaryCalendar.accountName : "Example Org";

    // create new calendar
    ContentValues contentValues = new ContentValues();
    contentValues.put(CalendarContract.Calendars.NAME, calendarName);
    contentValues.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, calendarName);
    contentValues.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
    contentValues.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
    contentValues.put(CalendarContract.Calendars.OWNER_ACCOUNT, defaultOwner);
    contentValues.put(CalendarContract.Calendars.ACCOUNT_NAME, defaultName);
    contentValues.put(CalendarContract.Calendars.VISIBLE, 1);
    contentValues.put(CalendarContract.Calendars.SYNC_EVENTS, 0);

    // Only a sync adapter may write account and owner, so the insert names the local account as one.
    Uri syncAdapterUri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
      .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
      .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, defaultName)
      .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
      .build();
    // The insert returns the new row's URI, whose last path segment is the calendar _ID. For
    // example, a URI ending in /calendars/12 yields "12".
    Uri uri = contentResolver.insert(syncAdapterUri, contentValues);
    String calendarId = uri.getLastPathSegment();

    // Argument order is id, name, displayName, accountName, isDefaultCalendar, ownerAccount,
    // color.
    return new CalendarModel(calendarId, calendarName, calendarName, "", false, "", "");
  }

  /**
   * Prefers the first calendar flagged IS_PRIMARY, then the first calendar in query order, and
   * returns null when the list is empty.
   */
  private CalendarModel getPrimaryCalendar(ContentResolver contentResolver) {
    List<CalendarModel> calendars = getAllCalendars(contentResolver);
    for (CalendarModel calendar: calendars) {
      if (calendar.isDefaultCalendar) return calendar;
    }
    // fallback in case no is_primary calendar exists
    return calendars.size() > 0 ? calendars.get(0) : null;
  }

  /**
   * Queries every calendar with the fixed projection and maps each row in cursor order. The cursor
   * is closed only after the loop has finished.
   */
  public List<CalendarModel> getAllCalendars(ContentResolver contentResolver) {
    List<CalendarModel> calendars = new ArrayList<>();
    Cursor cursor = contentResolver.query(CalendarContract.Calendars.CONTENT_URI, CALENDAR_PROJECTION, "", new String[] {}, null);
    while (cursor.moveToNext()) {
      int colorInt = cursor.getInt(PROJECTION_COLOR_INDEX);
      // Masks off the alpha byte and keeps the RGB part as six uppercase hex digits, so 0xFF3F51B5
      // becomes "#3F51B5". A stored 0 yields an empty string instead.
      String colorHex = colorInt == 0 ? "" : String.format("#%06X", (0xFFFFFF & colorInt));

      // The constructor takes name before display name, while the projection stores display name
      // at index 1 and name at index 2.
      CalendarModel calendar = new CalendarModel(
        cursor.getString(PROJECTION_ID_INDEX),
        cursor.getString(PROJECTION_NAME_INDEX),
        cursor.getString(PROJECTION_DISPLAY_NAME_INDEX),
        cursor.getString(PROJECTION_ACCOUNT_NAME_INDEX),
        cursor.getInt(PROJECTION_IS_PRIMARY_INDEX) == 1,
        cursor.getString(PROJECTION_OWNER_ACCOUNT_INDEX),
        colorHex
      );
      calendars.add(calendar);
    }
    cursor.close();
    return calendars;
  }

  /**
   * Turns each EventOptions into one insert into calendarId. Only title, note and the two dates
   * are taken from the options. appUri is stored on every event so deleteEvents can later remove
   * them together.
   */
  public void createEvents(ContentResolver contentResolver, String calendarId, String appUri, List<EventOptions> events) throws RemoteException, OperationApplicationException {
    ArrayList < ContentProviderOperation > operations = new ArrayList < ContentProviderOperation > ();

    for (EventOptions options: events) {
      ContentValues contentValues = new ContentValues();

      contentValues.put(CalendarContract.Events.TITLE, options.title);
      contentValues.put(CalendarContract.Events.DESCRIPTION, options.note);
      contentValues.put(CalendarContract.Events.CALENDAR_ID, calendarId);
      // The provider stores start and end as milliseconds since the epoch, and Date.toInstant
      // gives that absolute instant whatever the device time zone.
      contentValues.put(CalendarContract.Events.DTSTART, options.startDate.toInstant().toEpochMilli());
      contentValues.put(CalendarContract.Events.DTEND, options.endDate.toInstant().toEpochMilli());
      // Start and end are already absolute instants, so labelling the zone as UTC does not shift
      // them.
      contentValues.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
      contentValues.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
      contentValues.put(CalendarContract.Events.CUSTOM_APP_URI, appUri);

      ContentProviderOperation operation = ContentProviderOperation.newInsert(CalendarContract.Events.CONTENT_URI)
        .withValues(contentValues)
        .build(); //Create a new save operation
      operations.add(operation); //Add it to our operation list

    }

    // Runs the inserts in list order in one provider call. RemoteException and
    // OperationApplicationException go to the caller unchanged.
    contentResolver.applyBatch(CalendarContract.AUTHORITY, operations);
  }

  /**
   * Deletes every event whose CUSTOM_APP_URI equals customAppUri exactly. The value is bound to
   * the ? placeholder rather than joined into the selection text.
   */
  public void deleteEvents(ContentResolver contentResolver, String customAppUri) {
    String where = CalendarContract.Events.CUSTOM_APP_URI + " = ?";
    String[] appUriArg = new String[] {
      customAppUri
    };
    contentResolver.delete(CalendarContract.Events.CONTENT_URI, where, appUriArg);
  }

  /**
   * Builds one delete by _ID for each id and sends them as a single batch. A repeated id adds an
   * operation that matches no row once the first delete has run.
   */
  public void deleteEventsById(ContentResolver contentResolver, List<String> eventIds) throws RemoteException, OperationApplicationException {
    ArrayList < ContentProviderOperation > operations = new ArrayList < ContentProviderOperation > ();
    for (String eventId: eventIds) {
      String[] whereArgs = new String[] {
        eventId
      };
      String selection = CalendarContract.Events._ID + " = ?";
      ContentProviderOperation operation = ContentProviderOperation.newDelete(CalendarContract.Events.CONTENT_URI)
        .withSelection(selection, whereArgs)
        .build();
      operations.add(operation);
    }

    contentResolver.applyBatch(CalendarContract.AUTHORITY, operations);
  }
}
