/*
 * Holds a single binding-resource constant whose value is zero.
 */
package de.elritra.timeoffice;

public class BR {
  public static final int _all = 0;
}
