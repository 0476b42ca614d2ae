/*
 * Checks that sunrise and sunset from weather data reach Unity as one SunTime message and are
 * written to two global settings, and that nothing is sent or written without weather data. Each
 * test plays a script through the inherited host and reads back the messages or settings it
 * produced.
 */
package com.miui.miwallpaper;

import static com.miui.miwallpaper.host.WallpaperHost.epochMillis;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalTime;

public class SunTimeTest extends HostedWallpaper {

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void weatherDataGivesSunTimeAndSettings() throws Exception {
        // Both times are turned into epoch seconds, the unit the SunTime message carries.
        long sunrise = epochMillis(LocalTime.of(6, 30)) / 1000, sunset = epochMillis(LocalTime.of(18, 45)) / 1000;
        assertTrue(sent("weather 06:30 18:45; start").contains("SunTime_" + sunrise + "_" + sunset));
        // The stored sunrise is one hour (3600 s) before the real one, and the stored sunset two
        // hours (7200 s) after it.
        assertEquals(sunrise - 3600, Settings.Global.getLong(mResolver, "wallpaper_sunrise"));
        assertEquals(sunset + 7200, Settings.Global.getLong(mResolver, "wallpaper_sunset"));
    }

    @Test
    public void engineAttachedAfterOneIsDestroyedGetsSunTime() throws Exception {
        // The engine is destroyed before weather arrives, so the SunTime must be kept and sent to
        // the next engine that attaches.
        host.play("start; destroy engine; weather 06:30 18:45");
        assertTrue(sent("attach").stream().anyMatch(message -> message.startsWith("SunTime_")));
    }

    @Test
    public void withoutWeatherDataNothingIsSentOrWritten() throws Exception {
        assertFalse(sent("start").stream().anyMatch(message -> message.startsWith("SunTime_")));
        // Null means the key was never written, not just set to zero.
        assertNull(Settings.Global.getString(mResolver, "wallpaper_sunrise"));
    }
}
