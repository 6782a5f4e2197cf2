package com.welrivel.calux.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant

/**
 * Stand-in for the Calux cloud (in production a Cloudflare Worker on D1): an HTTP server on this
 * machine, holding calendars and events in memory and serving the calls CloudflareApi makes:
 * GET /calendars and GET /events (what a user owns or has joined), POST /events (save),
 * DELETE /events/{id}, POST /calendars/join (by share code). Its caller gives it its starting data
 * through addCalendar and events.
 */
class CloudServerStub(port: Int = 0) {
    /** Calendars: id, name, color, visible, isSystem, ownerId, shareCode and members (user ids). */
    val calendars = mutableListOf<JSONObject>()
    /** Events by id, as CloudflareApi sends them, with createdBy and updatedAt filled in. */
    val events = linkedMapOf<String, JSONObject>()
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    val url: String get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
    }

    fun stop() = server.stop(0)

    fun addCalendar(id: String, name: String, color: String, ownerId: String, shareCode: String?) {
        calendars.add(JSONObject().put("id", id).put("name", name).put("color", color).put("visible", true)
            .put("isSystem", false).put("ownerId", ownerId).put("shareCode", shareCode ?: JSONObject.NULL).put("members", JSONArray()))
    }

    private fun isMember(calendar: JSONObject, userId: String): Boolean {
        val members = calendar.getJSONArray("members")
        return calendar.getString("ownerId") == userId || (0 until members.length()).any { members.getString(it) == userId }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val userId = exchange.requestURI.rawQuery?.substringAfter("userId=")?.let { URLDecoder.decode(it, "UTF-8") }
        val body = exchange.requestBody.bufferedReader().readText().takeIf { it.isNotBlank() }?.let { JSONObject(it) }
        val (status, answer) = when {
            exchange.requestMethod == "GET" && path == "/calendars" -> 200 to JSONArray(calendars.filter { isMember(it, userId!!) }.map { cal ->
                JSONObject(cal.toString()).put("isOwner", cal.getString("ownerId") == userId)
                    .put("memberCount", cal.getJSONArray("members").length() + 1).apply { remove("members") }
            }).toString()
            exchange.requestMethod == "GET" && path == "/events" -> {
                val ids = calendars.filter { isMember(it, userId!!) }.map { it.getString("id") }
                200 to JSONArray(events.values.filter { it.optString("calendarId") in ids || it.optString("createdBy") == userId }).toString()
            }
            exchange.requestMethod == "POST" && path == "/events" -> {
                val event = body!!.put("createdBy", body.remove("userId")).put("updatedAt", Instant.now().toString())
                events[event.getString("id")] = event
                200 to JSONObject().put("ok", true).toString()
            }
            exchange.requestMethod == "DELETE" && path.startsWith("/events/") ->
                if (events.remove(URLDecoder.decode(path.removePrefix("/events/"), "UTF-8")) != null) 200 to "{\"ok\":true}"
                else 404 to "{\"ok\":false,\"message\":\"Termin nicht gefunden\"}"
            exchange.requestMethod == "POST" && path == "/calendars/join" -> {
                val calendar = calendars.firstOrNull { it.opt("shareCode") == body!!.getString("code") }
                if (calendar == null) 404 to JSONObject().put("ok", false).put("message", "Ungültiger Code").toString()
                else {
                    if (!isMember(calendar, body!!.getString("userId"))) calendar.getJSONArray("members").put(body.getString("userId"))
                    200 to JSONObject().put("ok", true).put("message", "Kalender \"${calendar.getString("name")}\" beigetreten").toString()
                }
            }
            else -> 404 to "{\"ok\":false,\"message\":\"Unbekannter Aufruf\"}"
        }
        val bytes = answer.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
