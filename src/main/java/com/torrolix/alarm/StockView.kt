package com.torrolix.alarm

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 시세 탭 — 업비트·바이비트 코인 보드, 미국주식 보드, 김프 요약.
 * 코인 보드는 알람 탭의 종목(Tickers), 미국주식 보드는 관심 종목 중 미국 주식을 보여 준다.
 * 시작된 동안 10초마다 새로고침한다.
 */
class StockView(private val act: MainActivity, private val root: View) {

    private val handler = Handler(Looper.getMainLooper())
    private var running = false
    private val inf = LayoutInflater.from(act)

    // 보드별 거래소 id (바이비트는 알람 탭과 같은 USDT 무기한)
    private val boards = linkedMapOf(
        "upbit" to root.findViewById<LinearLayout>(R.id.stockUpbit),
        "bybit_f" to root.findViewById<LinearLayout>(R.id.stockBybit),
        "us" to root.findViewById<LinearLayout>(R.id.stockUs),
    )

    // 김프 요약: 업비트 ↔ kimpSel에서 고른 해외 거래소
    private val kimp = root.findViewById<View>(R.id.stockKimp)
    private val kimpRows = kimp.findViewById<LinearLayout>(R.id.kimpRows)
    private val tvTime = kimp.findViewById<TextView>(R.id.tvKimpTime)
    private val tvTether = kimp.findViewById<TextView>(R.id.tvTether)
    private val usdNames = linkedMapOf("binance" to "바이낸스", "bybit" to "바이비트", "okx" to "OKX", "bitget" to "비트겟")
    private var usdEx = ChatPrefs.sp(act).getString("stock_kimp", "bybit") ?: "bybit"

    private val tick = object : Runnable {
        override fun run() { refresh(); handler.postDelayed(this, 10_000L) }
    }

    init {
        KimchiView.buildGroup(kimp.findViewById(R.id.kimpSel), usdNames, usdEx) { ex ->
            usdEx = ex
            ChatPrefs.sp(act).edit().putString("stock_kimp", ex).apply()
            refreshKimp()
        }
    }

    /** 두 번 불려도 tick은 하나만 돈다. */
    fun start() { if (!running) { running = true; handler.post(tick) } }
    /** 대기 중인 tick만 지운다. 이미 보낸 요청의 응답은 도착하면 그려진다. */
    fun stop() { running = false; handler.removeCallbacks(tick) }

    private fun refresh() {
        refreshBoards()
        refreshKimp()
    }

    // ---- 시세 보드 ----

    private fun refreshBoards() {
        // 미국주식 보드는 관심 종목 목록(소식 탭 ⭐)의 미국 주식. 목록을 못 받으면 비어 있다.
        DataApi.watchGet { w, _ ->
            val us = w?.optJSONArray("items")?.objects()
                ?.filter { it.optString("market") == "us" }?.map { it.optString("sym") } ?: emptyList()
            val coins = Tickers.codes(act)
            val keys = coins.map { "upbit" to it } + coins.map { "bybit_f" to it } + us.map { "us" to it }
            // 실패해도 행은 다시 그리고 가격 자리는 "—"
            DataApi.portQuotes(keys, true) { q, _ ->
                for ((ex, box) in boards) {
                    box.removeAllViews()
                    val syms = keys.filter { it.first == ex }.map { it.second }
                    if (syms.isEmpty()) box.addView(note("관심 종목에 미국 주식이 없어요 · 소식 탭 ⭐ 관심 종목 관리에서 추가하세요"))
                    for (sym in syms) box.addView(row(ex, sym, q))
                }
            }
        }
    }

    /** 관심 종목 카드와 같은 줄: 이름 · 가격 · 전일 대비 (MainActivity.watchRow). */
    private fun row(ex: String, sym: String, q: JSONObject?): View {
        val key = "$ex:$sym"
        val cn = q?.optJSONObject("coin_names")
        val name = if (ex != "us" && cn != null) cn.optString(key).takeIf { it.isNotBlank() }?.let { "$it $sym" } ?: sym else sym
        val p = q?.optJSONObject("prices")?.takeIf { it.has(key) }?.optDouble(key)
        val c = q?.optJSONObject("changes")?.takeIf { it.has(key) }?.optDouble(key)
        return act.watchRow(name, p, c, ex)
    }

    private fun note(s: String) = TextView(act).apply {
        text = s
        textSize = 13f
        setTextColor(ContextCompat.getColor(act, R.color.muted))
    }

    // ---- 김프 요약 (KimchiView와 같은 행·표기) ----

    private fun refreshKimp() {
        DataApi.kimchi("upbit", usdEx) { o, err ->
            if (o == null) { tvTime.text = "서버 연결 실패 — $err"; return@kimchi }
            o.doubleOrNull("usdt_krw")?.let { tvTether.text = "테더 ₩${"%,.0f".format(Locale.US, it)}" }
            tvTime.text = "업비트 ↔ ${usdNames[usdEx] ?: usdEx} · " +
                SimpleDateFormat("HH:mm:ss", Locale.KOREA).format(Date()) + " 갱신"
            kimpRows.removeAllViews()
            for (r in o.getJSONArray("rows").objects()) {
                val v = inf.inflate(R.layout.item_kimchi_row, kimpRows, false)
                KimchiView.bindRow(act, v, r)
                // 행을 누르면 김프 전용 화면(알람·거래소 변경)
                v.setOnClickListener { act.startActivity(Intent(act, KimchiActivity::class.java)) }
                kimpRows.addView(v)
            }
        }
    }
}
