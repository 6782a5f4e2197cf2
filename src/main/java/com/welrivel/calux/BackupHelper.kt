/*
 * Turns the stored events, notes and calendar settings into text and back. exportToIcs writes
 * local and system events as an iCalendar feed, exportAllData builds a JSON backup by hand, and
 * importAllData reads that backup back. Every free-text value passes through backupText, so no
 * comma, brace or bracket appears unescaped inside a string. The import depends on this: it finds
 * sections and fields with plain substring and split calls, and only hands each single value to
 * JSONTokener. The import saves calendars, then events, then notes, each as soon as its section is
 * read.
 */
package com.welrivel.calux

import android.content.Context
import org.json.JSONObject
import org.json.JSONTokener
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/** Erstellt eine .ics Exportdatei mit allen lokalen und System-Terminen */
fun exportToIcs(context: Context): String {
    val localEvents = loadEventsFromStorage(context)
    val systemEvents = loadSystemEvents(context)
    // Local events come first, then system events; nothing removes duplicates, so two entries with
    // the same id give two VEVENTs with the same UID.
    val allEvents = localEvents + systemEvents

    // Timed values are written in UTC with a trailing Z, e.g. timestamp 0 gives 19700101T000000Z
    // whatever the device time zone.
    val dateFormat = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US)
    dateFormat.timeZone = TimeZone.getTimeZone("UTC")
    // All-day dates are also taken in UTC, so timestamp 0 gives 19700101.
    val allDateFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
    allDateFormat.timeZone = TimeZone.getTimeZone("UTC")

    val builder = StringBuilder()
    // Every line ends with CRLF, the line break iCalendar uses.
    builder.append("BEGIN:VCALENDAR\r\n")
    builder.append("VERSION:2.0\r\n")
    builder.append("PRODID:-//Calux//DE\r\n")
    builder.append("CALSCALE:GREGORIAN\r\n")

    for (event in allEvents) {
        builder.append("BEGIN:VEVENT\r\n")
        builder.append("UID:${event.id}@calux\r\n")
        // All-day events use the VALUE=DATE form with no time part; other events use the full UTC
        // date-time.
        if (event.allDay) {
            builder.append("DTSTART;VALUE=DATE:${allDateFormat.format(Date(event.timestamp))}\r\n")
            builder.append("DTEND;VALUE=DATE:${allDateFormat.format(Date(event.endTime))}\r\n")
        } else {
            builder.append("DTSTART:${dateFormat.format(Date(event.timestamp))}\r\n")
            builder.append("DTEND:${dateFormat.format(Date(event.endTime))}\r\n")
        }
        // Newlines in the title become spaces so SUMMARY stays on one line, while in the
        // description they become a backslash followed by n, the iCalendar text escape.
        builder.append("SUMMARY:${event.title.replace("\n", " ")}\r\n")
        if (event.description.isNotBlank()) {
            builder.append("DESCRIPTION:${event.description.replace("\n", "\\n")}\r\n")
        }
        builder.append("CATEGORIES:${event.sourceCalendar}\r\n")
        // Recurrence is a stored German label, with Keine meaning none. A label outside the four
        // known ones writes no RRULE, yet EXDATE below is still written for it.
        if (event.recurrence != "Keine") {
            val rule = when (event.recurrence) {
                "Täglich" -> "FREQ=DAILY"
                "Wöchentlich" -> "FREQ=WEEKLY"
                "Monatlich" -> "FREQ=MONTHLY"
                "Jährlich" -> "FREQ=YEARLY"
                else -> null
            }
            if (rule != null) builder.append("RRULE:$rule\r\n")
            if (event.excludedDates.isNotEmpty()) {
                // All excluded dates share one EXDATE line in the UTC date-time format, e.g. [0,
                // 86400000] gives 19700101T000000Z,19700102T000000Z.
                val exDates = event.excludedDates.joinToString(",") { dateFormat.format(Date(it)) }
                builder.append("EXDATE:$exDates\r\n")
            }
        }
        builder.append("END:VEVENT\r\n")
    }
    builder.append("END:VCALENDAR\r\n")
    return builder.toString()
}

