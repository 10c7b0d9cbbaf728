/*
 * Builds one news line with an elapsed-time prefix and its link from a payload map, shows a line
 * on an optional label and opens its link; bind reads AlarmInfo fields rather than calling from.
 */
package com.torrolix.alarm

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView

/**
 * 🗞 뉴스 한 줄 — 표시용 문자열 만들기(from), 라벨 바인딩(bind), 링크 열기(open).
 */
object NewsLine {
    /** data → (표시용 뉴스 줄, 링크 URL). 뉴스가 없으면 둘 다 빈 문자열. */
    fun from(data: Map<String, String>): Pair<String, String> {
        val n = data["news"]?.trim().orEmpty()
        if (n.isEmpty()) return "" to ""
        // A missing or unparsable news_ts becomes 0, which ago treats as unknown, so there is no
        // prefix.
        val ago = ago(data["news_ts"]?.toLongOrNull() ?: 0L)
        return "📰 $ago$n" to data["news_url"]?.trim().orEmpty()
    }

    /** 발송 시각(유닉스초) → 경과 표시. 모르면 빈 문자열(접두 없이 본문만). */
    private fun ago(ts: Long): String {
        if (ts <= 0L) return ""
        // Future timestamps clamp to 0 minutes; under an hour shows at least 1, and 90 minutes
        // gives "1시간 전".
        val mins = ((System.currentTimeMillis() / 1000 - ts) / 60).coerceAtLeast(0)
        return when {
            mins < 60 -> "${maxOf(mins, 1L)}분 전 · "
            mins < 60 * 24 -> "${mins / 60}시간 전 · "
            else -> "${mins / (60 * 24)}일 전 · "
        }
    }

    fun bind(tv: TextView?, info: AlarmInfo, onOpen: () -> Unit) {
        if (tv == null) return
        if (info.news.isBlank()) {
            tv.visibility = View.GONE
            return
        }
        tv.visibility = View.VISIBLE
        tv.text = if (info.newsUrl.isNotBlank()) "${info.news}  ›" else info.news
        // A blank URL clears any earlier listener, so a reused label no longer opens an old link.
        tv.setOnClickListener(if (info.newsUrl.isBlank()) null else {
            View.OnClickListener {
                onOpen()
                open(tv.context, info.newsUrl)
            }
        })
    }

    fun open(ctx: Context, url: String) {
        // runCatching swallows any failure, such as no app able to handle the URL.
        runCatching {
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

}
