/*
 * Drives the wallpaper through showing, hiding, commands, offsets, Unity callbacks and touch,
 * checking both the messages sent and the raw player calls. Tests start the service first, because
 * the other events need it. They use wait to run out delays the wallpaper posts.
 */
package com.miui.miwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miui.miwallpaper.snowmountain.superwallpaper.SnowmountainSuperWallpaper;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

public class ShowTest extends HostedWallpaper {

    @Test
    public void firstShowSetsResourcesUpOnceAndHidingPauses() throws Exception {
        assertTrue(sent("start; visible").containsAll(List.of("SysRes_320_470", "ResScale_1.0", "Land_0")));
        // Showing again after hiding sends nothing, so the resources are set up only on the first
        // show.
        assertEquals(List.of(), sent("hidden; visible"));
        sent("hidden; wait 2000");
        // calls() here holds only what hiding and the 2000 ms of waiting produced.
        assertEquals(List.of("displayChanged(0, null)", "windowFocusChanged(false)", "pause()"), calls());
    }

    @Test
    public void realEngineShownAfterAPreviewIsDestroyedHandsUnityItsOwnSurface() throws Exception {
        sent("start");
        // The surface the real engine first hands Unity; a preview engine then comes and goes.
        String surface = calls().stream().filter(call -> call.startsWith("displayChanged(0, Surface")).findFirst().get();
        host.play("attach preview; destroy engine");
        sent("visible");
        // After the preview is gone, showing gives exactly one displayChanged call, with the real
        // engine's first surface.
        assertEquals(List.of(surface), calls().stream().filter(call -> call.startsWith("displayChanged(")).collect(Collectors.toList()));
    }

    @Test
    public void recordedPositionIsClampedByDeskPositionCount() throws Exception {
        // The settings are written before start so they are in place when the wallpaper reads
        // them; the position key ends with the wallpaper's class name.
        List<String> sent = sent("setting system super_wallpaper_home_position_" + SnowmountainSuperWallpaper.class.getName() + " 7; "
                + "setting system super_wallpaper_res_scale 0.75; start");
        assertTrue(sent.containsAll(List.of("ResScale_0.75", "Land_2")));
    }

    @Test
    public void previewLoadsAllBeforeLanding() throws Exception {
        List<String> sent = sent("start preview");
        // LoadAll must come directly before Land_0.
        assertEquals(sent.indexOf("LoadAll") + 1, sent.indexOf("Land_0"));
    }

    @Test
    public void wallpaperCommands() throws Exception {
        host.play("start");
        // The second action_land carries no position and is expected to land at 0.
        assertEquals(List.of("Land_2", "Land_0", "ResScale_0.5", "LoadAll", "MsgIn", "Lock", "ForceAOD"), sent(
                "command action_land position=2; command action_land; command action_res_scale scale=0.5; "
                        + "command action_load_all_land; command action_msg_in; command action_lock; command action_force_aod"));
        sent("command action_change_focus focused=false");
        // Only the first call is checked; losing focus by command gives windowFocusChanged without
        // a pause.
        assertEquals(List.of("windowFocusChanged(false)"), calls().subList(0, 1));
        assertFalse(calls().contains("pause()"));
    }

    @Test
    public void refusedCommands() throws Exception {
        host.play("start");
        assertEquals(List.of(), sent("command action_open_folder; command action_close_folder; command action_drag_on; "
                + "command action_icon_move; command action_desk_preview"));
    }

    @Test
    public void offsetsAreTruncatedAndRepeatsDropped() throws Exception {
        host.play("start; visible");
        // 0.33347 and 0.3339 both come out as Offset_33.3, so the second is dropped as a repeat.
        assertEquals(List.of("Offset_33.3"), sent("offsets 0.33347; offsets 0.3339"));
    }

    @Test
    public void landFinishAppliesTheLandDeferredByDesk() throws Exception {
        host.play("start");
        // With no land deferred, LandFinish sends nothing.
        assertEquals(List.of(), sent("unity LandFinish"));
        // action_desk defers the land, and LandFinish sends Land_2 again; the next LandFinish
        // finds nothing left.
        assertEquals(List.of("Land_2", "Desk", "Land_2"), sent("command action_land position=2; command action_desk; unity LandFinish"));
        assertEquals(List.of(), sent("unity LandFinish"));
    }

    @Test
    public void showingPausesOnlyAfterInitFinish() throws Exception {
        // Shown without InitFinish, there is no pause even after 10 s.
        sent("start; visible; wait 10000");
        assertFalse(calls().contains("pause()"));
        // After InitFinish, 4700 ms is not yet enough for the pause.
        sent("unity InitFinish; wait 4700");
        assertFalse(calls().contains("pause()"));
        // The pause is posted from the thread that waits for InitFinish, so it may come a little late.
        sent("wait 10000");
        assertTrue(calls().contains("pause()"));
    }

    @Test
    public void touchAndSurfaceReachUnity() throws Exception {
        // Starting alone hands Unity a surface, and the touch reaches it as injectEvent with the
        // given coordinates.
        sent("start; touch 10 20");
        assertTrue(calls().stream().anyMatch(call -> call.startsWith("displayChanged(0, Surface")));
        assertTrue(calls().stream().anyMatch(call -> call.startsWith("injectEvent(") && call.contains("x[0]=10.0, y[0]=20.0")));
    }
}
