/*
 * Declares an empty public class with a no-argument constructor that does nothing.
 */
package de.elritra.timeoffice;

public class DataBindingTriggerClass {
  public DataBindingTriggerClass() {
  }
}
