/*
 * Checks which messages the wallpaper sends Unity on screen off, screen on and unlock. The outcome
 * depends on keyguard state, the AOD settings, the theme lock flag and the wake reason; preview
 * broadcasts and repeated ambient entries are checked too.
 */
package com.miui.miwallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

public class ScreenTest extends HostedWallpaper {

    /**
     * Sets both Secure flags AodUtils reads, so AOD is open and uses this wallpaper's style.
     */
    private static final String AOD_IN_THIS_STYLE = "setting secure doze_always_on 1; setting secure aod_using_super_wallpaper 1";
    private static final String THEME_LOCK = "setting system theme_lock_live_wallpaper 1";

    @Test
    public void screenOffScreenOnAndUnlock() throws Exception {
        host.play("start");
        // With the keyguard locked, screen off sends AOD and then ForceLock.
        assertEquals(List.of("AOD", "ForceLock"), sent("keyguard locked; " + SCREEN_OFF));
        assertEquals(List.of("Lock", "ForceLock"), sent(SCREEN_ON));
        assertEquals(List.of("Desk", "Desk"), sent("keyguard unlocked; " + USER_PRESENT));
    }

    @Test
    public void realEngineHearsTheScreenAgainOnceAPreviewIsDestroyed() throws Exception {
        // A preview attached on top is destroyed, which pops it and leaves the real engine newest
        // again.
        host.play("start; attach preview; destroy engine");
        assertEquals(List.of("AOD", "ForceLock"), sent("keyguard locked; " + SCREEN_OFF));
    }

    @Test
    public void aodInThisStyleWithThemeLockLeavesScreenOffToAmbientAndWakesToLock() throws Exception {
        host.play("start; " + AOD_IN_THIS_STYLE + "; " + THEME_LOCK);
        // With AOD in this style and the theme lock on, screen off sends nothing at all.
        assertEquals(List.of(), sent(SCREEN_OFF));
        assertEquals(List.of("Lock"), sent(SYSTEMUI_SCREEN_ON));
    }

    @Test
    public void fingerprintWakeSendsNothingUnlessForced() throws Exception {
        host.play("start; " + AOD_IN_THIS_STYLE + "; " + SCREEN_OFF);
        // The wakeupWay extra arrives as a string, because fp matches neither number pattern in
        // extras().
        assertEquals(List.of(), sent(SYSTEMUI_SCREEN_ON + " wakeupWay=fp"));
        assertEquals(List.of("ForceLock"), sent(SCREEN_OFF + "; " + SYSTEMUI_SCREEN_ON));
    }

    @Test
    public void notificationWakeForcesLock() throws Exception {
        host.play("start; " + AOD_IN_THIS_STYLE + "; " + THEME_LOCK + "; " + SCREEN_OFF);
        assertEquals(List.of("ForceLock"), sent(SYSTEMUI_SCREEN_ON + " wakeupWay=screen_on_by_notification"));
    }

    @Test
    public void unlockWithScreenOffAndAodClosedLandsAtOnce() throws Exception {
        host.play("start; " + SCREEN_OFF);
        assertEquals(List.of("Desk", "ForceLand"), sent(USER_PRESENT));
    }

    @Test
    public void previewBroadcastsFromOtherApps() throws Exception {
        host.play("start");
        assertEquals(List.of("ForceAOD", "ForceLock", "ForceLand", "Land_2"), sent(
                "broadcast miui.miwallpaper.action.AOD_PREVIEW isPreview=true; "
                        + "broadcast miui.miwallpaper.action.LOCK_SCREEN_PREVIEW isPreview=true; "
                        + "broadcast miui.miwallpaper.action.DESK_PREVIEW; "
                        + "broadcast miui.miwallpaper.action.LAND_CHANGE position=2"));
    }

    @Test
    public void eachAmbientEntryMovesTheAodOnAndComesBackRound() throws Exception {
        host.play("start; " + AOD_IN_THIS_STYLE);
        assertEquals(List.of("AOD_1", "AOD_2", "AOD_0"), sent("ambient on; ambient off; ambient on; ambient off; ambient on"));
        List<Integer> positions = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "com.miui.miwallpaper.aod_init_positon".equals(intent.getAction()))
                .map(intent -> intent.getIntExtra("aod_position", -1)).collect(Collectors.toList());
        // Matches getNextAodYPos for positions 1, 2 and 0 on a 470-pixel-high display: 470*2/4 =
        // 235, 470*3/4 = 352 after truncation, and 470/4 = 117.
        assertEquals(List.of(235, 352, 117), positions);
    }
}
