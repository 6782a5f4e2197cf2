/*
 * Lets the user choose how many events the widget shows, how many days ahead it looks and which
 * calendar it filters on. All three start from caluxPrefs and are held in remembered Compose
 * state. They are written back together only when "Fertig" is pressed, right before onDone;
 * "Abbrechen" calls onCancel and writes nothing. parseColorHex turns "#RRGGBB" text into an opaque
 * Color by OR-ing in full alpha, or returns null when the text is not six hex digits. Choices
 * draws each setting as a labelled row of chips.
 */
package com.welrivel.calux

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** "#RRGGBB" as a Compose Color, or null when it does not parse. */
fun String.parseColorHex(): Color? =
    removePrefix("#").takeIf { it.length == 6 }?.toLongOrNull(16)?.let { Color(0xFF000000 or it) }

/** Sets what CaluxWidgetProvider shows: how many events, how many days ahead, and which calendar. */
@Composable
fun WidgetConfigScreen(onDone: () -> Unit, onCancel: () -> Unit) {
    val context = LocalContext.current
    // Remembered so every recomposition reads and writes through the same preferences object.
    val prefs = remember { caluxPrefs(context) }
    // Defaults are 3 events, 7 days and "all" when nothing is stored; edits stay in this state
    // until "Fertig", so cancelling drops them.
    var count by remember { mutableIntStateOf(prefs.getInt("widget_event_count", 3)) }
    var days by remember { mutableIntStateOf(prefs.getInt("widget_days_ahead", 7)) }
    var calendar by remember { mutableStateOf(prefs.getString("widget_filter_calendar", "all") ?: "all") }
    // "all" (shown as "Alle") always comes first, followed by each stored calendar's id and name;
    // the list is built once, so calendars added while the screen is open do not appear.
    val calendars = remember { listOf("all" to "Alle") + loadCalendarConfigs(context).values.map { it.calendarId to it.name } }

    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Widget einrichten", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
        Choices("Anzahl Termine", (1..5).map { it to "$it" }, count) { count = it }
        // Only 3, 7, 14 and 30 are offered; a stored value outside these, such as 5, leaves no
        // chip selected but is written back unchanged on "Fertig".
        Choices("Tage voraus", listOf(3, 7, 14, 30).map { it to "$it Tage" }, days) { days = it }
        // A stored calendar id that is no longer configured also leaves no chip selected, and it
        // is kept as it is.
        Choices("Kalender", calendars, calendar) { calendar = it }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onCancel) { Text("Abbrechen") }
            // One edit writes all three keys; apply() updates the in-memory preferences at once,
            // so code run from onDone already reads the new values.
            Button(onClick = {
                prefs.edit().putInt("widget_event_count", count).putInt("widget_days_ahead", days)
                    .putString("widget_filter_calendar", calendar).apply()
                onDone()
            }) { Text("Fertig") }
        }
    }
}

/**
 * Marks the chip whose value equals the current selection and reports a tapped chip's value
 * through onSelect; the caller owns the state. The row scrolls sideways, so long calendar lists do
 * not wrap.
 */
@Composable
private fun <T> Choices(label: String, options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    Text(label, color = MaterialTheme.colorScheme.onSurface)
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for ((value, name) in options) {
            FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(name) })
        }
    }
}
