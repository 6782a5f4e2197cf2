/*
 * Drives MainActivity under Robolectric through its Compose semantics tree. Each test seeds local
 * storage, the cloud server from startCloud and optionally device calendar rows, starts the
 * activity, then clicks and types by visible label. It checks screen texts, stored data and the
 * server's events map. Cloud and WebCal calls finish off the main thread, so their results are
 * awaited with waitFor rather than a single idle.
 */
package com.welrivel.calux

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.welrivel.calux.stubs.CloudServerStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * A fresh server for each test, holding the "Team" calendar and its two events, stopped in
     * tearDown.
     */
    private lateinit var cloud: CloudServerStub

    @Before
    fun setUp() {
        cloud = startCloud()
        // Keeps the welcome dialog from covering the screen; the welcome test turns it back on.
        caluxPrefs(app).edit().putBoolean("welcome_shown", true).apply()
    }

    /**
     * A cloud call still in flight resumes on the main thread after its answer; Compose's main
     * dispatcher stays stuck for the next tests when Robolectric clears the looper before that.
     */
    @After
    fun tearDown() {
        // Ten rounds of a 10 ms sleep followed by an idle give late answers roughly 100 ms to post
        // and run their callbacks.
        repeat(10) { Thread.sleep(10); idle() }
        cloud.stop()
    }

    /**
     * setup() takes the activity through create, start and resume; idle() then runs the work that
     * this posted to the main looper.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    private val MainActivity.screen get() = window.decorView

    /**
     * One-hour events with recurrence "Keine" unless told otherwise.
     */
    private fun event(id: String, title: String, start: Long, calendarId: String? = null, recurrence: String = "Keine") =
        LocalEvent(id, title, timestamp = start, endTime = start + 3_600_000L, calendarId = calendarId, recurrence = recurrence)

    @Test
    fun startShowsTodaysStoredAndDeviceEventsButNotHiddenCalendars() {
        saveCalendarConfigs(app, mapOf("hidden" to CalendarConfig("hidden", "Versteckt", isVisible = false)))
        saveEventsToStorage(app, listOf(event("a", "Lokaler Termin", at(12)), event("b", "Geheim", at(13), "hidden")))
        addDeviceEvents(Triple("Zahnarzt", at(9), false))

        val shown = texts(start().screen)
        // The hidden calendar's name "Versteckt" is expected on screen while its event "Geheim" is
        // not, so hiding filters events, not calendar entries.
        assertTrue(shown.containsAll(listOf("Lokaler Termin", "Zahnarzt", "Gerät", "Versteckt")))
        assertFalse("Geheim" in shown)
        // Reading device events must also store a config for the device calendar "Gerät", marked
        // as a system calendar.
        assertTrue(loadCalendarConfigs(app).values.single { it.name == "Gerät" }.isSystem)
    }

    @Test
    fun welcomeDialogPagesAndIsNotShownAgain() {
        caluxPrefs(app).edit().putBoolean("welcome_shown", false).apply()
        start()
        assertTrue("Willkommen bei Calux" in texts(dialog()!!))
        click(dialog()!!, "Weiter")
        assertTrue("Deine Kalenderansichten" in texts(dialog()!!))
        click(dialog()!!, "Zurück")
        assertTrue("Willkommen bei Calux" in texts(dialog()!!))
        // Three "Weiter" presses from the first page reach the last one, which has no skip button
        // and closes with "Los geht's".
        repeat(3) { click(dialog()!!, "Weiter") }
        assertFalse("App Überspringen" in texts(dialog()!!))
        click(dialog()!!, "Los geht's")
        assertNull(dialog())

        // A second start shows no dialog, so the welcome flag must have been saved.
        start()
        assertNull(dialog())
    }

    @Test
    fun aboutOpensAndCloses() {
        val activity = start()
        click(activity.screen, "Über Calux")
        assertTrue(texts(dialog()!!).containsAll(listOf("Über Calux", "Version 3.0 · Cloudflare D1", "Schließen")))
        click(dialog()!!, "Schließen")
        assertNull(dialog())
    }

    @Test
    fun nextMonthAndTappedDayShowItsEvents() {
        val next = YearMonth.now().plusMonths(1)
        saveEventsToStorage(app, listOf(event("m", "Monatstermin", next.atDay(15).atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())))
        val activity = start()
        click(activity.screen, "Nächster Monat")
        // Advances the main looper clock by two seconds so that delayed work from the month change
        // runs before the header is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(next.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.GERMAN)) in texts(activity.screen))
        // Tapping day 15 of the shown month must list the event placed on that day.
        click(activity.screen, "15")
        assertTrue("Monatstermin" in texts(activity.screen))
    }

    @Test
    fun panelSaveStoresAndReachesCloud() {
        // The German recurrence "Wöchentlich" is stored locally, and the cloud copy is expected to
        // carry "weekly".
        saveEventsToStorage(app, listOf(event("e1", "Alt", at(12), recurrence = "Wöchentlich")))
        val activity = start()
        click(activity.screen, "Alt")
        type(dialog()!!, "Titel", "Neu")
        click(dialog()!!, "Speichern")
        // Saving is expected to update storage, the screen and the server, with the same event id.
        waitFor { cloud.events["e1"]?.getString("title") == "Neu" }
        assertEquals("weekly", cloud.events["e1"]!!.getString("recurrence"))
        assertEquals("Neu", loadEventsFromStorage(app).single().title)
        assertTrue("Neu" in texts(activity.screen))
    }

    @Test
    fun deleteFromPanelAndListReachesCloud() {
        // "Panel" is removed from its dialog and "Liste" through the list's own "Löschen" button;
        // each removal must reach the server and empty local storage.
        saveEventsToStorage(app, listOf(event("team-1", "Liste", at(11)), event("team-2", "Panel", at(12))))
        val activity = start()
        click(activity.screen, "Panel")
        click(dialog()!!, "Löschen")
        waitFor { "team-2" !in cloud.events }
        click(activity.screen, "Löschen")
        waitFor { "team-1" !in cloud.events }
        assertTrue(loadEventsFromStorage(app).isEmpty())
        assertFalse(texts(activity.screen).any { it == "Liste" || it == "Panel" })
    }

    @Test
    fun webCalSubscriptionAddsSubCalendarAndReportsBadUrl() {
        saveCalendarConfigs(app, mapOf("p" to CalendarConfig("p", "Privat", colorHex = "#FF0000")))
        // Port 0 lets the system pick a free port, which is read back to build the feed URL.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        val dtStart = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(at(12)))
        // "Festtag" uses the UTC form with a trailing Z, while "Markt" is local Berlin time with
        // TZID, so the later check that Markt's timestamp equals at(14) needs the zone to be
        // honoured.
        val berlin = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss").withZone(ZoneId.of("Europe/Berlin")).format(Instant.ofEpochMilli(at(14)))
        val ics = "BEGIN:VCALENDAR\r\nX-WR-CALNAME:Feiertage\r\nBEGIN:VEVENT\r\nSUMMARY:Festtag\r\nDTSTART:$dtStart\r\nEND:VEVENT\r\n" +
            "BEGIN:VEVENT\r\nSUMMARY:Markt\r\nDTSTART;TZID=Europe/Berlin:$berlin\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"
        // Length 0 makes the server stream the body without a fixed length.
        server.createContext("/feed.ics") { ex -> ex.sendResponseHeaders(200, 0); ex.responseBody.use { it.write(ics.toByteArray()) } }
        server.start()
        try {
            val activity = start()
            click(activity.screen, "WebCal")
            type(dialog()!!, "URL", "http://localhost:${server.address.port}/feed.ics")
            click(dialog()!!, "Hinzufügen")
            waitFor { "Unterkalender hinzugefügt" in texts(activity.screen) }
            val sub = loadCalendarConfigs(app).values.single { it.name == "Feiertage" }
            // With "p" the only stored calendar, the new sub-calendar is expected to take it as
            // parent and inherit its colour.
            assertEquals("p" to "#FF0000", sub.parentCalendarId to sub.colorHex)
            assertTrue(texts(activity.screen).containsAll(listOf("Feiertage", "Festtag")))
            assertEquals(at(14), loadEventsFromStorage(app).single { it.title == "Markt" }.timestamp)

            click(activity.screen, "WebCal")
            // No context serves missing.ics, so the server answers 404 and the app must report the
            // failed load.
            type(dialog()!!, "URL", "http://localhost:${server.address.port}/missing.ics")
            click(dialog()!!, "Hinzufügen")
            waitFor { "Konnte ICS nicht laden" in texts(activity.screen) }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun joinByCodeSyncsSharedCalendarAndShowsServerMessage() {
        val activity = start()
        type(activity.screen, "Code", "FALSCH")
        click(activity.screen, "Beitreten")
        waitFor { "Ungültiger Code" in texts(activity.screen) }
        // A rejected code must leave no calendar stored.
        assertTrue(loadCalendarConfigs(app).isEmpty())

        type(activity.screen, "Code", "TEAM42")
        click(activity.screen, "Beitreten")
        waitFor { "Kalender \"Team\" beigetreten" in texts(activity.screen) }
        assertTrue(texts(activity.screen).containsAll(listOf("Team", "Teamtreffen")))
        assertTrue(loadCalendarConfigs(app).getValue("team-cal").isShared)
        // Both events of the joined calendar arrive as "weekly" and are expected to be stored as
        // "Wöchentlich".
        assertEquals(setOf("Wöchentlich"), loadEventsFromStorage(app).map { it.recurrence }.toSet())
    }

    /** Clicks [button] and answers the document picker it opens with a file that [file] reads or writes. */
    private fun pickDocument(activity: MainActivity, button: String, file: ByteArrayInputStream? = null): String {
        // Each button gets its own content URI. Imports read the given stream and exports write
        // into the buffer, and the picker is answered with RESULT_OK and this URI.
        val uri = Uri.parse("content://documents/$button")
        val written = ByteArrayOutputStream()
        if (file != null) shadowOf(app.contentResolver).registerInputStream(uri, file)
        else shadowOf(app.contentResolver).registerOutputStream(uri, written)
        click(activity.screen, button)
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
        // The exported text; it is empty for an import.
        return written.toString()
    }

    @Test
    fun backupExportAndImportThroughDocumentPickers() {
        // The names and texts contain commas, brackets, quotes, newlines, backslashes and braces,
        // so any hand-built serializing that fails to escape them breaks the round trip.
        val calendars = mapOf("c1" to CalendarConfig("c1", "Arbeit, Büro", colorHex = "#3B82F6"), "c2" to CalendarConfig("c2", "Sport [Verein]", false, parentCalendarId = "c1"))
        val events = listOf(
            event("e1", "Meeting \"Q1\", Raum 2", at(9), "c1").copy(description = "Agenda:\nC:\\Daten},{\"x\""),
            event("e2", "Laufen", at(18), "c2", "Wöchentlich").copy(excludedDates = listOf(at(18, 7), at(18, 14)))
        )
        val notes = listOf(NoteItem("n1", "Einkauf, Markt", "Milch, Brot", "Privat", 1L), NoteItem("n2", "Idee", "App", "Allgemein", 2L))
        saveCalendarConfigs(app, calendars); saveEventsToStorage(app, events); saveNotesToStorage(app, notes)
        val activity = start()
        val backup = pickDocument(activity, "Backup exportieren")
        assertTrue("Backup exportiert" in texts(activity.screen))
        // Throws if the export is not valid JSON.
        JSONObject(backup)

        // Storage is emptied first, so the equality checks that follow prove the data came back
        // from the backup.
        saveCalendarConfigs(app, emptyMap()); saveEventsToStorage(app, emptyList()); saveNotesToStorage(app, emptyList())
        pickDocument(activity, "Backup importieren", ByteArrayInputStream(backup.toByteArray()))
        assertTrue(texts(activity.screen).containsAll(listOf("Backup importiert", "Arbeit, Büro", "Sport [Verein]", "Meeting \"Q1\", Raum 2")))
        assertEquals(calendars, loadCalendarConfigs(app))
        assertEquals(events, loadEventsFromStorage(app))
        assertEquals(notes, loadNotesFromStorage(app))
    }

    @Test
    fun icsExportHoldsStoredAndDeviceEvents() {
        // A fixed epoch start makes the expected UTC DTSTART and DTEND strings independent of the
        // test machine's zone; DTEND is one hour later because of the event helper.
        saveEventsToStorage(app, listOf(event("w", "Training", 1_700_000_000_000L, recurrence = "Wöchentlich")))
        addDeviceEvents(Triple("Feiertag", 1_700_006_400_000L, true))
        val activity = start()
        val ics = pickDocument(activity, "ICS exportieren")
        assertTrue(ics.contains("SUMMARY:Training\r\n") && ics.contains("DTSTART:20231114T221320Z\r\nDTEND:20231114T231320Z\r\n"))
        assertTrue(ics.contains("RRULE:FREQ=WEEKLY\r\n"))
        // An all-day device event is expected in the date-only VALUE=DATE form.
        assertTrue(ics.contains("SUMMARY:Feiertag\r\n") && ics.contains("DTSTART;VALUE=DATE:20231115\r\n"))
        assertTrue("ICS exportiert" in texts(activity.screen))
    }
}
