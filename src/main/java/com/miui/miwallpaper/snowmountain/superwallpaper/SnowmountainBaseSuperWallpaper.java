/*
 * Adds a worker thread to the super wallpaper service, which each engine uses to push sunrise and
 * sunset times to the renderer once a day. The service's onCreate starts the HandlerThread before
 * any engine can post to it, and its onDestroy quits the thread. On creation, each engine posts a
 * runnable that asks WeatherUtils for the times and sends them as a SunTime_ message in seconds.
 * The runnable also writes widened bounds into global settings and reschedules itself for the next
 * local midnight. The three pause-delay overrides return a fixed 3000 to the base class.
 */
package com.miui.miwallpaper.snowmountain.superwallpaper;

import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Log;
import android.view.SurfaceHolder;

import com.miui.miwallpaper.baselib.utils.WeatherUtils;
import com.miui.miwallpaper.basesuperwallpaper.SuperWallpaper;

import java.util.Calendar;
import java.util.function.BiConsumer;

public class SnowmountainBaseSuperWallpaper extends SuperWallpaper {

    private static final String EVENT_SUNTIME = "SunTime_";

    /**
     * The field sits on the service, not the engine, so each new engine overwrites it and
     * removeCallbacks acts on whichever runnable was stored last.
     */
    private Runnable mUpdateRiseSetTimeRunnable = null;

    private Handler mWorkerHandler;
    private HandlerThread mHandlerThread;

    @Override
    public void onCreate() {
        super.onCreate();

        // The handler must exist before any engine's onCreate runs, because the engine posts to it
        // at once.
        mHandlerThread = new HandlerThread("snow_mountain_worker");
        mHandlerThread.start();
        mWorkerHandler = new Handler(mHandlerThread.getLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandlerThread.quit();
    }

    @Override
    protected int getDeskPauseDelay() {
        return 3000;
    }

    @Override
    protected int getWallPaperAod2LockPauseDelay() {
        return 3000;
    }

    @Override
    protected int getWallPaperOffsetDelay() {
        return 3000;
    }

    class SnowmountainBaseEngine extends SuperWallpaperEngine {

        SnowmountainBaseEngine() {
            super();
        }

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            mAnimSupportFlag = 0;

            //Update sun rise & set time
            mUpdateRiseSetTimeRunnable = new Runnable() {
                @Override
                public void run() {
                    // Rescheduling happens only inside this callback, so if the callback never
                    // runs, the daily refresh chain stops.
                    WeatherUtils.updateSunRiseTime(getApplicationContext(), new BiConsumer<Long, Long>() {
                        @Override
                        public void accept(Long sunriseTimeMillis, Long sunSetMillis) {
                            // Integer division truncates to whole seconds, so 61500 ms becomes 61.
                            // Unboxing a null Long here would throw.
                            final long sunriseTimeSec = sunriseTimeMillis / 1000;
                            final long sunSetSec = sunSetMillis / 1000;

                            // Produces messages such as SunTime_61_7261, with sunrise first and
                            // sunset second.
                            sendUnityMessage(EVENT_SUNTIME + sunriseTimeSec + "_" + sunSetSec);

                            // The stored window is widened by one hour before sunrise (minus 3600
                            // s) and two hours after sunset (plus 7200 s). For example, a sunrise
                            // of 21600 is stored as 18000.
                            Settings.Global.putLong(getContentResolver(), "wallpaper_sunrise", sunriseTimeSec - 60 * 60);
                            Settings.Global.putLong(getContentResolver(), "wallpaper_sunset", sunSetSec + 60 * 60 * 2);

                            //next day
                            final Calendar calendar = Calendar.getInstance();
                            long preTimeMillis = calendar.getTimeInMillis();
                            Log.d(TAG, " preTimeMillis " + preTimeMillis);
                            // Moves to tomorrow and then zeroes the time fields, giving the next
                            // local midnight. At 22:30 this yields a delay of 5400000 ms, which is
                            // 1.5 h.
                            calendar.add(Calendar.DAY_OF_YEAR, 1);
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.MILLISECOND, 0);

                            Log.d(TAG, " preTimeMillis: " + preTimeMillis + " next day Millis : " + calendar.getTimeInMillis());
                            final long next24hMillis = calendar.getTimeInMillis();

                            // Reposts the same runnable, so the refresh repeats each midnight
                            // until it is removed.
                            mWorkerHandler.postDelayed(mUpdateRiseSetTimeRunnable, next24hMillis - preTimeMillis);
                        }
                    });
                }
            };
            // The first refresh runs right away on the worker thread instead of on the engine's
            // calling thread.
            mWorkerHandler.post(mUpdateRiseSetTimeRunnable);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // Drops the pending daily refresh. The worker thread is shared by the service's
            // engines and is quit with the service.
            mWorkerHandler.removeCallbacks(mUpdateRiseSetTimeRunnable);
        }
    }
}
