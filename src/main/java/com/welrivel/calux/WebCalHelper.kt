/*
 * Downloads an iCalendar feed, turns its VEVENT blocks into LocalEvent objects and stores them
 * under a newly created calendar config. importWebCal runs on the IO dispatcher and reads the
 * whole body at once. It then walks the lines with a small state machine: inEvent plus the
 * current* fields, which each BEGIN:VEVENT resets. parseIcsDate converts DTSTART and DTEND lines
 * to epoch milliseconds. Storage is written only when at least one event was parsed; the function
 * then returns id, name and count, and otherwise, or after any exception, it returns null.
 */
package com.welrivel.calux

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

// Diese Funktion liest den Kalender im Hintergrund aus und gibt ID, Name und Anzahl zurück
suspend fun importWebCal(
    context: Context,
    urlString: String,
    customName: String? = null,
    parentCalendarId: String? = null
): Triple<String, String, Int>? = withContext(Dispatchers.IO) {
    try {
        // The webcal scheme is mapped to https so HttpURLConnection can open it; other schemes
        // pass through unchanged.
        val httpUrlString = urlString.replace("webcal://", "https://")
        val url = URL(httpUrlString)
        val connection = url.openConnection() as HttpURLConnection
        // A connect or read taking longer than 8000 ms throws, and the catch turns that into null.
        connection.connectTimeout = 8000
        connection.readTimeout = 8000

        val reader = BufferedReader(InputStreamReader(connection.inputStream))
        val events = mutableListOf<LocalEvent>()

        // The fallback uses the last four digits of the current millis, e.g. 1700000001234 gives
        // "Abo_1234".
        var calName = customName?.takeIf { it.isNotBlank() } ?: "Abo_${System.currentTimeMillis().toString().takeLast(4)}"
        var currentSummary = "WebCal Event"
        var currentDescription = StringBuilder()
        var currentStart = 0L
        var currentEnd = 0L
        var isAllDay = false
        var inEvent = false

        reader.use { br ->
            // Folded lines (a line break followed by a space or tab) are joined again first.
            br.readText().replace(Regex("\r?\n[ \t]"), "").lineSequence().forEach { rawLine ->
                val line = rawLine.trim()
                // This check runs on every line, inside events or not, so the last nonblank
                // X-WR-CALNAME wins.
                if (line.startsWith("X-WR-CALNAME:")) {
                    val foundName = line.removePrefix("X-WR-CALNAME:").trim()
                    if (foundName.isNotBlank()) {
                        calName = foundName
                    }
                }
                // Resetting here keeps summary, description, times and the all-day flag of one
                // event from leaking into the next.
                if (line.startsWith("BEGIN:VEVENT")) {
                    inEvent = true
                    currentSummary = "WebCal Event"
                    currentDescription = StringBuilder()
                    currentStart = 0L
                    currentEnd = 0L
                    isAllDay = false
                } else if (line.startsWith("END:VEVENT")) {
                    // Events whose DTSTART was missing or unparsable (start 0) are dropped, and an
                    // END without a matching BEGIN adds nothing.
                    if (inEvent && currentStart > 0) {
                        // A missing DTEND means one hour, e.g. start 1704412800000 gives end
                        // 1704416400000.
                        if (currentEnd == 0L) currentEnd = currentStart + 3600000L
                        events.add(
                            LocalEvent(
                                title = currentSummary, description = currentDescription.toString().trim(), timestamp = currentStart,
                                endTime = currentEnd, allDay = isAllDay, sourceCalendar = calName
                            )
                        )
                    }
                    inEvent = false
                } else if (inEvent) {
                    // Only the plain "SUMMARY:" and "DESCRIPTION:" forms match, while DTSTART and
                    // DTEND also match when parameters follow the name.
                    if (line.startsWith("SUMMARY:")) currentSummary = line.removePrefix("SUMMARY:").trim()
                    else if (line.startsWith("DESCRIPTION:")) currentDescription.append(line.removePrefix("DESCRIPTION:").trim())
                    else if (line.startsWith("DTSTART")) {
                        currentStart = parseIcsDate(line)
                        // Only the value part tells whether a time is present; the property name itself contains "T"
                        if (line.contains("VALUE=DATE") || !line.substringAfter(":").contains("T")) isAllDay = true
                    } else if (line.startsWith("DTEND")) {
                        currentEnd = parseIcsDate(line)
                    }
                }
            }
        }

        // With no usable events, neither configs nor events are touched.
        if (events.isNotEmpty()) {
            val newId = UUID.randomUUID().toString()
            val existingConfigs = loadCalendarConfigs(context).toMutableMap()

            // Erbe Farbe vom Parent, sonst Standard (Lila)
            val inheritedColor = if (parentCalendarId != null) existingConfigs[parentCalendarId]?.colorHex ?: "#8B5CF6" else "#8B5CF6"

            // The config is stored under a fresh random id, and the same id is written into every
            // imported event's calendarId.
            existingConfigs[newId] = CalendarConfig(newId, calName, true, inheritedColor, false, false, parentCalendarId)
            saveCalendarConfigs(context, existingConfigs)

            val allEvents = loadEventsFromStorage(context).toMutableList()
            // The copy reapplies the final calName, because an X-WR-CALNAME line that follows some
            // events would leave those events with the earlier name.
            allEvents.addAll(events.map { it.copy(sourceCalendar = calName, calendarId = newId) })
            saveEventsToStorage(context, allEvents)
            return@withContext Triple(newId, calName, events.size)
        } else {
            return@withContext null
        }
    } catch (e: Exception) {
        // Network, parse and storage errors all end here, and the caller only sees null.
        e.printStackTrace()
        return@withContext null
    }
}

/**
 * Takes a whole property line and returns epoch milliseconds, or 0 when parsing fails.
 */
fun parseIcsDate(line: String): Long {
    try {
        val dateStr = line.substringAfter(":").trim()
        // An 8-character value is date-only, e.g. "20240105" is midnight UTC. A time with a
        // trailing Z is UTC, else in the zone that a TZID parameter names, else local time.
        val format = if (dateStr.length == 8) SimpleDateFormat("yyyyMMdd", Locale.US) else SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US)
        // For "DTSTART;TZID=Europe/Berlin:20240105T090000" this yields "Europe/Berlin"; without
        // TZID= the default "" leaves it empty.
        val tzid = line.substringBefore(":").substringAfter("TZID=", "").substringBefore(";")
        // E.g. "20240105T090000Z" is read as UTC and gives 1704445200000; parse ignores the
        // trailing Z.
        format.timeZone = if (dateStr.length == 8 || dateStr.endsWith("Z")) TimeZone.getTimeZone("UTC") else if (tzid.isNotEmpty()) TimeZone.getTimeZone(tzid) else TimeZone.getDefault()
        return format.parse(dateStr)?.time ?: 0L
    } catch (e: Exception) { return 0L }
}
