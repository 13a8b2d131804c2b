/*
 * Reads and writes a whole text file as one String. Failures are logged as warnings instead of
 * thrown, so a failed read returns "" or the content read so far, and a failed write does nothing
 * visible to the caller.
 */
package com.altero.pugpigbolt.io;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class TextStore {
    private final File file;
    public TextStore(File file) { this.file = file; }

    /**
     * A missing file returns "" without logging. Otherwise the file is decoded as UTF-8 in chunks
     * of up to 1 048 576 chars until read returns -1.
     */
    public String read() {
        if (!file.exists())
            return "";
        StringBuilder contents = new StringBuilder();
        try {
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                final int size = 1024 * 1024; // Read in chunks of this many chars.
                final char[] buffer = new char[size];
                int count;
                while ((count = reader.read(buffer)) > 0)
                    contents.append(String.copyValueOf(buffer, 0, count));
            }
        } catch (Exception e) { App.getLog().w("read error: %s (%s)", e.getLocalizedMessage(), file.getPath()); }
        return contents.toString();
    }

    /**
     * Creates the parent directories, then replaces the file's contents. FileWriter uses the
     * platform default charset, which is UTF-8 on Android. Closing the BufferedWriter flushes it
     * before the FileWriter closes.
     */
    public void write(String contents) {
        try {
            FileUtils.createDirectoryAtPath(file.getParent(), true);
            try (FileWriter writer = new FileWriter(file)) {
                try (BufferedWriter buffer = new BufferedWriter(writer)) {
                    buffer.write(contents);
                }
            }
        } catch (Exception e) { App.getLog().w("write error: %s (%s)", e.getLocalizedMessage(), file.getPath()); }
    }
}
