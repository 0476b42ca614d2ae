/*
 * Stand-in for Robolectric's own shadow of WallpaperManager, which at SDK 35 names a class of a
 * later SDK and so fails on WallpaperManager.getInstance. This empty shadow replaces it (named in
 * robolectric.properties); the real WallpaperManager then answers.
 */
package com.miui.miwallpaper.host;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implements;

@Implements(WallpaperManager.class)
public class ShadowWallpaperManager {
}
