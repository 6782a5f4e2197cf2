/*
 * Read-only record of one calendar with its color, visibility, ownership, share code and member
 * count.
 */
package com.welrivel.calux

data class CloudCalendar(
    val id: String, val name: String, val color: String,
    val visible: Boolean, val isSystem: Boolean,
    val isOwner: Boolean, val ownerId: String,
    val shareCode: String?, val memberCount: Int
)
