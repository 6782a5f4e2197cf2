/*
 * Talks to the Calux cloud over HTTP with JSON bodies. Every CloudflareApi method goes through
 * request, which runs on the IO dispatcher, turns any thrown exception into status 0 with an empty
 * body, and hands back the status and text. The list reads go through readList, which yields an
 * empty list on any non-200 status or unparsable body, so callers cannot tell an empty account
 * from a failure. The base address and the user id are both read from the app's preferences.
 */
package com.welrivel.calux

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

/** The cloud's address comes from the setting "cloud_api_url"; by default a server on this machine. */
fun cloudApi(context: Context): CloudflareApi =
    CloudflareApi(caluxPrefs(context).getString("cloud_api_url", null) ?: "http://localhost:8787")

/** The user's cloud id: a random UUID, stored at first use. */
fun cloudUserId(context: Context): String {
    // Read or create: the first call generates the UUID and stores it with apply, which updates
    // the in-memory preferences at once, so later calls return the same id.
    val prefs = caluxPrefs(context)
    return prefs.getString("cloud_user_id", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("cloud_user_id", it).apply() }
}

/** HTTP + JSON client of the Calux cloud. A network failure gives a failed result, never an exception. */
class CloudflareApi(private val baseUrl: String) {

    /** Returns the HTTP status (0 when the server was not reached) and the response body. */
    private suspend fun request(method: String, path: String, body: JSONObject? = null): Pair<Int, String> =
        withContext(Dispatchers.IO) {
            try {
                // Every path starts with "/", so trimming the base URL's trailing slashes keeps
                // the joined URL from getting a double slash.
                val connection = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
                connection.requestMethod = method
                // A connect or read timeout of 8 seconds throws, and the catch turns it into
                // status 0.
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val status = connection.responseCode
                // For statuses of 400 and above, HttpURLConnection delivers the body on
                // errorStream, and reading inputStream would throw. errorStream can be null, which
                // gives an empty body.
                val stream = if (status < 400) connection.inputStream else connection.errorStream
                status to (stream?.bufferedReader()?.use { it.readText() } ?: "")
            } catch (e: Exception) {
                // Status 0 never equals 200, so the callers' checks report failure.
                0 to ""
            }
        }

    /**
     * Uses form encoding, so a space becomes "+".
     */
    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    private suspend fun <T> readList(path: String, read: (JSONObject) -> T): List<T> {
        val (status, text) = request("GET", path)
        if (status != 200) return emptyList()
        return try {
            val array = JSONArray(text)
            // One malformed element throws here, and the whole list is dropped, not just that
            // element.
            List(array.length()) { read(array.getJSONObject(it)) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Nullable fields go in as JSONObject.NULL because org.json's put with a null value removes
     * the key rather than storing null.
     */
    suspend fun saveEvent(event: CloudEvent, userId: String): Boolean {
        val body = JSONObject()
            .put("id", event.id).put("title", event.title).put("description", event.description)
            .put("start", event.start).put("end", event.end).put("allDay", event.allDay)
            .put("calendarId", event.calendarId ?: JSONObject.NULL).put("calendarName", event.calendarName)
            .put("createdBy", event.createdBy ?: JSONObject.NULL).put("updatedAt", event.updatedAt ?: JSONObject.NULL)
            .put("recurrence", event.recurrence).put("reminderMinutes", event.reminderMinutes ?: JSONObject.NULL)
            .put("excludedDates", JSONArray(event.excludedDates)).put("userId", userId)
        return request("POST", "/events", body).first == 200
    }

    /**
     * Both the id in the path and the query value are URL-encoded.
     */
    suspend fun deleteEvent(eventId: String, userId: String): Boolean =
        request("DELETE", "/events/${encode(eventId)}?userId=${encode(userId)}").first == 200

    /** Joins the calendar with the share code; the second value is the server's message. */
    suspend fun joinCalendar(userId: String, code: String): Pair<Boolean, String> {
        val (status, text) = request("POST", "/calendars/join", JSONObject().put("userId", userId).put("code", code))
        // Any body without a JSON "message", including the empty body of status 0, falls back to
        // the no-connection text, even when the server did answer.
        val message = try { JSONObject(text).getString("message") } catch (e: Exception) { "Keine Verbindung zur Cloud" }
        // Only status 200 counts as joined. The message is returned either way.
        return (status == 200) to message
    }

    /** The calendars the user owns or has joined. */
    suspend fun getCalendars(userId: String): List<CloudCalendar> = readList("/calendars?userId=${encode(userId)}") { o ->
        CloudCalendar(
            o.getString("id"), o.getString("name"), o.getString("color"), o.getBoolean("visible"),
            o.getBoolean("isSystem"), o.getBoolean("isOwner"), o.getString("ownerId"),
            o.stringOrNull("shareCode"), o.getInt("memberCount")
        )
    }

    /** The events of the user's calendars. */
    suspend fun getEvents(userId: String): List<CloudEvent> = readList("/events?userId=${encode(userId)}") { o ->
        CloudEvent(
            o.getString("id"), o.getString("title"), o.getString("description"), o.getString("start"),
            o.getString("end"), o.getBoolean("allDay"), o.stringOrNull("calendarId"), o.getString("calendarName"),
            o.stringOrNull("createdBy"), o.stringOrNull("updatedAt"), o.getString("recurrence"),
            if (o.isNull("reminderMinutes")) null else o.getInt("reminderMinutes"), o.longList("excludedDates")
        )
    }
}
