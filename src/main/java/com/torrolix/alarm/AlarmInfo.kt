/*
 * Carries one alarm's text fields between components: putInto writes them as Intent extras and
 * from reads them back. title and subtitle join only the non-blank parts with " · ", and both show
 * the price through prettyPrice.
 */
package com.torrolix.alarm

import android.content.Intent
import java.util.Locale

/** 화면(배너/큰 창)에 표시할 알람 정보 묶음 */
data class AlarmInfo(
    val signal: String,
    val timeframe: String,
    val ticker: String,
    val price: String,
    val message: String,
    val news: String = "",
    val newsUrl: String = "",
) {
    /** 첫 줄: "롱진입 · 15분 · OVERUSDT · 2,043.9" */
    fun title(): String =
        listOf(signal, timeframe, ticker, prettyPrice())
            .filter { it.isNotBlank() }
            .joinToString(" · ")

    /** 둘째 줄: "OVERUSDT · 2,043.9 · Long Entry" */
    fun subtitle(): String =
        listOf(ticker, prettyPrice(), message)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
            .ifEmpty { "트레이딩뷰 시그널 발생" }

    /** 가격에 천 단위 콤마를 붙인다. 이미 콤마가 있으면 건드리지 않는다. */
    fun prettyPrice(): String {
        // A price that already contains a comma is returned unchanged, so it is never grouped
        // twice.
        if (price.contains(',')) return price
        val n = price.toDoubleOrNull() ?: return price
        // Only numbers of 1000 or more get grouping. For example, "2043.9" becomes "2,043.9" and
        // "5000" becomes "5,000.0" and then "5,000". "999.5" stays as it is, and non-numeric text
        // was already returned above.
        return if (n >= 1000) "%,.1f".format(Locale.US, n).removeSuffix(".0") else price
    }

    fun putInto(i: Intent): Intent = i
        .putExtra("signal", signal)
        .putExtra("timeframe", timeframe)
        .putExtra("ticker", ticker)
        .putExtra("price", price)
        .putExtra("message", message)
        .putExtra("news", news)
        .putExtra("news_url", newsUrl)

    companion object {
        // The keys must match those used in putInto. A null Intent or a missing signal gives
        // "괴리율", and every other missing field becomes empty.
        fun from(i: Intent?) = AlarmInfo(
            signal = i?.getStringExtra("signal") ?: "괴리율",
            timeframe = i?.getStringExtra("timeframe") ?: "",
            ticker = i?.getStringExtra("ticker") ?: "",
            price = i?.getStringExtra("price") ?: "",
            message = i?.getStringExtra("message") ?: "",
            news = i?.getStringExtra("news") ?: "",
            newsUrl = i?.getStringExtra("news_url") ?: "",
        )
    }
}
