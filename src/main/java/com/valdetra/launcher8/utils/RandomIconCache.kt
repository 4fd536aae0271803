/*
 * Gives each key a rounded drawable from a numbered set. getIcon maps the key's hashCode onto 0
 * until count with floorMod, so negative hashes still land in range. It caches the rounded bitmap
 * per index, so keys that share an index share one bitmap. load looks up the drawable by name plus
 * index, falls back to name plus default, and rounds it with BitmapUtils.
 */
package com.valdetra.launcher8.utils

import android.graphics.Bitmap
import com.valdetra.launcher8.LauncherApplication
import com.valdetra.utils.BitmapUtils

/**
 * Stand-in covers for items without art: count drawables named name + index (music_icon_00 ..
 * music_icon_09), one picked per key so the same key always gets the same icon, rounded to
 * width x height with the given corner radius. Each rounded icon is built once.
 *
 * default is the index used when the picked drawable does not exist.
 */
class RandomIconCache(
    val name: String,
    val count: Int,
    val default: Int,
    width: Float,
    height: Float,
    radius: Float,
) {
    val fixWidth: Float = width
    val fixHeight: Float = height
    val mRadius: Float = radius

    private val icons = HashMap<Int, Bitmap>()

    /**
     * The icon for key, or null when neither the picked nor the default drawable exists.
     */
    @Synchronized
    fun getIcon(key: String): Bitmap? {
        // A hashCode of -7 with count 10 gives index 3. A count of zero throws
        // ArithmeticException.
        val index = Math.floorMod(key.hashCode(), count)
        // A null from load is not stored, so the lookup is retried on the next call.
        return icons[index] ?: load(index)?.also { icons[index] = it }
    }

    private fun load(index: Int): Bitmap? {
        val context = LauncherApplication.me
        val res = context.resources
        var id = res.getIdentifier("$name$index", "drawable", context.packageName)
        if (id == 0) {
            id = res.getIdentifier("$name$default", "drawable", context.packageName)
        }
        // getIdentifier returns 0 for an unknown name, and then no bitmap is built.
        if (id == 0) return null
        val bitmap = BitmapUtils.drawable2Bitmap(res.getDrawable(id, null))
        return BitmapUtils.filletBitmap(bitmap, fixWidth, fixHeight, mRadius)
    }
}
