/*
 * Checks that system events reach the wallpaper: night mode switches Unity between Day and Night,
 * a removed dark-mode callback stops hearing changes, low memory, trims and configuration changes
 * are forwarded to the player, and display changes send resolution, scale and refresh-rate
 * messages. Each test first plays "start", then plays further events through the inherited host
 * and reads what was sent or called.
 */
package com.miui.miwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SystemEventsTest extends HostedWallpaper {

    @Test
    public void nightModeSwitchesDayAndNight() throws Exception {
        assertTrue(sent("start").contains("Day"));
        List<String> sent = sent("night on; night off");
        // Only the last two messages are compared, since the same script may send other messages
        // before them.
        assertEquals(List.of("Night", "Day"), sent.subList(sent.size() - 2, sent.size()));
    }

    @Test
    public void removedCallbackHearsNothing() throws Exception {
        host.play("start");
        List<Boolean> heard = new ArrayList<>();
        UIDarkModeHelper.CallBack callBack = heard::add;
        UIDarkModeHelper.getInstance().addCallback(callBack, false);
        host.play("night on");
        UIDarkModeHelper.getInstance().removeCallback(callBack);
        host.play("night off");
        // Only the "night on" change is recorded; "night off" comes after removal and must not
        // reach the callback.
        assertEquals(List.of(true), heard);
    }

    @Test
    public void memoryAndConfigurationReachUnity() throws Exception {
        host.play("start");
        sent("lowmemory; trim 15; trim 5; night on");
        // Three memory events give two lowMemory calls, so one of them is not forwarded.
        assertEquals(2, calls().stream().filter("lowMemory()"::equals).count());
        assertTrue(calls().stream().anyMatch(call -> call.startsWith("configurationChanged(")));
    }

    @Test
    public void displayChangesReachUnity() throws Exception {
        host.play("start");
        // At 480 dpi and 1080 by 2400 the scale comes out as 1.0.
        assertTrue(sent("display dpi=480 width=1080 height=2400").containsAll(List.of("SysRes_1080_2400", "ResScale_1.0")));
        assertEquals(List.of("Refresh_90"), sent("display rate=90"));
        // Changing only the width sends no SysRes message.
        assertFalse(sent("display width=1000").stream().anyMatch(message -> message.startsWith("SysRes_")));
    }
}
