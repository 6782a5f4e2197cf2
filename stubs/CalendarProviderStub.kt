package com.welrivel.calux.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events

/**
 * Stand-in for Android's calendar provider (authority com.android.calendar), which Robolectric
 * lacks. It keeps the rows that the start and the tests insert into Calendars and Events in memory
 * and answers queries on them with the asked-for columns; an event's calendar_displayName comes
 * from its calendar, as in the real provider. Selections are not read: the app makes none.
 */
class CalendarProviderStub : ContentProvider() {
    private val tables = mapOf("calendars" to mutableListOf<ContentValues>(), "events" to mutableListOf())

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val rows = tables.getValue(uri.pathSegments[0])
        val id = rows.size + 1L
        rows.add(ContentValues(values).apply { put("_id", id) })
        return ContentUris.withAppendedId(uri, id)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val table = uri.pathSegments[0]
        val cursor = MatrixCursor(projection)
        for (row in tables.getValue(table)) {
            cursor.addRow(projection!!.map { column ->
                if (table == "events" && column == Events.CALENDAR_DISPLAY_NAME) {
                    tables.getValue("calendars").first { it.getAsLong("_id") == row.getAsLong(Events.CALENDAR_ID) }
                        .get(Calendars.CALENDAR_DISPLAY_NAME)
                } else row.get(column)
            })
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
