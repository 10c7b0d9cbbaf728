/*
 * Holds one alarm rule, converts it to and from JSON, computes its next firing time and builds a
 * short Korean schedule label. Only ONCE fires at firstAt itself. The other repeats keep its hour
 * and minute and project them forward from now, falling back to its weekday or day of month.
 * fromJson requires id, title and firstAt. Unknown enum names or missing optional keys fall back
 * to defaults.
 */
package com.torrolix.alarm

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** 알람 하나(= 반복 규칙). */
data class Reminder(
    val id: String = UUID.randomUUID().toString(),
    var title: String,
    var firstAt: Long,                                              // 최초 일시(시간대 판단용)
    var repeat: Repeat = Repeat.ONCE,
    var weekdays: Set<Int> = emptySet(),                            // WEEKLY: Calendar.DAY_OF_WEEK 값
    var mode: AlarmMode = AlarmMode.FOLLOW_PHONE,
    var enabled: Boolean = true,
    var display: AlarmDisplay = AlarmDisplay.FULL,
) {
    /**
     * repeat and mode are stored by enum name and read back with valueOf, so renaming a constant
     * loses saved values. display is stored as its id, and fromJson recognises only "banner".
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("title", title); put("firstAt", firstAt)
        put("repeat", repeat.name); put("weekdays", JSONArray(weekdays.toList()))
        put("mode", mode.name); put("enabled", enabled); put("display", display.id)
    }

    /** now 이후 다음 발화 시각. null이면 예약 만료(단발 경과) */
    fun nextTrigger(now: Long = System.currentTimeMillis()): Long? {
        val base = Calendar.getInstance().apply { timeInMillis = firstAt }
        val h = base.get(Calendar.HOUR_OF_DAY); val m = base.get(Calendar.MINUTE)
        // Returns now's date at the alarm's hour and minute with seconds cleared, shifted by delta
        // units of field.
        fun at(field: Int, delta: Int): Long = Calendar.getInstance().apply {
            timeInMillis = now; set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0); add(field, delta)
        }.timeInMillis

        return when (repeat) {
            Repeat.ONCE -> firstAt.takeIf { it > now }
            // Today's time must be strictly after now. For example, with an alarm at 07:30 and now
            // at 08:00, it returns 07:30 tomorrow.
            Repeat.DAILY -> { val t = at(Calendar.DAY_OF_MONTH, 0); if (t > now) t else at(Calendar.DAY_OF_MONTH, 1) }
            Repeat.WEEKLY -> {
                // An empty weekdays set means the weekday of firstAt.
                val days = weekdays.ifEmpty { setOf(base.get(Calendar.DAY_OF_WEEK)) }
                val cal = Calendar.getInstance().apply {
                    timeInMillis = now; set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m)
                    set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                }
                // Eight checks cover today and the next seven days, so today's weekday is reached
                // again a week later once today's time has passed. If days holds nothing in 1 to
                // 7, the time eight days ahead is returned.
                repeat(8) {
                    if (cal.get(Calendar.DAY_OF_WEEK) in days && cal.timeInMillis > now)
                        return cal.timeInMillis
                    cal.add(Calendar.DAY_OF_MONTH, 1)
                }
                cal.timeInMillis
            }
            Repeat.MONTHLY -> {
                val dom = base.get(Calendar.DAY_OF_MONTH)
                // Clamps the day to the month's last day. For example, a day of month of 31 in
                // April gives April 30.
                fun atDay(cal: Calendar) = Calendar.getInstance().apply {
                    timeInMillis = cal.timeInMillis
                    set(Calendar.DAY_OF_MONTH, minOf(dom, getActualMaximum(Calendar.DAY_OF_MONTH)))
                }.timeInMillis
                val thisMonth = Calendar.getInstance().apply {
                    timeInMillis = now; set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m)
                    set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                }
                val t = atDay(thisMonth)
                // Steps to next month from day 1 so the month add cannot overflow. For example,
                // January 31 becomes February 1, and atDay then picks February's last day.
                if (t > now) t else atDay(Calendar.getInstance().apply {
                    timeInMillis = thisMonth.timeInMillis; set(Calendar.DAY_OF_MONTH, 1)
                    add(Calendar.MONTH, 1)
                })
            }
        }
    }

    fun scheduleText(): String {
        val dt = SimpleDateFormat("M/d HH:mm", Locale.KOREA)
        val tm = SimpleDateFormat("HH:mm", Locale.KOREA)
        return when (repeat) {
            Repeat.ONCE -> dt.format(firstAt)
            Repeat.DAILY -> "매일 ${tm.format(firstAt)}"
            Repeat.WEEKLY -> {
                // Index 0 is blank so that Calendar.DAY_OF_WEEK values 1 (Sunday) through 7 index
                // directly. Sorting therefore lists Sunday first.
                val names = listOf("", "일", "월", "화", "수", "목", "금", "토")
                "매주 ${weekdays.sorted().joinToString("") { names[it] }} ${tm.format(firstAt)}"
            }
            Repeat.MONTHLY -> {
                val day = Calendar.getInstance().apply { timeInMillis = firstAt }
                    .get(Calendar.DAY_OF_MONTH)
                "매월 ${day}일 ${tm.format(firstAt)}"
            }
        }
    }

    companion object {
        fun fromJson(o: JSONObject): Reminder = Reminder(
            id = o.getString("id"),
            title = o.getString("title"),
            firstAt = o.getLong("firstAt"),
            repeat = runCatching { Repeat.valueOf(o.getString("repeat")) }.getOrDefault(Repeat.ONCE),
            weekdays = buildSet { o.optJSONArray("weekdays")?.let { a -> for (i in 0 until a.length()) add(a.getInt(i)) } },
            mode = runCatching { AlarmMode.valueOf(o.getString("mode")) }.getOrDefault(AlarmMode.FOLLOW_PHONE),
            enabled = o.optBoolean("enabled", true),
            // "banner" 외의 값은 전체화면으로 처리
            display = if (o.optString("display") == "banner") AlarmDisplay.BANNER else AlarmDisplay.FULL,
        )
    }
}
