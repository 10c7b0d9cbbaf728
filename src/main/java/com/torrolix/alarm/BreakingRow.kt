/*
 * Builds one list row for a breaking-news JSON item: time, category-tagged title, an optional
 * description, an optional English original, a source line and an article link. A tap expands or
 * collapses the row. The expanded state is not kept on the view but in the caller's open set,
 * keyed by the item's id. Rows rebuilt with the same set therefore come back in the same state.
 */
package com.torrolix.alarm

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * 속보 피드 한 건을 아코디언 카드 한 줄로 그리는 팩토리.
 * 접힘: 시각 + 제목. 펼침: 한글 상세(desc) + 영문 원문(title_en) + 출처/자동 번역 + 기사 열기.
 * 펼침 상태는 화면에서 넘겨받은 [open] 집합이 보관한다.
 * 카테고리(cat)에 따라 국기/코인 태그를 붙인다.
 */
object BreakingRow {
    /**
     * One formatter is shared by every row and shows only hour and minute, so items from different
     * days look alike.
     */
    private val tf = SimpleDateFormat("HH:mm", Locale.KOREA)

    fun make(act: Activity, parent: LinearLayout, x: JSONObject, open: MutableSet<String>): View {
            val row = LayoutInflater.from(act).inflate(R.layout.item_brk_row, parent, false)
            // A missing id becomes an empty string, so all such items share one key in open and
            // toggle together.
            val id = x.optString("id")
            val title = row.findViewById<TextView>(R.id.tvTitle)
            val more = row.findViewById<View>(R.id.brkMore)
            val tag = when (x.optString("cat")) { "kr" -> "🇰🇷 "; "us" -> "🇺🇸 "; "coin" -> "🪙 "; else -> "" }
            // ts is read as epoch seconds and scaled to milliseconds, e.g. 1700000000 becomes
            // 1700000000000 ms. A missing ts gives 0, the epoch instant in the device time zone.
            row.findViewById<TextView>(R.id.tvTime).text = tf.format(Date(x.optLong("ts") * 1000))
            title.text = tag + x.optString("title")
            val desc = x.optString("desc")
            row.findViewById<TextView>(R.id.tvDesc).apply { text = desc; visibility = if (desc.isEmpty()) View.GONE else View.VISIBLE }
            val en = x.optString("title_en")
            // tvEn is only ever switched to visible here; with no English title it keeps whatever
            // visibility the layout inflates with.
            if (en.isNotEmpty()) row.findViewById<TextView>(R.id.tvEn).apply { visibility = View.VISIBLE; text = "원문: $en" }
            row.findViewById<TextView>(R.id.tvSrc).text = x.optString("src") + (if (en.isNotEmpty()) " · 자동 번역" else "")
            val url = x.optString("url")
            row.findViewById<TextView>(R.id.tvOpen).apply {
                // The prefix test admits both http and https links; anything else hides the
                // button.
                visibility = if (url.startsWith("http")) View.VISIBLE else View.GONE
                // runCatching drops any failure to start the viewer, so a tap with no handler
                // simply does nothing.
                setOnClickListener { runCatching { act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
            }
            // paint reads open on every call, so it always reflects the current contents of the
            // shared set, not a captured flag.
            fun paint() {
                val isOpen = id in open
                more.visibility = if (isOpen) View.VISIBLE else View.GONE
                title.maxLines = if (isOpen) Int.MAX_VALUE else 1
                title.setTypeface(null, if (isOpen) Typeface.BOLD else Typeface.NORMAL)
            }
            paint()
            // The tap mutates the caller's set before repainting, and only this row is repainted.
            row.setOnClickListener { if (id in open) open.remove(id) else open.add(id); paint() }
        return row
    }
}
