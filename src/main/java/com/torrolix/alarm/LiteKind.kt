/*
 * Groups the signal codes into four lite alarm kinds, each with its own preference key, labels and
 * default display style (banner or full page).
 */
package com.torrolix.alarm

/** 라이트 알람 항목 — 신호 코드 묶음별 설정 키·표시 문구·기본 알람창 (라이트 요금제 전용) */
enum class LiteKind(val key: String, val label: String, val note: String,
                    val codes: Set<String>, val defaultBanner: Boolean) {
    TREND("lite:trend", "장기 추세전환",
        "하이킨아시 1일 마감 · 장기 상승/하락 추세전환",
        setOf("BUY_ALERT", "SELL_ALERT"), false),
    CLOSE("lite:close", "일봉 추세 마감",
        "매일 마감 · 상승/하락추세 마감은 하나로 묶어서, 양봉·음봉 전환은 코인별로",
        setOf("12", "22", "LITE_SUMMARY"), true),
    LV2("lite:lv2", "괴리율 1일",
        "장중 즉시 · 1일 상승/하락 괴리율",
        setOf("lv2_u_D", "lv2_d_D"), false),
    VOL("lite:vol", "거래량 1일",
        "장중 즉시 · 1일 상승/하락 거래량",
        setOf("A_1_D", "A_2_D"), false);

    companion object {
        /**
         * The code sets do not overlap, so at most one entry matches; an unknown code returns
         * null.
         */
        fun of(code: String) = entries.firstOrNull { code in it.codes }
    }
}
