/*
 * Reads two AOD flags from Settings.Secure and works out the AOD position that advances on each
 * entry into ambient mode. getNextUnityAodYPos steps the index, and getNextAodYPos turns an index
 * into a y in pixels.
 */
package com.miui.miwallpaper.baselib.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * Reads the always-on display state that the system and the AOD app record in Settings.Secure.
 */
public class AodUtils {

    private static final String DOZE_ALWAYS_ON = "doze_always_on";
    private static final String AOD_USING_SUPER_WALLPAPER = "aod_using_super_wallpaper";

    // The AOD scene moves through this many vertical positions, one per entry into ambient mode.
    private static final int AOD_Y_POSITION_COUNT = 3;

    private AodUtils() {
    }

    public static boolean isAodOpened(Context context) {
        // Only a stored 1 counts; an absent setting reads as 0, so AOD counts as closed.
        return Settings.Secure.getInt(context.getContentResolver(), DOZE_ALWAYS_ON, 0) == 1;
    }

    public static boolean isAodUsingSuperWallpaperStyle(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), AOD_USING_SUPER_WALLPAPER, 0) == 1;
    }

    /**
     * The position after pos, coming back to 0 after the last one.
     */
    public static int getNextUnityAodYPos(int pos) {
        // 0 gives 1, 1 gives 2, and 2 comes back to 0.
        return (pos + 1) % AOD_Y_POSITION_COUNT;
    }

    /**
     * The y in pixels at which the AOD app places its content for pos: the positions split the
     * display's height evenly.
     */
    public static int getNextAodYPos(Context context, int pos) {
        int height = context.getResources().getDisplayMetrics().heightPixels;
        // Multiplying before dividing keeps one truncation, at the end. On a 470-pixel-high
        // display, pos 0 gives 117, pos 1 gives 235 and pos 2 gives 352: a quarter, a half and
        // three quarters of the height.
        return height * (pos + 1) / (AOD_Y_POSITION_COUNT + 1);
    }
}
