/*
 * Draws a rounded bar whose left part, in the up colour, covers longPct percent of the width and
 * whose remainder shows the down colour. Both percentages are written in white at either end.
 * Assigning longPct triggers a redraw.
 */
package com.torrolix.alarm

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

/** Long/Short 비율 바 — 롱 구역과 숏 구역의 크기가 그대로 비율을 의미합니다. */
class RatioBarView(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    var longPct = 50.0
        set(v) { field = v; invalidate() }

    private val pLong = Paint().apply { color = ContextCompat.getColor(ctx, R.color.up) }
    private val pShort = Paint().apply { color = ContextCompat.getColor(ctx, R.color.down) }
    private val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 30f; isFakeBoldText = true }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // This is the boundary in pixels. For example, a width of 400 and a longPct of 62.5 give
        // 250. Values outside 0 to 100 are clamped to the bar's edges.
        val split = (w * (longPct / 100.0)).toFloat().coerceIn(0f, w)
        c.drawRoundRect(0f, 0f, w, h, 12f, 12f, pShort) // 바 전체(숏 색)
        c.drawRoundRect(0f, 0f, split, h, 12f, 12f, pLong) // 롱 구역
        // Squares off the long part's right corners. It is skipped when the part is 24 pixels or
        // narrower, so the patch never covers the left rounded corners.
        if (split > 24f) c.drawRect(split - 12f, 0f, split, h, pLong) // 롱 구역 오른쪽 모를 직각으로
        val y = h / 2 + txt.textSize / 3
        c.drawText("롱 ${"%.1f".format(longPct)}%", 12f, y, txt)
        val s = "숏 ${"%.1f".format(100 - longPct)}%"
        c.drawText(s, w - txt.measureText(s) - 12f, y, txt)
    }
}
