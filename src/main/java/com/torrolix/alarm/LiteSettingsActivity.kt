/*
 * Builds the All-in-One Lite settings screen inside the signal-settings layout. The first card
 * lists interest coins fetched through DataApi.liteInfo, and tapping a row asks LiteSel.toggle to
 * flip that coin, then reloads the list. After it, one card per LiteKind entry pairs an on/off
 * switch with an alarm style picker, and both are read from and written back through Lite. The
 * coin card reuses the signal-card layout, but hideStyle hides its style controls.
 */
package com.torrolix.alarm

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.materialswitch.MaterialSwitch

/** 올인원라이트 전용 설정 */
class LiteSettingsActivity : AppCompatActivity() {

    /**
     * Row container inside the coin card, cleared and refilled only by loadCoins.
     */
    private lateinit var coinRows: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signal_settings)
        title = "올인원라이트 설정"
        findViewById<TextView>(R.id.tvTitle).text = title
        findViewById<TextView>(R.id.tvHeader).text =
            "관심 코인(내 종목 + 소식 탭 ☆)에 1일 시그널이 자동으로 와요. " +
            "코인마다 업비트 → 빗썸 → 해외 순서로 있는 거래소 차트 하나로 계산해요."

        val container = findViewById<LinearLayout>(R.id.signalCards)
        val inflater = layoutInflater

        // 1) 관심 코인 카드 — 코인별 on/off만, 스타일 선택은 숨김
        val coinCard = inflater.inflate(R.layout.item_signal_card, container, false)
        coinCard.findViewById<TextView>(R.id.tvSignalName).text = "내 관심 코인"
        coinCard.findViewById<TextView>(R.id.tvTfTitle).text =
            "📡 켜진 코인에만 알림 (최대 ${MAX}개) · 눌러서 켜기/끄기 · 코인 옆은 계산하는 차트"
        coinRows = coinCard.findViewById(R.id.tfRow)
        // The coin card offers only per-coin on/off, so its style controls are hidden before the
        // card is added.
        hideStyle(coinCard)
        container.addView(coinCard)
        loadCoins()

        // 2) 시그널 종류 카드 — 각 켜기/끄기 + 알림 스타일
        for (k in LiteKind.entries) {
            val card = inflater.inflate(R.layout.item_signal_card, container, false)
            card.findViewById<TextView>(R.id.tvSignalName).text = k.label
            card.findViewById<TextView>(R.id.tvTfTitle).text = k.note
            val sw = card.findViewById<MaterialSwitch>(R.id.swSignalOn)
            sw.visibility = View.VISIBLE
            sw.text = "이 시그널 받기"
            // The checked state is set before the listener is attached, so this initial value does
            // not call Lite.setOn.
            sw.isChecked = Lite.isOn(this, k)
            sw.setOnCheckedChangeListener { _, on -> Lite.setOn(this, k, on) }
            AlarmStyle.attach(this,
                card.findViewById(R.id.modeGroup),
                card.findViewById(R.id.tvModeName),
                Lite.style(this, k)) { Lite.setStyle(this, k, it) }
            container.addView(card)
        }
    }

    private fun hideStyle(card: View) {
        val g = card.findViewById<View>(R.id.modeGroup)
        (g.parent as LinearLayout).let { parent ->
            parent.getChildAt(parent.indexOfChild(g) - 1)?.visibility = View.GONE // 바로 앞 뷰도 숨김
        }
        g.visibility = View.GONE
        card.findViewById<View>(R.id.tvModeName).visibility = View.GONE
    }

    private fun row(text: String, color: Int) = TextView(this).apply {
        this.text = text
        setTextColor(color)
        textSize = 15f
        setPadding(0, 8, 0, 8)
    }

    /** 관심 코인 목록을 불러온다. 눌러서 on/off, 코인별 최근 시그널 미리보기. */
    private fun loadCoins() {
        val muted = ContextCompat.getColor(this, R.color.muted)
        val txt = ContextCompat.getColor(this, R.color.text)
        coinRows.removeAllViews()
        // This placeholder stays until the callback clears the rows.
        coinRows.addView(row("불러오는 중…", muted))
        DataApi.liteInfo { d, err ->
            if (isFinishing) return@liteInfo
            coinRows.removeAllViews()
            if (d == null) {
                coinRows.addView(row("불러오지 못했어요 ($err)", muted))
                return@liteInfo
            }
            val arr = d.optJSONArray("coins")
            if (arr == null || arr.length() == 0) {
                coinRows.addView(row(
                    "관심 코인이 없어요.\n내 종목에 코인을 넣거나, 소식 탭에서 ☆로 코인을 추가하세요.", muted))
                return@liteInfo
            }
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val coin = o.optString("coin")
                // A coin with no "on" field counts as on.
                val on = o.optBoolean("on", true)
                val ex = o.optString("ex_label")
                val last = o.optJSONArray("last")
                // Each code in last maps through Lite.TITLE, falling back to summaryLabel, and the
                // labels are joined with spaces; for example, ["1"] with no TITLE entry gives "🟢
                // 상승추세 마감".
                val lastTxt = if (last == null) "" else (0 until last.length()).joinToString(" ") { k ->
                    Lite.TITLE[last.optString(k)] ?: summaryLabel(last.optString(k))
                }
                // An off coin with ex "업비트" reads "⚪ BTC  ·  업비트  · 꺼짐", and a blank ex shows "지원
                // 안 함"; the second line appears only when lastTxt is non-blank.
                val line = "${if (on) "📡 " else "⚪ "}$coin  ·  ${ex.ifBlank { "지원 안 함" }}${if (!on) "  · 꺼짐" else ""}" +
                    if (lastTxt.isBlank()) "" else "\n    최근 마감 ${o.optString("last_day")}: $lastTxt"
                // Normal text color only when the coin is on and has an exchange; every other case
                // is muted.
                val color = if (on) { if (ex.isNotBlank()) txt else muted } else muted
                coinRows.addView(row(line, color).apply {
                    setOnClickListener {
                        // Requests the opposite of the state shown, then toasts the returned
                        // message and reloads every row.
                        LiteSel.toggle(coin, !on) { msg ->
                            Toast.makeText(this@LiteSettingsActivity, msg, Toast.LENGTH_SHORT).show()
                            loadCoins()
                        }
                    }
                })
            }
        }
    }

    /**
     * Codes "1" and "2" become trend-close labels, and any other code is shown as is.
     */
    private fun summaryLabel(code: String) = when (code) {
        "1" -> "🟢 상승추세 마감"
        "2" -> "🔴 하락추세 마감"
        else -> code
    }

    companion object {
        /**
         * Shown in the coin card's header as the coin limit.
         */
        const val MAX = 20
    }
}
