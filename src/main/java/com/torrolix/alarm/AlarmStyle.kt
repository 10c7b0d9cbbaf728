package com.torrolix.alarm

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup

/**
 * 알람 스타일 문자열 = 모드 id(PriceAlert.modeId) + 배너면 ":banner".
 * 예) "phone", "vibrate:banner". 모드 부분은 PriceAlert.modeById 로 읽는다.
 */
object AlarmStyle {
    fun encode(mode: AlarmMode, display: AlarmDisplay): String =
        PriceAlert.modeId(mode) + if (display == AlarmDisplay.BANNER) ":banner" else ""

    fun mode(s: String?): AlarmMode = PriceAlert.modeById(s)

    /** ':' 뒤가 "banner" 일 때만 배너, 그 외(없음·"공지" 등)는 큰 창. */
    fun display(s: String?): AlarmDisplay =
        if (s?.substringAfter(':', "") == "banner") AlarmDisplay.BANNER else AlarmDisplay.FULL

    fun label(s: String): String = label(mode(s), display(s))

    /** "📳 진동 · 배너" */
    fun label(mode: AlarmMode, display: AlarmDisplay): String =
        mode.display + " · " + if (display == AlarmDisplay.BANNER) "배너" else "큰 창"

    /** 선택기의 현재 값. 건드리지 않으면 처음 값 그대로. */
    class Picker(private var v: String) {
        fun value(): String = v
        val mode: AlarmMode get() = AlarmStyle.mode(v)
        val display: AlarmDisplay get() = AlarmStyle.display(v)
        internal fun set(s: String) { v = s }
    }

    /** 빈 토글 그룹에 (큰 창 4모드 + 배너 4모드) 버튼을 만들고, 고른 값을 label 에 보여준다. */
    fun attach(ctx: Context, group: MaterialButtonToggleGroup, label: TextView, initial: String,
               onChange: ((String) -> Unit)? = null): Picker {
        val picker = Picker(initial)
        group.clearOnButtonCheckedListeners()
        group.removeAllViews()
        val ids = linkedMapOf<Int, String>()
        val inf = LayoutInflater.from(ctx)
        for (d in AlarmDisplay.entries) for (m in AlarmMode.entries) {
            val b = inf.inflate(R.layout.item_mode_button, group, false) as MaterialButton
            b.id = View.generateViewId()
            b.text = m.emoji + "\n" + if (d == AlarmDisplay.BANNER) "배너" else "큰 창"
            b.textSize = 11f
            ids[b.id] = encode(m, d)
            group.addView(b)
        }
        val sel = encode(mode(initial), display(initial))
        ids.entries.firstOrNull { it.value == sel }?.let { group.check(it.key) }
        label.text = AlarmStyle.label(initial)
        group.addOnButtonCheckedListener { _, id, checked ->
            val v = ids[id]
            if (!checked || v == null) return@addOnButtonCheckedListener
            picker.set(v)
            label.text = AlarmStyle.label(v)
            onChange?.invoke(v)
        }
        return picker
    }
}
