/*
 * These are integer constants for the two screen orientations: Landscape is 1 and Portrait is 2.
 */
package com.altero.pugpig.ui;

public class Orientation {
    public static final int Landscape = 1;
    public static final int Portrait = 2;
}
