/*
 * Holds a wallpaper title plus a second name formed by appending _small.
 */
package com.valdetra.launcher8.style

class WallpaperData(
    val title: String) {
    val smallTitle: String = title + "_small"
}
