package com.welrivel.calux

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events

internal fun canReadCalendar(context: Context) =
    context.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED

/** The device's events from Android's calendar provider; empty without READ_CALENDAR. */
fun loadSystemEvents(context: Context): List<LocalEvent> {
    if (!canReadCalendar(context)) return emptyList()
    val projection = arrayOf(
        Events._ID, Events.TITLE, Events.DESCRIPTION, Events.DTSTART, Events.DTEND,
        Events.ALL_DAY, Events.CALENDAR_ID, Events.CALENDAR_DISPLAY_NAME
    )
    val events = mutableListOf<LocalEvent>()
    context.contentResolver.query(Events.CONTENT_URI, projection, null, null, null)?.use { c ->
        while (c.moveToNext()) {
            // A repeating event has a DURATION instead of a DTEND; it is shown with no length.
            val start = c.getLong(3)
            events.add(LocalEvent(
                "sys_${c.getLong(0)}", c.getString(1) ?: "", c.getString(2) ?: "", start,
                c.getLong(4).takeIf { it > 0 } ?: start, c.getInt(5) == 1, true, c.getString(7) ?: "System",
                c.getLong(6).toString(), c.getLong(0)
            ))
        }
    }
    return events
}

/**
 * Refills systemCalendars from the provider, gives each device calendar without a config one (stored), and
 * refills eventsList with stored and device events, leaving out calendars whose config is hidden.
 */
fun reloadAllEvents(
    context: Context,
    eventsList: MutableList<LocalEvent>,
    calendarConfigs: MutableMap<String, CalendarConfig>,
    systemCalendars: MutableList<CalendarInfo>
) {
    systemCalendars.clear()
    if (canReadCalendar(context)) {
        context.contentResolver.query(
            Calendars.CONTENT_URI, arrayOf(Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME), null, null, null
        )?.use { c -> while (c.moveToNext()) systemCalendars.add(CalendarInfo(c.getLong(0), c.getString(1) ?: "")) }
    }
    // Stored too, so that the widget's colours and calendar filter reach the device's calendars.
    val missing = systemCalendars.filter { it.id.toString() !in calendarConfigs }
    for (cal in missing) calendarConfigs[cal.id.toString()] = CalendarConfig(cal.id.toString(), cal.name, isSystem = true)
    if (missing.isNotEmpty()) saveCalendarConfigs(context, calendarConfigs)
    val all = loadEventsFromStorage(context) + loadSystemEvents(context)
    eventsList.clear()
    eventsList.addAll(all.filter { event -> event.calendarId?.let { calendarConfigs[it]?.isVisible } != false })
}
