package com.torrolix.alarm

/** 알람 표시 방식 — id 는 Prefs/Reminder/AlarmLog 에 저장되는 값. */
enum class AlarmDisplay(val id: String) {
    FULL("full"),       // 큰 창(전체화면)
    BANNER("banner"),   // 배너
}
