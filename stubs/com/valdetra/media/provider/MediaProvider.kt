// Stand-in for the media app's content provider (authority com.valdetra.media), backed by SQLite,
// for runs and tests. It is another app's provider, so it is NOT in the launcher's manifest: tests
// and the start command register it with
//     Robolectric.setupContentProvider(MediaProvider::class.java, "com.valdetra.media")
// URIs and tables:
//   content://com.valdetra.media/audio    table "audio": _id, path, display_name, artist,
//                                          duration (ms), favorite (0/1)
//   content://com.valdetra.media/radio    table "radio": _id, path (stream url), title, country,
//                                          local, type, icon, favorite (0/1)
//   content://com.valdetra.media/list/N   table "list": _id, list_id, source_id. Play list N:
//                                          list 8 holds radio ids, every other list audio ids.
//                                          A query returns the audio (or radio) rows in list order;
//                                          an insert takes {source_id}.
// Changes notify the changed URI; a change of "audio" also notifies list/1 (the music play list)
// and a change of "radio" list/8 (the online play list), as those lists show these rows.
package com.valdetra.media.provider

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

class MediaProvider : ContentProvider() {

    companion object {
        const val AUTHORITY = "com.valdetra.media"
        val AUDIO_URI: Uri = Uri.parse("content://$AUTHORITY/audio")
        val RADIO_URI: Uri = Uri.parse("content://$AUTHORITY/radio")
        fun listUri(listId: Int): Uri = Uri.parse("content://$AUTHORITY/list/$listId")

        /** The music play list. */
        const val LIST_MUSIC = 1
        /** The online radio play list. */
        const val LIST_ONLINE = 8

        const val TABLE_AUDIO = "audio"
        const val TABLE_RADIO = "radio"
        const val TABLE_LIST = "list"

        const val ID = "_id"
        const val PATH = "path"
        const val DISPLAY_NAME = "display_name"
        const val ARTIST = "artist"
        const val DURATION = "duration"
        const val FAVORITE = "favorite"
        const val TITLE = "title"
        const val COUNTRY = "country"
        const val LOCAL = "local"
        const val TYPE = "type"
        const val ICON = "icon"
        const val LIST_ID = "list_id"
        const val SOURCE_ID = "source_id"

        private const val MATCH_AUDIO = 1
        private const val MATCH_RADIO = 2
        private const val MATCH_LIST = 3
        private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(AUTHORITY, TABLE_AUDIO, MATCH_AUDIO)
            addURI(AUTHORITY, TABLE_RADIO, MATCH_RADIO)
            addURI(AUTHORITY, "$TABLE_LIST/#", MATCH_LIST)
        }
    }

    private class Helper(context: Context) : SQLiteOpenHelper(context, "media.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $TABLE_AUDIO ($ID INTEGER PRIMARY KEY AUTOINCREMENT, $PATH TEXT, " +
                    "$DISPLAY_NAME TEXT, $ARTIST TEXT, $DURATION INTEGER, $FAVORITE INTEGER NOT NULL DEFAULT 0)"
            )
            db.execSQL(
                "CREATE TABLE $TABLE_RADIO ($ID INTEGER PRIMARY KEY AUTOINCREMENT, $PATH TEXT, " +
                    "$TITLE TEXT, $COUNTRY TEXT, $LOCAL TEXT, $TYPE TEXT, $ICON TEXT, " +
                    "$FAVORITE INTEGER NOT NULL DEFAULT 0)"
            )
            db.execSQL(
                "CREATE TABLE $TABLE_LIST ($ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "$LIST_ID INTEGER NOT NULL, $SOURCE_ID INTEGER NOT NULL)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    private lateinit var helper: Helper

    override fun onCreate(): Boolean {
        helper = Helper(context!!)
        return true
    }

    private fun listId(uri: Uri): Int = ContentUris.parseId(uri).toInt()

    /** Table of the URI and its row filter: a list URI is limited to its own entries. */
    private fun target(uri: Uri, selection: String?, args: Array<String>?): Triple<String, String?, Array<String>?> =
        when (matcher.match(uri)) {
            MATCH_AUDIO -> Triple(TABLE_AUDIO, selection, args)
            MATCH_RADIO -> Triple(TABLE_RADIO, selection, args)
            MATCH_LIST -> Triple(
                TABLE_LIST,
                "$LIST_ID = ?" + (selection?.let { " AND ($it)" } ?: ""),
                arrayOf(listId(uri).toString()) + (args ?: emptyArray())
            )
            else -> throw IllegalArgumentException("Unknown uri $uri")
        }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?,
        selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor {
        val db = helper.readableDatabase
        val cursor = if (matcher.match(uri) == MATCH_LIST) {
            // The rows a list points at, in the order they were put into the list.
            val listId = listId(uri)
            val table = if (listId == LIST_ONLINE) TABLE_RADIO else TABLE_AUDIO
            db.rawQuery(
                "SELECT t.* FROM $TABLE_LIST l JOIN $table t ON t.$ID = l.$SOURCE_ID " +
                    "WHERE l.$LIST_ID = ?" + (selection?.let { " AND ($it)" } ?: "") +
                    " ORDER BY " + (sortOrder ?: "l.$ID"),
                arrayOf(listId.toString()) + (selectionArgs ?: emptyArray())
            )
        } else {
            val (table, where, args) = target(uri, selection, selectionArgs)
            db.query(table, projection, where, args, null, null, sortOrder ?: ID)
        }
        cursor.setNotificationUri(context!!.contentResolver, uri)
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        val (table, _, _) = target(uri, null, null)
        if (table == TABLE_LIST) row.put(LIST_ID, listId(uri))
        val id = helper.writableDatabase.insertOrThrow(table, null, row)
        notifyChanged(uri)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (table, where, args) = target(uri, selection, selectionArgs)
        val count = helper.writableDatabase.update(table, values, where, args)
        if (count > 0) notifyChanged(uri)
        return count
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (table, where, args) = target(uri, selection, selectionArgs)
        val count = helper.writableDatabase.delete(table, where, args)
        if (count > 0) notifyChanged(uri)
        return count
    }

    override fun getType(uri: Uri): String? = null

    private fun notifyChanged(uri: Uri) {
        val resolver = context!!.contentResolver
        resolver.notifyChange(uri, null)
        when (matcher.match(uri)) {
            MATCH_AUDIO -> resolver.notifyChange(listUri(LIST_MUSIC), null)
            MATCH_RADIO -> resolver.notifyChange(listUri(LIST_ONLINE), null)
        }
    }
}
