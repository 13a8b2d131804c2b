package com.altero.pugpig.util;

/** The log under the name that the Products utilities use: PPLog.Log. */
public class Log {
    public static void log(String format, Object... args) {
        PPLog.Log(format, args);
    }
}
