/*
 * Writes a string to a file and logs, then drops, any I/O failure.
 */
package com.miui.miwallpaper.baselib.utils;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {

    private static final String TAG = "FileUtils";

    private FileUtils() {
    }

    /**
     * Writes the text to the file at path, after what is there when append is true.
     */
    public static void writeFile(String path, String content, boolean append) {
        // FileWriter creates a missing file and empties an existing one when append is false. It
        // uses the platform default charset, and try-with-resources closes it even when write
        // fails.
        try (FileWriter writer = new FileWriter(path, append)) {
            writer.write(content);
        } catch (IOException e) {
            // Callers get no sign of a failure such as a missing directory; it only reaches the
            // log.
            Log.e(TAG, "writeFile " + path, e);
        }
    }
}
