/*
 * Checks what starting sends Unity, that a preview engine does not force a land, and that
 * destroying the service quits Unity and stops its reaction to screen broadcasts.
 */
package com.miui.miwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miui.miwallpaper.snowmountain.superwallpaper.SnowmountainSuperWallpaper;

import org.junit.Test;

import java.util.List;

public class StartTest extends HostedWallpaper {

    @Test
    public void serviceTellsUnityItsRateAndClassAndRealEngineLands() throws Exception {
        List<String> sent = sent("start");
        // containsAll lets other messages and any order pass.
        assertTrue(sent.containsAll(List.of("Refresh_60", "BindClass_" + SnowmountainSuperWallpaper.class.getName(), "ForceLand")));
    }

    @Test
    public void previewEngineDoesNotLand() throws Exception {
        assertFalse(sent("start preview").contains("ForceLand"));
    }

    @Test
    public void teardownQuitsUnityAndStopsListening() throws Exception {
        // The engine is destroyed first, outside the measured script; only the service teardown
        // and the screen events are measured.
        host.play("start; destroy engine");
        List<String> sent = sent("destroy service; keyguard locked; " + SCREEN_OFF + "; " + SCREEN_ON + "; " + USER_PRESENT);
        assertTrue(calls().contains("quit()"));
        // After teardown, none of the screen broadcasts reach Unity.
        assertEquals(List.of(), sent);
    }
}
