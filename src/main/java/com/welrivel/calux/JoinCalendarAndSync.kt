/*
 * Joins a shared calendar by code, then pulls calendars and events from the cloud, rebuilds the
 * event list and persists the configs before reporting.
 */
package com.welrivel.calux

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal suspend fun joinCalendarAndSync(
    api: CloudflareApi,
    cloudUserId: String,
    code: String,
    calendarConfigs: SnapshotStateMap<String, CalendarConfig>,
    context: Context,
    eventsList: SnapshotStateList<LocalEvent>,
    systemCalendars: SnapshotStateList<CalendarInfo>,
    onResult: (Boolean, String) -> Unit
) {
    val (ok, msg) = api.joinCalendar(cloudUserId, code)
    // On failure the API's own message is passed on and no sync runs.
    if (!ok) { onResult(ok, msg); return }
    syncCalendarsFromCloud(api, cloudUserId, calendarConfigs)
    syncEventsFromCloud(api, cloudUserId, context, eventsList)
    // Runs after both syncs, so the rebuilt list uses the fetched data.
    reloadAllEvents(context, eventsList, calendarConfigs, systemCalendars)
    saveCalendarConfigs(context, calendarConfigs)
    onResult(ok, msg)
}
