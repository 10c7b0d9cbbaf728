/*
 * Shows the mock-trading profit ranking as a modal dialog built from one server response. open()
 * asks DataApi.mockRank for the ranking JSON, then show() builds a vertical box in order: the
 * all-time leader, this month's top list, the user's own row, past winners and a footer note. All
 * rows go through the local helpers title, line and empty, which share the activity and its
 * density. The box is wrapped in a ScrollView and shown with a close button, plus a nickname
 * button when the user has none.
 */
package com.torrolix.alarm

import android.app.Activity
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.json.JSONObject
import java.util.Locale

/**
 * 모의투자 수익 랭킹 — 모달 팝업.
 * 순위·수익은 서버가 보낸 값을 그대로 표시한다.
 */
object MockRank {

    /** +₩1,234,567 / -₩9,876 형식 */
    private fun krw(v: Double): String {
        // The sign is taken apart from the amount so the currency mark sits between them, e.g.
        // -9876.0 gives "-₩9,876" and 0.0 gives "₩0".
        val sign = if (v > 0) "+" else if (v < 0) "-" else ""
        // Locale.US fixes the grouping mark to a comma whatever the device locale is, and %.0f
        // rounds away the decimals.
        return sign + "₩" + String.format(Locale.US, "%,.0f", Math.abs(v))
    }

    fun open(act: Activity) {
        // The reply may arrive after the user has left the screen, so the activity is checked
        // before any toast or dialog is shown.
        DataApi.mockRank { o, err ->
            if (act.isFinishing) return@mockRank
            if (o == null) {
                // Falls back to a fixed message when the server gave no error text.
                Toast.makeText(act, err ?: "랭킹을 불러오지 못했어요", Toast.LENGTH_SHORT).show()
                return@mockRank
            }
            show(act, o)
        }
    }

