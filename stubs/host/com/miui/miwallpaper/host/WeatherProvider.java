/*
 * Stand-in for the weather app's content provider, which is another program. It serves one row:
 * the sunrise and sunset (epoch milliseconds) it is given. The host installs it when its input
 * gives weather data, as the system would have the weather app installed.
 */
package com.miui.miwallpaper.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.miui.miwallpaper.baselib.utils.WeatherUtils;

public class WeatherProvider extends ContentProvider {

    private final long mSunrise;
    private final long mSunset;

    public WeatherProvider(long sunrise, long sunset) {
        mSunrise = sunrise;
        mSunset = sunset;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{WeatherUtils.COLUMN_SUNRISE, WeatherUtils.COLUMN_SUNSET});
        cursor.addRow(new Object[]{mSunrise, mSunset});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
