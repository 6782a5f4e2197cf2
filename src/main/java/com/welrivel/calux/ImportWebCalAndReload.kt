/*
 * Imports a WebCal calendar under a parent id, then on success reloads the stored calendar configs
 * and every event into Compose state. It reports a German status message through onResult.
 */
package com.welrivel.calux

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal suspend fun importWebCalAndReload(
    context: Context, url: String, name: String, parentId: String,
    calendarConfigs: SnapshotStateMap<String, CalendarConfig>,
    eventsList: SnapshotStateList<LocalEvent>,
    systemCalendars: SnapshotStateList<CalendarInfo>,
    onResult: (Boolean, String) -> Unit
) {
    val result = importWebCal(context, url, name, parentId)
    // A null result counts as failure and leaves all state untouched.
    if (result != null) {
        val loaded = loadCalendarConfigs(context)
        // Clearing first drops configs that storage no longer holds.
        calendarConfigs.clear()
        calendarConfigs.putAll(loaded)
        reloadAllEvents(context, eventsList, calendarConfigs, systemCalendars)
        onResult(true, "Unterkalender hinzugefügt")
    } else {
        onResult(false, "Konnte ICS nicht laden")
    }
}
