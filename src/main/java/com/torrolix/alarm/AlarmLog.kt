/*
 * Keeps a history of fired alarms as one JSON array string in private SharedPreferences, newest
 * first and capped at 300 entries. add rewrites the whole array on each call, all parses it back,
 * and clear removes it. showDialog reads all entries and lists them in a scrollable dialog under
 * one header per day.
 */
package com.torrolix.alarm

import android.app.Activity
import android.content.Context
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** 울린 알람 기록 — 최근 300개를 날짜별로 묶어 보여준다 */
object AlarmLog {
    private const val FILE = "inder_alarm_log"
    private const val KEY = "list"
    private const val MAX = 300

    private fun sp(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** 한 건 추가 (최신이 맨 위) */
    fun add(ctx: Context, info: AlarmInfo, display: AlarmDisplay, mode: AlarmMode) {
        // The outer runCatching swallows any failure, so a failed write simply drops this entry.
        runCatching {
            // A missing or unparsable stored value falls back to an empty array, so a corrupt log
            // is replaced instead of blocking new entries.
            val arr = runCatching { JSONArray(sp(ctx).getString(KEY, "[]")) }.getOrDefault(JSONArray())
            val o = JSONObject()
                .put("ts", System.currentTimeMillis())
                .put("signal", info.signal)
                .put("timeframe", info.timeframe)
                .put("ticker", info.ticker)
                .put("price", info.prettyPrice())
                .put("message", info.message)
                .put("display", display.id)
                .put("mode", mode.name)
            // The new entry goes first and at most MAX - 1 older ones are copied after it. With
            // 300 stored, the oldest is dropped and the length stays at 300.
            val out = JSONArray().put(o)
            for (i in 0 until minOf(arr.length(), MAX - 1)) out.put(arr.get(i))
            sp(ctx).edit().putString(KEY, out.toString()).apply()
        }
    }

    /**
     * Returns entries in stored order, newest first. Any parse failure, including an element that
     * is not an object, yields an empty list.
     */
    fun all(ctx: Context): List<JSONObject> = runCatching {
        val arr = JSONArray(sp(ctx).getString(KEY, "[]"))
        (0 until arr.length()).map { arr.getJSONObject(it) }
    }.getOrDefault(emptyList())

    fun clear(ctx: Context) = sp(ctx).edit().remove(KEY).apply()

    /** 기록 보기 팝업 — 날짜별로 묶어서 표시 */
    fun showDialog(act: Activity) {
        val d = act.resources.displayMetrics.density
        val box = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * d).toInt(), (8 * d).toInt(), (20 * d).toInt(), (8 * d).toInt())
        }
        val items = all(act)
        val muted = ContextCompat.getColor(act, R.color.muted)
        val text = ContextCompat.getColor(act, R.color.text)
        val accent = ContextCompat.getColor(act, R.color.accent)

        if (items.isEmpty()) {
            box.addView(TextView(act).apply {
                this.text = "아직 울린 알람이 없어요"
                setTextColor(muted); textSize = 14f
            })
        }

        val dayFmt = SimpleDateFormat("M월 d일 (E)", Locale.KOREA)
        val timeFmt = SimpleDateFormat("HH:mm:ss", Locale.KOREA)
        var lastDay = ""

        for (o in items) {
            // A missing ts reads as 0 through optLong and is formatted as the epoch date.
            val ts = Date(o.optLong("ts"))
            val day = dayFmt.format(ts)
            // lastDay starts empty, so the first entry always gets a header. Because entries are
            // newest first, a new header appears only when the day changes, and alarms on the same
            // day share one header.
            if (day != lastDay) {
                lastDay = day
                box.addView(TextView(act).apply {
                    this.text = day
                    setTextColor(accent); textSize = 14f
                    setTypeface(typeface, android.graphics.Typeface.BOLD)
                    setPadding(0, (12 * d).toInt(), 0, (4 * d).toInt())
                })
            }
            val title = listOf(
                o.optString("signal"), o.optString("timeframe"),
                o.optString("ticker"), o.optString("price"),
            ).filter { it.isNotBlank() }.joinToString(" · ")
            // Any stored display id other than "banner" is shown as "큰 창".
            val disp = if (o.optString("display") == "banner") "배너" else "큰 창"
            box.addView(TextView(act).apply {
                this.text = timeFmt.format(ts) + "  " + title
                setTextColor(text); textSize = 14f
                setPadding(0, (4 * d).toInt(), 0, 0)
            })
            box.addView(TextView(act).apply {
                this.text = listOf(o.optString("message"), disp)
                    .filter { it.isNotBlank() }.joinToString(" · ")
                setTextColor(muted); textSize = 12f
                // Indents the muted detail line by 64 dp, which sets it apart from the time line
                // above it.
                setPadding((2 * 32 * d).toInt(), 0, 0, (4 * d).toInt())
            })
        }

        val builder = MaterialAlertDialogBuilder(act)
            .setTitle("알람 기록 (최근 ${items.size}개)")
            .setView(ScrollView(act).apply { addView(box) })
            .setPositiveButton("닫기", null)
        if (items.isNotEmpty()) {
            // The clear button appears only when entries exist, and it deletes the stored list in
            // one step.
            builder.setNeutralButton("기록 지우기") { _, _ -> clear(act) }
        }
        builder.show()
    }
}
