/*
 * Wraps the app's own alert backend. Each public call hands a blocking job to run, which executes
 * it on a worker pool and posts the outcome back to the main looper as (value, null) or (null,
 * message). Jobs go through request, which adds the shared headers and turns any status of 400 or
 * more into an exception, so callers see failures only as the error string. create and update
 * rename app fields to server keys with toServer, and setEnabled is update with a single enabled
 * field.
 */
package com.torrolix.alarm

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * 인더 자체 백엔드(/d) API.
 * 블로킹 네트워크 I/O는 백그라운드, 콜백만 메인스레드.
 */
object PriceAlertApi {

    private const val TAG = "InderPriceApi"
    /**
     * Two workers, so at most two requests run at once and further jobs wait in the pool's queue.
     */
    private val exec = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())

    /** 내 가격 알람 목록 콜백: (리스트, 에러메시지) */
    fun list(onDone: (List<PriceAlert>?, String?) -> Unit) = run(onDone) {
        // The server answers {alerts:[...]}. Entries whose kind differs from price are dropped,
        // and an entry without kind counts as price.
        val arr = JSONObject(request("GET", "/portfolio/alerts")).getJSONArray("alerts")
        (0 until arr.length()).map { arr.getJSONObject(it) }
            .filter { it.optString("kind", "price") == "price" }  // 가격 알람만
            .map { PriceAlert.fromJson(it) }
    }

    // 앱 키의 JSON을 서버 키(ex, value, cond)로 변환.
    private fun toServer(body: JSONObject): JSONObject {
        // Only keys present in body are copied, and kind is always set to price. So {exchange:X,
        // price:10.5, condition:above} becomes {ex:X, kind:price, value:10.5, cond:above}, while a
        // body holding only enabled sends just kind and enabled.
        val o = JSONObject()
        if (body.has("exchange")) o.put("ex", body.getString("exchange"))
        if (body.has("coin")) o.put("coin", body.getString("coin"))
        o.put("kind", "price")
        if (body.has("price")) o.put("value", body.getDouble("price"))
        if (body.has("condition")) o.put("cond", body.getString("condition"))
        for (k in listOf("repeat", "mode", "memo", "enabled")) if (body.has(k)) o.put(k, body.get(k))
        return o
    }

    /** 가격 알람 생성(앱 필드 JSON {exchange,coin,condition,price,repeat,mode,memo,enabled}) */
    fun create(body: JSONObject, onDone: (PriceAlert?, String?) -> Unit) = run(onDone) {
        // The response is parsed as one alert. A non-JSON body throws inside run and reaches
        // onDone as an error message.
        PriceAlert.fromJson(JSONObject(request("POST", "/portfolio/alerts", toServer(body))))
    }

    /** 특정 알람 수정(on/off 포함) */
    fun update(id: String, body: JSONObject, onDone: (PriceAlert?, String?) -> Unit) = run(onDone) {
        PriceAlert.fromJson(JSONObject(request("PUT", "/portfolio/alerts/$id", toServer(body))))
    }

    /** 가격 알람 삭제 */
    fun delete(id: String, onDone: (Boolean?, String?) -> Unit) = run(onDone) {
        // The response text is ignored. Reaching true means the status was below 400.
        request("DELETE", "/portfolio/alerts/$id"); true
    }

    /** 알람 켜기/끄기 */
    fun setEnabled(id: String, on: Boolean, onDone: (PriceAlert?, String?) -> Unit) =
        update(id, JSONObject().put("enabled", on), onDone)

    /** 네이밍용 현재가 미리보기 콜백: (가격, 표준 코인명) */
    fun price(ex: Exchange, coin: String, onDone: (Pair<Double, String?>?, String?) -> Unit) = run(onDone) {
        // The coin is URL-encoded so reserved characters survive in the query.
        val query = "ex=${ex.id}&coin=${URLEncoder.encode(coin, "UTF-8")}"
        val o = JSONObject(request("GET", "/portfolio/price?$query"))
        val name = o.optString("name")
        // A blank name, or the literal text null, becomes a null second element. For example,
        // {price:1.5, name:""} yields 1.5 to null.
        o.getDouble("price") to (name.takeIf { it.isNotBlank() && it != "null" })
    }

    /**
     * work runs on a pool thread, so it may block, and onDone runs on the main thread once per
     * call. A failure with no message reports the fallback text instead.
     */
    private fun <T> run(onDone: (T?, String?) -> Unit, work: () -> T) {
        exec.execute {
            val r = runCatching { work() }
            main.post {
                r.onSuccess { onDone(it, null) }
                r.onFailure {
                    Log.w(TAG, "api fail", it)
                    onDone(null, it.message ?: "오류")
                }
            }
        }
    }

    /**
     * Returns the body text for a status below 400. Otherwise it throws with the server's error
     * field, or with a generic message holding the code. The device header is sent only when
     * Device.id is non-empty.
     */
    private fun request(method: String, path: String, body: JSONObject? = null): String {
        val conn = (URL(ServerConfig.DATA + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 8000
            readTimeout = 8000
            setRequestProperty("X-Inder-Secret", ServerConfig.SECRET)
            if (Device.id.isNotEmpty()) setRequestProperty("X-Inder-Device", Device.id)
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            // The body must be written before responseCode is read, because reading responseCode
            // sends the request.
            if (body != null) conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // errorStream can be null. Then text is empty and the generic message with the code is
            // used.
            val text = (if (code < 400) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (code >= 400) {
                val msg = runCatching { JSONObject(text).optString("error") }.getOrNull()
                throw IllegalStateException(msg?.takeIf { it.isNotBlank() } ?: "서버 오류 $code")
            }
            return text
        } finally {
            conn.disconnect()
        }
    }
}
