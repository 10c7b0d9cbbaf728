/*
 * Shows a chart in a WebView from one of two sources: a TradingView widget built from inline HTML,
 * or a server chart page addressed by URL. Two toggle groups drive it, one for mode and one for
 * timeframe. Each mode keeps its own timeframe, persisted through ChatPrefs. show sets an override
 * symbol that forces the widget path whatever the mode, and picking a mode clears that override
 * again. init must run once first to configure the WebView, create both button rows and do the
 * first load. onPause and onResume forward the lifecycle.
 */
package com.torrolix.alarm

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup

/**
 * TradingView 차트 영역.
 * 두 가지 모드 mode 를 제공한다: "tv"(TradingView 위젯) / "bit"(서버 차트 페이지).
 * [show]는 지정 심볼을 TradingView 위젯으로 직접 표시한다.
 */
class ChartView(
    private val act: Activity,
    private val web: WebView,
    private val modes: MaterialButtonToggleGroup,
    private val intervals: MaterialButtonToggleGroup
) {
    /**
     * Makes rebuildButtons a one-shot, so later calls cannot add a second set of mode buttons.
     */
    private var built = false
    private var override: String? = null          // 지정 심볼; 설정되면 항상 위젯으로 표시
    private var mode = "tv"

    /** 차트 모드별 마지막 선택 타임프레임(설정에 저장). */
    private var ivTv = ChatPrefs.sp(act).getString("chart_iv_tv", "D") ?: "D"
    /**
     * Defaults to "60" for the server page, while the widget defaults to "D".
     */
    private var ivBit = ChatPrefs.sp(act).getString("chart_iv_bit", "60") ?: "60"
    /**
     * Maps generated button ids to interval codes; it is filled once in buildIntervalButtons and
     * read back by syncIntervalButtons.
     */
    private val ivIds = mutableMapOf<Int, String>()

    /**
     * An override symbol wins over the selected mode, so bit mode with a symbol set still reads
     * and writes the widget timeframe.
     */
    private val bitMode: Boolean get() = override == null && mode == "bit"
    /**
     * Reads and writes route by bitMode. For example, picking 4H in bit mode stores "240" under
     * chart_iv_bit and leaves the widget's value untouched.
     */
    private var interval: String
        get() = if (bitMode) ivBit else ivTv
        set(v) {
            if (bitMode) {
                ivBit = v; ChatPrefs.sp(act).edit().putString("chart_iv_bit", v).apply()
            } else {
                ivTv = v; ChatPrefs.sp(act).edit().putString("chart_iv_tv", v).apply()
            }
        }
    private fun syncIntervalButtons() {
        // If the stored code matches no button, e.g. a saved value outside INTERVALS, the buttons
        // are left as they are.
        val target = ivIds.entries.firstOrNull { it.value == interval }?.key ?: return
        // Checking only on change avoids a redundant checked event; the interval listener would
        // ignore an unchanged value anyway.
        if (intervals.checkedButtonId != target) intervals.check(target)
    }
    /**
     * Pairs are label to code; the same code feeds both the widget's interval and the server
     * page's i parameter.
     */
    private val INTERVALS = listOf("1D" to "D", "4H" to "240", "1H" to "60", "15m" to "15")

    fun init() {
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.loadWithOverviewMode = true
        web.settings.useWideViewPort = true
        web.setBackgroundColor(0xFF0E0B16.toInt())
        web.webViewClient = WebViewClient()
        // 터치 중에는 부모가 제스처를 가로채지 못하게 하고, 손을 떼면 해제한다.
        web.setOnTouchListener { v, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> v.parent.requestDisallowInterceptTouchEvent(true)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.parent.requestDisallowInterceptTouchEvent(false)
            }
            // Returning false leaves the event to the WebView itself, so scrolling and zooming in
            // the chart still work.
            false
        }
        // Interval buttons come first so ivIds is populated before any sync. In both builders the
        // initial check() happens before the listener is attached, so load runs exactly once here.
        buildIntervalButtons()
        rebuildButtons()
        load()
    }

    // ─── 모드 전환 ───

    /** 차트 모드 토글을 만든다: 트뷰 / 스케3.2.
     *  1회만 만들어 중복 add 를 막는다. */
    fun rebuildButtons() {
        if (built) return
        built = true
        // The group is emptied of listeners and children before the two buttons are added.
        modes.clearOnButtonCheckedListeners()
        modes.removeAllViews()
        val dp = act.resources.displayMetrics.density
        val ids = mutableMapOf<Int, String>()
        listOf("트뷰" to "tv", "스케3.2" to "bit").forEach { (label, m) ->
            val b = (act.layoutInflater.inflate(R.layout.item_mode_button, modes, false) as MaterialButton)
            b.id = View.generateViewId()
            b.text = label; b.textSize = 12f
            b.minHeight = 0; b.minimumHeight = 0; b.insetTop = 0; b.insetBottom = 0
            b.setPadding((14 * dp).toInt(), 0, (14 * dp).toInt(), 0)
            val lp = b.layoutParams as LinearLayout.LayoutParams
            // Zero width with weight 1 splits the row evenly between the two buttons.
            lp.width = 0; lp.weight = 1f; lp.height = (26 * dp).toInt()
            b.layoutParams = lp
            ids[b.id] = m
            modes.addView(b)
        }
        // The initial selection is checked before the listener exists, so it triggers no load.
        ids.entries.firstOrNull { it.value == mode }?.let { modes.check(it.key) }
        modes.addOnButtonCheckedListener { _, id, checked ->
            if (!checked) return@addOnButtonCheckedListener
            ids[id]?.let {
                // Choosing the already-current mode still reloads when an override is active,
                // which returns from the symbol view.
                if (it != mode || override != null) {
                    mode = it                      // "tv" / "bit"
                    override = null                // 지정 심볼 해제
                    // Once the override is cleared, bitMode may flip, and interval then reads the
                    // other mode's stored value.
                    syncIntervalButtons()          // 새 모드의 마지막 선택 타임프레임 표시
                    load()
                }
            }
        }
    }

    // ─── 타임프레임 줄 ───

    private fun buildIntervalButtons() {
        INTERVALS.forEach { (label, code) ->
            val b = (act.layoutInflater.inflate(R.layout.item_mode_button, intervals, false) as MaterialButton)
            b.id = View.generateViewId()
            b.text = label; b.textSize = 12f
            b.minWidth = 0; b.minimumWidth = 0; b.setPadding(0, 0, 0, 0)
            b.minHeight = 0; b.minimumHeight = 0; b.insetTop = 0; b.insetBottom = 0
            b.layoutParams = (b.layoutParams as LinearLayout.LayoutParams).apply {
                height = (26 * act.resources.displayMetrics.density).toInt()
            }
            ivIds[b.id] = code
            intervals.addView(b)
        }
        ivIds.entries.firstOrNull { it.value == interval }?.let { intervals.check(it.key) }
        intervals.addOnButtonCheckedListener { _, id, checked ->
            if (!checked) return@addOnButtonCheckedListener
            // Assigning interval persists it for the current mode before the reload.
            ivIds[id]?.let { if (it != interval) { interval = it; load() } }
        }
    }

    private fun load() {
        if (bitMode) { // 서버 차트 페이지
            // The timeframe code is appended as the i query parameter, e.g. "?emb=chart&i=60".
            web.loadUrl("${ServerConfig.CHART}?emb=chart&i=$interval"); return
        }
        // 지정 심볼이 없으면 BTC 무기한 선물을 표시한다.
        val sym = override ?: "BYBIT:BTCUSDT.P"
        // The symbol and interval are inserted directly into the widget's JSON config inside the
        // script tag.
        val html = """
            <!DOCTYPE html><html><head><meta name="viewport" content="width=device-width, initial-scale=1">
            <style>html,body{margin:0;padding:0;height:100%;background:#1A1D24;overflow:hidden}
            .tradingview-widget-container,#tv{height:100%;width:100%}</style></head>
            <body><div class="tradingview-widget-container"><div id="tv"></div></div>
            <script src="https://s3.tradingview.com/tv.js"></script>
            <script>new TradingView.widget({
              "autosize": true, "symbol": "$sym", "interval": "$interval", "timezone": "Asia/Seoul",
              "theme": "dark", "style": "1", "locale": "kr", "toolbar_bg": "#1A1D24",
              "enable_publishing": false, "hide_side_toolbar": true, "hide_top_toolbar": true, "allow_symbol_change": true,
              "save_image": false, "container_id": "tv"});</script></body></html>
        """.trimIndent()
        // The TradingView site as base URL gives the inline page that site's origin while it loads
        // the widget script.
        web.loadDataWithBaseURL("https://www.tradingview.com/", html, "text/html", "utf-8", null)
    }

    /** 지정 심볼을 TradingView 위젯으로 표시한다(모드 선택은 해제된다). */
    fun show(tvSymbol: String) {
        override = tvSymbol
        // clearChecked fires unchecked events only, which the mode listener ignores, so no extra
        // load happens.
        modes.clearChecked()
        // With override set, bitMode is false, so the buttons now show the widget timeframe.
        syncIntervalButtons()
        load()
    }

    fun onPause() = web.onPause()
    fun onResume() = web.onResume()
}
