/*
 * Holds one calendar row read by Calendar, or the result of createCalendar. Its package-private
 * fields are set through the constructor and read directly.
 */
package welteren.capacitor.calendar;

public class CalendarModel {
  String id;
  String name;
  String displayName;
  String accountName;
  String ownerAccount;
  boolean isDefaultCalendar;
  String color;

  /**
   * The parameters put isDefaultCalendar before ownerAccount.
   */
  public CalendarModel(String id, String name, String displayName, String accountName, boolean isDefaultCalendar, String ownerAccount, String color) {
    this.id = id;
    this.name = name;
    this.displayName = displayName;
    this.accountName = accountName;
    this.isDefaultCalendar = isDefaultCalendar;
    this.ownerAccount = ownerAccount;
    this.color = color;
  }
}