/** A text as a JSON string whose commas, braces and brackets are escaped too, so the import's splits never fall inside it */
internal fun backupText(text: String): String = JSONObject.quote(text)
    .replace(",", "\\u002c").replace("{", "\\u007b").replace("}", "\\u007d").replace("[", "\\u005b").replace("]", "\\u005d")

/** Sichert Events, Notizen und ALLE Kalender-Konfigurationen in einem kompletten Backup-JSON */
fun exportAllData(context: Context): String {
    val events = loadEventsFromStorage(context)
    val notes = loadNotesFromStorage(context)
    val calMap = loadCalendarConfigs(context)

    val builder = StringBuilder()
    
    // Kalender
    builder.append("{\"calendars\":[")
    // A comma goes only between items, which gives exactly the },{ boundary the import splits on.
    calMap.values.forEachIndexed { i, cal ->
        if (i > 0) builder.append(",")
        // A missing parent is written as the quoted text null; the import maps that text, or a
        // blank value, back to null.
        val parentStr = cal.parentCalendarId ?: "null"
        // Booleans stay unquoted JSON literals, and every text goes through backupText.
        builder.append("{\"id\":${backupText(cal.calendarId)},\"name\":${backupText(cal.name)},\"colorHex\":${backupText(cal.colorHex)},\"isShared\":${cal.isShared},\"isSystem\":${cal.isSystem},\"isVisible\":${cal.isVisible},\"parent\":${backupText(parentStr)}}")
    }
    builder.append("],")

    // Events
    builder.append("\"events\":[")
    events.forEachIndexed { i, ev ->
        if (i > 0) builder.append(",")
        // exdates is the one text not passed through backupText, since it holds only the digits,
        // minus signs and semicolons of joined longs, e.g. [100, 200] becomes "100;200".
        builder.append("{\"id\":${backupText(ev.id)},\"title\":${backupText(ev.title)},\"desc\":${backupText(ev.description)},\"ts\":${ev.timestamp},\"end\":${ev.endTime},\"allDay\":${ev.allDay},\"src\":${backupText(ev.sourceCalendar)},\"calId\":${backupText(ev.calendarId ?: "null")},\"rec\":${backupText(ev.recurrence)},\"exdates\":\"${ev.excludedDates.joinToString(";")}\"}")
    }
    builder.append("],")

    // Notizen
    builder.append("\"notes\":[")
    notes.forEachIndexed { i, nt ->
        if (i > 0) builder.append(",")
        builder.append("{\"id\":${backupText(nt.id)},\"title\":${backupText(nt.title)},\"content\":${backupText(nt.content)},\"cat\":${backupText(nt.category)},\"upd\":${nt.updatedAt}}")
    }
    // This closing ]} is what the note import's substringBeforeLast cuts off.
    builder.append("]}")

    return builder.toString()
}

