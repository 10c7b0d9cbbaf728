package com.torrolix.alarm

/** 시그널 항목. */
data class Signal(
    val id: String,
    val label: String,
    val cat: String,
    val tf: Timeframe?,
    val desc: String,
    val free: Boolean = false,
) {
    // 시간대가 있으면 "시간대 · 라벨", 없으면 라벨만
    val fullLabel: String get() = (tf?.let { "${it.label} · " } ?: "") + label
}
