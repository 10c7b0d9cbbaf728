package com.torrolix.alarm

import java.util.Locale
import org.json.JSONObject

/**
 * 사용자 개인 가격 알림.
 * [priceNow]: 현재가(없으면 null).
 */
data class PriceAlert(
    val id: String,
    val exchange: Exchange,
    val coin: String,
    val price: Double,
    val condition: Condition,
    val repeat: AlertRepeat,
    val mode: AlarmMode,
    val memo: String,
    val style: String = modeId(mode),
    val enabled: Boolean,
    val priceNow: Double?,
) {
    /** 표시 이름 — fromJson()에서 JSON의 name 필드로 채워진다. */
    var name: String? = null

    /** 코인 표시 라벨 — name이 있으면 name, 없으면 coin. */
    val displayCoin: String get() = name ?: coin

    fun priceText(p: Double = price): String = formatPrice(p, exchange.quote)

    /** "97,000,000 KRW 이상" 형태. */
    fun conditionText(): String = "${priceText()} ${exchange.quote} ${condition.label}"

    companion object {
        /** KRW는 100 이상이면 정수 천단위, 그 외는 크기에 따라 소수 1~4자리. */
        fun formatPrice(p: Double, quote: String): String = when {
            // For KRW, 97000000.0 → "97,000,000" and 12.345 → "12.35".
            quote == "KRW" ->
                if (p >= 100) String.format(Locale.US, "%,.0f", p)
                else String.format(Locale.US, "%,.2f", p)
            // Values of 1000 or more keep one decimal but drop a trailing ".0", e.g. 1234.0 →
            // "1,234" and 1234.56 → "1,234.6".
            p >= 1000 -> String.format(Locale.US, "%,.1f", p).removeSuffix(".0")
            // No grouping separator here, since values below 1000 never need one.
            p >= 1 -> String.format(Locale.US, "%.2f", p)
            else -> String.format(Locale.US, "%.4f", p)
        }

        /**
         * Accepts both short and long field names ("ex"/"exchange", "cond"/"condition",
         * "value"/"price") so either JSON shape parses.
         */
        fun fromJson(o: JSONObject): PriceAlert {
            val alert = PriceAlert(
                id = o.getString("id"),
                exchange = Exchange.byId(o.optString("ex", o.optString("exchange"))),
                coin = o.optString("coin"),
                price = o.optDouble(if (o.has("value")) "value" else "price"),
                condition = Condition.byId(o.optString("cond", o.optString("condition"))),
                repeat = AlertRepeat.byId(o.optString("repeat")),
                mode = modeById(o.optString("mode")),
                memo = o.optString("memo").let { if (it == "null") "" else it },
                style = o.optString("mode").ifBlank { "phone" },
                enabled = o.optBoolean("enabled", true),
                priceNow = o.optDouble("price_now").takeIf { !it.isNaN() },
            )
            // optString turns JSON null into the text "null", so that and blank names become null
            // and displayCoin falls back to coin.
            alert.name = o.optString("name").let {
                if (it.isBlank() || it == "null") null else it
            }
            return alert
        }

        /** "silent:공지" → SILENT (':' 뒤 세부값은 무시). */
        fun modeById(id: String?): AlarmMode = when (id?.substringBefore(':')) {
            "silent" -> AlarmMode.SILENT
            "vibrate" -> AlarmMode.VIBRATE
            "force" -> AlarmMode.FORCE
            else -> AlarmMode.FOLLOW_PHONE
        }

        /** AlarmMode → 모드 id. */
        fun modeId(m: AlarmMode): String = when (m) {
            // Each id round-trips through modeById; "phone" has no branch there, so it maps back
            // through the default to FOLLOW_PHONE.
            AlarmMode.SILENT -> "silent"
            AlarmMode.VIBRATE -> "vibrate"
            AlarmMode.FOLLOW_PHONE -> "phone"
            AlarmMode.FORCE -> "force"
        }
    }
}
