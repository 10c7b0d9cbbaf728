/*
 * Wraps each server endpoint as an asynchronous call that reports exactly once on the main thread,
 * as either (json, null) or (null, message). Most calls go through run, which does the work on a
 * two-thread pool. aiEval uses its own thread and a long read timeout. request does the HTTP
 * exchange against ServerConfig.DATA and sends the secret header plus an optional device header.
 * It turns any status of 400 or more into an exception carrying the server's error text. liqGet
 * talks to a separate server with its own password header.
 */
package com.torrolix.alarm

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

// ═══ JSON 보조 함수 ═══
fun JSONArray.objects(): List<JSONObject> {
    // getJSONObject throws if any element is not an object, e.g. a number in the array.
    return (0 until length()).map { getJSONObject(it) }
}
/**
 * Returns null when the key is absent, explicitly null or not numeric. optDouble coerces numeric
 * strings, so "1.5" gives 1.5 and "abc" gives NaN and then null.
 */
fun JSONObject.doubleOrNull(key: String): Double? = optDouble(key, Double.NaN).takeUnless {
    !has(key) || isNull(key) || it.isNaN()
}

// 서버 REST 클라이언트.
object DataApi {
    /**
     * At most two requests run at once; further calls queue behind them.
     */
    private val exec = Executors.newFixedThreadPool(2)
    /**
     * Callbacks are posted here, so they may touch views directly.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * krw and usd are placed into the query without encoding.
     */
    fun kimchi(krw: String, usd: String, cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("GET", "/kimchi?krw=$krw&usd=$usd")) }

    fun addCoin(coin: String, cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("POST", "/kimchi/coins", JSONObject().put("coin", coin))) }

    fun removeCoin(coin: String, cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("DELETE", "/kimchi/coins/$coin")) }

    /**
     * A null id creates with POST on the collection; otherwise it is a PUT to that item, e.g. id
     * "7" sends PUT /kimchi/alerts/7.
     */
    fun kimchiAlertSave(id: String?, body: JSONObject, cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request(
            if (id == null) "POST" else "PUT",
            "/kimchi/alerts" + (if (id == null) "" else "/$id"), body)) }

    fun kimchiAlertDelete(id: String, cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("DELETE", "/kimchi/alerts/$id")) }

    fun news(mode: String, cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("GET", "/news?mode=$mode")) }

    fun marketMini(cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("GET", "/market/mini")) }

    fun movers(cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("GET", "/pub/movers")) }

    fun mvAlerts(cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("GET", "/movers/alerts")) }

    fun futstat(cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("GET", "/pub/futstat")) }

    fun futsig(cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("GET", "/pub/futsig")) }

    fun macro(cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("GET", "/pub/macro")) }

    fun newsBreaking(cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("GET", "/news/breaking")) }

    fun watchGet(cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("GET", "/news/watch")) }

    fun liteInfo(cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("GET", "/lite/info")) }

    fun liteToggle(coin: String, on: Boolean, cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("POST", "/lite/toggle",
            JSONObject().put("coin", coin).put("on", on))) }

    fun watchHold(body: JSONObject, cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("POST", "/news/watch/holdings", body)) }

    fun watchStar(market: String, sym: String, on: Boolean, name: String,
                  cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("POST", "/news/watch/star",
            JSONObject().put("market", market).put("sym", sym)
                .put("on", on).put("name", name))) }

    fun newsSearch(market: String, q: String, cb: (JSONObject?, String?) -> Unit) = run(cb) {
        // Only q is URL-encoded, so "btc usd" is sent as "btc+usd"; market goes in as given.
        JSONObject(request("GET", "/news/search?market=$market&q=${URLEncoder.encode(q, "UTF-8")}"))
    }

    fun newsAdd(body: JSONObject, cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("POST", "/news/manual", body)) }

    fun newsDelete(id: String, cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("DELETE", "/news/manual/${URLEncoder.encode(id, "UTF-8")}")) }

    fun data(cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("GET", "/data")) }

    fun liqmap(pct: Int, cb: (JSONObject?, String?) -> Unit) = liqGet("/api/map?pct=$pct", cb)
    fun liqLevels(cb: (JSONObject?, String?) -> Unit) = liqGet("/api/levels?pct=15&top=3", cb)

    // 청산맵 서버의 /api/map /api/levels 호출
    private fun liqGet(path: String, cb: (JSONObject?, String?) -> Unit) = run(cb) {
        // Uses the default GET method with the X-Pass header only; neither the secret nor the
        // device header is sent.
        val c = (URL(ServerConfig.LIQ + path).openConnection()
            as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 8000
            setRequestProperty("X-Pass", ServerConfig.LIQ_PW)
        }
        try {
            val code = c.responseCode
            // Error statuses are read from errorStream. A null stream yields an empty string
            // rather than failing.
            val raw = (if (code >= 400) c.errorStream else c.inputStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            // 503 maps to a fixed "map is being prepared" message and any other error to the
            // status code; the body is never searched for an error field.
            if (code >= 400) throw IllegalStateException(
                if (code == HttpURLConnection.HTTP_UNAVAILABLE) "청산 맵 준비 중" else "서버 오류 $code")
            // A success body that is not a JSON object throws here and reaches the callback as a
            // failure.
            JSONObject(raw)
        } finally { c.disconnect() }
    }

    /**
     * Same create-or-update routing as kimchiAlertSave, under /shorts/alerts.
     */
    fun shortsAlertSave(id: String?, body: JSONObject, cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request(
            if (id == null) "POST" else "PUT",
            "/shorts/alerts" + (if (id == null) "" else "/$id"), body)) }

    fun shortsAlertDelete(id: String, cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("DELETE", "/shorts/alerts/$id")) }

    // kind 별 알림 저장 — id 가 없으면 새로 생성
    fun alertSave(kind: String, id: String?, body: JSONObject, cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request(
            if (id == null) "POST" else "PUT",
            "/$kind/alerts" + (if (id == null) "" else "/$id"), body)) }

    /**
     * kind becomes the first path segment, e.g. kind "shorts" and id "3" give DELETE
     * /shorts/alerts/3.
     */
    fun alertDelete(kind: String, id: String, cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("DELETE", "/$kind/alerts/$id")) }

    // kind 별 알림 목록 — {"alerts":[...]}
    fun alertList(kind: String, cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("GET", "/$kind/alerts")) }

    // 일괄 호가 — items: List<Pair<ex, coin>>, with_change 플래그 함께 전달
    fun portQuotes(items: List<Pair<String, String>>, withChange: Boolean = false,
                   cb: (JSONObject?, String?) -> Unit) = run(cb) {
        // Each pair becomes one object, e.g. ("A","BTC") becomes {"ex":"A","coin":"BTC"} inside
        // items.
        val arr = JSONArray()
        items.forEach { arr.put(JSONObject().put("ex", it.first).put("coin", it.second)) }
        JSONObject(request("POST", "/portfolio/quotes",
            JSONObject().put("items", arr).put("with_change", withChange)))
    }

    // 종목 검색 — 서버 /portfolio/search
    fun portSearch(q: String, market: String, cb: (JSONObject?, String?) -> Unit) = run(cb) {
        // Only q is encoded; market is inserted as given.
        JSONObject(request("GET",
            "/portfolio/search?market=$market&q=${URLEncoder.encode(q, "UTF-8")}"))
    }

    // 코인 검색 — market=coin 으로 ex·q 전달
    fun coinSearch(q: String, ex: String, cb: (JSONObject?, String?) -> Unit) = run(cb) {
        // ex is inserted as given and market is fixed to coin.
        JSONObject(request("GET",
            "/portfolio/search?market=coin&ex=$ex&q=${URLEncoder.encode(q, "UTF-8")}"))
    }

    // 종목명 해석
    fun coinResolve(q: String, cb: (JSONObject?, String?) -> Unit) = run(cb) {
        JSONObject(request("GET",
            "/portfolio/resolve?q=${URLEncoder.encode(q, "UTF-8")}"))
    }

    // 단일 코인 현재가 조회
    fun portPrice(ex: String, coin: String, cb: (JSONObject?, String?) -> Unit) = run(cb) {
        // coin is encoded here, but ex is not.
        JSONObject(request("GET",
            "/portfolio/price?ex=$ex&coin=${URLEncoder.encode(coin, "UTF-8")}"))
    }

    // 디바이스 등록
    fun registerDevice(body: JSONObject, cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("POST", "/devices", body)) }

    // 모의투자 닉네임 조회
    fun nickGet(cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("GET", "/me/nick")) }

    // 닉네임 설정/변경
    fun nickSet(nick: String, cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("POST", "/me/nick", JSONObject().put("nick", nick))) }

    // 복구코드로 이전
    fun nickRecover(code: String, cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("POST", "/me/recover", JSONObject().put("code", code))) }

    // 모의투자 상태 조회
    fun mockState(cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("GET", "/mock/state")) }

    // 모의 주문
    fun mockOrder(ex: String, coin: String, side: String, qty: Double, cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("POST", "/mock/order",
            JSONObject().put("ex", ex).put("coin", coin).put("side", side).put("qty", qty))) }

    /**
     * The empty JSON body still makes request send a JSON content type. The read timeout is raised
     * to 15000 ms from the default 8000.
     */
    fun mockReset(cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("POST", "/mock/reset", JSONObject(), 15000)) }

    fun mockRank(cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("GET", "/mock/rank")) }

    // 최신 앱 버전 조회
    fun appLatest(cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("GET", "/app/latest")) }

    /**
     * The callbacks are crossinline because they run inside lambdas executed later on other
     * threads. runCatching captures every throwable, including JSON parse errors, and turns a
     * missing message into "오류". Only failures are logged.
     */
    private inline fun <T> run(crossinline cb: (T?, String?) -> Unit,
                               crossinline work: () -> T) {
        exec.execute {
            val r = runCatching { work() }
            main.post {
                r.onSuccess { cb(it, null) }
                r.onFailure { Log.w("InderDataApi", "api fail", it); cb(null, it.message ?: "오류") }
            }
        }
    }

    /**
     * Runs on a dedicated thread outside the pool, so the 130000 ms read cannot hold one of the
     * two pool slots. Failures here are not logged.
     */
    fun aiEval(holdings: JSONArray, cb: (JSONObject?, String?) -> Unit) {
        Thread {
            val r = runCatching { JSONObject(request(
                "POST", "/ai/eval", JSONObject().put("holdings", holdings), readMs = 130000)) }
            main.post { r.onSuccess { cb(it, null) }
                r.onFailure { cb(null, it.message ?: "오류") } }
        }.start()
    }

    fun aiStatus(cb: (JSONObject?, String?) -> Unit) =
        run(cb) { JSONObject(request("GET", "/ai/status")) }

    private fun request(method: String, path: String, body: JSONObject? = null,
                        readMs: Int = 8000): String {
        val conn = (URL(ServerConfig.DATA + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 8000; readTimeout = readMs
            setRequestProperty("X-Inder-Secret", ServerConfig.SECRET)
            // The device header is added only when Device.id is non-empty.
            if (Device.id.isNotEmpty()) setRequestProperty("X-Inder-Device", Device.id)
            // doOutput and the content type are set only when a body exists, so GET and DELETE
            // calls send none.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            // The body must be written before responseCode is read, because reading the code
            // completes the request.
            if (body != null) conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val text = (if (code >= 400) conn.errorStream else conn.inputStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code >= 400) {
                // The message comes from the error body's "error" field. A non-JSON, blank or
                // missing field falls back to the status, e.g. an HTML 404 gives "서버 오류 404".
                val msg = runCatching { JSONObject(text).optString("error") }.getOrNull()
                    ?.takeIf { it.isNotBlank() } ?: "서버 오류 $code"
                throw IllegalStateException(msg)
            }
            // The raw text is returned; each caller parses it as a JSONObject inside run, so a
            // malformed body becomes a callback error.
            return text
        } finally { conn.disconnect() }
    }
}
