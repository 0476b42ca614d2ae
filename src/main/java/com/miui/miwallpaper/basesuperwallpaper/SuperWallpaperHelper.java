/*
 * Reads the super wallpaper's render resolution scale from Settings.System.
 */
package com.miui.miwallpaper.basesuperwallpaper;

import android.content.Context;
import android.provider.Settings;

public class SuperWallpaperHelper {

    private static final String RES_SCALE = "super_wallpaper_res_scale";

    private SuperWallpaperHelper() {
    }

    /**
     * The render resolution scale recorded in Settings; 1 where none is recorded.
     */
    public static float getResScale(Context context) {
        // After "setting system super_wallpaper_res_scale 0.75" this gives 0.75, which the tests
        // expect to reach Unity as ResScale_0.75.
        return Settings.System.getFloat(context.getContentResolver(), RES_SCALE, 1);
    }
}
