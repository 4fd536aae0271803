// Working replacement for the maker's utility library (com.valdetra.utils): the bitmap helpers the
// launcher uses for covers, icons and colour swatches.
package com.valdetra.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import java.io.File
import kotlin.math.max
import kotlin.math.roundToInt

object BitmapUtils {

    /**
     * A width x height copy of bitmap, scaled to cover it (centre-cropped) with corners rounded by
     * radius. With recycle the source bitmap is recycled afterwards.
     */
    @JvmStatic
    fun filletBitmap(bitmap: Bitmap, width: Float, height: Float, radius: Float, recycle: Boolean = false): Bitmap {
        val w = max(1, width.roundToInt())
        val h = max(1, height.roundToInt())
        val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val scale = max(w.toFloat() / bitmap.width, h.toFloat() / bitmap.height)
        val cropW = w / scale
        val cropH = h / scale
        val left = (bitmap.width - cropW) / 2
        val top = (bitmap.height - cropH) / 2
        val src = Rect(left.toInt(), top.toInt(), (left + cropW).toInt(), (top + cropH).toInt())
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val canvas = Canvas(result)
        val dst = RectF(0f, 0f, w.toFloat(), h.toFloat())
        // The rounded shape is drawn first; the bitmap then keeps only the pixels inside it.
        canvas.drawRoundRect(dst, radius, radius, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, src, dst, paint)
        if (recycle && bitmap !== result) bitmap.recycle()
        return result
    }

    /** The drawable's own bitmap for a BitmapDrawable, else the drawable drawn at its intrinsic size. */
    @JvmStatic
    fun drawable2Bitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
        val w = max(1, drawable.intrinsicWidth)
        val h = max(1, drawable.intrinsicHeight)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val bounds = Rect(drawable.bounds)
        drawable.setBounds(0, 0, w, h)
        drawable.draw(canvas)
        drawable.bounds = bounds
        return bitmap
    }

    /** The image file at path, or null when it is missing or not an image. */
    @JvmStatic
    fun loadBitmap(path: String): Bitmap? {
        val file = File(path)
        if (!file.isFile) return null
        return file.inputStream().use { BitmapFactory.decodeStream(it) }
    }

    /** A width x height bitmap filled with color. */
    @JvmStatic
    fun createColorBitmap(width: Float, height: Float, color: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(max(1, width.roundToInt()), max(1, height.roundToInt()), Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(color)
        return bitmap
    }

    /** A width x height bitmap painted with shader. */
    @JvmStatic
    fun createBitmap(width: Float, height: Float, shader: Shader): Bitmap {
        val bitmap = Bitmap.createBitmap(max(1, width.roundToInt()), max(1, height.roundToInt()), Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = shader
        Canvas(bitmap).drawRect(0f, 0f, width, height, paint)
        return bitmap
    }
}
