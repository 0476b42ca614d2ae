/*
 * Tells whether the lock screen shows the theme's live wallpaper, from a flag in Settings.System.
 */
package com.miui.miwallpaper.baselib.utils;

import android.content.Context;
import android.provider.Settings;

public class WallpaperAuthorityUtils {

    // Set to 1 by the theme app while the lock screen shows the theme's live wallpaper.
    private static final String THEME_LOCK_LIVE_WALLPAPER = "theme_lock_live_wallpaper";

    private WallpaperAuthorityUtils() {
    }

    public static boolean isThemeLockLiveWallpaper(Context context) {
        // Only 1 counts, and an absent setting reads as 0. The tests turn it on with "setting
        // system theme_lock_live_wallpaper 1".
        return Settings.System.getInt(context.getContentResolver(), THEME_LOCK_LIVE_WALLPAPER, 0) == 1;
    }
}
