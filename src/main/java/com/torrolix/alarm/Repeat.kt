/*
 * Maps text from pushes or storage, in English or Korean and in any case, to a Repeat. Null or
 * unrecognised text becomes ONCE.
 */
package com.torrolix.alarm

import java.util.Locale

/** 반복 방식 */
enum class Repeat(val label: String) {
    ONCE("1회"), DAILY("매일"), WEEKLY("매주"), MONTHLY("매월");
    companion object {
        fun parse(s: String?): Repeat = when (s?.trim()?.lowercase()) {
            "daily", "매일" -> DAILY
            "weekly", "매주" -> WEEKLY
            "monthly", "매월" -> MONTHLY
            "once", "1회", null -> ONCE
            else -> ONCE
        }
    }
}
