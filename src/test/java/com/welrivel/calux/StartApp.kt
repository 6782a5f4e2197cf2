/*
 * Prints each screen's texts and writes a picture of it, without asserting anything. Data is
 * seeded before MainActivity starts so that its first load picks it up, and the cloud server is
 * stopped in finally even if a step throws. Compose screens are read through texts(). The widget
 * is plain inflated views, so textViews walks its view tree instead.
 */
package com.welrivel.calux

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app in its host, Robolectric (`mvn test -Dtest=StartApp`): the cloud and calendar-provider
 * stand-ins with a little data, then MainActivity, a placed home-screen widget and WidgetConfigActivity,
 * each with its texts printed and a PNG under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private fun show(name: String, view: View, texts: List<String>) {
        println("$name: $texts")
        // A width of 0 means the view was never laid out, as with the widget's host view; it is
        // then measured and placed at exactly 800 by 600 pixels.
        if (view.width == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, 800, 600)
        }
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        // The path is relative to the working directory the tests run in.
        File("target").mkdirs()
        File("target/$name.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun textViews(v: View): List<String> = when {
        // Hidden views and their children are skipped, so widget rows set to GONE add no texts.
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { textViews(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun start() {
        val cloud = startCloud()
        // The all-day row starts at midnight two days from now.
        addDeviceEvents(Triple("Zahnarzt", at(9), false), Triple("Feiertag", at(0, 2), true))
        saveEventsToStorage(app, listOf(LocalEvent(title = "Lokaler Termin", timestamp = at(18), endTime = at(19))))
        try {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            idle()
            // The welcome flag is not set here, so any dialog that is open is printed before the
            // main screen.
            dialog()?.let { println("MainActivity dialog: ${texts(it)}") }
            show("MainActivity", main.window.decorView, texts(main.window.decorView))

            val widgets = shadowOf(AppWidgetManager.getInstance(app))
            // createWidget returns the new widget id, which getViewFor turns into the host view
            // the provider filled.
            val widget = widgets.getViewFor(widgets.createWidget(CaluxWidgetProvider::class.java, R.layout.calux_widget))
            show("widget", widget, textViews(widget))

            // Widget id 1 is passed as the id that the config screen sets up.
            val intent = Intent(app, WidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1)
            val config = Robolectric.buildActivity(WidgetConfigActivity::class.java, intent).setup().get()
            idle()
            show("WidgetConfigActivity", config.window.decorView, texts(config.window.decorView))
        } finally {
            cloud.stop()
        }
    }
}
