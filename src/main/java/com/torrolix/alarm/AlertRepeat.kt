package com.torrolix.alarm

/** 서버 알람 반복 — "once"(한번만) / "every"(매번). */
enum class AlertRepeat(val id: String, val label: String) {
    ONCE("once", "한번만"),
    EVERY("every", "매번");

    companion object {
        /** 모르는 값·빈 값은 ONCE. */
        fun byId(id: String?) = entries.find { it.id == id } ?: ONCE
    }
}
