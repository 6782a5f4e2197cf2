package com.welrivel.calux

import android.content.Context

/** Puts the user's cloud calendars into calendarConfigs, keeping a config's local parent. */
suspend fun syncCalendarsFromCloud(api: CloudflareApi, userId: String, calendarConfigs: MutableMap<String, CalendarConfig>) {
    for (cal in api.getCalendars(userId)) {
        calendarConfigs[cal.id] = CalendarConfig(
            cal.id, cal.name, cal.visible, cal.color, !cal.isOwner || cal.memberCount > 1, cal.isSystem,
            calendarConfigs[cal.id]?.parentCalendarId, cal.ownerId, cal.shareCode, cal.memberCount
        )
    }
}

/** Stores the cloud's events, replacing stored ones by id, and puts them into eventsList. */
suspend fun syncEventsFromCloud(api: CloudflareApi, userId: String, context: Context, eventsList: MutableList<LocalEvent>) {
    val events = api.getEvents(userId).map {
        LocalEvent(
            it.id, it.title, it.description, isoToMillis(it.start), isoToMillis(it.end), it.allDay, false,
            it.calendarName, it.calendarId, 0L, 1L, mapRecurrenceFromCloud(it.recurrence), it.excludedDates, it.reminderMinutes
        )
    }
    val ids = events.map { it.id }.toSet()
    saveEventsToStorage(context, loadEventsFromStorage(context).filter { it.id !in ids } + events)
    eventsList.removeAll { it.id in ids }
    eventsList.addAll(events)
}
