/*
 * Persists events, notes and calendar configs as JSON array strings under separate keys of one
 * private preferences file. The generic load and save helpers do the JSON work, and each typed
 * pair supplies a reader from JSONObject and a writer to a key map; the two must use the same key
 * names. A save replaces the whole array, so callers load, change and then save the complete list.
 */
package com.welrivel.calux

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// Events, notes and calendar configs are kept as JSON arrays in the "calux_prefs" preferences.

/** The app's settings and stored data. */
internal fun caluxPrefs(context: Context) = context.getSharedPreferences("calux_prefs", Context.MODE_PRIVATE)

/**
 * A missing key reads as "[]" and gives an empty list. A malformed string or a missing required
 * field throws JSONException to the caller.
 */
private fun <T> load(context: Context, key: String, read: (JSONObject) -> T): List<T> {
    val array = JSONArray(caluxPrefs(context).getString(key, "[]"))
    return List(array.length()) { read(array.getJSONObject(it)) }
}

private fun <T> save(context: Context, key: String, items: Collection<T>, write: (T) -> Map<String, Any?>) {
    // apply writes in the background but updates the in-memory preferences at once, so an
    // immediate load sees the new array.
    caluxPrefs(context).edit().putString(key, JSONArray(items.map { JSONObject(write(it)) }).toString()).apply()
}

/**
 * isNull is true for a missing key as well as for JSON null, so either reads as null.
 */
internal fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else getString(key)

/**
 * getJSONArray throws if the key is absent, so every stored item needs the array, even when it is
 * empty.
 */
internal fun JSONObject.longList(key: String): List<Long> = getJSONArray(key).let { array -> List(array.length()) { array.getLong(it) } }

/**
 * Arguments are positional in LocalEvent's field order, so reordering that class's fields would
 * silently mismatch values of the same type.
 */
fun loadEventsFromStorage(context: Context): List<LocalEvent> = load(context, "events") { o ->
    LocalEvent(
        o.getString("id"), o.getString("title"), o.getString("description"), o.getLong("timestamp"),
        o.getLong("endTime"), o.getBoolean("allDay"), o.getBoolean("isSystemEvent"), o.getString("sourceCalendar"),
        o.stringOrNull("calendarId"), o.getLong("systemEventId"), o.getLong("version"), o.getString("recurrence"),
        o.longList("excludedDates"), if (o.isNull("reminderMinutes")) null else o.getInt("reminderMinutes")
    )
}

fun saveEventsToStorage(context: Context, events: List<LocalEvent>) = save(context, "events", events) {
    mapOf(
        "id" to it.id, "title" to it.title, "description" to it.description, "timestamp" to it.timestamp,
        "endTime" to it.endTime, "allDay" to it.allDay, "isSystemEvent" to it.isSystemEvent,
        "sourceCalendar" to it.sourceCalendar, "calendarId" to it.calendarId, "systemEventId" to it.systemEventId,
        "version" to it.version, "recurrence" to it.recurrence, "excludedDates" to it.excludedDates,
        "reminderMinutes" to it.reminderMinutes
    )
}

fun loadNotesFromStorage(context: Context): List<NoteItem> = load(context, "notes") { o ->
    NoteItem(o.getString("id"), o.getString("title"), o.getString("content"), o.getString("category"), o.getLong("updatedAt"))
}

fun saveNotesToStorage(context: Context, notes: List<NoteItem>) = save(context, "notes", notes) {
    mapOf("id" to it.id, "title" to it.title, "content" to it.content, "category" to it.category, "updatedAt" to it.updatedAt)
}

/**
 * associateBy keys the map by calendarId; if two stored entries share an id, the later one wins.
 */
fun loadCalendarConfigs(context: Context): Map<String, CalendarConfig> = load(context, "calendar_configs") { o ->
    CalendarConfig(
        o.getString("calendarId"), o.getString("name"), o.getBoolean("isVisible"), o.getString("colorHex"),
        o.getBoolean("isShared"), o.getBoolean("isSystem"), o.stringOrNull("parentCalendarId"),
        o.stringOrNull("ownerId"), o.stringOrNull("shareCode"), o.getInt("memberCount")
    )
}.associateBy { it.calendarId }

/**
 * Only the values are stored and the key is rebuilt from calendarId on load, so a map key that
 * differs from its config's calendarId is not kept.
 */
fun saveCalendarConfigs(context: Context, configs: Map<String, CalendarConfig>) = save(context, "calendar_configs", configs.values) {
    mapOf(
        "calendarId" to it.calendarId, "name" to it.name, "isVisible" to it.isVisible, "colorHex" to it.colorHex,
        "isShared" to it.isShared, "isSystem" to it.isSystem, "parentCalendarId" to it.parentCalendarId,
        "ownerId" to it.ownerId, "shareCode" to it.shareCode, "memberCount" to it.memberCount
    )
}
