/*
 * Turns a local event into a cloud event, with times as ISO strings and recurrence mapped, then
 * saves it for the user.
 */
package com.welrivel.calux

internal suspend fun saveEventToCloud(api: CloudflareApi, updated: LocalEvent, cloudUserId: String) {
    val cloudEvent = CloudEvent(
        updated.id, updated.title, updated.description,
        millisToIso(updated.timestamp), millisToIso(updated.endTime),
        updated.allDay, updated.calendarId, updated.sourceCalendar,
        null, null,
        mapRecurrenceToCloud(updated.recurrence),
        updated.reminderMinutes,
        updated.excludedDates
    )
    api.saveEvent(cloudEvent, cloudUserId)
}
