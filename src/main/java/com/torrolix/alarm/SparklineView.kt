/*
 * Draws values as a line scaled to fit the view inside a 4-pixel pad, with a filled area beneath
 * it and a thin base line at the first value's height. Assigning values invalidates the view, so
 * onDraw reruns with the new list.
 */
package com.torrolix.alarm

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

/** 스파크라인 — 라이브러리 없이 영역 패스로 그림(테마 accent 사용). */
class SparklineView @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null,
) : View(ctx, attrs) {

    var values: List<Double> = emptyList()
        set(v) { field = v; invalidate() }

    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
        color = ContextCompat.getColor(ctx, R.color.accent)
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = 0x33E67A00 // low alpha
    }
    private val base = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1f
        color = ContextCompat.getColor(ctx, R.color.muted)
    }

    override fun onDraw(c: Canvas) {
        // Fewer than two points draws nothing, which also keeps x() from dividing by zero.
        if (values.size < 2) return
        val w = width.toFloat(); val h = height.toFloat()
        val pad = 4f
        val min = values.min(); val max = values.max()
        // A flat series uses span 1, placing every point on the bottom pad line.
        val span = (max - min).takeIf { it > 0 } ?: 1.0
        // Example: width 108 with 3 values gives x = 4, 54, 104.
        fun x(i: Int) = (w - pad * 2) * i / (values.size - 1) + pad
        // Inverted because canvas y grows downward: min maps to h - pad and max to pad.
        fun y(v: Double) = h - pad - ((v - min) / span * (h - pad * 2)).toFloat()

        val path = Path(); val area = Path()
        values.forEachIndexed { i, v ->
            if (i == 0) path.moveTo(x(i), y(v)) else path.lineTo(x(i), y(v))
        }
        // The area copies the line, then closes down to the view's bottom edge under the last and
        // first points.
        area.addPath(path); area.lineTo(x(values.size - 1), h); area.lineTo(x(0), h); area.close()

        // Drawn in order base, fill, line, so the stroke sits on top.
        c.drawLine(0f, y(values.first()), w, y(values.first()), base)
        c.drawPath(area, fill)
        c.drawPath(path, line)
    }
}
