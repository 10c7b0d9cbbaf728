/*
 * Stands in for every outside host the app calls through ServerConfig, on one localhost
 * MockWebServer routed by the first path segment: /d the back end's data API (Data), /c its chat
 * (Chat), /liq the liquidation server, /bybit and /binance the public kline APIs, /chart the server
 * chart page and /files the update's APK (Market). start() sets the inder.* system properties that
 * ServerConfig reads; reset() brings back the first state and stubs/feeds.json.
 */
package com.torrolix.alarm.stubs

import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object StandIns {
    const val SECRET = "stand-in-secret"
    const val LIQ_PW = "stand-in-pass"
    /** chat admin code (X-Inder-Admin) */
    const val ADMIN = "stand-in-admin"
    private var server: MockWebServer? = null
    val root get() = "http://127.0.0.1:${server!!.port}"
    /** market feeds by path, from stubs/feeds.json; change entries with feed() */
    var feeds = JSONObject(); private set

    @Synchronized fun start(): StandIns {
        if (server == null) {
            Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
            server = MockWebServer().apply {
                dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = route(request) }
                start(InetAddress.getByName("127.0.0.1"), 0)
            }
            reset()
        }
        props().forEach { (k, v) -> System.setProperty(k, v) }
        return this
    }

    @Synchronized fun stop() {
        props().keys.forEach { System.clearProperty(it) }
        runCatching { server?.shutdown() }; server = null   // an open WebSocket can outlast shutdown's wait
    }

    private fun props() = mapOf("inder.data" to "$root/d", "inder.chat" to "$root/c", "inder.liq" to "$root/liq",
        "inder.secret" to SECRET, "inder.liq_pw" to LIQ_PW, "inder.chart" to "$root/chart",
        "inder.bybit" to "$root/bybit", "inder.binance" to "$root/binance")

    @Synchronized fun reset() {
        feeds = JSONObject(File(System.getProperty("basedir") ?: ".", "stubs/feeds.json").readText())
        Market.reset(); Data.reset(); Chat.reset()
    }

    /** Replaces the feed at path (e.g. "/pub/movers", "/news?mode=us") with the JSON object text. */
    @Synchronized fun feed(path: String, json: String) { feeds.put(path, JSONObject(json)) }

    /** A copy of the feed at path with its relative times made absolute, or null. */
    @Synchronized fun feed(path: String): JSONObject? =
        feeds.optJSONObject(path)?.let { live(JSONObject(it.toString())) as JSONObject }

    private fun live(x: Any?, key: String = ""): Any? {
        when (x) {
            is JSONObject -> x.keys().asSequence().toList().forEach { x.put(it, live(x.get(it), it)) }
            is JSONArray -> for (i in 0 until x.length()) x.put(i, live(x.get(i)))
            is Number -> if (key in setOf("ts", "next_ts", "asof") && Math.abs(x.toDouble()) < 1e7)
                return if (key == "asof") System.currentTimeMillis() + x.toLong()
                       else System.currentTimeMillis() / 1000 + x.toLong()
        }
        return x
    }

    /** Sets the stand-in's price (and day open) of a symbol on an exchange id (upbit, bybit_f, us, kr, ...). */
    fun price(ex: String, sym: String, price: Double, open: Double? = null) =
        synchronized(this) { Market.set(ex, sym, price, open) }

    /**
     * A request to the stand-ins as a client makes it (secret, liquidation password, and the
     * device and admin headers when given); answers the JSON object it returns, errors included.
     * path is the full path, e.g. "/d/mock/state", "/c/chat/messages?limit=5". Not from the main
     * looper's callbacks.
     */
    fun call(method: String, path: String, body: String? = null, device: String? = null, admin: String? = null): JSONObject {
        val c = URL(root + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("X-Inder-Secret", SECRET); c.setRequestProperty("X-Pass", LIQ_PW)
        device?.let { c.setRequestProperty("X-Inder-Device", it) }
        admin?.let { c.setRequestProperty("X-Inder-Admin", it) }
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        val s = (if (c.responseCode >= 400) c.errorStream else c.inputStream).bufferedReader().use { it.readText() }
        return JSONObject(s)
    }

    private fun route(r: RecordedRequest): MockResponse = synchronized(this) {
        val url = r.requestUrl!!
        val q = Req(r, url.pathSegments.drop(1))
        try {
            when (url.pathSegments[0]) {
                "d" -> Data.handle(q)
                "c" -> Chat.handle(q)
                else -> Market.handle(url.pathSegments[0], q)
            }
        } catch (e: Fail) { json(e.code, JSONObject().put("error", e.message)) }
        catch (e: Exception) { json(400, JSONObject().put("error", "잘못된 요청: ${e.message}")) }
    }
}

/** One request: path below the host's prefix, its segments, query, headers and JSON body. */
class Req(private val r: RecordedRequest, val seg: List<String>) {
    val method = r.method!!
    val url = r.requestUrl!!
    val path = "/" + seg.joinToString("/")
    private val raw = r.body.readUtf8()
    val body: JSONObject by lazy { if (raw.isBlank()) JSONObject() else JSONObject(raw) }
    fun q(k: String): String? = url.queryParameter(k)
    fun h(k: String): String? = r.getHeader(k)
}

class Fail(val code: Int, msg: String) : Exception(msg)
fun fail(code: Int, msg: String): Nothing = throw Fail(code, msg)
fun json(code: Int, body: Any): MockResponse = MockResponse().setResponseCode(code)
    .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
fun JSONArray.list(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
fun List<JSONObject>.arr() = JSONArray(this)
