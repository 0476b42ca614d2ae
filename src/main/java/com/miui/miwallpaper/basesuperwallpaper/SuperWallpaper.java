/*
 * Runs a Unity-rendered live wallpaper as an Android wallpaper service and turns system and
 * launcher signals into string events for the Unity "Main Camera" object. Those signals are screen
 * on/off, unlock, AOD, dark mode, engine commands, scroll offsets and visibility. Most handlers
 * follow one pattern: cancel any pending MSG_UNITY_PAUSE, resume the player, post the event about
 * 100 ms later, and schedule a delayed pause so rendering stops once the transition has had time
 * to play. Every engine shares the one UnityPlayer, surface holder, preview flag and
 * resume/visibility flags held on the service, and the pause and post steps run through the
 * main-thread handler. Unity answers through OnUnityMessage: InitFinish releases a thread waiting
 * to schedule the first pause, and LandFinish re-applies a deferred land position.
 */
package com.miui.miwallpaper.basesuperwallpaper;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.miui.miwallpaper.UIDarkModeHelper;
import com.miui.miwallpaper.baselib.log.Logger;
import com.miui.miwallpaper.baselib.utils.AodUtils;
import com.miui.miwallpaper.baselib.utils.WallpaperAuthorityUtils;
import com.miui.miwallpaper.utils.ReflectionHelper;
import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public abstract class SuperWallpaper extends WallpaperService {

    /**
     * Command names compared in SuperWallpaperEngine.onCommand; each one maps to an EVENT_ string
     * or to a resume-and-post sequence.
     */
    public static final String ACTION_DESK = "action_desk";
    public static final String ACTION_DESK_PREVIEW = "action_desk_preview";
    public static final String ACTION_LAND = "action_land";
    public static final String ACTION_RES_SCALE = "action_res_scale";
    public static final String ACTION_LOAD_ALL_LAND = "action_load_all_land";
    public static final String ACTION_LOCK = "action_lock"; // lock screen
    public static final String ACTION_FORCE_DESK = "action_force_desk";
    public static final String ACTION_FORCE_LOCK = "action_force_lock";
    public static final String ACTION_AOD = "action_aod"; // aod screen
    public static final String ACTION_FORCE_AOD = "action_force_aod";
    public static final String ACTION_CHANGE_FOCUS = "action_change_focus";
    private static final String ACTION_OPEN_RECENT = "action_open_recent";
    private static final String ACTION_CLOSE_RECENT = "action_close_recent";
    private static final String ACTION_OPEN_FOLDER = "action_open_folder";
    private static final String ACTION_CLOSE_FOLDER = "action_close_folder";
    public static final String ACTION_DRAG_ON = "action_drag_on";
    public static final String ACTION_DRAG_OFF = "action_drag_off";
    public static final String ACTION_ICON_MOVE = "action_icon_move";
    /**
     * Broadcast actions added to the receiver's filter in onCreate, next to the screen on/off and
     * user-present actions.
     */
    public static final String RECEIVER_ACTION_DESK_PREVIEW = "miui.miwallpaper.action.DESK_PREVIEW";
    public static final String RECEIVER_ACTION_LAND_CHANGE = "miui.miwallpaper.action.LAND_CHANGE";

    private static final String RECEIVER_ACTION_AOD_PREVIEW = "miui.miwallpaper.action.AOD_PREVIEW";
    private static final String RECEIVER_ACTION_LOCK_SCREEN_PREVIEW = "miui.miwallpaper.action.LOCK_SCREEN_PREVIEW";
    private static final String EXTRA_AOD_POSITION = "aod_position";
    private static final String EXTRA_IS_PREVIEW = "isPreview";
    private static final String EXTRA_POSITION = "position";
    /**
     * Pause delays in milliseconds; the three 5000 ms values are read through overridable getters
     * so subclasses can change them.
     */
    private static final int AOD2LOCK_PAUSEDELAY = 5000;
    private static final String ACTION_AOD_OFFSET = "action_aod_offset";
    private static final String ACTION_MSG_IN = "action_msg_in";
    private static final String ACTION_MSG_OUT = "acion_msg_out";
    private static final int DESK_PAUSEDELAY = 5000;
    private static final String ACTION_SCREEN_ON = "com.android.systemui.SCREEN_ON";
    private static final int WALLPAPER_OFFSET_PAUSEDELAY = 5000;

    /**
     * Payloads sent to Unity. Those ending in "_" are prefixes with a value appended, so "Land_"
     * with position 2 becomes "Land_2" and "Offset_" with 34.5 becomes "Offset_34.5".
     */
    private static final String EVENT_DRAG_ON = "Drag_On";
    private static final String EVENT_DRAG_OFF = "Drag_Off";
    public static final String EVENT_DRAG_ICON = "Drag";

    protected static final String EVENT_FORCE_DESK = "ForceLand";
    private static final String EVENT_MSG_IN = "MsgIn";
    private static final String EVENT_MSG_OUT = "MsgOut";
    private static final String EVENT_AOD = "AOD";
    private static final String EVENT_FORCE_AOD = "ForceAOD";
    private static final String EVENT_DESK = "Desk";
    private static final String EVENT_LAND = "Land_";
    private static final String EVENT_AOD_OFFSET = "AODOffset_";
    private static final String EVENT_LOCK = "Lock";
    private static final String EVENT_SCREEN_OFF = "ScreenOff";
    private static final String EVENT_FORCE_LOCK = "ForceLock";
    private static final String EVENT_OPEN_FOLDER = "ZoomIn";
    private static final String EVENT_CLOSE_FLODER = "ZoomOut";
    private static final String EVENT_DESK_OFFSET = "Offset_";
    private static final String EVENT_DAY = "Day";
    private static final String EVENT_NIGHT = "Night";
    protected static final String EVENT_SOUND_OFF = "Sound_Off";
    protected static final String EVENT_SOUND_ON = "Sound_On";
    private static final String EVENT_RES_SCALE = "ResScale_";
    private static final String EVENT_SYSRES = "SysRes_";
    private static final String EVENT_REFRESH = "Refresh_";
    private static final String EVENT_BINDCLASS = "BindClass_";
    protected static final String EVENT_LOAD_ALL = "LoadAll";
    /**
     * Strings Unity sends back through OnUnityMessage; "AODFinish_" is matched as a prefix, the
     * others exactly.
     */
    private static final String CALLBACK_LANDFINISH = "LandFinish";
    private static final String CALLBACK_LOADALLFINISH = "LoadAllFinish";
    private static final String CALLBACK_AODFINISH = "AODFinish_";
    private static final String CALLBACK_INITFINISH = "InitFinish";

    /**
     * What codes the handler acts on. MSG_UNITY_PAUSE with arg1 == 1 also detaches the surface
     * before pausing.
     */
    private static final int MSG_UNITY_PAUSE = 1;
    private static final int MSG_VISIBILITY_CHANGE_FALSE = 2;

    /**
     * Set in onCreate to the most recently created service instance.
     */
    public static SuperWallpaper mCurrentWallpaper;

    /**
     * Every branch returns at once while the shared mIsPreview flag is set, so a visible preview
     * engine makes the live wallpaper ignore lock-screen and unlock broadcasts.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.d(TAG, "received broadcast " + action);
            // Both the custom screen-on action string and the platform ACTION_SCREEN_ON are
            // registered, so either one reaches this branch.
            if (ACTION_SCREEN_ON.equals(action) || Intent.ACTION_SCREEN_ON.equals(action)) {
                if (mIsPreview) {
                    return;
                }
                mScreenOn = true;
                String wakeupWay = intent.getStringExtra("wakeupWay");
                // A wake-up caused by a notification always shows the lock scene with ForceLock,
                // whatever the AOD settings are.
                boolean screenOnByNotification = (("screen_on_by_notification".equals(wakeupWay)) || ("com.android.systemui:NOTIFICATION".equals(wakeupWay)));
                Logger.i(TAG, "received ACTION_SCREEN_ON wakeupWay = " + wakeupWay);
                boolean fp = "fp".equals(wakeupWay);
                // Once the user has unlocked, a later screen-on leaves the desk scene alone;
                // mHadUnLocked is cleared only by screen off.
                if (mHadUnLocked) {
                    Logger.i(TAG, "received ACTION_SCREEN_ON but had unlocked");
                    return;
                }
                // The pause is moved to the AOD-to-lock delay, 5000 ms unless a subclass overrides
                // it, so the lock animation has time to run.
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, getWallPaperAod2LockPauseDelay());
                unityResume();
                // send msg delay 100 ms.
                boolean isForceLock = (AodUtils.isAodOpened(context) && !AodUtils.isAodUsingSuperWallpaperStyle(context)) || !AodUtils.isAodOpened(context) || (!WallpaperAuthorityUtils.isThemeLockLiveWallpaper(context) && !fp);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again after the 100 ms delay because the screen may have gone
                        // off or the user may have unlocked in between.
                        if (mScreenOn && !mHadUnLocked) {
                            if (isForceLock || screenOnByNotification) {
                                sendUnityMessage(EVENT_FORCE_LOCK);
                            } else if (!fp) {
                                sendUnityMessage(EVENT_LOCK);
                            }
                        }
                    }
                }, 100);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if (mIsPreview) {
                    return;
                }
                mScreenOn = false;
                // Screen off starts a new lock cycle, so the next screen-on is handled even if the
                // user had unlocked before.
                mHadUnLocked = false;
                Bundle bundle = intent.getExtras();
                Logger.d(TAG, "ACTION_SCREEN_OFF " + bundle);
                Logger.d(TAG, "ACTION_SCREEN_OFF " + AodUtils.isAodOpened(context) + " " + AodUtils.isAodUsingSuperWallpaperStyle(context));
                boolean opened = AodUtils.isAodOpened(context);
                // When AOD uses the super wallpaper style this branch does nothing;
                // onAmbientModeChanged drives the AOD scene in that case.
                if (opened && AodUtils.isAodUsingSuperWallpaperStyle(context)) {
                    return;
                }
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                // The player is resumed only for 200 ms, enough to render the ForceLock frame
                // before the screen stays dark.
                mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, 200);
                unityResume();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the screen came back on before this runs, the screen-on branch owns
                        // the scene and ForceLock is skipped.
                        if (mScreenOn) {
                            return;
                        }
                        sendUnityMessage(EVENT_FORCE_LOCK);
                    }
                });

            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                if (mIsPreview) {
                    return;
                }
                mHadUnLocked = true;
                // The animated Desk event is used when the screen is on or AOD is enabled;
                // otherwise ForceDesk jumps straight to the desk scene.
                String event = mScreenOn || AodUtils.isAodOpened(context) ? EVENT_DESK : EVENT_FORCE_DESK;

                mHandler.removeMessages(MSG_UNITY_PAUSE);
                // A Desk event also goes through applyLandPositionIfNeeded, which may defer a land
                // change until Unity reports LandFinish.
                mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, getDeskPauseDelay());
                unityResume();
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        sendUnityMessage(event);
                    }
                }, 100);
            } else if (RECEIVER_ACTION_AOD_PREVIEW.equals(action)) {
                if (mIsPreview) {
                    return;
                }
                // The preview branches cancel the pending pause and schedule none, so the player
                // keeps running until a later handler schedules a pause.
                final boolean isPreview = intent.getBooleanExtra(EXTRA_IS_PREVIEW, false);
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                unityResume();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendUnityMessage(isPreview ? EVENT_FORCE_AOD : EVENT_FORCE_DESK);
                    }
                }, 100);
            } else if (RECEIVER_ACTION_LOCK_SCREEN_PREVIEW.equals(action)) {
                if (mIsPreview) {
                    return;
                }
                final boolean isPreview = intent.getBooleanExtra(EXTRA_IS_PREVIEW, false);
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                unityResume();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendUnityMessage(isPreview ? EVENT_FORCE_LOCK : EVENT_FORCE_DESK);
                    }
                }, 100);
            } else if (RECEIVER_ACTION_DESK_PREVIEW.equals(action)) {
                if (mIsPreview) {
                    return;
                }
                // The desk preview branch sends ForceDesk in both cases.
                final boolean isPreview = intent.getBooleanExtra(EXTRA_IS_PREVIEW, false);
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                unityResume();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendUnityMessage(EVENT_FORCE_DESK);
                    }
                }, 100);
            } else if (RECEIVER_ACTION_LAND_CHANGE.equals(action)) {
                if (mIsPreview) {
                    return;
                }
                // A missing position extra lands on position 0.
                final int position = intent.getIntExtra(EXTRA_POSITION, 0);
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                unityResume();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        changeLandPosition(position);
                    }
                }, 100);
            }
        }
    };
    /**
     * Read from the current wallpaper info in onCreate; stays null when no live wallpaper info is
     * returned.
     */
    private ComponentName mComponentName;
    private WallpaperManager mWallpaperManager;
    protected final String TAG = getClass().getSimpleName();

    private UnityPlayer mUnityPlayer;
    /**
     * Latest start intent, kept from onStartCommand.
     */
    private Intent mIntent;
    private SurfaceHolder mHolder;
    /**
     * Guards unityResume and unityPause so each player resume or pause call is made once per
     * transition, however many handlers ask for it.
     */
    private boolean mUnityResumed;
    /**
     * Tracks whether Unity was last told to use the real refresh rate (true) or the lowered rate
     * of 10.
     */
    private boolean mUnityVisible = true;
    /**
     * Number of engines currently visible; the delayed pause with surface detach is scheduled only
     * when it falls to 0.
     */
    private int mVisibleSurfaces = 0;
    /**
     * Last refresh rate sent by the display listener; starting at 0 makes the first
     * onDisplayChanged resend the rate.
     */
    private int mRefreshRate = 0;

    /**
     * Filled by getDensity; the display listener compares dpi to decide whether to resend the
     * screen size and scale.
     */
    private int mDensityDpi = 0;
    private int mWidth = 0, mHeight = 0;

    private boolean mIsPreview;

    /**
     * Bitmask of optional animations: 1 enables folder zoom, 2 enables icon drag, 3 enables both.
     * Subclasses may change it.
     */
    protected int mAnimSupportFlag = FLAG_SUPPORT_FOLDER_ANIM;
    public static final int FLAG_SUPPORT_FOLDER_ANIM = 1;
    public static final int FLAG_SUPPORT_DARGICON_ANIM = 2;

    static final SimpleDateFormat FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    private static final int STATE_UNKNOWN = 0;
    private static final int STATE_AOD = 1;
    private static final int STATE_LOCK = 2;
    private static final int STATE_DESK = 3;
    /**
     * Scene state derived by assignSuperWallpaperState from the last lock, AOD or desk event given
     * to it.
     */
    @SuperWallpaperState
    private int mState = STATE_UNKNOWN;
    /**
     * Target desk position; -1 until initPlayerRes reads the stored home position.
     */
    private int mToLandPositon = -1;
    /**
     * Position last applied after a deferred land; compared with mToLandPositon when a Desk event
     * is sent.
     */
    private int mCurPos = 0;
    /**
     * Last AOD vertical position sent to Unity; each ambient entry derives the next one from it.
     */
    private int mAodYPos = 0;
    /**
     * Set when a Desk event is sent while the target position differs from mCurPos; consumed by
     * the next LandFinish callback.
     */
    private boolean mNeedLandLater = false;
    /**
     * Volatile because the waiter thread in sendInitBlockPause reads it while the main thread sets
     * it from the Unity callback.
     */
    private volatile boolean mInited = false;
    /**
     * Makes initPlayerRes run its body once per service instance, even though each
     * visible-without-init event calls it.
     */
    private boolean mIniting = false;
    private boolean mScreenOn;
    private boolean mHadUnLocked;
    /**
     * Resolution scale read from SuperWallpaperHelper in onCreate and sent as ResScale_ during
     * init and on density changes.
     */
    private float mResScale = 1;
    private DisplayManager mDisplayManager;
    private DisplayManager.DisplayListener mDisplayListener;

    /**
     * Created while the service is constructed, so its messages and posted runnables run on the
     * main thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public boolean sendMessageAtTime(@NonNull Message msg, long uptimeMillis) {
            // Every send, including postDelayed runnables, goes through here and logs the caller's
            // stack trace.
            Log.d(TAG, " sendMessageAtTime " + Log.getStackTraceString(new Throwable()));
            return super.sendMessageAtTime(msg, uptimeMillis);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_VISIBILITY_CHANGE_FALSE:
                    Logger.d(TAG, "MSG_VISIBILITY_CHANGE_FALSE");
                    mUnityPlayer.displayChanged(0, null);
                    unityPause();
                    break;
                case MSG_UNITY_PAUSE:
                    Logger.d(TAG, "MSG_UNITY_PAUSE");
                    // arg1 == 1 comes from the last engine turning invisible; the surface is
                    // detached before the player pauses.
                    if (msg.arg1 == 1) {
                        mUnityPlayer.displayChanged(0, null);
                    }
                    unityPause();
                    break;
            }
        }
    };

    /**
     * Static, so InitFinish from any instance wakes waiters of every instance.
     */
    private static ReentrantLock reentrantLock = new ReentrantLock();
    private static Condition condition = reentrantLock.newCondition();
    private Runnable mInitRunnable = new Runnable() {
        @Override
        public void run() {
            initPlayerRes();
        }
    };

    /**
     * In preview the pause is not rescheduled, so the player stays resumed after switching to the
     * Day or Night scene.
     */
    UIDarkModeHelper.CallBack mUINightModeHelperCallBack = new UIDarkModeHelper.CallBack() {
        @Override
        public void onDarkModeChanged(final boolean isDark) {
            Logger.d(TAG, "dark mode changed isDark = " + isDark + " isPreview = " + mIsPreview);
            if (!mIsPreview) {
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, DESK_PAUSEDELAY);
            }
            unityResume();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendUnityMessage(isDark ? EVENT_NIGHT : EVENT_DAY);
                }
            }, 100);
        }
    };

    @Override
    public void onCreate() {
        Logger.d(TAG, "onCreate");
        super.onCreate();
        mCurrentWallpaper = this;
        // One player per service, shared by every engine it creates.
        mUnityPlayer = new UnityPlayer(getApplicationContext());
        mWallpaperManager = WallpaperManager.getInstance(this);
        WallpaperInfo wallpaperInfo = mWallpaperManager.getWallpaperInfo();
        if (wallpaperInfo != null) {
            mComponentName = wallpaperInfo.getComponent();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        filter.addAction(RECEIVER_ACTION_AOD_PREVIEW);
        filter.addAction(RECEIVER_ACTION_LOCK_SCREEN_PREVIEW);
        filter.addAction(RECEIVER_ACTION_DESK_PREVIEW);
        filter.addAction(RECEIVER_ACTION_LAND_CHANGE);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(mBroadcastReceiver, filter, null, null);
        // The second argument of addCallback is passed as true.
        UIDarkModeHelper.getInstance().addCallback(mUINightModeHelperCallBack, true);
        // The refresh rate and the concrete class name are sent before any engine exists; the
        // player created just above receives them.
        sendUnityMessage(EVENT_REFRESH + getRefreshRate());
        sendUnityMessage(EVENT_BINDCLASS + getClass().getName());
        mResScale = SuperWallpaperHelper.getResScale(this.getApplicationContext());
        Logger.d(TAG, "onCreate resScale = " + mResScale);
        registerDisplayListener();
    }

    /**
     * The float rate is cut to an int, so 59.94 Hz is reported as 59 and 120.0 Hz as 120.
     */
    private int getRefreshRate() {
        Display defaultDisplay = ((WindowManager) this.getBaseContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int refreshRate = (int) defaultDisplay.getRefreshRate();
        Logger.d(TAG, "refresh_rate" + refreshRate);
        return refreshRate;
    }

    /**
     * Also stores the real display width and height in mWidth and mHeight as a side effect;
     * callers send those values right after calling it.
     */
    private int getDensity() {
        Display defaultDisplay = ((WindowManager) this.getBaseContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        defaultDisplay.getRealMetrics(metrics);
        mWidth = metrics.widthPixels;
        mHeight = metrics.heightPixels;
        return metrics.densityDpi;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mIntent = intent;
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends screen size and scale first, then the clamped home position; a preview also receives
     * LoadAll before the land event.
     */
    private void initPlayerRes() {
        if (!mIniting) {
            mIniting = true;
            Logger.d(TAG, "kai init res start " + System.currentTimeMillis());
            mDensityDpi = getDensity();
            sendUnityMessage(EVENT_SYSRES + mWidth + "_" + mHeight);
            sendUnityMessage(EVENT_RES_SCALE + mResScale);
            // Stored home position for this wallpaper class, possibly reduced by the
            // desk_position_count metadata below.
            mToLandPositon = SuperWallpaperUtils.getSuperWallpaperHomePosition(getApplicationContext(), getClass().getName());
            Logger.d(TAG, "wallpaperId = " + getClass().getName() + " position = " + mToLandPositon);
            try {
                ServiceInfo serviceInfo = getPackageManager().getServiceInfo(new ComponentName(getPackageName(), getClass().getName()), PackageManager.GET_META_DATA);
                int deskPositionCount = 0;
                if (serviceInfo.metaData != null) {
                    deskPositionCount = serviceInfo.metaData.getInt("desk_position_count");
                }
                // Clamps to the last valid index: a count of 3 and a stored position of 5 gives
                // position 2. Without metadata the count is 0 and no clamp applies.
                if (deskPositionCount > 0) {
                    mToLandPositon = Math.min(mToLandPositon, deskPositionCount - 1);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (mIsPreview) {
                sendUnityMessage(EVENT_LOAD_ALL);
            }
            // Sets mToLandPositon and sends Land_<position>, for example "Land_1".
            changeLandPosition(mToLandPositon);
            Logger.d(TAG, "kai init res end " + System.currentTimeMillis());
        }

    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        // Drops pending pauses and messages, then quits Unity before the service tears down. The
        // receiver, dark-mode callback and display listener are removed after that.
        mHandler.removeCallbacksAndMessages(null);
        mUnityPlayer.quit();
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
        UIDarkModeHelper.getInstance().removeCallback(mUINightModeHelperCallBack);
        if (mDisplayManager != null) {
            mDisplayManager.unregisterDisplayListener(mDisplayListener);
        }
    }

    @Override
    public Engine onCreateEngine() {
        Logger.d(TAG, "onCreateEngine");
        return new SuperWallpaperEngine();
    }

    // Low Memory Management
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwarded straight to the player; onTrimMemory forwards only the RUNNING_CRITICAL level.
        mUnityPlayer.lowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            mUnityPlayer.lowMemory();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Lets the player react to orientation, density and other configuration changes.
        mUnityPlayer.configurationChanged(newConfig);
    }

    public void Log(String str) {
        Logger.d(TAG, str);
    }

    /**
     * Delivered to the "Message" method of the "Main Camera" object; an empty string from
     * onCommand is sent as well. Each event is then checked by applyLandPositionIfNeeded.
     */
    public void sendUnityMessage(String str) {
        Logger.d(TAG, "sendUnityMessage real " + str);
        UnityPlayer.UnitySendMessage("Main Camera", "Message", str);
        applyLandPositionIfNeeded(str);
    }

    private void changeLandPosition(final int position) {
        mToLandPositon = position;
        sendUnityMessage(EVENT_LAND + position);
    }

    /**
     * Only the exact "Desk" event defers a land; ForceDesk and other events leave mNeedLandLater
     * unchanged. Example: target 2 with mCurPos 0 sets the flag.
     */
    private void applyLandPositionIfNeeded(String event) {
        if (EVENT_DESK.equals(event)) {
            if (mToLandPositon != mCurPos) {
                mNeedLandLater = true;
            }
        }
    }

    /**
     * Idempotent: a second resume while already resumed does nothing, so handlers can call it
     * freely.
     */
    private void unityResume() {
        if (mUnityResumed)
            return;
        mUnityResumed = true;
        Logger.d(TAG, "unityResume");
        mUnityPlayer.windowFocusChanged(true);
        mUnityPlayer.resume();
    }

    private void unityPause() {
        if (!mUnityResumed)
            return;
        mUnityResumed = false;
        Logger.d(TAG, "unityPause");
        mUnityPlayer.windowFocusChanged(false);
        mUnityPlayer.pause();
    }

    /**
     * Lowers the refresh rate sent to Unity to 10 while hidden; unityVisible restores the current
     * display rate. Each is guarded by mUnityVisible so repeats send nothing.
     */
    private void unityInvisible() {
        if (!mUnityVisible)
            return;
        mUnityVisible = false;
        sendUnityMessage(EVENT_REFRESH + 10);
    }

    private void unityVisible() {
        if (mUnityVisible)
            return;
        mUnityVisible = true;
        sendUnityMessage(EVENT_REFRESH + getRefreshRate());
    }

    /**
     * Overridable pause delays used by the unlock, screen-on and offset handlers.
     */
    protected int getDeskPauseDelay() {
        return DESK_PAUSEDELAY;
    }

    protected int getWallPaperAod2LockPauseDelay() {
        return AOD2LOCK_PAUSEDELAY;
    }

    protected int getWallPaperOffsetDelay() {
        return WALLPAPER_OFFSET_PAUSEDELAY;
    }

    /**
     * Schedules the desk pause at once if Unity has finished initialising; otherwise a new thread
     * blocks until InitFinish and then schedules it, so the player keeps running through its
     * startup.
     */
    private void sendInitBlockPause() {
        if (mInited) {
            mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, DESK_PAUSEDELAY);
        } else {
            // Wait off the main thread until Unity reports init finished, then schedule the pause
            new Thread(new Runnable() {
                @Override
                public void run() {
                    reentrantLock.lock();
                    try {
                        // The loop re-checks the flag after each wake, covering spurious wake-ups;
                        // an interrupt is logged and the wait continues.
                        while (!mInited) {
                            try {
                                condition.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } finally {
                        reentrantLock.unlock();
                    }
                    // Sending from this background thread is allowed; the message is still handled
                    // on the main thread.
                    mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, DESK_PAUSEDELAY);
                }
            }).start();
        }
    }

    /**
     * Maps an event to an intermediate code and then to a state, for example "Lock" to 2 to
     * STATE_LOCK. Events outside the six listed leave mState unchanged.
     */
    private void assignSuperWallpaperState(String event) {
        int state = -1;
        switch (event) {
            case EVENT_LOCK:
                state = 2;
                break;
            case EVENT_FORCE_LOCK:
                state = 3;
                break;
            case EVENT_AOD:
                state = 0;
                break;
            case EVENT_FORCE_AOD:
                state = 1;
                break;
            case EVENT_DESK:
                state = 4;
                break;
            case EVENT_FORCE_DESK:
                state = 5;
                break;

        }
        if (state == 0 || state == 1) {
            mState = STATE_AOD;
        } else if (state == 2 || state == 3) { // 锁屏态
            mState = STATE_LOCK;
        } else if (state == 4 || state == 5) { // desk
            mState = STATE_DESK;
        }

    }

    @Keep // looked up by name; must not be obfuscated.
    public void OnUnityMessage(String str) {
        Logger.d("kai", " unity message " + str);
        // Null or empty strings are ignored; LoadAllFinish and any AODFinish_ string are accepted
        // without action.
        if (!TextUtils.isEmpty(str)) {
            if (str.equals(CALLBACK_LANDFINISH)) {
                // Set only after a Desk event was sent while the target position differed from the
                // current one. The land is re-applied once the previous land animation finishes,
                // and only that once.
                if (mNeedLandLater) {
                    mNeedLandLater = false;
                    changeLandPosition(mToLandPositon);
                    // mCurPos is updated when the deferred land is sent, not when Unity confirms
                    // it.
                    mCurPos = mToLandPositon;
                }
            } else if (str.equals(CALLBACK_LOADALLFINISH)) {

            } else if (str.startsWith(CALLBACK_AODFINISH)) {

            } else {
                // Setting the flag under the lock and signalling all waiters releases every thread
                // blocked in sendInitBlockPause.
                if (str.equals(CALLBACK_INITFINISH)) {
                    try {
                        reentrantLock.lock();
                        mInited = true;
                        condition.signalAll();
                    } finally {
                        reentrantLock.unlock();
                    }
                }
            }
        }
    }

    /**
     * Announces the next AOD vertical position, derived from the one just sent to Unity.
     */
    private void sendAodYInitPosBroadcast() {
        Intent intent = new Intent("com.miui.miwallpaper.aod_init_positon");
        Logger.d("kai", " calculate pos " + mAodYPos + " : " + AodUtils.getNextAodYPos(getBaseContext(), mAodYPos));
        intent.putExtra(EXTRA_AOD_POSITION, AodUtils.getNextAodYPos(getBaseContext(), mAodYPos));
        sendBroadcast(intent);
    }

    /**
     * The DisplayManager is built by reflection on the base context; if that or the registration
     * throws, it is logged and no listener is active. A null handler delivers callbacks on the
     * calling thread's looper.
     */
    private void registerDisplayListener() {
        try {
            mDisplayManager = (DisplayManager) ReflectionHelper.newInstance(DisplayManager.class, new Class[]{Context.class}, getBaseContext());
            mDisplayManager.registerDisplayListener(mDisplayListener = new DisplayManager.DisplayListener() {
                @Override
                public void onDisplayAdded(int displayId) {

                }

                @Override
                public void onDisplayRemoved(int displayId) {

                }

                @Override
                public void onDisplayChanged(int displayId) {
                    // The refresh rate is resent only when the whole-number value changes.
                    int refreshRate = getRefreshRate();
                    if (refreshRate != mRefreshRate) {
                        mRefreshRate = refreshRate;
                        sendUnityMessage(EVENT_REFRESH + mRefreshRate);
                    }

                    // A density change resends the size and scale; a size change at the same dpi
                    // is not resent.
                    int densityDpi = getDensity();
                    if (mDensityDpi != densityDpi) {
                        mDensityDpi = densityDpi;
                        sendUnityMessage(EVENT_SYSRES + mWidth + "_" + mHeight);
                        sendUnityMessage(EVENT_RES_SCALE + mResScale);
                    }
                }
            }, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Bit tests on mAnimSupportFlag; for example a flag of 1 allows folder zoom but makes every
     * drag command return early.
     */
    private boolean supportDragIcon() {
        return (mAnimSupportFlag & FLAG_SUPPORT_DARGICON_ANIM) == FLAG_SUPPORT_DARGICON_ANIM;
    }

    private boolean supportFolder() {
        return (mAnimSupportFlag & FLAG_SUPPORT_FOLDER_ANIM) == FLAG_SUPPORT_FOLDER_ANIM;
    }


    /**
     * Marker annotation applied to mState; it declares no members or retention.
     */
    private @interface SuperWallpaperState {
    }

    private void windowFocusChanged(boolean hasFocus) {
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    /**
     * One engine per wallpaper surface; all of them drive the service's shared player and flags.
     */
    public class SuperWallpaperEngine extends Engine {

        /**
         * Last offset percentage sent by this engine, so unchanged scroll positions send nothing.
         */
        private float mDeskOffset;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            Log("Engine OnCreate");
            super.onCreate(surfaceHolder);

            // Shared by all engines of this service. The most recently created engine decides the
            // preview mode for broadcasts and callbacks, until a preview engine is destroyed.
            mIsPreview = isPreview();

            setTouchEventsEnabled(true);
            setOffsetNotificationsEnabled(true);

            // A non-preview engine starts on the desk scene with no transition.
            if (!mIsPreview) {
                sendUnityMessage(EVENT_FORCE_DESK);
            }
        }

        @Override
        public void onDestroy() {
            Log("Engine OnDestroy");
            super.onDestroy();
            if (isPreview()) {
                mIsPreview = false;
            }
        }

        @Override
        public Bundle onCommand(String action, final int x, final int y, int z, final Bundle extras, boolean resultRequested) {
            Logger.d(TAG, "Engine onCommand action " + action + " x: " + x + " y: " + y);
            String event = "";
            if (ACTION_DESK.equals(action)) {
                event = EVENT_DESK;
            } else if (ACTION_FORCE_DESK.equals(action)) {
                event = EVENT_FORCE_DESK;
            } else if (ACTION_DESK_PREVIEW.equals(action)) {
                // Only a preview engine honours the desk preview command.
                if (!isPreview()) {
                    Logger.e(TAG, "Engine onCommand ACTION_DESK_PREVIEW not preview");
                    return null;
                }
                event = EVENT_FORCE_DESK;
            } else if (ACTION_LOCK.equals(action)) {
                event = EVENT_LOCK;
            } else if (ACTION_FORCE_LOCK.equals(action)) {
                event = EVENT_FORCE_LOCK;
            } else if (ACTION_AOD.equals(action)) {
                event = EVENT_AOD;
            } else if (ACTION_FORCE_AOD.equals(action)) {
                event = EVENT_FORCE_AOD;
            } else if (ACTION_AOD_OFFSET.equals(action)) {
                // A pending pause is kept as scheduled; otherwise a one-second pause is set.
                if (!mHandler.hasMessages(MSG_UNITY_PAUSE)) {
                    mHandler.removeMessages(MSG_UNITY_PAUSE);
                    mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, 1000);
                }
                unityResume();
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        sendUnityMessage(EVENT_AOD_OFFSET + x + "_" + y);
                    }
                }, 100);
                return null;
            } else if (ACTION_MSG_IN.equals(action)) {
                event = EVENT_MSG_IN;
            } else if (ACTION_MSG_OUT.equals(action)) {
                event = EVENT_MSG_OUT;
            } else if (ACTION_LAND.equals(action)) {
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                // A preview engine keeps the player running after the land change.
                if (!isPreview()) {
                    mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, DESK_PAUSEDELAY);
                }
                unityResume();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A missing position extra lands on 0.
                        int position = extras != null && extras.containsKey(EXTRA_POSITION) ? extras.getInt(EXTRA_POSITION) : 0;
                        changeLandPosition(position);
                    }
                }, 100);
                return null;
            } else if (ACTION_RES_SCALE.equals(action)) {
                // A missing scale sends "ResScale_0.0".
                float scale = extras != null && extras.containsKey("scale") ? extras.getFloat("scale") : 0;
                event = EVENT_RES_SCALE + scale;
            } else if (ACTION_LOAD_ALL_LAND.equals(action)) {
                event = EVENT_LOAD_ALL;
            } else if (ACTION_CHANGE_FOCUS.equals(action)) {
                // Focus is forwarded to the player directly, and the empty event is still sent
                // afterwards.
                windowFocusChanged(extras != null && extras.getBoolean("focused", false));
                event = "";
            } else if (ACTION_OPEN_RECENT.equals(action) || ACTION_CLOSE_RECENT.equals(action)) {
                event = "";
            } else if (ACTION_OPEN_FOLDER.equals(action)) {
                // Folder zoom runs only when the folder flag is set and pauses 2000 ms later.
                if (!supportFolder()) {
                    return null;
                }
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, 2000);
                unityResume();
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        sendUnityMessage(EVENT_OPEN_FOLDER);
                    }
                }, 100);
                return null;
            } else if (ACTION_CLOSE_FOLDER.equals(action)) {
                if (!supportFolder()) {
                    return null;
                }
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, 2000);
                unityResume();
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        sendUnityMessage(EVENT_CLOSE_FLODER);
                    }
                }, 100);
                return null;
            } else if (ACTION_DRAG_ON.endsWith(action)) {
                if (!supportDragIcon()) {
                    return null;
                }
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                unityResume();
                event = EVENT_DRAG_ON;
            } else if (ACTION_DRAG_OFF.endsWith(action)) {
                if (!supportDragIcon()) {
                    return null;
                }
                mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, 2100);
                event = EVENT_DRAG_OFF;
            } else if (ACTION_ICON_MOVE.endsWith(action)) {
                if (!supportDragIcon()) {
                    return null;
                }
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                // Moves send the touch point, for example x 120 and y 300 become "Drag_120_300",
                // and keep the player running by cancelling the pause.
                event = EVENT_DRAG_ICON + "_" + x + "_" + y;
            }
            Logger.d(TAG, "Engine onCommand event = " + event);
            sendUnityMessage(event);
            return null;
        }

        /**
         * Acts only on entering ambient mode while AOD is on and uses the super wallpaper style;
         * leaving ambient mode does nothing here.
         */
        @Keep // must not be obfuscated.
        @Override
        public void onAmbientModeChanged(boolean inAmbientMode, long animationDuration) {
            Logger.d(TAG, "Engine onAmbientModeChanged inAmbientMode = " + inAmbientMode + " aodOpened = " + AodUtils.isAodOpened(getApplicationContext()) + " aodUsingSuperWallpaper = " + AodUtils.isAodUsingSuperWallpaperStyle(getApplicationContext()));
            if (inAmbientMode && AodUtils.isAodOpened(getApplicationContext()) && AodUtils.isAodUsingSuperWallpaperStyle(getApplicationContext())) {
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, 2000);
                unityResume();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The next Y position comes from AodUtils based on the previous one; it is
                        // sent as "AOD_<y>" and then broadcast.
                        mAodYPos = AodUtils.getNextUnityAodYPos(mAodYPos);
                        sendUnityMessage(EVENT_AOD + "_" + mAodYPos);
                        sendAodYInitPosBroadcast();
                    }
                }, 100);
            }
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                                     float xOffsetStep, float yOffsetStep, int xPixelOffset,
                                     int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
                    xPixelOffset, yPixelOffset);
            Logger.d(TAG, "Engine onOffsetsChanged super wallpaper-xOffset="
                    + xOffset + ";yOffset=" + yOffset + ";xOffsetStep="
                    + xOffsetStep + ";yOffsetStep=" + yOffsetStep
                    + ";xPixelOffset=" + xPixelOffset + ";yPixelOffset="
                    + yPixelOffset);
            // xOffset from 0 to 1 becomes a percentage truncated to one decimal: 0.3456 gives 345,
            // then 34.5. Only a changed value resumes the player and reschedules the pause.
            final float offset = (int) (xOffset * 1000) / 10.0f;
            if (offset != mDeskOffset) {
                mDeskOffset = offset;
                Logger.d(TAG, "Engine onOffsetsChanged offset=" + offset);
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                mHandler.sendEmptyMessageDelayed(MSG_UNITY_PAUSE, getWallPaperOffsetDelay());
                unityResume();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendUnityMessage(EVENT_DESK_OFFSET + offset);
                    }
                }, 100);
            }

        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            Log("Engine onSurfaceCreated");
            super.onSurfaceCreated(holder);
            mHolder = holder;
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format,
                                     int width, int height) {
            Log("Engine onSurfaceChanged, width: " + width + ", height: "
                    + height);
            super.onSurfaceChanged(holder, format, width, height);
            mHolder = holder;
            // Display 0 of the player is attached to this engine's surface.
            mUnityPlayer.displayChanged(0, mHolder.getSurface());
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            Log("Engine onVisibilityChanged, visible: " + visible + " mIsPreview = " + isPreview());
            if (visible) {
                mVisibleSurfaces++;
                mHandler.removeMessages(MSG_UNITY_PAUSE);
                if (!isPreview()) {
                    // Only non-preview engines schedule the post-init pause here, so a preview
                    // keeps rendering while visible.
                    sendInitBlockPause();
                }
                unityResume();
                // mHolder is shared by the engines, so the engine shown takes it back for its own
                // surface.
                mHolder = getSurfaceHolder();
                Log("Engine onVisibilityChanged, holder != null " + (mHolder != null));
                if (mHolder != null) {
                    mUnityPlayer.displayChanged(0, mHolder.getSurface());
                }
                // The first visible engine triggers resource init; initPlayerRes itself runs only
                // once because of mIniting.
                if (!mInited) {
                    initPlayerRes();
                }
            } else {
                mVisibleSurfaces--;
                // Clamped so an extra hide event cannot leave the count negative.
                mVisibleSurfaces = Math.max(mVisibleSurfaces, 0);
                if (mVisibleSurfaces == 0) {
                    mHandler.removeMessages(MSG_UNITY_PAUSE);
                    Message message = new Message();
                    message.what = MSG_UNITY_PAUSE;
                    message.arg1 = 1;
                    // Uses the shared preview flag: a preview pauses immediately, otherwise after
                    // 2000 ms, and arg1 1 detaches the surface first.
                    mHandler.sendMessageDelayed(message, mIsPreview ? 0 : 2000);
                }

            }
            Log("Engine onVisibilityChanged, visible2: " + visible + " mIsPreview = " + isPreview() + " " + mVisibleSurfaces);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            Log("Engine onSurfaceDestroyed");
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            Log("Engine onTouchEvent");
            // Touch events are injected into the player after the base engine has handled them.
            mUnityPlayer.injectEvent(event);
        }
    }

}
