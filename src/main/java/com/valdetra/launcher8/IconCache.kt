/*
 * Checks the LRU first, then reads and decodes the file's embedded picture. Only successful covers
 * are cached, so a file without a picture is read again on every call.
 */
package com.valdetra.launcher8

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.util.LruCache
import java.io.File

/**
 * Cover art of audio files, keyed by file path: the picture embedded in the file, decoded once and
 * kept for the most recently used paths.
 */
class IconCache(maxCount: Int = 32) {

    /**
     * LruCache counts entries here, not bytes: up to maxCount bitmaps of any size.
     */
    private val covers = LruCache<String, Bitmap>(maxCount)

    /**
     * The cover of the file at path, or null when there is no such file, it has no picture or it
     * cannot be read as media.
     */
    operator fun get(path: String): Bitmap? {
        covers.get(path)?.let { return it }
        if (!File(path).isFile) return null
        val cover = readCover(path) ?: return null
        covers.put(path, cover)
        return cover
    }

    private fun readCover(path: String): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            // Bytes that BitmapFactory cannot decode also yield null.
            retriever.embeddedPicture?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        } catch (e: RuntimeException) {
            // setDataSource throws for files the media framework cannot parse.
            null
        } finally {
            // Released on every path, including the failing one.
            retriever.release()
        }
    }
}
