// Working replacement for the media app's client library: reads and writes the media provider
// (content://com.valdetra.media, see MediaProvider for the tables) through a ContentResolver.
package com.valdetra.media.provider

import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import com.valdetra.media.entities.AudioSource
import com.valdetra.media.entities.MediaSource
import com.valdetra.media.entities.RadioSource
import com.valdetra.media.provider.MediaProvider.Companion.ARTIST
import com.valdetra.media.provider.MediaProvider.Companion.COUNTRY
import com.valdetra.media.provider.MediaProvider.Companion.DISPLAY_NAME
import com.valdetra.media.provider.MediaProvider.Companion.DURATION
import com.valdetra.media.provider.MediaProvider.Companion.FAVORITE
import com.valdetra.media.provider.MediaProvider.Companion.ICON
import com.valdetra.media.provider.MediaProvider.Companion.ID
import com.valdetra.media.provider.MediaProvider.Companion.LOCAL
import com.valdetra.media.provider.MediaProvider.Companion.PATH
import com.valdetra.media.provider.MediaProvider.Companion.TITLE
import com.valdetra.media.provider.MediaProvider.Companion.TYPE

object MediaProviderUtils {

    /** The music play list (list 1), in play list order. */
    fun playListAudios(resolver: ContentResolver): List<MediaSource> =
        queryAudios(resolver, MediaProvider.listUri(MediaProvider.LIST_MUSIC), null, null)

    fun allAudios(resolver: ContentResolver): List<MediaSource> =
        queryAudios(resolver, MediaProvider.AUDIO_URI, null, null)

    fun favoriteAudios(resolver: ContentResolver): List<MediaSource> =
        queryAudios(resolver, MediaProvider.AUDIO_URI, "$FAVORITE = ?", arrayOf("1"))

    /** The online radio play list (list 8), in play list order. */
    fun playListRadios(resolver: ContentResolver): List<RadioSource> =
        queryRadios(resolver, MediaProvider.listUri(MediaProvider.LIST_ONLINE), null, null)

    /** The online station with the stream url [path], or null. */
    fun queryRadio(resolver: ContentResolver, path: String): RadioSource? =
        queryRadios(resolver, MediaProvider.RADIO_URI, "$PATH = ?", arrayOf(path)).firstOrNull()

    /** Writes [source] back to its row (audio or radio table, by row id). */
    fun update(resolver: ContentResolver, source: MediaSource): Int {
        val values = ContentValues().apply {
            put(PATH, source.path)
            put(FAVORITE, if (source.favorite) 1 else 0)
            if (source is RadioSource) {
                put(TITLE, source.title)
                put(COUNTRY, source.country)
                put(LOCAL, source.local)
                put(TYPE, source.type)
                put(ICON, source.icon)
            } else {
                put(DISPLAY_NAME, source.displayName)
                put(ARTIST, source.artist)
                put(DURATION, source.duration)
            }
        }
        val uri = if (source is RadioSource) MediaProvider.RADIO_URI else MediaProvider.AUDIO_URI
        return resolver.update(uri, values, "$ID = ?", arrayOf(source.id.toString()))
    }

    private fun queryAudios(
        resolver: ContentResolver, uri: Uri, selection: String?, args: Array<String>?
    ): List<MediaSource> = query(resolver, uri, selection, args) {
        AudioSource(
            it.getLong(it.getColumnIndexOrThrow(ID)),
            it.string(PATH),
            it.string(DISPLAY_NAME),
            it.string(ARTIST),
            it.getColumnIndexOrThrow(DURATION).let { col -> if (it.isNull(col)) null else it.getInt(col) },
            it.getInt(it.getColumnIndexOrThrow(FAVORITE)) != 0
        )
    }

    private fun queryRadios(
        resolver: ContentResolver, uri: Uri, selection: String?, args: Array<String>?
    ): List<RadioSource> = query(resolver, uri, selection, args) {
        RadioSource(
            it.getLong(it.getColumnIndexOrThrow(ID)),
            it.string(PATH),
            it.string(TITLE),
            it.string(COUNTRY),
            it.string(LOCAL),
            it.string(TYPE),
            it.string(ICON),
            it.getInt(it.getColumnIndexOrThrow(FAVORITE)) != 0
        )
    }

    private fun Cursor.string(column: String): String? = getString(getColumnIndexOrThrow(column))

    /** Rows of [uri] mapped by [row]; empty when the provider is not there. */
    private fun <T> query(
        resolver: ContentResolver, uri: Uri, selection: String?, args: Array<String>?,
        row: (Cursor) -> T
    ): List<T> {
        val result = ArrayList<T>()
        resolver.query(uri, null, selection, args, null)?.use {
            while (it.moveToNext()) result.add(row(it))
        }
        return result
    }
}
