package com.torrolix.alarm

/** 거래소 id("_f" 없는 것 포함) → 호가 통화. */
object PortEx {
    /** Exchange 에 있는 id 는 그 quote, coinone 은 KRW, 나머지는 USDT. */
    fun quote(ex: String): String =
        Exchange.entries.find { it.id == ex }?.quote ?: if (ex == "coinone") "KRW" else "USDT"
}
