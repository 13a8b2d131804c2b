/*
 * Parses a decimal int and returns the default for null, malformed or overflowing input such as
 * "3000000000".
 */
package com.altero.pugpigbolt.util;

public class IntegerUtils {

    public static int parse(String value, int defaultValue) {
        int result;
        try {
            result = Integer.parseInt(value);
        } catch(NumberFormatException e) {
            result = defaultValue;
        }
        return result;
    }
}
