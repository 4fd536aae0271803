// Working replacement for the radio app's client library: reads the radio provider
// (content://com.valdetra.radio, see RadioProvider for the tables) through a ContentResolver.
package com.valdetra.radio.provider

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import com.valdetra.radio.entities.RadioStation
import com.valdetra.radio.provider.RadioProvider.Companion.CITY
import com.valdetra.radio.provider.RadioProvider.Companion.COVER
import com.valdetra.radio.provider.RadioProvider.Companion.FAVORITE
import com.valdetra.radio.provider.RadioProvider.Companion.FREQ
import com.valdetra.radio.provider.RadioProvider.Companion.ID
import com.valdetra.radio.provider.RadioProvider.Companion.TITLE
import com.valdetra.radio.provider.RadioProvider.Companion.URL

object RadioProviderUtils {

    /** The stations that have local cover files. */
    fun queryLocalAssert(resolver: ContentResolver): List<RadioStation> =
        query(resolver, RadioProvider.LOCAL_ASSERT_URI, null, null)

    fun favoritesByCity(resolver: ContentResolver, city: String): List<RadioStation> =
        query(resolver, RadioProvider.STATION_URI, "$CITY = ? AND $FAVORITE = ?", arrayOf(city, "1"))

    fun findRadioByCityAndFreq(resolver: ContentResolver, city: String, freq: Int): List<RadioStation> =
        query(resolver, RadioProvider.STATION_URI, "$CITY = ? AND $FREQ = ?", arrayOf(city, freq.toString()))

    /** Rows of [uri] as stations; columns a table lacks stay unset. Empty when the provider is not there. */
    private fun query(
        resolver: ContentResolver, uri: Uri, selection: String?, args: Array<String>?
    ): List<RadioStation> {
        val result = ArrayList<RadioStation>()
        resolver.query(uri, null, selection, args, null)?.use { c ->
            while (c.moveToNext()) {
                result.add(RadioStation().apply {
                    id = c.getInt(c.getColumnIndexOrThrow(ID))
                    freq = c.intOrNull(FREQ)
                    title = c.stringOrNull(TITLE)
                    cover = c.stringOrNull(COVER)
                    url = c.stringOrNull(URL)
                    favorite = c.intOrNull(FAVORITE) == 1
                })
            }
        }
        return result
    }

    private fun Cursor.intOrNull(column: String): Int? =
        getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let { getInt(it) }

    private fun Cursor.stringOrNull(column: String): String? =
        getColumnIndex(column).takeIf { it >= 0 }?.let { getString(it) }
}
