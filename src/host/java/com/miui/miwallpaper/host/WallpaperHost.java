/*
 * Plays a text script of events against the wallpaper service inside Robolectric and reports what
 * comes out. play() splits the script, and event() sends each word to a helper that calls the
 * service, the newest attached engine, the application or Settings. After each event, idle()
 * advances the loopers and collect() picks up new Unity log lines and broadcasts. start must come
 * first, because it fills mIntent, mInfo and mService, which the later events use. Engines reach
 * mEngines only through Connection.attachEngine. Output is printed only when run() is the entry
 * point; tests call play() directly and read ShadowLog themselves.
 */
package com.miui.miwallpaper.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.WallpaperColors;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.IWindow;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.miui.miwallpaper.baselib.utils.WeatherUtils;
import com.miui.miwallpaper.basesuperwallpaper.SuperWallpaper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.internal.DisplayConfig;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Does the system's part for the wallpaper under Robolectric: binds the service, attaches an engine
 * and delivers events as the system, the launcher, other apps and the Unity scene would. Run with
 * -Dtest=WallpaperHost -Devents="..." (see README.md); it prints what reaches the hosts. It asserts
 * nothing; the tests play their events through it to reach the wallpaper the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {

    /** Each event takes this much of the simulated clock, so that short delays run out. */
    private static final long STEP_MILLIS = 200;

    /**
     * The Robolectric application; every event goes through its context, content resolver,
     * configuration or broadcast record.
     */
    private final Application mApplication = RuntimeEnvironment.getApplication();
    /**
     * Uptime at construction; printed times and Unity log times count from here, so the first
     * lines read near 0 ms.
     */
    private final long mStartMillis = SystemClock.uptimeMillis();
    /**
     * Set only by run(); hosts built by tests leave it false, so print() and collect() stay silent
     * while their counters still advance.
     */
    private boolean mPrinting;
    /**
     * Set by start() and reused by attach() for onBind, so attach needs a start before it.
     */
    private Intent mIntent;
    /**
     * Built once by start() from the resolved service and handed to every attach.
     */
    private WallpaperInfo mInfo;
    /**
     * Created by start(); trim, lowmemory, night and destroy service all reach the service through
     * it.
     */
    private ServiceController<? extends WallpaperService> mService;
    /** The engines attached and not destroyed, the newest first; events go to the newest. */
    private final Deque<IWallpaperEngine> mEngines = new ArrayDeque<>();
    /**
     * How many UnityPlayer log lines collect() has already passed over; it only grows.
     */
    private int mUnityLines;
    /**
     * How many recorded broadcasts collect() has passed over; broadcast() also counts the host's
     * own, so only broadcasts the wallpaper sends get printed.
     */
    private int mBroadcasts;

    /**
     * Command-line entry point; it turns printing on, which play() called from tests never does.
     */
    @Test
    public void run() throws Exception {
        mPrinting = true;
        // Stamps each ShadowLog item with milliseconds since start; collect() prints that
        // timeString for Unity lines.
        ShadowLog.setTimeSupplier(() -> String.format("%6d ms", SystemClock.uptimeMillis() - mStartMillis));
        // With notifyForDescendants true, a change to any single global name fires with that
        // name's own URI, so settings the wallpaper writes itself show up on the console.
        mApplication.getContentResolver().registerContentObserver(Settings.Global.CONTENT_URI, true,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        String name = uri.getLastPathSegment();
                        print("setting global " + name + " = " + Settings.Global.getString(mApplication.getContentResolver(), name));
                    }
                });
        // Without -Devents nothing plays, since the one blank event is skipped.
        play(System.getProperty("events", ""));
    }

    /** Plays events separated by ';', each a word and its arguments. */
    public void play(String events) throws Exception {
        // "start; visible" gives "start" and " visible"; each is trimmed before use.
        for (String event : events.split(";")) {
            if (!event.isBlank()) {
                print("> " + event.trim());
                // Splits on runs of whitespace, so "offsets   0.5" still gives two words.
                event(event.trim().split("\\s+"));
            }
        }
    }

    /** Delivers one event, then lets STEP_MILLIS pass. */
    private void event(String... words) throws Exception {
        // args drops the event word; for "touch 10 20" it is [10, 20].
        List<String> args = Arrays.asList(words).subList(1, words.length);
        // Every event but start and attach needs a service or engine: peek() on an empty deque
        // gives null, so visible before start throws NullPointerException.
        switch (words[0]) {
            // "start preview" creates the service and attaches a preview engine in one event.
            case "start": start(); attach(args.contains("preview")); break;
            case "attach": attach(args.contains("preview")); break;
            case "visible": mEngines.peek().setVisibility(true); break;
            case "hidden": mEngines.peek().setVisibility(false); break;
            // Any word other than on means off; the 0 is the animation duration.
            case "ambient": mEngines.peek().setInAmbientMode(args.get(0).equals("on"), 0); break;
            case "command": command(args.get(0), extras(args.subList(1, args.size()))); break;
            case "broadcast": broadcast(new Intent(args.get(0)).putExtras(extras(args.subList(1, args.size())))); break;
            case "offsets": offsets(Float.parseFloat(args.get(0))); break;
            case "touch": touch(Float.parseFloat(args.get(0)), Float.parseFloat(args.get(1))); break;
            // Any word other than locked unlocks.
            case "keyguard": shadowOf(mApplication.getSystemService(KeyguardManager.class)).setKeyguardLocked(args.get(0).equals("locked")); break;
            case "night": night(args.get(0).equals("on")); break;
            case "trim": mService.get().onTrimMemory(Integer.parseInt(args.get(0))); break;
            case "lowmemory": mService.get().onLowMemory(); break;
            case "display": display(extras(args)); break;
            case "setting": setting(args.get(0), args.get(1), args.get(2)); break;
            case "weather": weather(LocalTime.parse(args.get(0)), LocalTime.parse(args.get(1))); break;
            case "unity": SuperWallpaper.mCurrentWallpaper.OnUnityMessage(args.get(0)); break;
            // Returns before the final idle, so "wait 2000" moves the clock exactly 2000 ms rather
            // than 2200.
            case "wait": idle(Long.parseLong(args.get(0))); return;
            case "destroy": destroy(args.get(0).equals("service")); break;
            default: throw new IllegalArgumentException("unknown event " + words[0]);
        }
        // Gives every event 200 simulated ms, so short delays the wallpaper posts run out before
        // the next event.
        idle(STEP_MILLIS);
    }

    /** Creates the service, as the system does when it binds it. */
    private void start() throws Exception {
        // Limited to this app's package, so only its own wallpaper service can resolve.
        mIntent = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(mApplication.getPackageName());
        // GET_META_DATA makes the ResolveInfo carry the meta-data that WallpaperInfo's constructor
        // reads. get(0) throws when no service matches and takes the first when several do.
        ResolveInfo resolveInfo = mApplication.getPackageManager().queryIntentServices(mIntent, PackageManager.GET_META_DATA).get(0);
        mInfo = new WallpaperInfo(mApplication, resolveInfo);
        // The class named in the manifest is loaded by name; create() runs its onCreate, as
        // binding would.
        mService = Robolectric.buildService(Class.forName(resolveInfo.serviceInfo.name).asSubclass(WallpaperService.class)).create();
    }

    /** Attaches an engine of the service through IWallpaperService, as the system or a picker's preview does. */
    private void attach(boolean preview) throws Exception {
        // Every attach binds anew; in the same process asInterface returns the service's own stub.
        IWallpaperService wallpaperService = IWallpaperService.Stub.asInterface(mService.get().onBind(mIntent));
        // The size comes from the current window bounds, so a display event before attach changes
        // what the engine is given.
        Rect size = mApplication.getSystemService(WindowManager.class).getCurrentWindowMetrics().getBounds();
        // The engine comes back only through Connection.attachEngine; the empty Rect is zero
        // padding.
        wallpaperService.attach(new Connection(), new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, preview,
                size.width(), size.height(), new Rect(), Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, mInfo);
        // Lets the loopers run so the new engine is on mEngines before the next event peeks at it.
        idle(0);
    }

    /**
     * Sends a wallpaper command to the newest engine. For "command action_land position=2", the
     * action is action_land, x and y are 0, and the extras hold only position=2.
     */
    private void command(String action, Bundle extras) throws Exception {
        // getInt gives 0 for a missing key; x and y are taken out so the engine sees them only as
        // coordinates, never as extras.
        int x = extras.getInt("x"), y = extras.getInt("y");
        extras.remove("x");
        extras.remove("y");
        mEngines.peek().dispatchWallpaperCommand(action, x, y, 0, extras);
    }

    private void broadcast(Intent intent) {
        // Counted right after sending, so collect() never reports the host's own broadcast as one
        // the wallpaper sent.
        mApplication.sendBroadcast(intent);
        mBroadcasts++;
    }

    /** The launcher's home-screen scroll: reaches the engine through its window. */
    private void offsets(float x) throws Exception {
        // The engine binder pushed by Connection keeps the engine in its private mEngine field,
        // and that engine's mWindow is the window the system calls; both are read by reflection.
        Object engine = ReflectionHelpers.getField(mEngines.peek(), "mEngine");
        IWindow window = ReflectionHelpers.getField(engine, "mWindow");
        // Only the horizontal offset varies; the y offset 0.5, x step 0.25, y step 0, zoom 1 and
        // no sync stay fixed.
        window.dispatchWallpaperOffsets(x, 0.5f, 0.25f, 0, 1, false);
    }

    private void touch(float x, float y) throws Exception {
        // A single ACTION_DOWN at (x, y) with both times set to now; no ACTION_UP follows.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        mEngines.peek().dispatchPointer(event);
    }

    /** The system's night mode: the configuration goes to the application and the service. */
    private void night(boolean on) {
        // The leading "+" changes only the night qualifier and keeps the others.
        RuntimeEnvironment.setQualifiers(on ? "+night" : "+notnight");
        Configuration configuration = mApplication.getResources().getConfiguration();
        // Application.onConfigurationChanged passes the configuration to its registered
        // ComponentCallbacks, which is how UIDarkModeHelper hears the change; the service is told
        // separately below.
        mApplication.onConfigurationChanged(configuration);
        mService.get().onConfigurationChanged(configuration);
    }

    /** Changes the default display: any of dpi, width, height (pixels) and rate (Hz). */
    private void display(Bundle values) {
        // Keys missing from the Bundle keep the display's current values. For example, "display
        // width=1080 rate=120" sets width 1080, keeps dpi and height, and leaves one 120 Hz mode.
        Consumer<DisplayConfig> change = config -> {
            config.logicalDensityDpi = values.getInt("dpi", config.logicalDensityDpi);
            // App width follows the logical width, so the two stay equal; height does the same
            // below.
            config.logicalWidth = config.appWidth = values.getInt("width", config.logicalWidth);
            config.logicalHeight = config.appHeight = values.getInt("height", config.logicalHeight);
            if (values.containsKey("rate")) {
                // modeId + 1 gives an id different from the current mode's; the mode takes the
                // already updated width and height.
                Display.Mode mode = new Display.Mode(config.modeId + 1, config.logicalWidth, config.logicalHeight, values.getInt("rate"));
                config.supportedModes = new Display.Mode[]{mode};
                // The new mode becomes the only supported, current and default mode, so the old
                // rate can't be picked again.
                config.modeId = config.defaultModeId = mode.getModeId();
            }
        };
        // Calls changeDisplay through ReflectionHelpers with the default display's id and the
        // Consumer above.
        ReflectionHelpers.callStaticMethod(ShadowDisplayManager.class, "changeDisplay",
                ClassParameter.from(int.class, Display.DEFAULT_DISPLAY), ClassParameter.from(Consumer.class, change));
    }

    /** A value another app writes into Settings. */
    private void setting(String table, String name, String value) {
        // Any table name besides global and secure writes to System, e.g. "system". Values are
        // stored as strings; readers such as getInt parse "1" back to 1.
        switch (table) {
            case "global": Settings.Global.putString(mApplication.getContentResolver(), name, value); break;
            case "secure": Settings.Secure.putString(mApplication.getContentResolver(), name, value); break;
            default: Settings.System.putString(mApplication.getContentResolver(), name, value);
        }
    }

    /** Installs the weather app's stand-in with today's sunrise and sunset. */
    private void weather(LocalTime sunrise, LocalTime sunset) {
        // Registered under the authority of SUN_TIME_URI, so WeatherUtils.updateSunRiseTime's
        // query reaches this provider.
        ShadowContentResolver.registerProviderInternal(WeatherUtils.SUN_TIME_URI.getAuthority(),
                new WeatherProvider(epochMillis(sunrise), epochMillis(sunset)));
    }

    public static long epochMillis(LocalTime time) {
        // Today's date at that time in the default zone; "06:30" gives today's 06:30 local time as
        // epoch milliseconds.
        return LocalDate.now().atTime(time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private void destroy(boolean service) throws Exception {
        if (service) {
            // Runs the service's onDestroy through the controller; mEngines is left as it is.
            mService.destroy();
        } else {
            // Popping the newest engine makes later events reach the one attached before it, e.g.
            // the real engine once its preview is gone.
            mEngines.pop().destroy();
        }
    }

    /**
     * Lets time pass: the wallpaper's own threads run (a moment of real time for those that post to
     * the main looper, then its worker loopers are idled), then the main looper for millis.
     */
    private void idle(long millis) throws InterruptedException {
        // Real time, not simulated: it gives threads that post to the main looper a moment to do
        // so before that looper runs.
        Thread.sleep(10);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Skips the main looper, which is advanced below, and loopers whose thread has ended.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        // Runs every main-looper task that falls due within millis; with 0, only what is due now
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        // Collected after all loopers ran, so anything this step produced is included.
        collect();
    }

    /** What the Unity stand-in was told since the last call. */
    private void collect() {
        List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag("UnityPlayer");
        // ShadowLog keeps every UnityPlayer line; mUnityLines marks those already passed and moves
        // on even when nothing is printed.
        for (; mUnityLines < unity.size(); mUnityLines++) {
            if (mPrinting) {
                System.out.printf("[%s] unity %s%n", unity.get(mUnityLines).timeString, unity.get(mUnityLines).msg);
            }
        }
        // The record holds every broadcast sent in the app, the wallpaper's and the host's;
        // mBroadcasts skips those already printed or counted by broadcast().
        List<Intent> sent = shadowOf(mApplication).getBroadcastIntents();
        for (; mBroadcasts < sent.size(); mBroadcasts++) {
            print("broadcast " + sent.get(mBroadcasts).getAction() + " " + sent.get(mBroadcasts).getExtras());
        }
    }

    private void print(String line) {
        if (mPrinting) {
            System.out.printf("[%6d ms] %s%n", SystemClock.uptimeMillis() - mStartMillis, line);
        }
    }

    /** key=value words: true and false are booleans, whole numbers ints, others with a dot floats. */
    private static Bundle extras(List<String> words) {
        // Parses key=value words: "position=2" becomes an int, "scale=0.5" a float,
        // "focused=false" a boolean, and "wakeupWay=fp" a string.
        Bundle bundle = new Bundle();
        for (String word : words) {
            // Only the first '=' splits, so a value may itself contain '='. A word with no '='
            // makes indexOf return -1, and substring(0, -1) throws.
            String key = word.substring(0, word.indexOf('=')), value = word.substring(word.indexOf('=') + 1);
            if (value.equals("true") || value.equals("false")) {
                bundle.putBoolean(key, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d+")) {
                // A whole number beyond int range still matches the pattern, but parseInt then
                // throws NumberFormatException.
                bundle.putInt(key, Integer.parseInt(value));
            } else if (value.matches("-?\\d*\\.\\d+")) {
                // ".5" counts as a float, while "5." matches neither pattern and is kept as a
                // string.
                bundle.putFloat(key, Float.parseFloat(value));
            } else {
                // A key repeated later in the words overwrites the earlier value.
                bundle.putString(key, value);
            }
        }
        return bundle;
    }

    /** The system's side of the engine's connection: it only keeps the engine it is handed. */
    private class Connection extends IWallpaperConnection.Stub {
        /**
         * Called once attach's work has run; push puts the engine first, so peek() and pop() reach
         * the newest.
         */
        @Override
        public void attachEngine(IWallpaperEngine engine, int displayId) {
            mEngines.push(engine);
        }

        /**
         * The remaining callbacks record nothing the engine reports back.
         */
        @Override
        public void engineShown(IWallpaperEngine engine) {
        }

        @Override
        public ParcelFileDescriptor setWallpaper(String name) {
            // No file is handed out for a setWallpaper request.
            return null;
        }

        @Override
        public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) {
        }

        @Override
        public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId) {
        }
    }
}
