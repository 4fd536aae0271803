package android.app.wallpaper;

/**
 * Test class path only: Robolectric 4.18.1's ShadowWallpaperManager names this API 36 type, which
 * the SDK 35 android-all jar lacks; without it every WallpaperManager call fails with
 * NoClassDefFoundError under Robolectric.
 */
public final class WallpaperDescription {
}
