package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

/**
 * Stand-in for the device's calendar storage, the provider behind CalendarContract.AUTHORITY,
 * which Robolectric lacks. It keeps the Calendars and Events columns that the Calendar plugin
 * writes and reads in an in-memory SQLite database; applyBatch is ContentProvider's own.
 */
public class CalendarProvider extends ContentProvider {
  private SQLiteDatabase db;

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE calendars (" + Calendars._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + Calendars.NAME + " TEXT, " + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, "
        + Calendars.ACCOUNT_NAME + " TEXT, " + Calendars.ACCOUNT_TYPE + " TEXT, "
        + Calendars.OWNER_ACCOUNT + " TEXT, " + Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER, "
        + Calendars.IS_PRIMARY + " INTEGER DEFAULT 0, " + Calendars.CALENDAR_COLOR + " INTEGER, "
        + Calendars.VISIBLE + " INTEGER, " + Calendars.SYNC_EVENTS + " INTEGER)");
    db.execSQL("CREATE TABLE events (" + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + Events.CALENDAR_ID + " INTEGER, " + Events.TITLE + " TEXT, " + Events.DESCRIPTION + " TEXT, "
        + Events.DTSTART + " INTEGER, " + Events.DTEND + " INTEGER, " + Events.EVENT_TIMEZONE + " TEXT, "
        + Events.AVAILABILITY + " INTEGER, " + Events.CUSTOM_APP_URI + " TEXT)");
    return true;
  }

  /** The table is the uri's first path segment: calendars or events. */
  private static String table(Uri uri) {
    return uri.getPathSegments().get(0);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
  }

  /**
   * As on a device, only a sync adapter, which names its account in the uri, may write the
   * sync-only columns, such as a calendar's account, owner and access level.
   */
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    if (!"true".equals(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER))) {
      for (String column : table(uri).equals("calendars") ? Calendars.SYNC_WRITABLE_COLUMNS : Events.SYNC_WRITABLE_COLUMNS) {
        if (values.containsKey(column)) {
          throw new IllegalArgumentException("Only sync adapters may write to " + column);
        }
      }
    } else if (uri.getQueryParameter(Calendars.ACCOUNT_NAME) == null || uri.getQueryParameter(Calendars.ACCOUNT_TYPE) == null) {
      throw new IllegalArgumentException("Sync adapters must give account name and type in " + uri);
    }
    return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return db.delete(table(uri), selection, selectionArgs);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return db.update(table(uri), values, selection, selectionArgs);
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }
}
