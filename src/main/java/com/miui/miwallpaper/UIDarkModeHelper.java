/*
 * Keeps one shared instance that turns application configuration changes into dark-mode callbacks.
 * addCallback wraps each CallBack in a ComponentCallbacks registered with the application found
 * through ActivityThread. Each wrapper remembers the mode at registration and calls back only when
 * the night bits flip. The map from CallBack to wrapper lets removeCallback unregister that same
 * wrapper.
 */
package com.miui.miwallpaper;

import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells its callbacks when the system's night mode turns on or off, read from the night bits of
 * the application's configuration.
 */
public class UIDarkModeHelper {

    private static final UIDarkModeHelper sInstance = new UIDarkModeHelper();

    /**
     * Keyed by the caller's CallBack. Adding the same CallBack twice replaces its entry, and the
     * first wrapper stays registered with the application, out of removeCallback's reach.
     */
    private final Map<CallBack, ComponentCallbacks> mCallBacks = new HashMap<>();

    public interface CallBack {
        void onDarkModeChanged(boolean isDark);
    }

    private UIDarkModeHelper() {
    }

    public static UIDarkModeHelper getInstance() {
        return sInstance;
    }

    /**
     * With notifyNow, the callback is told the current mode at once; later it hears only changes.
     */
    public void addCallback(final CallBack callBack, boolean notifyNow) {
        final Application application = currentApplication();
        final boolean isDark = isDark(application.getResources().getConfiguration());
        ComponentCallbacks componentCallbacks = new ComponentCallbacks() {
            // Starts from the mode read at registration, so a later configuration in that same
            // mode stays silent.
            private boolean mIsDark = isDark;

            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                // Changes that leave the night bits alone, such as size or locale, are ignored.
                if (isDark(newConfig) != mIsDark) {
                    // Since the two differ, flipping gives the new mode.
                    mIsDark = !mIsDark;
                    callBack.onDarkModeChanged(mIsDark);
                }
            }

            @Override
            public void onLowMemory() {
            }
        };
        mCallBacks.put(callBack, componentCallbacks);
        application.registerComponentCallbacks(componentCallbacks);
        // With notifyNow false, the callback hears nothing until the mode first changes.
        if (notifyNow) {
            callBack.onDarkModeChanged(isDark);
        }
    }

    public void removeCallback(CallBack callBack) {
        ComponentCallbacks componentCallbacks = mCallBacks.remove(callBack);
        // Removing an unknown or already removed callback does nothing.
        if (componentCallbacks != null) {
            currentApplication().unregisterComponentCallbacks(componentCallbacks);
        }
    }

    private static boolean isDark(Configuration configuration) {
        // Only UI_MODE_NIGHT_YES counts as dark; UI_MODE_NIGHT_NO and an undefined night mode both
        // read as light.
        return (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    // ActivityThread is hidden from the SDK, so the application is looked up by reflection.
    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            // Any failure of the lookup is rethrown unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }
}
