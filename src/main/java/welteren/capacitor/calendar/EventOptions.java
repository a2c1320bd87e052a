/*
 * Carries one event parsed by CalendarPlugin.createEvents. Calendar.createEvents reads its title,
 * note and two dates directly as package-private fields.
 */
package welteren.capacitor.calendar;

import java.util.Date;

public class EventOptions {
  String title;
  Date startDate;
  Date endDate;
  String note;
  Integer reminderMinutes;
  String appUriSuffix;

  public EventOptions(String title, Date startDate, Date endDate, String note, Integer reminderMinutes, String appUriSuffix) {
    this.title = title;
    this.startDate = startDate;
    this.endDate = endDate;
    this.note = note;
    this.reminderMinutes = reminderMinutes;
    this.appUriSuffix = appUriSuffix;
  }
}
