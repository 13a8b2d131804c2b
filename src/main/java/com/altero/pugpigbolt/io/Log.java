/*
 * Logs formatted messages to the platform log and to a size-limited file in the app's files
 * directory, and builds a shareable export of that file. Callers on any thread use v, d, i or w,
 * which format the message, optionally echo it, and queue it. A single "Logger" thread started in
 * the constructor drains the queue into writeToFile, so only that thread opens, writes and rotates
 * the file stream. writeToFile opens the file lazily, rotating it once it passes 512 KiB.
 * getExportFile and getExportUri rebuild the share file from a preamble, the rotated log and the
 * current log. A user level, persisted in UserDefaults, decides which messages reach the file.
 */
package com.altero.pugpigbolt.io;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Log {
    /**
     * Preference key under which the chosen level's numeric value is stored.
     */
    private static final String USER_DEFAULT_LOG_LEVEL = "com.altero.pugpigbolt.io.Log.LogLevel";

    private final Context context;

    private final String logName;

    /**
     * 512 × 1024 = 524288 bytes; past this the file is rotated on the next initialisation.
     */
    private final static int maxLogLength = 512 * 1024;
    private final static byte[] spaceBytes = new byte[] { ' ' };
    private final static byte[] newLineBytes = new byte[] { '\n' };
    /**
     * Shared formatter, used only from writeToFile on the logger thread; the first initialisation
     * sets its time zone to UTC.
     */
    private final static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * Unbounded queue, so offer normally succeeds; its hand-off to the logger thread lets any
     * thread log to one file.
     */
    private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
    private FileOutputStream logFileStream = null;

    /**
     * When true, v, d and i also go to the platform log; w always does.
     */
    private boolean echoToSysLogs;
    private LogLevel userLogLevel;

    /**
     * False makes the next writeToFile (re)open the file; it is reset to false when the file grows
     * past maxLogLength.
     */
    private boolean initialised = false;
    /**
     * Path of the export file; it stays null until the logger thread has handled its first
     * message.
     */
    private String shareFile = null;

    /**
     * An empty name throws IllegalArgumentException. The stored level defaults to VERBOSE in debug
     * builds and DEBUG otherwise, and unknown stored values fall back to DEBUG.
     */
    public Log(Context context, String logName, boolean onlyDebug) {
        if (logName.isEmpty())
            throw new IllegalArgumentException("Log file name cannot be empty");

        this.logName = logName;
        this.context = context;
        echoToSysLogs = onlyDebug;

        userLogLevel = LogLevel.fromValue(UserDefaults.settings.getInt(USER_DEFAULT_LOG_LEVEL, AppUtils.isDebugMode() ? android.util.Log.VERBOSE : android.util.Log.DEBUG));
        // The message is queued before the thread starts and is written once the thread begins
        // taking.
        w("User log level: %s", userLogLevel.toString());

        // Start async logger as we're allowed to log from any thread, but will write to the same file.
        new Thread("Logger") {
            @Override
            public void run() {
                try {
                    // take blocks until a message arrives, so the loop ends only on interrupt.
                    while (true)
                        writeToFile(messages.take());
                } catch (InterruptedException e) {
                    writeToFile("Logger thread interrupted!");
                }
            }
        }.start();
    }

    private String logFileName() { return logName + ".log"; }

    /**
     * report decides the platform-log echo. The varargs array is rewritten in place with strings,
     * leaving numbers as they are so numeric format specifiers still work.
     */
    private void log(boolean report, LogLevel level, String template, Object ... args) {
        // Non-numeric arguments are formatted as strings, with null shown as "(null)".
        for (int i = 0; i < args.length; ++i) {
            final Object arg = args[i];
            if (!(arg instanceof Number))
                args[i] = (arg == null) ? "(null)" : arg.toString();
        }

        try {
            // A template is formatted only when arguments exist, so w("100%") is logged unchanged.
            // A bad template is reported as a non-fatal exception, and the unformatted template is
            // logged instead.
            if (args.length > 0)
                template = String.format(template, args);
        }
        catch (Exception e) {
            App.trackNonFatalException(new Exception("Malformed log format string " + template, e));
        }

        if (report) {
            String location = "";
            // Index 4 counts past the stack-trace frames, log itself and the public v/d/i/w
            // wrapper, so the prefix names the caller, as in "Foo.bar:42 - ".
            if (Thread.currentThread().getStackTrace().length >= 5) {
                StackTraceElement caller = Thread.currentThread().getStackTrace()[4];
                String where = caller.getFileName();
                String line = (where != null && caller.getLineNumber() >= 0) ? String.valueOf(caller.getLineNumber()) : "???";
                location = String.format("%s.%s:%s - ", where != null ? where.replace(".java", "") : "???", caller.getMethodName(), line);
            }
            // Only the four LogLevel values are mapped; any other value echoes nothing.
            switch (level.value) {
                case android.util.Log.VERBOSE: android.util.Log.v("PugpigBolt", location + template); break;
                case android.util.Log.DEBUG:   android.util.Log.d("PugpigBolt", location + template); break;
                case android.util.Log.INFO:    android.util.Log.i("PugpigBolt", location + template); break;
                case android.util.Log.WARN:    android.util.Log.w("PugpigBolt", location + template); break;
            }
        }

        // The file filter is atLeast: with a user level of DEBUG (3), INFO (4) passes and VERBOSE
        // (2) is dropped. Queued lines carry a short prefix such as "(d) "; a refused offer is
        // reported to the platform log as lost.
        if (userLogLevel.atLeast(level) && !messages.offer("(" + level.toShortString() + ") " + template))
            android.util.Log.e("PugpigBolt", "LOG MESSAGE LOST: " + template);
    }

    public void v(String template, Object... args) { log(echoToSysLogs, LogLevel.VERBOSE, template, args); }
    public void d(String template, Object... args) { log(echoToSysLogs, LogLevel.DEBUG, template, args); }
    public void i(String template, Object... args) { log(echoToSysLogs, LogLevel.INFO, template, args); }
    /**
     * WARN is the highest level, so warnings always echo and always pass the user-level filter.
     */
    public void w(String template, Object... args) { log(true, LogLevel.WARN, template, args); }

    /**
     * Setup runs on the first call and after each size overflow, then the header is written
     * through a recursive call that skips setup because initialised is already true.
     */
    private void writeToFile(String message) {
        if (!initialised) {
            initialised = true;
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String buildIdentifier = context.getString(R.string.bitrise_build_number);
            if (!buildIdentifier.isEmpty())
                buildIdentifier = "-" + buildIdentifier;
            // The share file name gains a "-" plus the build number when that resource is
            // non-empty. The file is deleted on each initialisation so exports start fresh.
            shareFile = FileUtils.appendPath(context.getFilesDir().getAbsolutePath(), "logs-com.altero.pugpigbolt" + buildIdentifier + ".txt");
            FileUtils.removeItemAtPath(new File(shareFile));
            String status = "(created)"; // ...unless found
            final File currentLogFile = new File(context.getFilesDir(), logFileName());
            if (currentLogFile.exists()) {
                status = "(" + currentLogFile.length() + " bytes)";
                // Rotation keeps two generations at most: the oversized file replaces any previous
                // ".1", and the current name is then reopened in append mode as a new, empty file.
                if (currentLogFile.length() > maxLogLength) {
                    final File oldLogFile = new File(context.getFilesDir(), logFileName() + ".1");
                    if (oldLogFile.exists())
                        oldLogFile.delete();
                    currentLogFile.renameTo(oldLogFile);
                    status += " (rotated)";
                }
                // If opening fails, the stream stays null and later messages are skipped without
                // error.
                try {
                    logFileStream = context.openFileOutput(logFileName(), Context.MODE_APPEND);
                } catch (FileNotFoundException ignored) {}
            }
            else // New file
                try {
                    logFileStream = context.openFileOutput(logFileName(), Context.MODE_PRIVATE);
                } catch (FileNotFoundException ignored) {}
            writeToFile("=== Log started " + status);
        }

        if (logFileStream != null)
            try {
                // Each line is a UTC timestamp, a space, the message and a newline, encoded in the
                // platform default charset.
                logFileStream.write(dateFormat.format(new Date()).getBytes());
                logFileStream.write(spaceBytes);
                logFileStream.write(message.getBytes());
                logFileStream.write(newLineBytes);
                // Crossing the limit only clears initialised, so rotation and a "Log started" note
                // happen before the next message.
                if (logFileStream.getChannel().size() > maxLogLength)
                    initialised = false; // Will make a note and rotate for next time.
            } catch (Exception e) {}
    }

    /**
     * Appends a file from the files directory to the end of the share file via channel transfer. A
     * missing file, such as ".1" before any rotation, throws FileNotFoundException, which is
     * ignored.
     */
    private void appendLogFileToShareFile(String name) {
        try {
            final FileChannel src = new FileInputStream(FileUtils.appendPath(context.getFilesDir().getAbsolutePath(), name)).getChannel();
            final FileChannel dest = new FileOutputStream(shareFile, true).getChannel();
            try {
                dest.position(dest.size());
                src.transferTo(0, src.size(), dest);
            } finally {
                try {
                    src.close();
                } catch (IOException e) {
                }
                try {
                    dest.close();
                } catch (IOException e) {
                }
            }
        } catch (IOException ignored) {}
    }

    /**
     * The preamble overwrites the share file, then the older ".1" log and the current log are
     * appended, so the export reads oldest first. If the preamble write fails, the file is deleted
     * and the appends recreate it without a preamble.
     */
    private void writeShareFile() {
        try {
            final String preamble = preambleText();
            final FileChannel buffer = new FileOutputStream(shareFile, false).getChannel();
            buffer.write(ByteBuffer.wrap(preamble.getBytes(StandardCharsets.UTF_8)));
            buffer.close();
        } catch (IOException e) {
            FileUtils.removeItemAtPath(new File(shareFile));
        }
        appendLogFileToShareFile(logFileName() + ".1");
        appendLogFileToShareFile(logFileName());
    }

    public File getExportFile() {
        writeShareFile();
        return new File(shareFile);
    }

    /**
     * The file URL is converted by the app's share helper into a URI that other apps can open.
     */
    public Uri getExportUri() {
        writeShareFile();
        return App.getShare().externalUriForURL(FileUtils.fileURLWithPath(shareFile));
    }

    /**
     * Returns only the current log file, not the rotated one; a missing file gives "".
     */
    public String getAsString() { return new TextStore(new File(FileUtils.appendPath(context.getFilesDir().getAbsolutePath(), logFileName()))).read(); }

    /**
     * Header for exports: library and app build details, device and WebView user agent, an "(ADMIN
     * MODE)" line only when an admin code is set, the auth preamble, and OS details.
     */
    public String preambleText() {
        String identifier = context.getString(R.string.bitrise_build_number);
        if (!identifier.isEmpty())
            identifier = "Build " + identifier;

        return String.format("Bolt: %s (%s)\nApp: %s Version: %s (%s) (%s)\n%s\nTimeline version: %s\nDeviceUtils: %s %s %s (%s) [%s]\n%s%s%s\n\n",
                "3.23.2", "8b0d6b99",
                App.getAppId(), context.getString(R.string.app_version_name), context.getResources().getInteger(R.integer.app_version_code), context.getString(R.string.app_build_type), identifier,
                App.getBoltTimelineOrStorefrontVersion(),
                Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.BOOTLOADER, WebViewHelper.getUserAgent(), TextUtils.isEmpty(App.getAdminModeCode()) ? "" : "(ADMIN MODE)\n",
                App.getAuth().getLogAuthPreamble(), osDetails()
        );
    }

    private String osDetails() {
        return String.format("OS: Android %s API %s (%s) %s %s", Build.VERSION.RELEASE, Build.VERSION.SDK_INT,
                Build.VERSION.INCREMENTAL, Build.VERSION.SECURITY_PATCH, Build.VERSION.BASE_OS);
    }

    /**
     * Each value carries the matching android.util.Log constant (VERBOSE 2 up to WARN 5), so
     * ordering and persistence use those numbers.
     */
    public enum LogLevel {
        VERBOSE("Verbose", android.util.Log.VERBOSE),
        DEBUG("Debug", android.util.Log.DEBUG),
        INFO("Info", android.util.Log.INFO),
        WARN("Warning", android.util.Log.WARN);

        private final String name;
        private final int value;

        LogLevel(String name, int value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() { return name; }
        /**
         * True when this level's value is not above other's; for example, INFO.atLeast(WARN) is
         * true and INFO.atLeast(DEBUG) is false.
         */
        public boolean atLeast(LogLevel other) { return value <= other.value; }
        public String toShortString() {
            switch (value) {
                case android.util.Log.VERBOSE: return "v";
                case android.util.Log.DEBUG: return "d";
                case android.util.Log.INFO: return "i";
                case android.util.Log.WARN: return "w";
            }
            return "?";
        }

        /**
         * Values outside the four mapped constants, for example 6 for ERROR, come back as DEBUG.
         */
        public static LogLevel fromValue(int level) {
            switch (level) {
                case android.util.Log.VERBOSE: return VERBOSE;
                case android.util.Log.DEBUG:   return DEBUG;
                case android.util.Log.INFO:    return INFO;
                case android.util.Log.WARN:    return WARN;
            }
            return DEBUG; // Default level.
        }
    }

    /**
     * Persists only on an actual change, with an asynchronous apply, and then records the change
     * as a warning, which passes any level.
     */
    public void setUserLogLevel(LogLevel level) {
        if (userLogLevel != level) {
            userLogLevel = level;
            UserDefaults.settings.edit().putInt(USER_DEFAULT_LOG_LEVEL, userLogLevel.value).apply();
            w("User log level set: %s", userLogLevel.toString());
        }
    }

    public LogLevel getUserLogLevel() { return userLogLevel; }
}
