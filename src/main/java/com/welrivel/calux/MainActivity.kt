/*
 * Hosts the app's single screen. The activity keeps the calendar configs, the visible events, the
 * device calendars and a status message as Compose state, and fills them from storage in onCreate.
 * Screen reads that state to draw a swipeable month grid, the selected day's events, the calendar
 * list, a share-code join field and the backup buttons. The document pickers and the calendar
 * permission request are registered as result launchers when the activity is constructed, and
 * their callbacks write back into the same state. Edits and deletes change local storage and the
 * widget first; the cloud call then runs in a coroutine.
 */
package com.welrivel.calux

import android.Manifest
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Locale

/** The app's start: the month view, the selected day's events, the calendars, sharing and backup. */
class MainActivity : ComponentActivity() {
    /**
     * Snapshot state, so changes made in callbacks or coroutines recompose Screen. The map is
     * keyed by calendar id.
     */
    private val calendarConfigs = mutableStateMapOf<String, CalendarConfig>()
    private val eventsList = mutableStateListOf<LocalEvent>()
    private val systemCalendars = mutableStateListOf<CalendarInfo>()
    /**
     * Shown under the backup buttons; an empty string hides it.
     */
    private var message by mutableStateOf("")

    /**
     * As property initialisers, these launchers are registered during construction, before the
     * activity starts, which registerForActivityResult requires. Only a grant triggers a reload
     * that brings in the device's calendars.
     */
    private val calendarPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) reloadAllEvents(this, eventsList, calendarConfigs, systemCalendars)
    }
    /**
     * A cancelled picker gives a null uri, so nothing is written.
     */
    private val backupExport = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) writeDocument(uri, exportAllData(this), "Backup exportiert")
    }
    private val icsExport = registerForActivityResult(ActivityResultContracts.CreateDocument("text/calendar")) { uri ->
        if (uri != null) writeDocument(uri, exportToIcs(this), "ICS exportiert")
    }
    private val backupImport = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // The !! turns a null stream into an exception, which runCatching catches along with
            // read errors. Any failure becomes an empty string, and importAllData's result alone
            // decides the message.
            val json = runCatching { contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() } }.getOrDefault("")
            val ok = importAllData(this, json)
            // Clearing before putAll means configs that are no longer in storage after the import
            // do not linger in memory. The events are then rebuilt against the new configs.
            calendarConfigs.clear()
            calendarConfigs.putAll(loadCalendarConfigs(this))
            reloadAllEvents(this, eventsList, calendarConfigs, systemCalendars)
            message = if (ok) "Backup importiert" else "Backup konnte nicht importiert werden"
        }
    }

    private fun writeDocument(uri: Uri, text: String, done: String) {
        // The !! makes a null stream a failure. The text is written as UTF-8, Kotlin's default for
        // toByteArray.
        val written = runCatching { contentResolver.openOutputStream(uri)!!.use { it.write(text.toByteArray()) } }
        message = if (written.isSuccess) done else "Datei konnte nicht geschrieben werden"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once and passed into Screen. cloudUserId creates and stores the id on first launch.
        val api = cloudApi(this)
        val userId = cloudUserId(this)
        calendarConfigs.putAll(loadCalendarConfigs(this))
        // Loads before the permission check, so without permission the list first holds stored
        // events only. The permission callback reloads after a grant.
        reloadAllEvents(this, eventsList, calendarConfigs, systemCalendars)
        if (!canReadCalendar(this)) {
            calendarPermission.launch(Manifest.permission.READ_CALENDAR)
        }
        setContent { CaluxTheme(this) { Screen(api, userId) } }
    }

    @Composable
    private fun Screen(api: CloudflareApi, userId: String) {
        val scope = rememberCoroutineScope()
        val prefs = remember { caluxPrefs(this) }
        // remember keeps the flag across recompositions. A recreated activity reads it from prefs
        // again, so the dialog returns until its dismiss stores the flag.
        var showWelcome by remember { mutableStateOf(!prefs.getBoolean("welcome_shown", false)) }
        var showAbout by remember { mutableStateOf(false) }
        // Calendar is mutable, and the state only notices when a new instance is assigned through
        // the setter passed to MonthPage.
        var selected by remember { mutableStateOf(Calendar.getInstance()) }
        var openEvent by remember { mutableStateOf<LocalEvent?>(null) }
        var webCalParent by remember { mutableStateOf<CalendarConfig?>(null) }
        var code by remember { mutableStateOf("") }
        // 120 pages with page 60 as the start give five years on each side. Page p shows thisMonth
        // plus (p − 60) months, so page 58 is two months back and page 61 is next month.
        val pagerState = rememberPagerState(initialPage = 60) { 120 }
        // Remembered so that the pager's origin month stays fixed while the screen is composed.
        val thisMonth = remember { YearMonth.now() }

        // Removes the event from storage by id, from the in-memory list and from the widget before
        // the cloud call starts, so the UI never waits on the network. onCloud is a parameter so
        // the list button and the event dialog can pass different cloud functions.
        fun delete(event: LocalEvent, onCloud: suspend (CloudflareApi, LocalEvent, String) -> Unit) {
            saveEventsToStorage(this, loadEventsFromStorage(this).filter { it.id != event.id })
            eventsList.removeAll { it.id == event.id }
            refreshWidget(this)
            scope.launch { onCloud(api, event, userId) }
        }

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Calux", Modifier.weight(1f), MaterialTheme.colorScheme.primary, 22.sp, fontWeight = FontWeight.ExtraBold)
                TextButton(onClick = { showAbout = true }) { Text("Über Calux") }
                TextButton(onClick = { scope.launch { scrollToNextPage(pagerState) } }) { Text("Nächster Monat") }
            }
            HorizontalPager(pagerState, Modifier.height(320.dp)) { page ->
                MonthPage(thisMonth.plusMonths(page - 60L), selected) { selected = it }
            }

            // Works on a clone, because calling set on selected itself would mutate the state
            // object in place. The result is local midnight of the selected day.
            val dayStart = (selected.clone() as Calendar).apply {
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            // Only the start time is checked against [midnight, midnight + 86,400,000 ms). An
            // event that starts at 23:30 the day before is therefore not listed, even if it runs
            // into this day.
            val dayEvents = eventsList.filter { it.timestamp in dayStart until dayStart + 86_400_000L }.sortedBy { it.timestamp }
            // Locale.GERMAN gives German weekday names, for example "Montag, 03.03.2025".
            Text(SimpleDateFormat("EEEE, dd.MM.yyyy", Locale.GERMAN).format(selected.time), fontWeight = FontWeight.Bold)
            if (dayEvents.isEmpty()) Text("Keine Termine", color = Color.Gray)
            for (event in dayEvents) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(event.title, Modifier.weight(1f).clickable { openEvent = event })
                    TextButton(onClick = { delete(event, ::deleteEventOnCloudFromList) }) { Text("Löschen") }
                }
            }

            Text("Kalender", fontWeight = FontWeight.Bold)
            // Sorted by name on every recomposition to give the rows a stable order.
            for (config in calendarConfigs.values.sortedBy { it.name }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A colour string that parseColorHex cannot read (null) falls back to gray.
                    Box(Modifier.size(10.dp).clip(CircleShape).background(config.colorHex.parseColorHex() ?: Color.Gray))
                    Text(config.name, Modifier.weight(1f).padding(start = 8.dp))
                    // Setting webCalParent opens the subscription dialog composed at the end of
                    // Screen.
                    TextButton(onClick = { webCalParent = config }) { Text("WebCal") }
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(code, { code = it }, Modifier.weight(1f), label = { Text("Code") }, singleLine = true)
                Button(onClick = {
                    scope.launch {
                        // trim drops spaces pasted around the code. Only the message half of the
                        // callback is used.
                        joinCalendarAndSync(api, userId, code.trim(), calendarConfigs, this@MainActivity, eventsList, systemCalendars) { _, msg ->
                            message = msg
                        }
                    }
                }, Modifier.padding(start = 8.dp)) { Text("Beitreten") }
            }

            OutlinedButton(onClick = { backupExport.launch("calux_backup.json") }) { Text("Backup exportieren") }
            OutlinedButton(onClick = { icsExport.launch("calux.ics") }) { Text("ICS exportieren") }
            // The picker offers only JSON documents.
            OutlinedButton(onClick = { backupImport.launch(arrayOf("application/json")) }) { Text("Backup importieren") }
            if (message.isNotEmpty()) Text(message, color = MaterialTheme.colorScheme.primary)
        }

        if (showWelcome) {
            WelcomeDialog {
                // The flag is stored before the dialog is hidden, so it does not return on the
                // next start.
                prefs.edit().putBoolean("welcome_shown", true).apply()
                showWelcome = false
            }
        }
        if (showAbout) AboutDialog { showAbout = false }
        // A non-null openEvent opens the edit dialog, and every button path sets it back to null
        // to close it. Saving replaces the stored event by id, replaces the list entry only if one
        // with that id is present, refreshes the widget and then saves to the cloud in the
        // background.
        openEvent?.let { event ->
            FieldsDialog("Termin", "Titel" to event.title, "Beschreibung" to event.description, "Speichern", "Löschen",
                onConfirm = { title, description ->
                    val updated = event.copy(title = title, description = description)
                    saveEventsToStorage(this, loadEventsFromStorage(this).filter { it.id != updated.id } + updated)
                    val index = eventsList.indexOfFirst { it.id == updated.id }
                    if (index >= 0) eventsList[index] = updated
                    refreshWidget(this)
                    scope.launch { saveEventToCloudFromPanel(api, updated, userId) }
                    openEvent = null
                },
                onSecond = { delete(event, ::deleteEventOnCloudFromPanel); openEvent = null },
                onDismiss = { openEvent = null })
        }
        // Confirm clears webCalParent before launching, so the dialog closes while the import
        // runs. The parent's calendarId goes along with the trimmed URL.
        webCalParent?.let { parent ->
            FieldsDialog("WebCal-Abo für ${parent.name}", "URL" to "", "Name" to "", "Hinzufügen", "Abbrechen",
                onConfirm = { url, name ->
                    webCalParent = null
                    scope.launch {
                        importWebCalAndReload(this@MainActivity, url.trim(), name, parent.calendarId, calendarConfigs, eventsList, systemCalendars) { _, msg ->
                            message = msg
                        }
                    }
                },
                onSecond = { webCalParent = null },
                onDismiss = { webCalParent = null })
        }
    }

    @Composable
    private fun MonthPage(month: YearMonth, selected: Calendar, onDateSelected: (Calendar) -> Unit) {
        // Cell layout: the title, seven weekday headers, one blank per weekday before day 1, then
        // the days. A month starting on Wednesday has dayOfWeek.value 3, so blanks −1 and −2 come
        // before 1; a month starting on Monday has no blanks.
        val title = month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.GERMAN))
        // The title spans the whole row; blank cells before the first day have negative keys.
        val cells: List<Any> = listOf(title, "Mo", "Di", "Mi", "Do", "Fr", "Sa", "So") +
            List(month.atDay(1).dayOfWeek.value - 1) { -it - 1 } + (1..month.lengthOfMonth()).toList()
        // Seven fixed columns line up with the Mo–So headers.
        LazyVerticalGrid(GridCells.Fixed(7)) {
            items(
                cells.size,
                ItemKeyMapper({ it }, cells),
                ItemSpanMapper({ scope, item -> GridItemSpan(if (item == title) scope.maxLineSpan else 1) }, cells),
                ItemContentTypeMapper(ItemKeyDefault, cells)
            ) { index ->
                val item = cells[index]
                // The Strings are the title and the weekday headers. The span lambda gives the
                // title the full row width.
                if (item is String) {
                    Text(item, Modifier.padding(6.dp), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                } else if (item is Int && item > 0) {
                    // Calendar.MONTH is zero-based and YearMonth's monthValue is one-based, so
                    // March is 3 here and 2 in Calendar.
                    val isSelected = selected.get(Calendar.YEAR) == month.year &&
                        selected.get(Calendar.MONTH) == month.monthValue - 1 && selected.get(Calendar.DAY_OF_MONTH) == item
                    // The outer 2dp padding comes before clip and background, leaving a gap around
                    // the circle. The inner 6dp padding comes after clickable, so the whole circle
                    // is the touch area.
                    Text(
                        "$item",
                        Modifier.padding(2.dp).clip(CircleShape)
                            .background(if (isSelected) MaterialTheme.colorScheme.primary else Color.Transparent)
                            .clickable(onClick = DayClickAction(selected, onDateSelected, month, item)).padding(6.dp),
                        if (isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }

    /** A dialog with two text fields, a confirm button and a second button. */
    @Composable
    private fun FieldsDialog(
        heading: String, first: Pair<String, String>, second: Pair<String, String>, confirm: String, other: String,
        onConfirm: (String, String) -> Unit, onSecond: () -> Unit, onDismiss: () -> Unit
    ) {
        // remember without keys: the fields take their start values only when the dialog enters
        // composition. Both callers remove the dialog on every close path, so reopening it starts
        // from the passed values again.
        var firstValue by remember { mutableStateOf(first.second) }
        var secondValue by remember { mutableStateOf(second.second) }
        // The second button calls onSecond and not onDismiss. A tap outside the dialog or back
        // calls onDismiss.
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text(heading) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(firstValue, { firstValue = it }, label = { Text(first.first) })
                    OutlinedTextField(secondValue, { secondValue = it }, label = { Text(second.first) })
                }
            },
            confirmButton = { TextButton(onClick = { onConfirm(firstValue, secondValue) }) { Text(confirm) } },
            dismissButton = { TextButton(onClick = onSecond) { Text(other) } }
        )
    }
}
