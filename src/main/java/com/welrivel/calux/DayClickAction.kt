/*
 * Builds a click callback that copies the selected Calendar, moves the copy to the given day of
 * the viewed month, and passes it on.
 */
package com.welrivel.calux

import java.time.YearMonth
import java.util.Calendar

internal class DayClickAction(
    private val selectedCal: Calendar,
    private val onDateSelected: (Calendar) -> Unit,
    private val viewingMonth: YearMonth,
    private val day: Int,
) : () -> Unit {
    override fun invoke() {
        val clicked = selectedCal.clone() as Calendar
        clicked.set(Calendar.YEAR, viewingMonth.year)
        // Calendar.MONTH counts from zero while monthValue runs 1 to 12, so March (3) becomes 2.
        clicked.set(Calendar.MONTH, viewingMonth.monthValue - 1)
        clicked.set(Calendar.DAY_OF_MONTH, day)
        onDateSelected(clicked)
    }
}
