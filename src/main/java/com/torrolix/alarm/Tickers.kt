/*
 * Keeps the watched ticker list as two fixed codes plus user-added codes stored in preferences as
 * one comma-joined string. add and remove rebuild that string from codes(), and all() turns each
 * code into a Ticker with a USDT pair.
 */
package com.torrolix.alarm

import android.content.Context
import android.content.SharedPreferences

/** 티커 관리. 기본 2개는 고정, 추가분은 SharedPreferences 보존. */
object Tickers {
    private val DEFAULT = listOf("BTC", "ETH")
    private val NAMES = mapOf(
        "BTC" to "비트코인", "ETH" to "이더리움", "XRP" to "리플", "SOL" to "솔라나",
        "DOGE" to "도지", "ADA" to "에이다", "BNB" to "비앤비", "TRX" to "트론",
        "AVAX" to "아발란체", "LINK" to "체인링크", "DOT" to "폴카닷", "SUI" to "수이",
        "PEPE" to "페페", "TON" to "톤", "LTC" to "라이트코인",
    )

    private fun sp(ctx: Context): SharedPreferences = ctx.getSharedPreferences("inder_prefs", Context.MODE_PRIVATE)

    fun codes(ctx: Context): List<String> {
        val extra = sp(ctx).getString("tickers_extra", "")!!
            .split(",").map { it.trim() }.filter { it.isNotEmpty() }
        // distinct keeps first occurrences, so defaults lead and a stored duplicate of one is
        // dropped.
        return (DEFAULT + extra).distinct()
    }

    fun all(ctx: Context): List<Ticker> = codes(ctx).map {
        Ticker(it, NAMES[it] ?: it, "${it}USDT")
    }

    /** 추가(영속). 이미 있으면 무시. */
    fun add(ctx: Context, code: String) {
        // "btcusdt.p" becomes "BTC"; ".P" must go first because it trails "USDT".
        val c = code.uppercase().trim().removeSuffix(".P").removeSuffix("USDT")
        if (c.isEmpty() || c in codes(ctx)) return
        val extra = codes(ctx).filter { it !in DEFAULT } + c
        sp(ctx).edit().putString("tickers_extra", extra.joinToString(",")).apply()
    }

    fun remove(ctx: Context, code: String) {
        // Defaults always survive, and code is compared unnormalized.
        val extra = codes(ctx).filter { it !in DEFAULT && it != code }
        sp(ctx).edit().putString("tickers_extra", extra.joinToString(",")).apply()
    }

    /** TradingView 심볼(BINANCE:BTCUSDT.P / BTCUSDT) → 등록된 Ticker(없으면 null). */
    fun fromTv(ctx: Context, raw: String?): Ticker? {
        if (raw.isNullOrBlank()) return null
        val s = raw.trim().uppercase().substringAfter(':')
        // Prefix match in list order, so "BTCUSDT.P" finds BTC.
        return all(ctx).firstOrNull { s.startsWith(it.code) }
    }
}
