/*
 * Lists the ways an incoming signal can alert, and display joins each mode's emoji and label.
 */
package com.torrolix.alarm

/** 도착한 시그널을 어떻게 울릴지 */
enum class AlarmMode(val label: String, val emoji: String) {
    SILENT("무음", "❌"),
    VIBRATE("진동", "📳"),
    FOLLOW_PHONE("폰과 동일", "📱"),
    FORCE("무조건 알림", "🔥");

    val display get() = "$emoji $label"
}
