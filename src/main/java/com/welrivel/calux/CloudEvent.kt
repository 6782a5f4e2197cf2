/*
 * Defines the event as the cloud stores it and converts between that form and the app's: epoch
 * milliseconds to and from UTC ISO-8601 instants, and the app's German recurrence labels to and
 * from the cloud's lowercase words.
 */
package com.welrivel.calux

import java.time.Instant

/** An event as the cloud stores it: start and end as UTC ISO-8601, recurrence in the cloud's words. */
data class CloudEvent(
    val id: String, val title: String, val description: String,
    val start: String, val end: String, val allDay: Boolean,
    val calendarId: String?, val calendarName: String,
    val createdBy: String?, val updatedAt: String?,
    val recurrence: String, val reminderMinutes: Int?, val excludedDates: List<Long>
)

fun millisToIso(millis: Long): String = Instant.ofEpochMilli(millis).toString()

fun isoToMillis(iso: String): Long = Instant.parse(iso).toEpochMilli()

private val cloudRecurrence = mapOf(
    "Keine" to "none", "Täglich" to "daily", "Wöchentlich" to "weekly", "Monatlich" to "monthly", "Jährlich" to "yearly"
)

/**
 * Unknown labels map to "none" and unknown cloud words to "Keine", so any unrecognised value ends
 * up as no recurrence on either side.
 */
fun mapRecurrenceToCloud(recurrence: String): String = cloudRecurrence[recurrence] ?: "none"

fun mapRecurrenceFromCloud(recurrence: String): String =
    cloudRecurrence.entries.firstOrNull { it.value == recurrence }?.key ?: "Keine"
