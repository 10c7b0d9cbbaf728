package com.torrolix.alarm

/** 타임프레임 — 이 앱이 받는 5분/15분/1시간/4시간/1일. 라벨 정규화 + 1분 등 미지원 코드 걸러냄. */
enum class Timeframe(val label: String, val tvCodes: Set<String>) {
    /**
     * "D" and "1440" both map to one day; lowercase input is accepted via uppercase.
     */
    D1("1일", setOf("1D", "D", "1440")),
    H4("4시간", setOf("240", "4H")),
    H1("1시간", setOf("60", "1H")),
    M15("15분", setOf("15", "15M")),
    M5("5분", setOf("5", "5M"));

    companion object {
        /** TradingView interval 코드 → Timeframe. 1분(1)·주봉(W) 등 미지원이면 null(=무시). */
        fun fromTv(code: String?): Timeframe? {
            if (code == null) return null
            val c = code.trim().uppercase()
            // First match in declaration order; code sets do not overlap, so order does not change
            // the result.
            return entries.firstOrNull { tf -> tf.tvCodes.any { it.uppercase() == c } }
        }
    }
}
