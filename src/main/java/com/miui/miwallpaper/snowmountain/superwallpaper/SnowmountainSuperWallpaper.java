/*
 * Registers a receiver for screen-off, screen-on and user-present broadcasts and turns each one,
 * together with the keyguard state, into an AOD, Lock or Desk message for the renderer.
 * Registration happens before super.onCreate and unregistration after super.onDestroy, so the
 * receiver covers the whole service lifetime. Engines made here add nothing beyond the inherited
 * sun-time scheduling.
 */
package com.miui.miwallpaper.snowmountain.superwallpaper;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

public class SnowmountainSuperWallpaper extends SnowmountainBaseSuperWallpaper {

    private BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action;
                // A missing action becomes an empty string, so the equals checks below cannot
                // throw and none of them match.
                if (intent.getAction() == null) {
                    action = "";
                } else {
                    action = intent.getAction();
                }
                KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                // Turning the screen off while unlocked sends nothing, because AOD is sent only
                // when the keyguard is locked.
                if (action.equals(Intent.ACTION_SCREEN_OFF) && keyguardManager.isKeyguardLocked()) {
                    sendUnityMessage("AOD");
                }
                // Both events re-check the keyguard, so an unlock can send Lock on screen-on and
                // then Desk on user-present.
                if (action.equals(Intent.ACTION_USER_PRESENT) || action.equals(Intent.ACTION_SCREEN_ON)) {
                    if (keyguardManager.isKeyguardLocked()) {
                        sendUnityMessage("Lock");
                    } else {
                        sendUnityMessage("Desk");
                    }
                }
        }
    };

    @Override
    public void onCreate() {
        registerScreenStatusReceiver();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterScreenStatusReceiver();
    }

    @Override
    public WallpaperService.Engine onCreateEngine() {
        return new SnowmountainEngine();
    }

    private void registerScreenStatusReceiver() {
        Log.i("LINUXCT", " Receiver instantiating");
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(mScreenReceiver, filter);
    }

    private void unregisterScreenStatusReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and catching it keeps a repeated call from crashing the destroy.
        try {
            if (mScreenReceiver != null) {
                unregisterReceiver(mScreenReceiver);
            }
        } catch (IllegalArgumentException e) {
            //do nothing
        }
    }

    @Override
    protected int getWallPaperAod2LockPauseDelay() {
        return 3000;
    }

    class SnowmountainEngine extends SnowmountainBaseEngine {

        SnowmountainEngine() {
            super();
        }

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }
    }
}
