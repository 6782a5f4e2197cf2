/*
 * Draws a home-screen widget that lists up to five upcoming events, and lets the app ask for a
 * redraw. onUpdate reads widget and theme settings from the calux_prefs SharedPreferences. It
 * merges stored and system events, keeps those from one hour ago up to daysAhead days ahead, and
 * fills five fixed rows. Stripe colors come from calendar configs looked up by calendarId.
 * refreshWidget broadcasts ACTION_APPWIDGET_UPDATE with every current widget id, so Android calls
 * onUpdate again.
 */
package com.welrivel.calux

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CaluxWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val prefs = context.getSharedPreferences("calux_prefs", Context.MODE_PRIVATE)
        // When a key is missing, the defaults are 3 events, 7 days, all calendars and dark theme.
        val eventCount = prefs.getInt("widget_event_count", 3)
        val daysAhead = prefs.getInt("widget_days_ahead", 7)
        val filterCal = prefs.getString("widget_filter_calendar", "all") ?: "all"
        val isDark = prefs.getBoolean("pref_dark_theme", true)
        val primaryHex = prefs.getString("pref_primary_color", "#C084FC") ?: "#C084FC"
        val primaryColor = parseColorInt(primaryHex)

        val localEvents = loadEventsFromStorage(context)
        val systemEvents = loadSystemEvents(context)
        val allEvents = localEvents + systemEvents
        val calendarConfigs = loadCalendarConfigs(context)

        val now = System.currentTimeMillis()
        // The 24L forces Long arithmetic, so a large daysAhead cannot overflow Int; 7 days adds
        // 604,800,000 ms.
        val futureLimit = now + (daysAhead * 24L * 60 * 60 * 1000)

        // Events that started up to an hour ago still show. Sorting comes before distinctBy, which
        // keeps the earliest entry per title+timestamp, so an event in both lists appears once.
        // take clamps the count to the five layout rows: 8 becomes 5, and 0 becomes 1.
        val upcoming = allEvents
            .filter { it.timestamp >= now - 3600000 && it.timestamp <= futureLimit }
            .filter { filterCal == "all" || it.calendarId == filterCal }
            .sortedBy { it.timestamp }
            .distinctBy { "${it.title}_${it.timestamp}" }
            .take(eventCount.coerceIn(1, 5))

        // The day label always uses German weekday abbreviations with day.month.; the time uses
        // the device locale.
        val dayFmt = SimpleDateFormat("EEE dd.MM.", Locale.GERMAN)
        val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())

        // Every widget instance gets its own RemoteViews, built from the same filtered list.
        for (widgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.calux_widget)

            // Background
            views.setInt(
                R.id.widget_root, "setBackgroundResource",
                if (isDark) R.drawable.widget_bg_dark else R.drawable.widget_bg_light
            )

            // fg is for titles and muted is for subtitles and the empty text; both depend only on
            // the theme.
            val fg = if (isDark) Color.parseColor("#f4f4f5") else Color.parseColor("#18181b")
            val muted = if (isDark) Color.parseColor("#888888") else Color.parseColor("#666666")

            // Header
            views.setTextColor(R.id.widget_title, primaryColor)
            views.setTextColor(R.id.widget_subtitle, muted)
            views.setTextViewText(R.id.widget_subtitle, "Nächste Termine")
            views.setInt(R.id.header_dot, "setBackgroundColor", primaryColor)

            // Event rows
            val rowIds = intArrayOf(R.id.row1, R.id.row2, R.id.row3, R.id.row4, R.id.row5)
            // These arrays run parallel to rowIds, so index i addresses the title, subtitle and
            // stripe views of row i.
            val textIds = intArrayOf(R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5)
            val subIds = intArrayOf(R.id.sub1, R.id.sub2, R.id.sub3, R.id.sub4, R.id.sub5)
            val stripeIds = intArrayOf(R.id.stripe1, R.id.stripe2, R.id.stripe3, R.id.stripe4, R.id.stripe5)

            // All five rows are visited, so rows left over from an earlier, longer list are hidden
            // with GONE.
            for (i in 0 until 5) {
                if (i < upcoming.size) {
                    val event = upcoming[i]
                    views.setViewVisibility(rowIds[i], View.VISIBLE)
                    views.setTextViewText(textIds[i], event.title)

                    val dateStr = dayFmt.format(Date(event.timestamp))
                    // All-day events show ganztägig in place of a clock time.
                    val timeStr = if (event.allDay) "ganztägig" else timeFmt.format(Date(event.timestamp))
                    views.setTextViewText(subIds[i], "$dateStr · $timeStr · ${event.sourceCalendar}")

                    views.setTextColor(textIds[i], fg)
                    views.setTextColor(subIds[i], muted)

                    // Calendar color stripe
                    val calConfig = event.calendarId?.let { calendarConfigs[it] }
                    // A null calendarId, a missing config or a null colorHex falls back to
                    // primaryColor. A colorHex that fails to parse becomes #C084FC through
                    // parseColorInt instead.
                    val calColor = calConfig?.colorHex?.let { parseColorInt(it) } ?: primaryColor
                    views.setInt(stripeIds[i], "setBackgroundColor", calColor)
                } else {
                    views.setViewVisibility(rowIds[i], View.GONE)
                }
            }

            // Empty text
            if (upcoming.isEmpty()) {
                // The empty text appears only when no event passed the filters.
                views.setViewVisibility(R.id.empty_text, View.VISIBLE)
                views.setTextColor(R.id.empty_text, muted)
            } else {
                views.setViewVisibility(R.id.empty_text, View.GONE)
            }

            // Tap widget -> open app
            val intent = Intent(context, MainActivity::class.java)
            // Request code 0 with FLAG_UPDATE_CURRENT gives every widget the same PendingIntent.
            // Targets on Android 12 and later require a mutability flag.
            val pendingIntent = PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }

    private fun parseColorInt(hex: String): Int {
        // Color.parseColor throws on an unknown format, and such input yields the default purple.
        return try { Color.parseColor(hex) } catch (_: Exception) { Color.parseColor("#C084FC") }
    }
}

/**
 * Any exception is swallowed, so callers get no sign that a refresh failed.
 */
fun refreshWidget(context: Context) {
    try {
        val intent = Intent(context, CaluxWidgetProvider::class.java)
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        // With no widgets placed, ids is empty, and onUpdate then loops zero times.
        val ids = AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, CaluxWidgetProvider::class.java))
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        context.sendBroadcast(intent)
    } catch (_: Exception) {}
}
