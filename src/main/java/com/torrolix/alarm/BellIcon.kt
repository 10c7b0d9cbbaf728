package com.torrolix.alarm

import android.text.SpannableString
import android.text.Spanned
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * 글자 속 🔔/🔕 이모지를 벨 그림(ic_bell / ic_bell_off)으로 바꿔 그린다.
 * 글자 자체(text.toString())는 그대로 두므로 먼저 이모지를 넣은 뒤 부른다.
 */
object BellIcon {
    fun apply(tv: TextView) = paint(tv, null)

    /** color 로 벨을 물들인다 (정지 버튼: 흰색/강조색). */
    fun apply(tv: TextView, color: Int) = paint(tv, color)

    private fun paint(tv: TextView, color: Int?) {
        val s = tv.text.toString()
        val off = s.contains("🔕")
        val emoji = if (off) "🔕" else "🔔"
        val at = s.indexOf(emoji)
        if (at < 0) return
        val d = ContextCompat.getDrawable(tv.context, if (off) R.drawable.ic_bell_off else R.drawable.ic_bell)
            ?.mutate() ?: return
        color?.let { d.setTint(it) }
        val px = (tv.textSize * 1.2f).toInt()
        d.setBounds(0, 0, px, px)
        tv.text = SpannableString(s).apply {
            setSpan(ImageSpan(d, DynamicDrawableSpan.ALIGN_BOTTOM), at, at + emoji.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}
