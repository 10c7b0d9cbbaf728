/*
 * Fetches a daily quote for a symbol synchronously. It tries bybit first and falls back to binance
 * when bybit throws or returns null. Both request one daily kline through get, which throws on any
 * status other than 200. Failures from each source are logged and swallowed, so fetch returns null
 * only when both fail.
 */
package com.torrolix.alarm

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * 시세 조회 (Bybit v5 → Binance 폴백).
 * 동기 HTTP — 백그라운드 스레드에서 호출.
 */
object PriceFetcher {
    private const val TAG = "InderPrice"

    /**
     * The elvis fallback also fires when bybit returns null without throwing, for example on a
     * nonzero retCode or an empty list.
     */
    fun fetch(symbol: String): Quote? =
        runCatching { bybit(symbol) }
            .onFailure { Log.w(TAG, "bybit $symbol: ${it.message}") }.getOrNull()
            ?: runCatching { binance(symbol) }
                .onFailure { Log.w(TAG, "binance $symbol: ${it.message}") }.getOrNull()

    private fun bybit(symbol: String): Quote? {
        val res = get("${ServerConfig.BYBIT}/v5/market/kline?category=linear&symbol=$symbol&interval=D&limit=1")
        val root = JSONObject(res)
        // A missing retCode defaults to -1, so it counts as a failure.
        if (root.optInt("retCode", -1) != 0) return null
        val list = root.getJSONObject("result").getJSONArray("list")
        if (list.length() == 0) return null
        val k = list.getJSONArray(0)
        // Fields 4 and 1 of the first kline become price and dayOpen. They are parsed from
        // strings, so a non-numeric field throws and fetch moves on.
        return Quote(k.getString(4).toDouble(), k.getString(1).toDouble())
    }

    private fun binance(symbol: String): Quote? {
        val res = get("${ServerConfig.BINANCE}/fapi/v1/klines?symbol=$symbol&interval=1d&limit=1")
        val arr = JSONArray(res)
        if (arr.length() == 0) return null
        val k = arr.getJSONArray(0)
        return Quote(k.getString(4).toDouble(), k.getString(1).toDouble())
    }

    private fun get(url: String): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 5000
            readTimeout = 5000
            requestMethod = "GET"
        }
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK)
                throw IllegalStateException("HTTP ${conn.responseCode}")
            return conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}
