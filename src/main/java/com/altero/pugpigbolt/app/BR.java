/*
 * Data-binding property ids: 0 stands for all properties, 1 for theme.
 */
package com.altero.pugpigbolt.app;

public class BR {
  public static final int _all = 0;

  public static final int theme = 1;
}
