/*
 * Lists the exchanges and stock markets with their stored id, labels and quote currency, plus
 * legacy spot entries kept only so saved ids still resolve. current maps each legacy entry to its
 * futures counterpart, and pickable leaves legacy ones out of pickers.
 */
package com.torrolix.alarm

import java.util.Locale

enum class Exchange(
    val id: String,
    val label: String,
    val quote: String,
    val shortLabel: String,
    val marketLabel: String,
    val legacy: Boolean = false,     // 기존(레거시) — 피커에서 숨김, 저장값 호환만
) {
    UPBIT("upbit", "업비트 현물", "KRW", "업비트", "원화 현물"),
    BITHUMB("bithumb", "빗썸 현물", "KRW", "빗썸", "원화 현물"),
    BINANCE("binance_f", "바이낸스 선물", "USDT", "바이낸스", "USDT 선물"),
    BYBIT("bybit_f", "바이비트 선물", "USDT", "바이비트", "USDT 선물"),
    OKX("okx_f", "OKX 선물", "USDT", "OKX", "USDT 선물"),
    BITGET("bitget_f", "비트겟 선물", "USDT", "비트겟", "USDT 선물"),
    US("us", "미국주식", "USD", "미국주식", "뉴욕 · 장중 30초"),
    KR("kr", "국내주식", "KRW", "국내주식", "코스피·코스닥 · 10초"),

    // ===== 기존(레거시) — 저장값 호환용, 피커에서 숨김 =====
    BINANCE_SPOT("binance", "바이낸스 현물", "USDT", "바이낸스", "USDT 현물", legacy = true),
    BYBIT_SPOT("bybit", "바이비트 현물", "USDT", "바이비트", "USDT 현물", legacy = true),
    OKX_SPOT("okx", "OKX 현물", "USDT", "OKX", "USDT 현물", legacy = true),
    BITGET_SPOT("bitget", "비트겟 현물", "USDT", "비트겟", "USDT 현물", legacy = true);

    val isStock: Boolean get() = this == US || this == KR

    /** 레거시(현물) → 현재(선물) 거래소 */
    val current: Exchange get() = when (this) {
        BINANCE_SPOT -> BINANCE
        BYBIT_SPOT -> BYBIT
        OKX_SPOT -> OKX
        BITGET_SPOT -> BITGET
        else -> this
    }

    companion object {
        /**
         * An unknown or null id falls back to UPBIT, so an unlisted id yields UPBIT rather than
         * null.
         */
        fun byId(id: String?) = entries.find { it.id == id } ?: UPBIT
        /** 신규 피커에 보일 거래소(레거시 숨김) */
        val pickable: List<Exchange> get() = entries.filter { !it.legacy }
        /** 관심 종목의 가격 알람 거래소: 주식은 그 시장, 코인은 LiteSel에서 고른 거래소(레거시 빼고, 없으면 업비트). */
        fun forWatch(mk: String, sym: String) = when (mk) {
            "us" -> US
            "kr" -> KR
            else -> entries.firstOrNull {
                // Looks up the coin's chosen exchange id in LiteSel.ex by upper-cased symbol; a
                // missing entry or a legacy id such as "okx" ends in UPBIT.
                it.id == LiteSel.ex[sym.uppercase(Locale.ROOT)] && !it.legacy
            } ?: UPBIT
        }
    }
}