    private fun show(act: Activity, o: JSONObject) {
        // All paddings below are written in dp and multiplied by this density to get pixels, e.g.
        // 14 dp at density 2.0 is 28 px.
        val dp = act.resources.displayMetrics.density
        val medals = listOf("🥇", "🥈", "🥉")

        fun color(id: Int) = ContextCompat.getColor(act, id)

        fun title(box: LinearLayout, t: String) {
            box.addView(TextView(act).apply {
                text = t; textSize = 13f
                setTextColor(color(R.color.muted))
                setPadding(0, (14 * dp).toInt(), 0, (4 * dp).toInt())
            })
        }
        // big enlarges the all-time leader's row, and mine paints the nickname in the accent color
        // for the user's own row.
        fun line(box: LinearLayout, medal: String, nick: String, pnl: Double,
                 big: Boolean = false, mine: Boolean = false) {
            val row = LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, (6 * dp).toInt(), 0, (6 * dp).toInt())
            }
            row.addView(TextView(act).apply {
                text = medal; textSize = if (big) 24f else 20f
                setPadding(0, 0, (10 * dp).toInt(), 0)
            })
            row.addView(TextView(act).apply {
                text = nick; textSize = if (big) 18f else 16f
                setTextColor(color(if (mine) R.color.accent else R.color.text))
                setTypeface(typeface, Typeface.BOLD); maxLines = 1
                // Zero width with weight 1 lets the nickname take the leftover space, which pushes
                // the amount to the right edge.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
            row.addView(TextView(act).apply {
                text = krw(pnl); textSize = if (big) 17f else 15f
                typeface = Typeface.MONOSPACE
                // Profit, loss and zero each get their own color.
                setTextColor(color(if (pnl > 0) R.color.up else if (pnl < 0) R.color.down else R.color.text))
            })
            box.addView(row)
        }
        fun empty(box: LinearLayout, t: String) {
            box.addView(TextView(act).apply {
                text = t; textSize = 13f
                setTextColor(color(R.color.muted))
                setPadding(0, (4 * dp).toInt(), 0, (4 * dp).toInt())
            })
        }

        val box = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * dp).toInt(), (6 * dp).toInt(), (20 * dp).toInt(), 0)
        }

        // ── 👑 레전드 — 지금까지 누적 확정 수익 1위 ──
        title(box, "👑 레전드 · 지금까지 누적 확정 수익 1위")
        val at = o.optJSONObject("alltime")
        if (at != null) {
            line(box, "👑", at.optString("nick"), at.optDouble("pnl"), big = true)
        } else {
            empty(box, "아직 수익을 확정한 사람이 없어요")
        }

        // ── 📅 이번 달 랭킹 ──
        val monthLabel = o.optString("month_label")
        title(box, "📅 $monthLabel 랭킹 · 이번 달 확정 수익 (참가 ${o.optInt("players")}명)")
        // A missing array is handled the same as an empty one.
        val top = o.optJSONArray("month_top")?.objects() ?: emptyList()
        if (top.isEmpty()) {
            empty(box, "$monthLabel 수익을 확정한 사람이 아직 없어요. 첫 1등이 되어 보세요!")
        } else {
            // The first three places get medals and later places show their number, e.g. index 3
            // shows "4".
            top.forEachIndexed { i, w ->
                line(box, medals.getOrElse(i) { "${i + 1}" },
                    w.optString("nick"), w.optDouble("pnl"))
            }
        }

        // ── 내 순위 ──
        val v = View(act).apply {
            // The divider is at least 1 px tall, so a density below 1 still draws it.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, maxOf(1, dp.toInt())
            ).apply { topMargin = (8 * dp).toInt() }
            setBackgroundColor(color(R.color.muted)); alpha = 0.3f
        }
        box.addView(v)
        // An empty object stands in when "me" is missing, so the lookups below fall back to their
        // defaults.
        val me = o.optJSONObject("me") ?: JSONObject()
        // org.json's optString returns the text "null" for a JSON null, so that text counts as no
        // nickname too.
        val myNick = me.optString("nick").let { if (it.isBlank() || it == "null") "나 (닉네임 없음)" else it }
        // isNull is true both for a missing key and for a JSON null, and either means the user has
        // no rank this month.
        val myRank: Int? = if (me.isNull("rank")) null else me.optInt("rank")
        line(box, if (myRank != null) "${myRank}등" else "—", myNick, me.optDouble("pnl"), mine = true)
        if (myRank == null) empty(box, "이번 달 매도로 수익(또는 손실)을 확정하면 순위가 생겨요")

        // ── 🎖 지난 기간 수상자 ──
        val prev = o.optJSONArray("prev_top")?.objects() ?: emptyList()
        if (prev.isNotEmpty()) {
            title(box, "🎖 ${o.optString("prev_label")} 수상자")
            prev.forEach { w ->
                val m = medals.getOrElse(w.optInt("rank") - 1) { "" }
                line(box, m, w.optString("nick"), w.optDouble("pnl"))
            }
        }

        // ── 안내 ──
        box.addView(TextView(act).apply {
            text = "확정 수익 = 매도로 확정된 손익 합계 (아직 안 판 종목은 빼요) · 매달 1일 0시(한국 시간)에 새로 시작 · 1분마다 갱신 · 초기화하면 내 기록도 처음부터"
            textSize = 11f; setTextColor(color(R.color.muted))
            setPadding(0, (12 * dp).toInt(), 0, 0)
        })

        val builder = MaterialAlertDialogBuilder(act)
            .setTitle("🏆 모의투자 랭킹")
            .setView(ScrollView(act).apply { addView(box) })
            .setPositiveButton("닫기", null)

        // 닉 미설정 → 설정 유도
        val myNickRaw = me.optString("nick")
        // The isNull check is needed because a JSON null nickname reads as the non-blank text
        // "null".
        if (myNickRaw.isBlank() || me.isNull("nick")) {
            builder.setNeutralButton("닉네임 정하기") { _, _ -> Nick.open(act) }
        }
        builder.show()
    }
}
