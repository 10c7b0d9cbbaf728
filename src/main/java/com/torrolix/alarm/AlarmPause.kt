/*
 * Keeps a temporary alarm pause in shared preferences as a kind plus an end time in epoch millis,
 * where 0 means no end time. kind() is the single read path: it maps an unreadable stored name to
 * NONE and resets an expired pause when it is read. set() and clear() always write both keys
 * together. The dialog chain showDialog, then pickKind, then pickTime asks for the kind and then
 * the duration, stores them with set(), and then calls onChange and shows a toast built by
 * label().
 */
package com.torrolix.alarm

import android.app.Activity
import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Temporary pause for INDER's alarms. Two kinds:
 *  - [Kind.ALL]: alarms neither sound nor show.
 *  - [Kind.SOUND]: only sound/vibration stops; the banner still shows quietly.
 *
 * Past the stored "until" time (epoch millis) this self-clears the next time
 * anything reads [kind] — no background watcher/timer needed.
 */
object AlarmPause {

    enum class Kind { NONE, ALL, SOUND }

    private fun sp(ctx: Context) =
        ctx.getSharedPreferences("inder_prefs", Context.MODE_PRIVATE)

    /** Current pause, or [Kind.NONE] if nothing is paused (or it already expired — clears itself lazily). */
    fun kind(ctx: Context): Kind {
        // runCatching turns a missing or unknown stored name into NONE, because valueOf throws on
        // a name that is not in the enum.
        val k = runCatching { Kind.valueOf(sp(ctx).getString("pause_kind", Kind.NONE.name)!!) }
            .getOrDefault(Kind.NONE)
        if (k == Kind.NONE) return Kind.NONE
        val until = sp(ctx).getLong("pause_until", 0L)
        // An end time of 0 never expires here; with an end time of 1000 and a current time of
        // 1000, the pause is cleared because the check uses >=.
        if (until > 0L && System.currentTimeMillis() >= until) {
            clear(ctx)
            return Kind.NONE
        }
        return k
    }

    /**
     * Returns the raw stored end time with no expiry check, which is why label() calls kind()
     * before it.
     */
    fun until(ctx: Context): Long = sp(ctx).getLong("pause_until", 0L)
    /**
     * apply() updates the in-memory preferences at once, so a kind() call right after this already
     * sees the new pause.
     */
    fun set(ctx: Context, k: Kind, until: Long) {
        sp(ctx).edit()
            .putString("pause_kind", k.name)
            .putLong("pause_until", until)
            .apply()
    }
    fun clear(ctx: Context) {
        sp(ctx).edit()
            .putString("pause_kind", Kind.NONE.name)
            .putLong("pause_until", 0L)
            .apply()
    }

    /** Short banner label, e.g. "모두 정지 · 18:30까지" or "소리·진동 정지 · 다시 시작할 때까지". */
    fun label(ctx: Context): String {
        val k = kind(ctx)
        if (k == Kind.NONE) return ""
        val tag = if (k == Kind.ALL) "모두 정지" else "소리·진동 정지"
        val u = until(ctx)
        // An end time of 0 or less means the pause lasts until it is resumed by hand.
        if (u <= 0L) return "$tag · 다시 시작할 때까지"
        // An end time on the same calendar day shows only the time; otherwise the month and day
        // come before it.
        val whenLabel = if (sameDay(u)) {
            SimpleDateFormat("HH:mm", Locale.KOREA).format(Date(u)) + "까지"
        } else {
            SimpleDateFormat("M/d HH:mm", Locale.KOREA).format(Date(u)) + "까지"
        }
        return "$tag · $whenLabel"
    }

    private fun sameDay(ms: Long): Boolean {
        val a = Calendar.getInstance()
        val b = Calendar.getInstance().apply { timeInMillis = ms }
        // Compares the year and the day of year in the default time zone.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
            a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
    }

    /** The "내일 아침 9시까지" target: the next 09:00 (today if it's still before 9). */
    private fun nextNineAm(): Long {
        val c = Calendar.getInstance()
        // At 08:59 the target stays today; at 09:00 or later it moves to the next day.
        if (c.get(Calendar.HOUR_OF_DAY) >= 9) c.add(Calendar.DAY_OF_YEAR, 1)
        c.set(Calendar.HOUR_OF_DAY, 9); c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    fun showDialog(act: Activity, onChange: () -> Unit) {
        // While a pause is active, the user can resume or change the kind; changing goes to
        // pickKind without clearing, so the old pause stays until a new one is set.
        if (kind(act) != Kind.NONE) {
            MaterialAlertDialogBuilder(act)
                .setTitle("🔕 알람 일시 정지 중")
                .setMessage("${label(act)}\n\n다시 시작하면 원래 설정대로 알람이 울려요.")
                .setPositiveButton("🔔 다시 시작") { _, _ ->
                    clear(act)
                    onChange()
                    toast(act, "알람을 다시 시작했어요")
                }
                .setNeutralButton("정지 방식 바꾸기") { _, _ -> pickKind(act, onChange) }
                .setNegativeButton("닫기", null)
                .show()
        } else {
            pickKind(act, onChange)
        }
    }

    private fun pickKind(act: Activity, onChange: () -> Unit) {
        val kinds = arrayOf(
            "🔕 모두 정지  (알람이 울리지도 뜨지도 않아요)",
            "🔇 소리·진동만 정지  (배너는 조용히 떠요)",
        )
        MaterialAlertDialogBuilder(act)
            .setTitle("알람 일시 정지")
            .setItems(kinds) { _, which ->
                val k = if (which == 0) Kind.ALL else Kind.SOUND
                pickTime(act, k, onChange)
            }
            .setNegativeButton("취소", null)
            .show()
    }

    private fun pickTime(act: Activity, k: Kind, onChange: () -> Unit) {
        val now = System.currentTimeMillis()
        val opts = listOf(
            "1시간" to now + 3600_000L,
            "3시간" to now + 3 * 3600_000L,
            "내일 아침 9시까지" to nextNineAm(),
            "직접 다시 시작할 때까지" to 0L,
        )
        MaterialAlertDialogBuilder(act)
            .setTitle("얼마 동안 정지할까요?")
            .setItems(opts.map { it.first }.toTypedArray()) { _, which ->
                set(act, k, opts[which].second)
                onChange()
                // label() is read after set(), so the toast shows the pause that was just chosen.
                toast(act, "🔕 ${label(act)}")
            }
            .setNegativeButton("취소", null)
            .show()
    }

    private fun toast(ctx: Context, s: String) =
        android.widget.Toast.makeText(ctx, s, android.widget.Toast.LENGTH_SHORT).show()
}
