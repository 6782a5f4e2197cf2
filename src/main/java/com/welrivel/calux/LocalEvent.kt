package com.welrivel.calux

import java.util.UUID

/**
 * One event, stored by the app or read from the device's calendar provider. The field order is
 * the one BackupHelper's positional call uses.
 */
data class LocalEvent(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val description: String = "",
    val timestamp: Long,
    val endTime: Long,
    val allDay: Boolean = false,
    val isSystemEvent: Boolean = false,
    val sourceCalendar: String = "Lokal",
    val calendarId: String? = null,
    val systemEventId: Long = 0L,
    val version: Long = 1L,
    val recurrence: String = "Keine",
    val excludedDates: List<Long> = emptyList(),
    val reminderMinutes: Int? = null
)
