/*
 * Stand-in for the Unity engine's player, which the wallpaper drives. It holds only the members
 * SuperWallpaper calls; it renders nothing and answers nothing. Each call logs itself with its
 * arguments under the tag "UnityPlayer", so a run shows what the scene was told.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;

public class UnityPlayer {

    private static final String TAG = "UnityPlayer";

    public UnityPlayer(Context context) {
        Log.i(TAG, "UnityPlayer(" + context.getPackageName() + ")");
    }

    /**
     * This only logs; in Unity it calls the named method on the named GameObject in the running
     * scene.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }

    public void displayChanged(int index, Surface surface) {
        Log.i(TAG, "displayChanged(" + index + ", " + surface + ")");
    }

    public void injectEvent(MotionEvent event) {
        Log.i(TAG, "injectEvent(" + event + ")");
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged(" + hasFocus + ")");
    }

    public void resume() {
        Log.i(TAG, "resume()");
    }

    public void pause() {
        Log.i(TAG, "pause()");
    }

    public void quit() {
        Log.i(TAG, "quit()");
    }

    public void lowMemory() {
        Log.i(TAG, "lowMemory()");
    }

    public void configurationChanged(Configuration newConfig) {
        Log.i(TAG, "configurationChanged(" + newConfig + ")");
    }
}
