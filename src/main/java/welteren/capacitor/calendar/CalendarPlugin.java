/*
 * Exposes Calendar to JavaScript as the Capacitor plugin "Calendar". Each method reads its call
 * arguments, uses a default for any that are missing, passes the activity's ContentResolver to the
 * shared Calendar instance, and then resolves or rejects the call. READ_CALENDAR and
 * WRITE_CALENDAR are grouped under the alias "calendar". requestReadWritePermissions asks for that
 * alias, and calendarPermissionsCallback finishes the call once the user has answered.
 */
package welteren.capacitor.calendar;

import android.Manifest;
import android.app.Activity;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

@CapacitorPlugin(
  name = "Calendar",
  permissions = {
    @Permission(
      alias = "calendar",
      strings = { Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR }
    )
  }
)
public class CalendarPlugin extends Plugin {
  private final Calendar implementation = new Calendar();

  // Always resolves with isAvailable true, without checking the device.
  @PluginMethod
  public void isAvailable(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("isAvailable", true);
    call.resolve(ret);
  }

  // Maps the current state of the alias: both prompt states open the system dialog and leave the
  // call for the callback, DENIED rejects at once, and GRANTED resolves.
  @PluginMethod
  public void requestReadWritePermissions(PluginCall call) {
    PermissionState permissionState = getPermissionState("calendar");
    switch (permissionState) {
      case PROMPT:
      case PROMPT_WITH_RATIONALE:
        // This string must match the name of the @PermissionCallback method below, because
        // Capacitor looks it up by name.
        requestPermissionForAlias("calendar", call, "calendarPermissionsCallback");
        break;
      case DENIED:
        call.reject("Calendar permissions denied");
        break;
      case GRANTED:
        call.resolve();
        break;
    }
  }

  // Runs after the user answers and reads the alias state again, so anything other than GRANTED
  // rejects and reports the state.
  @PermissionCallback
  private void calendarPermissionsCallback(PluginCall call) {
    PermissionState permissionState = getPermissionState("calendar");
    if (permissionState == PermissionState.GRANTED) {
      call.resolve();
    } else {
      call.reject("Calendar permissions not granted. State <" + permissionState + ">");
    }
  }

  @PluginMethod
  public void createCalendar(PluginCall call) {
    String calendarName = call.getString("name", "");
    Activity activity = getActivity();
    CalendarModel calendar = implementation.createCalendar(activity.getContentResolver(), calendarName);

    JSObject ret = new JSObject();
    ret.put("id", calendar.id);
    // Reports displayName as "name"; for a newly created calendar this is the requested name.
    ret.put("name", calendar.displayName);
    call.resolve(ret);
  }

  // Resolves with {calendars: [{id, name, color}]}, where name comes from the display name and
  // color is "#RRGGBB" or empty.
  @PluginMethod
  public void getCalendarList(PluginCall call) {
    Activity activity = getActivity();
    List<CalendarModel> calendars = implementation.getAllCalendars(activity.getContentResolver());
    List<JSObject> arrayResult = new ArrayList<>();
    for (CalendarModel calendar: calendars) {
      JSObject object = new JSObject();
      object.put("id", calendar.id);
      object.put("name", calendar.displayName);
      object.put("color", calendar.color);
      arrayResult.add(object);
    }
    JSObject ret = new JSObject();
    ret.put("calendars", new JSArray(arrayResult));
    call.resolve(ret);
  }

  // startDate and endDate must be text that ZonedDateTime.parse accepts, which requires an offset
  // or zone. Every entry is parsed before createEvents runs, so a missing title or date, or a bad
  // date, rejects the whole call with no events inserted.
  @PluginMethod
  public void createEvents(PluginCall call) {
    JSArray eventArr = call.getArray("events", new JSArray());
    String calendarId = call.getString("calendarId", "");
    String appUrl = call.getString("appUrl", "");
    Activity activity = getActivity();

    List<EventOptions> events = new ArrayList<>();
    JSObject ret = new JSObject();

    try {
      List<JSONObject> jsEvents = eventArr.toList();
      for (JSONObject jsEvent: jsEvents) {
        String jsStart = jsEvent.getString("startDate");
        String jsEnd = jsEvent.getString("endDate");
        Date startDate = Date.from(ZonedDateTime.parse(jsStart).toInstant());
        Date endDate = Date.from(ZonedDateTime.parse(jsEnd).toInstant());

        EventOptions event = new EventOptions(
          jsEvent.getString("title"),
          startDate,
          endDate,
          jsEvent.optString("note"),
          jsEvent.optInt("reminderMinutes"),
          jsEvent.optString("urlSuffix", "")
        );

        events.add(event);
      }

      // appUrl is written to every event in this call, which lets deleteEvents remove them as a
      // group later.
      implementation.createEvents(activity.getContentResolver(), calendarId, appUrl, events);

      call.resolve(ret);
    } catch (Exception ex) {
      call.reject("Failed to create calendar events", ex);
      ex.printStackTrace();
    }
  }

  @PluginMethod
  public void deleteEvents(PluginCall call) {
    String appUrl = call.getString("appUrl", "");
    Activity activity = getActivity();

    try {
      implementation.deleteEvents(activity.getContentResolver(), appUrl);
      call.resolve();
    } catch (Exception ex) {
      call.reject("Could not delete events with appUri <" + appUrl + ">", ex);
      ex.printStackTrace();
    }
  }

  // Each id in eventIds becomes one delete by _ID, and all of them are sent in one batch. A
  // failure at any stage rejects the call.
  @PluginMethod
  public void deleteEventsById(PluginCall call) {
    JSArray eventIds = call.getArray("eventIds", new JSArray());
    try {
      List<String> events = eventIds.toList();
      Activity activity = getActivity();

      implementation.deleteEventsById(activity.getContentResolver(), events);
      call.resolve();
    } catch (Exception ex) {
      call.reject("Failed to delete events by id", ex);
      ex.printStackTrace();
    }
  }
}
