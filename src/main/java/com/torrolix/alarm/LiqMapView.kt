/*
 * Draws a horizontal stacked-bar chart of liquidation volume per price bucket. setData parses the
 * JSON into the price range, bucket size, leverage list and per-leverage long and short arrays,
 * then calls invalidate. onDraw adds long and short volume across leverages for each bucket and
 * scales every bar so the largest total fills the plot width. Each segment is colored by its
 * leverage tier. A current-price line, price-axis labels and two legends are drawn over the bars,
 * and bucket 0 sits at the bottom.
 */
package com.torrolix.alarm

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import org.json.JSONObject
import java.util.Locale

// 캔버스 청산 히트맵 — 버킷별 롱+숏 청산량을 레버리지 구간별 색으로 가로로 쌓는다
class LiqMapView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    /**
     * Maps each leverage value to an ARGB color; a leverage that is not a key here draws gray.
     */
    companion object {
        val TIER = mapOf(
            5 to 0xFF7B6CF0.toInt(),    // 보라
            10 to 0xFF2A78D6.toInt(),   // 파랑
            25 to 0xFF1BAF7A.toInt(),   // 청록
            50 to 0xFFEDA100.toInt(),   // 주황
            100 to 0xFFE34948.toInt(),  // 적색
        )
    }

    private var price = 0.0
    private var start = 0.0
    private var bucket = 0.0
    private var n = 0
    private var levs: List<Int> = emptyList()
    private var longs: List<DoubleArray> = emptyList()   // 롱 청산량 (레버별 버킷 배열)
    private var shorts: List<DoubleArray> = emptyList()  // 숏 청산량 (레버별 버킷 배열)
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF8A91A0.toInt()
        textSize = 10f * resources.displayMetrics.density
    }

    fun setData(d: JSONObject) {
        // With org.json, optDouble gives NaN for a missing key, so a missing price, start or
        // bucket produces NaN coordinates.
        price = d.optDouble("price"); start = d.optDouble("start"); bucket = d.optDouble("bucket")
        n = d.optInt("n")
        // getJSONArray throws if "levs" is absent, and grid does the same for "long" and "short".
        val lv = d.getJSONArray("levs")
        levs = (0 until lv.length()).map { lv.getInt(it) }
        longs = grid(d, "long"); shorts = grid(d, "short")
        invalidate()
    }

    private fun grid(d: JSONObject, key: String): List<DoubleArray> {
        val a = d.getJSONArray(key)
        return (0 until a.length()).map { k ->
            val row = a.getJSONArray(k)
            // Missing or non-numeric cells become 0.0, so they add nothing to any bar.
            DoubleArray(row.length()) { i -> row.optDouble(i, 0.0) }
        }
    }

    /**
     * For example, start 60000 and bucket 100 give bucket 2 a center of 60250.
     */
    fun bucketPrice(i: Int) = start + (i + 0.5) * bucket   // 버킷 중심가

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // The height ignores the parent's spec and is always 32% of the screen height.
        val h = (resources.displayMetrics.heightPixels * 0.32f).toInt()   // 작게: 화면 약 1/3
        setMeasuredDimension(w, h)
    }

    override fun onDraw(c: Canvas) {
        // Draws nothing until setData has supplied buckets.
        if (n == 0 || longs.isEmpty()) return
        val d = resources.displayMetrics.density
        val padL = 50f * d; val padR = 6f * d; val padT = 16f * d; val padB = 16f * d
        val w = width - padL - padR; val h = height - padT - padB
        val bh = h / n
        // 버킷별 롱+숏 합산 — 최대값이 가로 스케일
        val tot = DoubleArray(n) { i ->
            levs.indices.sumOf { k ->
                (longs[k].getOrElse(i) { 0.0 }) + (shorts[k].getOrElse(i) { 0.0 })
            }
        }
        // Returns when every total is zero, which also keeps the divisions below from dividing by
        // zero.
        val maxV = (tot.maxOrNull() ?: 0.0).takeIf { it > 0 } ?: return
        // 버킷별 막대 — 레버별 색으로 가로 누적
        for (i in 0 until n) {
            var base = 0.0
            // Row i counts up from the bottom, and each bar fills the middle 80% of its row, at
            // least 1px tall.
            val y0 = padT + (n - 1 - i) * bh + bh * 0.1f; val yh = maxOf(1f, bh * 0.8f)
            // Each levs index also indexes longs and shorts, so both lists need at least as many
            // rows as levs.
            for (k in levs.indices) {
                val v = longs[k].getOrElse(i) { 0.0 } + shorts[k].getOrElse(i) { 0.0 }
                if (v <= 0) continue
                // For example, with maxV 1000, base 200, v 300 and width 500, the segment runs
                // from padL+100 to padL+250.
                val x0 = padL + (base / maxV).toFloat() * w
                val x1 = padL + ((base + v) / maxV).toFloat() * w
                p.color = TIER[levs[k]] ?: Color.GRAY
                c.drawRect(x0, y0, x1, y0 + yh, p)
                base += v
            }
        }
        // 현재가 라인 — 롱/숏 분리선
        val py = padT + h - ((price - start) / bucket).toFloat() * bh
        p.color = 0xFFE67A00.toInt(); p.strokeWidth = 1.5f * d
        c.drawLine(padL, py, width - padR, py, p)
        tp.color = 0xFFE67A00.toInt(); tp.textAlign = Paint.Align.RIGHT
        c.drawText("현재가 " + String.format(Locale.US, "%,.0f", price), width - padR - 2f * d, py - 4f * d, tp)
        // 가격 축
        tp.color = 0xFF8A91A0.toInt(); tp.textAlign = Paint.Align.RIGHT
        val steps = 6
        for (k in 0..steps) {
            // For n=50, integer division labels buckets 0, 8, 16, 24, 32, 40 and 49.
            val i = (n - 1) * k / steps
            val y = padT + (n - 1 - i) * bh + bh / 2f + 4f * d
            c.drawText(String.format(Locale.US, "%,.0f", bucketPrice(i)), padL - 4f * d, y, tp)
        }
        tp.textAlign = Paint.Align.LEFT
        tp.color = 0xFF2FD38A.toInt()
        c.drawText("▲ 숏 청산 (현재가 위)", padL + 2f * d, padT - 4f * d, tp)
        tp.color = 0xFFFF4D6D.toInt()
        c.drawText("▼ 롱 청산 (현재가 아래)", padL + 2f * d, height - 2f * d, tp)
    }
}