/** Stellt ein komplettes Backup-JSON wieder her */
fun importAllData(context: Context, json: String): Boolean {
    // Any exception, such as a JSONException from a malformed value, becomes false, but sections
    // already saved by then stay saved.
    return try {
        // 1. Kalender lesen
        val calSection = json.substringAfter("\"calendars\":[", "").substringBefore("]")
        val calMap = mutableMapOf<String, CalendarConfig>()
        if (calSection.isNotBlank()) {
            // Braces inside strings are escaped, so },{ only occurs between objects; the first and
            // last pieces still carry their outer brace, which the next line removes.
            val items = calSection.split("},{")
            for (item in items) {
                val clean = item.removePrefix("{").removeSuffix("}")
                var id = ""
                var name = ""
                // Fields absent from the backup keep these defaults.
                var colorHex = "#C084FC"
                var isShared = false
                var isSystem = false
                var isVisible = true
                var parentId: String? = null

                // Splitting on commas is safe for the same reason, and limit 2 splits each pair
                // only at its first colon, so a name value like a:b stays whole.
                clean.split(",").forEach { keyValue ->
                    val parts = keyValue.split(":", limit = 2)
                    if (parts.size == 2) {
                        val key = parts[0].trim().removeSurrounding("\"")
                        // Each value is read as JSON, which undoes the export's escaping; unquoted
                        // booleans and numbers come back as their text.
                        val value = JSONTokener(parts[1].trim()).nextValue().toString()
                        when (key) {
                            "id" -> id = value
                            "name" -> name = value
                            "colorHex" -> colorHex = value
                            "isShared" -> isShared = value.toBoolean()
                            "isSystem" -> isSystem = value.toBoolean()
                            "isVisible" -> isVisible = value.toBoolean()
                            "parent" -> parentId = if (value == "null" || value.isBlank()) null else value
                        }
                    }
                }
                // Entries without an id are dropped, and when an id repeats, the last entry read
                // wins.
                if (id.isNotBlank()) {
                    calMap[id] = CalendarConfig(
                        calendarId = id,
                        name = name,
                        isVisible = isVisible,
                        colorHex = colorHex,
                        isShared = isShared,
                        isSystem = isSystem,
                        parentCalendarId = parentId
                    )
                }
            }
        }
        // With no calendars read, nothing is written for calendars.
        if (calMap.isNotEmpty()) {
            saveCalendarConfigs(context, calMap)
        }

        // 2. Events lesen
        val eventSection = json.substringAfter("\"events\":[", "").substringBefore("],\"notes\"")
        val events = mutableListOf<LocalEvent>()
        if (eventSection.isNotBlank()) {
            val items = eventSection.split("},{")
            for (item in items) {
                val clean = item.removePrefix("{").removeSuffix("}")
                // An event without an id gets a fresh random UUID.
                var id = UUID.randomUUID().toString()
                var title = ""
                var desc = ""
                var ts = 0L
                var endTs = 0L
                var allDay = false
                var src = "Lokal"
                var calId: String? = null
                var rec = "Keine"
                // exdates arrives as a ;-joined string, and toLongOrNull drops blank or
                // non-numeric parts, so an empty string gives an empty list.
                var exDates = emptyList<Long>()

                clean.split(",").forEach { keyValue ->
                    val parts = keyValue.split(":", limit = 2)
                    if (parts.size == 2) {
                        val key = parts[0].trim().removeSurrounding("\"")
                        val value = JSONTokener(parts[1].trim()).nextValue().toString()
                        when (key) {
                            "id" -> id = value
                            "title" -> title = value
                            "desc" -> desc = value
                            "ts" -> ts = value.toLongOrNull() ?: 0L
                            "end" -> endTs = value.toLongOrNull() ?: 0L
                            "allDay" -> allDay = value.toBoolean()
                            "src" -> src = value
                            "calId" -> calId = if (value == "null" || value.isBlank()) null else value
                            "rec" -> rec = value
                            "exdates" -> exDates = value.split(";").mapNotNull { it.toLongOrNull() }
                        }
                    }
                }
                // Positions the backup does not carry get the fixed literals shown. Events have no
                // id check, so every item yields an event.
                events.add(LocalEvent(
                    id, title, desc, ts,
                    endTs, allDay, false, src,
                    calId, 0L, 1L, rec, exDates, null
                ))
            }
        }
        // Events are saved even when the list is empty.
        saveEventsToStorage(context, events)

        // 3. Notizen lesen
        val noteSection = json.substringAfter("\"notes\":[", "").substringBeforeLast("]")
        val notes = mutableListOf<NoteItem>()
        if (noteSection.isNotBlank()) {
            val items = noteSection.split("},{")
            for (item in items) {
                val clean = item.removePrefix("{").removeSuffix("}")
                var id = UUID.randomUUID().toString()
                var title = ""
                var content = ""
                var cat = "Allgemein"
                // If upd is missing or not a number, the note's time falls back to the moment of
                // import.
                var upd = System.currentTimeMillis()

                clean.split(",").forEach { keyValue ->
                    val parts = keyValue.split(":", limit = 2)
                    if (parts.size == 2) {
                        val key = parts[0].trim().removeSurrounding("\"")
                        val value = JSONTokener(parts[1].trim()).nextValue().toString()
                        when (key) {
                            "id" -> id = value
                            "title" -> title = value
                            "content" -> content = value
                            "cat" -> cat = value
                            "upd" -> upd = value.toLongOrNull() ?: System.currentTimeMillis()
                        }
                    }
                }
                notes.add(NoteItem(id, title, content, cat, upd))
            }
        }
        // Notes are saved even when the list is empty, like events.
        saveNotesToStorage(context, notes)
        // true is returned only after all three sections have been read and saved without an
        // exception.
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}
