package com.altero.pugpig.util;

import java.util.IllegalFormatException;

/** Products' log: formats a message and writes it to the system log. */
public class PPLog {
    private static final String TAG = "Pugpig";

    public static void Log(String format, Object... args) {
        String message = String.valueOf(format);
        if (args.length > 0)
            try {
                message = String.format(format, args);
            } catch (IllegalFormatException e) {
                android.util.Log.w(TAG, "Malformed log format string " + format);
            }
        android.util.Log.d(TAG, message);
    }
}
