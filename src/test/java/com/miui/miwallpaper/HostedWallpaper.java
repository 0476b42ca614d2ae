/*
 * Gives each test a fresh WallpaperHost and turns the UnityPlayer log into values to assert on.
 * sent() clears ShadowLog, plays a script through the host, then keeps only UnitySendMessage
 * calls, each reduced to its last argument. calls() returns every logged player call since the
 * last clear. The constants are screen events the tests join into scripts with "; ".
 */
package com.miui.miwallpaper;

import com.miui.miwallpaper.host.WallpaperHost;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** The wallpaper as the system runs it, and what reaches the Unity player. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedWallpaper {

    protected static final String SCREEN_OFF = "broadcast android.intent.action.SCREEN_OFF";
    protected static final String SCREEN_ON = "broadcast android.intent.action.SCREEN_ON";
    protected static final String SYSTEMUI_SCREEN_ON = "broadcast com.android.systemui.SCREEN_ON";
    protected static final String USER_PRESENT = "broadcast android.intent.action.USER_PRESENT";

    /**
     * JUnit makes a new instance for every test, so each test starts with a host that has no
     * service and no engines.
     */
    protected final WallpaperHost host = new WallpaperHost();

    /** Plays the events and returns the messages Unity was sent meanwhile. */
    protected List<String> sent(String events) throws Exception {
        // Clearing first makes both sent() and calls() see only this script's lines.
        ShadowLog.clear();
        host.play(events);
        // Keeps the text after the last ", " without the closing character; a call ending in ",
        // Land_2)" yields Land_2.
        return calls().stream().filter(call -> call.startsWith("UnitySendMessage("))
                .map(call -> call.substring(call.lastIndexOf(", ") + 2, call.length() - 1)).collect(Collectors.toList());
    }

    /** The calls into the Unity player since the last sent(). */
    protected static List<String> calls() {
        // Every call into the player since the last clear, in order, as it was logged.
        return ShadowLog.getLogsForTag("UnityPlayer").stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
