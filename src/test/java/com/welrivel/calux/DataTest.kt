/*
 * Robolectric tests of the storage layer without any UI. They cover a full round trip of events
 * and calendar configs, a backup whose calendars lack ids, and a WebCal feed that holds a calendar
 * name but no events.
 */
package com.welrivel.calux

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class DataTest {
    @Test
    fun storageKeepsEveryField() {
        // Every field is set, many to non-default values, so a field dropped by storage makes the
        // equality fail; the second copy also covers a null reminder.
        val event = LocalEvent("e", "Titel", "Text", 1L, 2L, true, true, "Gerät", null, 3L, 4L, "Täglich", listOf(5L, 6L), 15)
        val config = CalendarConfig("c", "Team", false, "#123456", true, true, "p", "owner", "CODE", 3)
        saveEventsToStorage(app, listOf(event, event.copy(id = "f", calendarId = "c", reminderMinutes = null)))
        saveCalendarConfigs(app, mapOf("c" to config))
        assertEquals(listOf(event, event.copy(id = "f", calendarId = "c", reminderMinutes = null)), loadEventsFromStorage(app))
        assertEquals(mapOf("c" to config), loadCalendarConfigs(app))
    }

    @Test
    fun backupWhoseCalendarsHaveNoIdKeepsStoredCalendars() {
        val stored = mapOf("c1" to CalendarConfig("c1", "Arbeit"))
        saveCalendarConfigs(app, stored)
        // Calendars without an id are skipped: the import still reports success, but the stored
        // map stays exactly as it was.
        assertTrue(importAllData(app, "{\"calendars\":[{\"name\":\"Ohne\"},{\"name\":\"Auch ohne\"}],\"events\":[],\"notes\":[]}"))
        assertEquals(stored, loadCalendarConfigs(app))
    }

    @Test
    fun webCalFeedWithoutEventsStoresNothing() {
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        val ics = "BEGIN:VCALENDAR\r\nX-WR-CALNAME:Leer\r\nEND:VCALENDAR\r\n".toByteArray()
        server.createContext("/") { ex -> ex.sendResponseHeaders(200, ics.size.toLong()); ex.responseBody.use { it.write(ics) } }
        server.start()
        try {
            // A feed with no VEVENT yields null and must not create a sub-calendar config.
            assertNull(runBlocking { importWebCal(app, "http://localhost:${server.address.port}/leer.ics") })
            assertTrue(loadCalendarConfigs(app).isEmpty())
        } finally {
            server.stop(0)
        }
    }
}
