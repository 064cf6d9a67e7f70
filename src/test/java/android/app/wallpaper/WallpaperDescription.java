package android.app.wallpaper;

/**
 * Stand-in for an SDK 36 class that Robolectric 4.18.1's ShadowWallpaperManager names but SDK 35
 * lacks; without it WallpaperManager.getInstance fails with NoClassDefFoundError. It fills
 * Robolectric's gap, not the app's, and nothing calls it.
 */
public final class WallpaperDescription {
}
