/*
 * Holds constant version and build identifiers and joins them into one display string of the form
 * name, version, then the build in parentheses.
 */
package com.altero.pugpig.util;

public class Version {

    public final static String productVersion = "3.0.0";
    public final static String build = "bd90e46";

    public final static String displayVersion = "Pugpig " +
            productVersion +
            " (" + build + ")";

}
