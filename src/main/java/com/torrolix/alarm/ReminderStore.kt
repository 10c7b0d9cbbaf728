/*
 * Keeps reminders as one JSON array string in private SharedPreferences and mirrors each into
 * AlarmManager so it fires through ReminderReceiver. Writes go through saveAll, which replaces the
 * whole list and broadcasts ACTION_CHANGED to this package only. After saving, upsert schedules
 * the reminder, while remove cancels its alarm first and then saves. fromPush turns a string map
 * into a Reminder and stores it through upsert.
 */
package com.torrolix.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

/** 리마인더 저장소 — SharedPreferences(JSON) + AlarmManager 예약. 디바이스 로컬만 사용(서버 안 씀). */
object ReminderStore {
    private const val FILE = "inder_reminders"
    private const val KEY = "list"
    private const val TAG = "InderReminder"
    const val ACTION_CHANGED = "com.torrolix.alarm.REMINDERS_CHANGED"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun all(ctx: Context): List<Reminder> {
        val raw = prefs(ctx).getString(KEY, "[]") ?: "[]"
        // A stored string that does not parse gives an empty list instead of an exception.
        val arr = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
        // Entries that fail Reminder.fromJson are dropped one by one. The rest are ordered by next
        // trigger, with those that have none placed last.
        return (0 until arr.length()).mapNotNull { runCatching { Reminder.fromJson(arr.getJSONObject(it)) }.getOrNull() }
            .sortedBy { it.nextTrigger() ?: Long.MAX_VALUE }
    }

    fun get(ctx: Context, id: String): Reminder? = all(ctx).firstOrNull { it.id == id }

    private fun saveAll(ctx: Context, list: List<Reminder>) {
        val arr = JSONArray()
        list.forEach { arr.put(it.toJson()) }
        prefs(ctx).edit().putString(KEY, arr.toString()).apply()
        ctx.sendBroadcast(Intent(ACTION_CHANGED).setPackage(ctx.packageName))
    }

    fun upsert(ctx: Context, r: Reminder) {
        // Dropping the same id first means re-saving an id never duplicates it. The new version
        // goes to the end of the list.
        val list = all(ctx).filterNot { it.id == r.id } + r
        saveAll(ctx, list)
        schedule(ctx, r)
    }

    fun remove(ctx: Context, id: String) {
        // Cancelling needs only the id, so it works even when the id is no longer stored.
        cancel(ctx, id)
        saveAll(ctx, all(ctx).filterNot { it.id == id })
    }

    fun setEnabled(ctx: Context, id: String, on: Boolean) {
        // Unknown ids are ignored. Turning a reminder off still goes through upsert, whose
        // schedule call then cancels the alarm.
        val r = get(ctx, id) ?: return
        r.enabled = on
        upsert(ctx, r)
    }

    /** 전체 재예약. */
    fun rescheduleAll(ctx: Context) = all(ctx).forEach { schedule(ctx, it) }

    /** 정확 알람 허용 여부(Android 12 미만은 항상 true). */
    fun canScheduleExact(ctx: Context): Boolean {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
    }

    private fun pending(ctx: Context, id: String): PendingIntent {
        val intent = Intent(ctx, ReminderReceiver::class.java)
            .setAction("com.torrolix.alarm.REMINDER_FIRE")
            .putExtra("id", id)
        // The request code comes from the id, so scheduling the same id again reaches the same
        // PendingIntent, and FLAG_UPDATE_CURRENT replaces the earlier alarm.
        return PendingIntent.getBroadcast(
            ctx, id.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    fun schedule(ctx: Context, r: Reminder) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = pending(ctx, r.id)
        val t = if (r.enabled) r.nextTrigger() else null
        // Disabled reminders, or those with no next trigger, have any pending alarm cancelled.
        if (t == null) { am.cancel(pi); return }
        try {
            val showIntent = PendingIntent.getActivity(
                ctx, 0, Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The show intent opens MainActivity when the user taps the system alarm-clock
            // indicator.
            am.setAlarmClock(AlarmManager.AlarmClockInfo(t, showIntent), pi)
            Log.d(TAG, "scheduled '${r.title}' at ${SimpleDateFormat("MM/dd HH:mm", Locale.KOREA).format(t)}")
        } catch (e: SecurityException) {
            Log.w(TAG, "정확한 알람 권한 없음 — 근사 알람으로 등록: ${e.message}")
            // This fallback fires at about time t, even in idle mode, but the system may delay it.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi)
        }
    }

    fun cancel(ctx: Context, id: String) {
        (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pending(ctx, id))
    }

    // ── 푸시로 추가/갱신 ──────────────────────────────────────────────────
    /** 푸시 data 맵 → Reminder. 반환: 만들어진 리마인더(실패 시 null). */
    fun fromPush(ctx: Context, data: Map<String, String>): Reminder? {
        // A missing or blank title returns null before anything is saved. The same happens when
        // "at" is missing or unreadable.
        val title = (data["title"] ?: return null).trim().ifBlank { return null }
        val atParsed = parseAt(data["at"]) ?: return null   // 절대시각은 필수
        // Parts that are not numbers are dropped, so "1, 3,x" becomes {1, 3}. A missing key gives
        // an empty set.
        val weekdays = data["weekdays"]?.split(",")?.mapNotNull { it.trim().toIntOrNull() }?.toSet() ?: emptySet()
        // Only the text before ':' picks the mode, so "vibrate:banner" gives VIBRATE. Unknown or
        // missing values give FOLLOW_PHONE.
        val mode = when (data["mode"]?.trim()?.lowercase()?.substringBefore(':')) {
            "silent", "무음" -> AlarmMode.SILENT
            "vibrate", "진동" -> AlarmMode.VIBRATE
            "force", "무조건", "무조건 알림" -> AlarmMode.FORCE
            else -> AlarmMode.FOLLOW_PHONE
        }
        // Without an id, each push gets a random UUID and becomes a new reminder. A repeated id
        // updates the existing one.
        val id = data["id"]?.trim()?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
        val r = Reminder(
            id = id, title = title, firstAt = atParsed,
            repeat = Repeat.parse(data["repeat"]),
            weekdays = weekdays,
            // "mode":"...:banner" / "display":"banner" → 배너, 그 외 FULL
            mode = mode,
            display = when {
                data["display"] == "banner" -> AlarmDisplay.BANNER
                data["mode"]?.endsWith(":banner") == true -> AlarmDisplay.BANNER
                else -> AlarmDisplay.FULL
            },
        )
        upsert(ctx, r)
        return r
    }

    /** "2026-06-01 08:00"/ISO/epoch(s/ms) → epochMs */
    private fun parseAt(s: String?): Long? {
        if (s == null) return null
        val v = s.trim()
        // Values below 10_000_000_000 are treated as seconds, so 1700000000 becomes 1700000000000
        // ms. Larger values are already milliseconds.
        v.toLongOrNull()?.let { n -> return if (n < 10_000_000_000L) n * 1000 else n } // epoch s or ms
        for (fmt in listOf("yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss")) {
            // Formats are tried in order, and the first that parses wins. Times are read in the
            // device's default time zone. Because parse may stop before the end of the text, input
            // with seconds already matches the first pattern, and its seconds are ignored.
            runCatching { return SimpleDateFormat(fmt, Locale.KOREA).parse(v)?.time }
        }
        return null
    }
}
