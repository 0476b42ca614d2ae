/*
 * Looks up the home-screen land position recorded in Settings.System for one wallpaper id.
 */
package com.miui.miwallpaper.basesuperwallpaper;

import android.content.Context;
import android.provider.Settings;

public class SuperWallpaperUtils {

    // The picker app records each super wallpaper's home-screen land position under this prefix
    // and the wallpaper's id.
    private static final String HOME_POSITION_PREFIX = "super_wallpaper_home_position_";

    private SuperWallpaperUtils() {
    }

    public static int getSuperWallpaperHomePosition(Context context, String wallpaperId) {
        // An absent record gives 0, and any value is returned unchecked. ShowTest records 7 under
        // the Snowmountain class name and expects a land at 2, so any limit is applied by the
        // caller.
        return Settings.System.getInt(context.getContentResolver(), HOME_POSITION_PREFIX + wallpaperId, 0);
    }
}
