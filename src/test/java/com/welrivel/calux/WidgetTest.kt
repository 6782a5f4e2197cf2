/*
 * Places CaluxWidgetProvider through Robolectric's AppWidgetManager shadow and reads the host
 * view's rows by view id. The tests check which upcoming events are shown under the count,
 * days-ahead and calendar settings, and the empty state together with its click into MainActivity.
 * They also run WidgetConfigActivity through "Fertig" and "Abbrechen", checking the stored choice,
 * the redrawn widget and the activity result.
 */
package com.welrivel.calux

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    /**
     * A getter, so every use fetches the shadow for the current application.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))

    private fun placeWidget(): View = widgets.getViewFor(widgets.createWidget(CaluxWidgetProvider::class.java, R.layout.calux_widget))

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun View.visibility(id: Int) = findViewById<View>(id)!!.visibility

    private fun event(title: String, start: Long, calendarId: String) =
        LocalEvent(title = title, timestamp = start, endTime = start + 3_600_000L, sourceCalendar = calendarId.uppercase(), calendarId = calendarId)

    @Test
    fun widgetShowsUpcomingEventsByCountDaysAheadAndCalendar() {
        // At most 2 events from the next 3 days, only from calendar "a".
        caluxPrefs(app).edit().putInt("widget_event_count", 2).putInt("widget_days_ahead", 3).putString("widget_filter_calendar", "a").apply()
        // Sorted by start, "Erster" (today at 23:00) comes before "Zweiter" (tomorrow at 2:00).
        // "Dritter" is within 3 days but over the count of 2, "Zu spät" is 5 days out, and
        // "Anderer Kalender" is in calendar "b".
        saveEventsToStorage(app, listOf(
            event("Zweiter", at(2, 1), "a"), event("Erster", at(23), "a"), event("Dritter", at(3, 2), "a"),
            event("Zu spät", at(12, 5), "a"), event("Anderer Kalender", at(22), "b")
        ))
        val view = placeWidget()
        assertEquals(listOf("Erster", "Zweiter"), listOf(view.text(R.id.text1), view.text(R.id.text2)))
        assertTrue(view.text(R.id.sub1).endsWith(" · A"))
        // Two events fill rows 1 and 2, so row 3 and the empty text stay hidden.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE),
            listOf(R.id.row2, R.id.row3, R.id.empty_text).map { view.visibility(it) })
    }

    @Test
    fun emptyWidgetShowsEmptyTextAndOpensTheApp() {
        val view = placeWidget()
        assertEquals(View.VISIBLE, view.visibility(R.id.empty_text))
        assertEquals(View.GONE, view.visibility(R.id.row1))
        assertEquals("Keine anstehenden Termine", view.text(R.id.empty_text))
        // A click anywhere on the widget is expected to start MainActivity.
        view.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    private fun configure(button: String): Activity {
        val intent = Intent(app, WidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)
        val activity = Robolectric.buildActivity(WidgetConfigActivity::class.java, intent).setup().get()
        idle()
        // Before "Fertig", the chips "5", "14 Tage" and "Arbeit" are picked; "Abbrechen" picks
        // nothing.
        if (button == "Fertig") listOf("5", "14 Tage", "Arbeit").forEach { click(activity.window.decorView, it) }
        click(activity.window.decorView, button)
        return activity
    }

    @Test
    fun setupDoneStoresChoiceRedrawsWidgetAndReturnsOk() {
        saveCalendarConfigs(app, mapOf("a" to CalendarConfig("a", "Arbeit")))
        // Four events at 10:00, one to four days ahead; with the defaults of 3 events and 7 days,
        // only rows 1 to 3 are filled.
        saveEventsToStorage(app, (1..4).map { event("Termin $it", at(10, it), "a") })
        val view = placeWidget()
        assertEquals(View.GONE, view.visibility(R.id.row4))

        val activity = configure("Fertig")
        val prefs = caluxPrefs(app)
        assertEquals(Triple(5, 14, "a"), Triple(prefs.getInt("widget_event_count", 0), prefs.getInt("widget_days_ahead", 0), prefs.getString("widget_filter_calendar", null)))
        // The same placed view now shows row 4, so "Fertig" must redraw the existing widget under
        // the new count of 5.
        assertEquals(View.VISIBLE, view.visibility(R.id.row4))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result carries back the widget id 7 that the activity was started with.
        assertEquals(7, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
    }

    @Test
    fun setupCancelReturnsCanceled() {
        val activity = configure("Abbrechen")
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        // Cancelling must not write the event count.
        assertFalse(caluxPrefs(app).contains("widget_event_count"))
    }
}
