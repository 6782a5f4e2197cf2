package com.welrivel.calux

import android.Manifest
import android.content.ContentValues
import android.os.Looper
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.welrivel.calux.stubs.CalendarProviderStub
import com.welrivel.calux.stubs.CloudServerStub
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

// Helpers of the tests and of StartApp: the main looper, the Compose semantics tree, the stand-ins.

val app get() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done] holds, for work that a coroutine does on Dispatchers.IO. */
fun waitFor(done: () -> Boolean) {
    repeat(250) {
        idle()
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}

/** Today (or [days] from now) at [hour] o'clock, local time. */
fun at(hour: Int, days: Int = 0): Long = Calendar.getInstance().apply {
    add(Calendar.DAY_OF_MONTH, days); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis

private fun rootOf(v: View): RootForTest? {
    if (v is RootForTest) return v
    if (v is ViewGroup) for (i in 0 until v.childCount) rootOf(v.getChildAt(i))?.let { return it }
    return null
}

private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

private fun nodes(v: View) = nodes(rootOf(v)!!.semanticsOwner.unmergedRootSemanticsNode)

private fun texts(n: SemanticsNode) = nodes(n).flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

fun texts(v: View): List<String> = texts(nodes(v).first())

/** The decor view of the dialog on screen, or null. */
fun dialog(): View? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView

/** Clicks the innermost clickable node that shows [label]. */
fun click(v: View, label: String) {
    nodes(v).last { SemanticsActions.OnClick in it.config && label in texts(it) }.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

/** Types [value] into the text field labelled [label]. */
fun type(v: View, label: String, value: String) {
    nodes(v).last { SemanticsActions.SetText in it.config && label in texts(it) }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    idle()
}

/** The calendar-provider stand-in with one device calendar "Gerät" holding the given (title, start, allDay) events. */
fun addDeviceEvents(vararg events: Triple<String, Long, Boolean>) {
    Robolectric.setupContentProvider(CalendarProviderStub::class.java, CalendarContract.AUTHORITY)
    shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
    app.contentResolver.insert(Calendars.CONTENT_URI, ContentValues().apply { put(Calendars.CALENDAR_DISPLAY_NAME, "Gerät") })
    for ((title, start, allDay) in events) {
        app.contentResolver.insert(Events.CONTENT_URI, ContentValues().apply {
            put(Events.TITLE, title); put(Events.DTSTART, start); put(Events.DTEND, start + 3_600_000L)
            put(Events.ALL_DAY, if (allDay) 1 else 0); put(Events.CALENDAR_ID, 1L)
        })
    }
}

/**
 * The cloud stand-in with another user's calendar "Team" (share code TEAM42) and two of its events,
 * the app's cloud setting pointed at it.
 */
fun startCloud(): CloudServerStub {
    val cloud = CloudServerStub()
    cloud.addCalendar("team-cal", "Team", "#22C55E", "owner-1", "TEAM42")
    val api = CloudflareApi(cloud.url)
    runBlocking {
        for ((id, title, start) in listOf(Triple("team-1", "Teamtreffen", at(15)), Triple("team-2", "Planung", at(10, 1)))) {
            api.saveEvent(CloudEvent(id, title, "", millisToIso(start), millisToIso(start + 3_600_000L), false,
                "team-cal", "Team", null, null, "weekly", 30, emptyList()), "owner-1")
        }
    }
    caluxPrefs(app).edit().putString("cloud_api_url", cloud.url).apply()
    return cloud
}
