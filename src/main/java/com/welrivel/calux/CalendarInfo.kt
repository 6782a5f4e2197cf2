/*
 * Pairs a numeric calendar id with its display name.
 */
package com.welrivel.calux

data class CalendarInfo(val id: Long, val name: String)
