// Stand-in for the radio app's content provider (authority com.valdetra.radio), backed by SQLite,
// for runs and tests. It is another app's provider, so it is NOT in the launcher's manifest: tests
// and the start command register it with
//     Robolectric.setupContentProvider(RadioProvider::class.java, "com.valdetra.radio")
// URIs and tables:
//   content://com.valdetra.radio/station       table "station": _id, city, freq, title, cover,
//                                              url, favorite (0/1)
//   content://com.valdetra.radio/local_assert  table "local_assert": _id, freq, title, cover
//                                              (image file path), url
// Every change notifies the URI it was made on.
package com.valdetra.radio.provider

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

class RadioProvider : ContentProvider() {

    companion object {
        const val AUTHORITY = "com.valdetra.radio"
        const val TABLE_STATION = "station"
        const val TABLE_LOCAL_ASSERT = "local_assert"
        val STATION_URI: Uri = Uri.parse("content://$AUTHORITY/$TABLE_STATION")
        val LOCAL_ASSERT_URI: Uri = Uri.parse("content://$AUTHORITY/$TABLE_LOCAL_ASSERT")

        const val ID = "_id"
        const val CITY = "city"
        const val FREQ = "freq"
        const val TITLE = "title"
        const val COVER = "cover"
        const val URL = "url"
        const val FAVORITE = "favorite"

        private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(AUTHORITY, TABLE_STATION, 1)
            addURI(AUTHORITY, TABLE_LOCAL_ASSERT, 2)
        }
    }

    private class Helper(context: Context) : SQLiteOpenHelper(context, "radio.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $TABLE_STATION ($ID INTEGER PRIMARY KEY AUTOINCREMENT, $CITY TEXT, " +
                    "$FREQ INTEGER, $TITLE TEXT, $COVER TEXT, $URL TEXT, $FAVORITE INTEGER NOT NULL DEFAULT 0)"
            )
            db.execSQL(
                "CREATE TABLE $TABLE_LOCAL_ASSERT ($ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "$FREQ INTEGER, $TITLE TEXT, $COVER TEXT, $URL TEXT)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    private lateinit var helper: Helper

    override fun onCreate(): Boolean {
        helper = Helper(context!!)
        return true
    }

    private fun table(uri: Uri): String = when (matcher.match(uri)) {
        1 -> TABLE_STATION
        2 -> TABLE_LOCAL_ASSERT
        else -> throw IllegalArgumentException("Unknown uri $uri")
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?,
        selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor {
        val cursor = helper.readableDatabase.query(
            table(uri), projection, selection, selectionArgs, null, null, sortOrder ?: ID
        )
        cursor.setNotificationUri(context!!.contentResolver, uri)
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = helper.writableDatabase.insertOrThrow(table(uri), null, values ?: ContentValues())
        context!!.contentResolver.notifyChange(uri, null)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val count = helper.writableDatabase.update(table(uri), values, selection, selectionArgs)
        if (count > 0) context!!.contentResolver.notifyChange(uri, null)
        return count
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val count = helper.writableDatabase.delete(table(uri), selection, selectionArgs)
        if (count > 0) context!!.contentResolver.notifyChange(uri, null)
        return count
    }

    override fun getType(uri: Uri): String? = null
}
