/*
 * Queries one content URI for a sunrise and sunset pair and hands the pair to the callback
 * synchronously, on the caller's thread. The host's weather event installs a provider under the
 * same authority.
 */
package com.miui.miwallpaper.baselib.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.function.BiConsumer;

/**
 * Reads today's sunrise and sunset from the weather app's content provider.
 */
public class WeatherUtils {

    public static final Uri SUN_TIME_URI = Uri.parse("content://weather/sun_time");
    public static final String COLUMN_SUNRISE = "sunrise";
    public static final String COLUMN_SUNSET = "sunset";

    private WeatherUtils() {
    }

    /**
     * Hands today's sunrise and sunset, in epoch milliseconds, to callback. Without the weather app
     * or its data there is no call back.
     */
    public static void updateSunRiseTime(Context context, BiConsumer<Long, Long> callback) {
        // The projection order fixes column 0 as sunrise and column 1 as sunset. A null cursor is
        // allowed in try-with-resources, which skips close for null.
        try (Cursor cursor = context.getContentResolver().query(SUN_TIME_URI, new String[]{COLUMN_SUNRISE, COLUMN_SUNSET}, null, null, null)) {
            // Only the first row is read; an empty cursor gives no call.
            if (cursor != null && cursor.moveToFirst()) {
                callback.accept(cursor.getLong(0), cursor.getLong(1));
            }
        }
    }
}
