/*
 * Holds one calendar's settings: visibility, hex color, sharing, owner, share code and member
 * count; each new config defaults to a random UUID id.
 */
package com.welrivel.calux

import java.util.UUID

data class CalendarConfig(
    val calendarId: String = UUID.randomUUID().toString(),
    var name: String,
    var isVisible: Boolean = true,
    var colorHex: String = "#C084FC",
    var isShared: Boolean = false,
    var isSystem: Boolean = false,
    var parentCalendarId: String? = null,
    var ownerId: String? = null,
    var shareCode: String? = null,
    var memberCount: Int = 1
)
