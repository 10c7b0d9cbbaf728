/*
 * Drives the data tab. It fills a root view's market cards from DataApi responses and lists, adds,
 * edits, toggles and deletes the alarms shown beside them. start() posts a runnable on the main
 * looper that calls refresh() and reposts itself every 30 seconds until stop(). refresh() fans out
 * to refreshLiq, refreshFut, refreshMacro and the combined data call, and each one paints its own
 * cards inside its callback. Two pairs of shared state tie the callbacks together: paintState
 * merges stLbl with prevLbl into the signal labels, and renderLevels uses liqAlertList with
 * lastLevels to draw each level row's bell as on or off. The companion's save functions build a
 * dialog's request body from its groups and slider, then dismiss the dialog and refresh on
 * success.
 */
package com.torrolix.alarm

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputEditText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import org.json.JSONObject

/**
 * 데이터 탭 — 시장 데이터 카드(청산 지도, 숏 잔량, 공포·탐욕, 고액 트레이더,
 * 선물 시그널, 도미넌스/알트, ETF)와 각 알람 목록을 그리고 30초마다 갱신한다.
 */
class DataView(
    private val act: Activity,
    private val root: View,
) {
    /**
     * Fetch results are painted from callbacks, and the refresh loop is posted on this handler
     * bound to the main looper, so ticks run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Guards start() so that a second call while running does not post a second tick chain, which
     * would refresh twice per period.
     */
    private var running = false
    private val inf = LayoutInflater.from(act)
    /**
     * Formats times as 24-hour hour:minute; the card timestamps and the signal feed share it.
     */
    private val tf = SimpleDateFormat("HH:mm", Locale.KOREA)

    /**
     * Each run refreshes first and then schedules itself again 30,000 ms later, so after start()
     * the refreshes keep coming every 30 seconds; stop() removes the pending post to end the
     * chain.
     */
    private val tick = object : Runnable {
        override fun run() {
            refresh()
            handler.postDelayed(this, 30_000)
        }
    }

    /**
     * Half-width of the liquidation map in percent. The range buttons built in init offer only 3,
     * 5, 8 and 15, and the initial check there looks this value up with first{}, which throws when
     * it is none of them.
     */
    private var liqPct = 8

    /**
     * handler.post rather than a direct call, so the first refresh runs on the next pass of the
     * main loop.
     */
    fun start() { if (!running) { running = true; handler.post(tick) } }
    /**
     * Clearing the flag alone would not end the loop; removeCallbacks drops the tick that is
     * already scheduled.
     */
    fun stop() { running = false; handler.removeCallbacks(tick) }

    init {
        // 레버리지 범례 (■ 색 = 레버 티어)
        root.findViewById<TextView>(R.id.tvLiqLegend)?.let { tv ->
            val sb = android.text.SpannableStringBuilder()
            // One coloured square per TIER entry, followed by its leverage number, so the map's
            // colours can be read against the legend.
            for ((lev, color) in LiqMapView.TIER) {
                val s = sb.length
                // SPAN_EXCLUSIVE_EXCLUSIVE: the colour covers only the ■ just appended and not the
                // label text that follows.
                sb.append("■"); sb.setSpan(android.text.style.ForegroundColorSpan(color), s, sb.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                sb.append(" ${lev}배   ")
            }
            // The note marks card amounts as estimates, pending quantity times current price,
            // which is also how refreshLiq turns its sums into dollars.
            sb.append("\n금액 = 청산 대기량 × 현재가 (추정)")
            tv.text = sb
        }

        // 알람 추가 / 히트맵 버튼
        root.findViewById<Button>(R.id.btnAddShortsAlert).setOnClickListener { shortsDialog(null) }
        root.findViewById<Button>(R.id.btnAddFngAlert).setOnClickListener { fngDialog(null) }
        root.findViewById<Button>(R.id.btnAddLiqAlert).setOnClickListener { liqDialog(null) }
        root.findViewById<Button>(R.id.btnLiqHeat).setOnClickListener {
            act.startActivity(Intent(act, LiqHeatActivity::class.java))
        }
        // 청산 지도 범위 (±%)
        run {
            // ids maps each generated view id to its percent, so the checked listener can turn a
            // button id back into liqPct.
            val g = root.findViewById<MaterialButtonToggleGroup>(R.id.liqRange)
            val ids = linkedMapOf<Int, Int>()
            for (p in listOf(3, 5, 8, 15)) {
                val b = inf.inflate(R.layout.item_mode_button, g, false) as MaterialButton
                b.id = View.generateViewId()
                b.text = "±$p%"; b.textSize = 12f
                b.insetTop = 0; b.insetBottom = 0; b.minHeight = 0; b.minimumHeight = 0
                b.setPadding(0, 0, 0, 0)
                // 30 dp converted to pixels with the screen density; at density 3.0 the button is
                // 90 px high.
                b.layoutParams = b.layoutParams.apply { height = (30 * act.resources.displayMetrics.density).toInt() }
                ids[b.id] = p
                g.addView(b)
            }
            // The initial check is made before the listener below is added, so it does not start
            // refreshLiq; the first map fetch comes from the refresh loop.
            g.check(ids.entries.first { it.value == liqPct }.key)
            // Unchecking events are ignored; a newly checked range stores its percent and reloads
            // only the liquidation cards, not the whole tab.
            g.addOnButtonCheckedListener { _, cid, on -> if (on) ids[cid]?.let { liqPct = it; refreshLiq() } }
        }
        root.findViewById<Button>(R.id.btnAddTopAlert).setOnClickListener { topDialog(null) }

        // 모델 카드 🔔 = "이 시그널이 바뀔 때마다 알람" ON/OFF.
        initBell(R.id.btnFutBell, "st_oi", "OI · 펀딩비")
        initBell(R.id.btnDomBell, "st_dom", "도미넌스 · 알트 시즌")

        // 모델 카드 (?) 가이드 — 지표 이름부터 풀어 설명.
        GuideSheet.attach(act, root, "미결제약정(OI) · 펀딩비", "oi") {
            root.findViewById<TextView>(R.id.tvFutState) to root.findViewById<TextView>(R.id.tvFutText)
        }
        GuideSheet.attach(act, root, "비트코인 도미넌스 · 알트 시즌", "dom") {
            root.findViewById<TextView>(R.id.tvDomState) to root.findViewById<TextView>(R.id.tvDomText)
        }
        // The other four cards are attached by title and key only.
        GuideSheet.attach(act, root, "암호화폐 ETF 순유입", "etf")
        GuideSheet.attach(act, root, "공포·탐욕 지수", "fng")
        GuideSheet.attach(act, root, "고액 트레이더 롱/숏 (바이낸스 BTC)", "top")
        GuideSheet.attach(act, root, "비트파이넥스 BTC 숏 잔량", "shorts")
    }

    /**
     * Last liquidation-level response, kept so renderLiqAlerts can redraw the level rows with
     * updated bells without fetching the levels again; null until the first liqLevels response.
     */
    private var lastLevels: JSONObject? = null

    /**
     * internal so that the companion's save functions can show messages through the DataView they
     * are given.
     */
    internal fun toast(s: String) = Toast.makeText(act, s, Toast.LENGTH_SHORT).show()

    // 🔔 = 상태알람 ON/OFF. 채움(🔔) = 그 상태가 바뀔 때마다 알람.
    private fun initBell(id: Int, sid: String, name: String) {
        // Returns without doing anything when the layout has no such view.
        val tv = root.findViewById<TextView>(id) ?: return
        paintBell(tv, sid)
        tv.setOnClickListener {
            // The new state is the inverse of the flag read fresh on each click, and the icon is
            // repainted from Prefs after the write.
            val on = !Prefs.isStateAlarmOn(act, sid)
            Prefs.setStateAlarmOn(act, sid, on)
            paintBell(tv, sid)
            toast(if (on) "$name 시그널이 바뀔 때마다 알람을 보내 드려요" else "$name 시그널 변화 알람을 껐어요")
        }
    }

    // 모델 카드 상태 라벨. 직전 라벨(prevLbl)이 있으면 "(종료)<이전> - " 를 작게 앞에 붙이고,
    // 없으면 현재 라벨만 보인다.
    private val prevLbl = mutableMapOf<String, String?>()

    /**
     * Only "oi" selects the futures state view; any other key draws into the dominance view.
     */
    private fun paintState(key: String) {
        val tv = root.findViewById<TextView>(
            if (key == "oi") R.id.tvFutState else R.id.tvDomState
        )
        // Nothing is drawn until a stLbl entry exists, so a futsig response that sets prevLbl
        // first leaves the label as it was; the later futstat or macro response calls paintState
        // again and draws both parts.
        val (lb, tone) = stLbl[key] ?: return
        // Tones "up" and "down" pick the matching colours; any other tone, including the empty
        // string from a missing field, uses the normal text colour.
        val color = ContextCompat.getColor(act,
            when (tone) { "up" -> R.color.up; "down" -> R.color.down; else -> R.color.text }
        )
        // Bold is applied by a span on the current label only, so the view's own typeface is reset
        // to normal to keep the prefix unbolded.
        tv.setTypeface(null, android.graphics.Typeface.NORMAL)
        val sb = android.text.SpannableStringBuilder()
        val pl = prevLbl[key]
        // Example: previous label "A" and current "B" give "(종료)A - B", with the prefix in a fixed
        // colour at 62% size and "B" bold in the tone colour.
        if (pl != null) {
            sb.append("(종료)$pl - ")
            sb.setSpan(android.text.style.ForegroundColorSpan(0xFF6B7280.toInt()), 0, sb.length, 0)
            sb.setSpan(android.text.style.RelativeSizeSpan(0.62f), 0, sb.length, 0)
        }
        val s = sb.length
        sb.append(lb)
        sb.setSpan(android.text.style.ForegroundColorSpan(color), s, sb.length, 0)
        sb.setSpan(android.text.style.StyleSpan(android.graphics.Typeface.BOLD), s, sb.length, 0)
        tv.text = sb
    }

    private fun paintBell(tv: TextView, sid: String) {
        // Shows 🔔 when Prefs has the state alarm on and 🔕 when it is off.
        tv.text = if (Prefs.isStateAlarmOn(act, sid)) "🔔" else "🔕"
        BellIcon.apply(tv)
    }

    /**
     * Null shows a muted dash; otherwise a signed value with one decimal, so 2.345 becomes
     * "+2.3%". A value of zero or more takes R.color.down and a negative value takes R.color.up.
     */
    private fun pctText(tv: TextView, v: Double?) {
        tv.text = if (v == null) "—" else String.format(Locale.US, "%+.1f%%", v)
        tv.setTextColor(ContextCompat.getColor(act,
            if (v == null) R.color.muted else if (v >= 0) R.color.down else R.color.up))
    }

    /**
     * Uses the largest suffix the value reaches: 2.5e9 gives "$2.50B", 1,234,567 gives "$1.2M",
     * 12,400 gives "$12K" and 950 gives "$950". Negative values all fall into the last branch, so
     * -2e6 prints as "$-2000000".
     */
    private fun fmtUsd(v: Double): String = when {
        v >= 1e9 -> String.format(Locale.US, "$%.2fB", v / 1e9)
        v >= 1e6 -> String.format(Locale.US, "$%.1fM", v / 1e6)
        v >= 1e3 -> String.format(Locale.US, "$%.0fK", v / 1e3)
        else -> String.format(Locale.US, "$%.0f", v)
    }

    /** ⑤ 청산 히트맵 — 지도를 그리고, 현재가 ±3% 안의 롱/숏 청산 총액을 계산한다. */
    private fun refreshLiq() {
        // The level list is requested separately below, so either card can update without the
        // other.
        DataApi.liqmap(liqPct) { d, err ->
            val tTime = root.findViewById<TextView>(R.id.tvLiqTime)
            // On failure only the time line changes, showing the error or a default text; the map
            // and totals keep what they last showed.
            if (d == null) { tTime.text = err ?: "연결 실패"; return@liqmap }
            val map = root.findViewById<LiqMapView>(R.id.liqMap)
            map.setData(d)
            // asof goes straight into Date as milliseconds, while the ts fields elsewhere are
            // multiplied by 1000.
            tTime.text = "갱신 " + tf.format(Date(d.optLong("asof")))

            // org.json returns NaN for a missing price, which makes every distance comparison
            // below false, so both totals stay 0.
            val price = d.optDouble("price")
            // n is the number of price columns and levs the number of leverage tiers; "long" and
            // "short" each hold levs rows of n column values.
            val n = d.optInt("n"); val levs = d.getJSONArray("levs").length()
            // 한 가격 칸(c)의 레버 티어별 청산량 합
            fun col(key: String, c: Int): Double {
                val a = d.getJSONArray(key)
                var s = 0.0
                for (r in 0 until levs) s += a.getJSONArray(r).optDouble(c, 0.0)
                return s
            }
            val long = DoubleArray(n) { col("long", it) }
            val short = DoubleArray(n) { col("short", it) }
            // l3 collects long liquidations priced up to 3% below the current price, and s3 short
            // liquidations up to 3% above; this band stays at 3% whatever liqPct is.
            var l3 = 0.0; var s3 = 0.0
            for (c in 0 until n) {
                val pr = map.bucketPrice(c)
                // Relative distance of the column from the current price. With price 60,000, a
                // column at 58,500 gives -0.025 and counts as long; one at 62,000 gives about
                // +0.033 and falls outside the short band; a column exactly at the price counts
                // for neither.
                val dd = pr / price - 1
                if (dd < 0 && dd >= -0.03) l3 += long[c]
                if (dd > 0 && dd <= 0.03) s3 += short[c]
            }
            // The sums are quantities, so each is multiplied by the price before formatting, as
            // the legend's note says.
            root.findViewById<TextView>(R.id.tvLiq3).text =
                "3% 하락 시 롱 청산 " + fmtUsd(l3 * price) + "  ·  3% 상승 시 숏 청산 " + fmtUsd(s3 * price)
        }
        // 청산가 상위 레벨 — 줄마다 🔔을 단다 (ⓐ).
        DataApi.liqLevels { d, _ -> if (d != null) renderLevels(d) }
    }

    /** ⓐ 청산가 상위 레벨 — 줄마다 🔔. 같은 side·차수로 등록된 청산알람이 있으면
     *  켜짐(짙게)으로, 없으면 꺼짐(연하게)으로 그린다. */
    private var liqAlertList: List<JSONObject> = emptyList()

    /**
     * Stores the response before painting so that later alert-list updates can repaint the same
     * levels.
     */
    private fun renderLevels(d: JSONObject) {
        lastLevels = d
        // Long levels use the down colour and short levels the up colour.
        fill(d, "long", R.id.liqLongRows, R.color.down)
        fill(d, "short", R.id.liqShortRows, R.color.up)
    }

    private fun fill(d: JSONObject, key: String, rowsId: Int, colorId: Int) {
        // Clears the old rows first, so repeated calls replace the rows rather than add to them.
        val rows = root.findViewById<LinearLayout>(rowsId); rows.removeAllViews()
        // A missing or empty array shows a single muted dash.
        val arr = d.optJSONArray(key)?.objects() ?: emptyList()
        if (arr.isEmpty()) rows.addView(TextView(act).apply {
            text = "—"; setTextColor(ContextCompat.getColor(act, R.color.muted)); textSize = 12f })
        for ((i, lv) in arr.withIndex()) {
            val line = LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
            }
            val tvName = TextView(act).apply {
                // Example: the first entry priced 61234.5 shows "1차  61,235"; the rank is the
                // entry's 1-based position in the list.
                text = "${i + 1}차  " + String.format(Locale.US, "%,.0f", lv.optDouble("price"))
                setTextColor(ContextCompat.getColor(act, colorId))
                textSize = 15f
                typeface = android.graphics.Typeface.MONOSPACE
                setTypeface(typeface, android.graphics.Typeface.BOLD)   // 고정폭 → 굵게
            }
            // 이 줄과 일치하는 청산알람(같은 side · 같은 차수) 찾기
            val rank = i + 1
            // The match is fixed when the row is drawn, so the click below acts on the alarm that
            // existed then; each change is followed by refresh, which redraws the rows.
            val existing = liqAlertList.firstOrNull {
                it.optString("side") == key && it.optInt("rank") == rank
            }
            val bell = TextView(act).apply {
                text = "🔔"; textSize = 15f; setPadding(18, 0, 6, 0)
                // Only a matching alarm gives full opacity; a faded bell means a tap will create
                // an alarm.
                alpha = if (existing != null) 1f else 0.35f   // 켜짐(선명) / 꺼짐(연하게)
            }
            BellIcon.apply(bell)
            // Tapping a lit bell deletes its alarm, and tapping a faded one registers a new alarm
            // for this side and rank. Either way success calls refresh, whose alarm list reaches
            // renderLiqAlerts and repaints these bells.
            bell.setOnClickListener {
                if (existing != null) {
                    DataApi.alertDelete("liq", existing.optString("id")) { _, e ->
                        if (e != null) toast("실패: $e")
                        else { toast("청산 구간 접근 알람에서 삭제되었습니다"); refresh() }
                    }
                } else {
                    // 이 줄의 side · 차수로 청산 구간 접근 알람 등록
                    val body = JSONObject()
                        .put("side", key).put("ranks", rank).put("rank", rank)
                        .put("within", 0.5)     // 0.5% 이내 접근 시 알림
                        .put("repeat", "once")  // 1회
                        .put("mode", "vibrate") // 진동
                        .put("enabled", true)
                    // Every add path passes a null id; the body sets both ranks and rank to this
                    // row's position.
                    DataApi.alertSave("liq", null, body) { _, e ->
                        if (e != null) toast("실패: $e")
                        else { toast("청산 구간 접근 알람에 등록되었습니다"); refresh() }
                    }
                }
            }
            // Each level takes two rows: the name with its bell, then a muted line with the dollar
            // amount and signed percent, such as "$12.3M · -1.25%".
            line.addView(tvName); line.addView(bell)
            rows.addView(line)
            val sub = TextView(act).apply {
                text = fmtUsd(lv.optDouble("usd")) +
                       String.format(Locale.US, " · %+.2f%%", lv.optDouble("pct"))
                setTextColor(ContextCompat.getColor(act, R.color.muted)); textSize = 11f
            }
            rows.addView(sub)
        }
    }

    /**
     * Starts the three card-specific fetches, then the combined data call; the status line reports
     * only on the combined call.
     */
    internal fun refresh() {
        refreshLiq()
        refreshFut()
        refreshMacro()
        val status = root.findViewById<TextView>(R.id.tvDataStatus)
        DataApi.data { o, err ->
            if (o == null) { status.text = "서버 연결 실패 — " + err; return@data }
            status.text = ""

            // 비트파이넥스 BTC 숏 잔량
            o.optJSONObject("shorts")?.let { s ->
                root.findViewById<TextView>(R.id.tvShortsValue).text =
                    String.format(Locale.US, "%,.0f BTC", s.optDouble("value"))
                // ts is in seconds, so it is multiplied into milliseconds for Date.
                root.findViewById<TextView>(R.id.tvShortsTime).text =
                    "갱신 " + tf.format(Date(s.optLong("ts") * 1000))
                // doubleOrNull lets a missing change show as a dash instead of zero.
                pctText(root.findViewById(R.id.tvChg1h), s.doubleOrNull("chg_1h"))
                pctText(root.findViewById(R.id.tvChg4h), s.doubleOrNull("chg_4h"))
                pctText(root.findViewById(R.id.tvChg1d), s.doubleOrNull("chg_1d"))
                val series = s.optJSONArray("series")
                // A missing series clears the sparkline with an empty list.
                root.findViewById<SparklineView>(R.id.sparkShorts).values = (
                    if (series == null) emptyList() else (0 until series.length()).map { series.getDouble(it) })
            }

            // 알람 목록 (숏 잔량 / 공포·탐욕 / 고액 트레이더 / 청산 구간)
            renderShortsAlerts(o.optJSONArray("shorts_alerts")?.objects() ?: emptyList())
            renderFngAlerts(o.optJSONArray("fng_alerts")?.objects() ?: emptyList())
            renderTopAlerts(o.optJSONArray("top_alerts")?.objects() ?: emptyList())
            // Besides its own list, renderLiqAlerts repaints the level bells from the stored
            // levels.
            renderLiqAlerts(o.optJSONArray("liq_alerts")?.objects() ?: emptyList())

            // The card is updated only when the fng object has a value, so a partial response
            // leaves the old number.
            o.optJSONObject("fng")?.takeIf { it.has("value") }?.let { f ->
                val v = f.optInt("value")
                root.findViewById<TextView>(R.id.tvFng).run {
                    text = "$v"
                    // Below 45 uses the down colour, above 55 the up colour, and 45 to 55 the
                    // normal text colour, the same neutral band as fngZone.
                    setTextColor(ContextCompat.getColor(act,
                        if (v < 45) R.color.down else if (v > 55) R.color.up else R.color.text))
                }
                // fngKo maps the five known English labels, compared in lower case, to Korean and
                // passes any other label through.
                root.findViewById<TextView>(R.id.tvFngLabel).text = fngKo(f.optString("label"))
                // History entry 1 is shown as yesterday and entry 7 as a week ago. Missing entries
                // are dropped, so a three-item history shows only the first part and an empty one
                // leaves the text blank.
                val h = f.optJSONArray("history")?.objects() ?: emptyList()
                root.findViewById<TextView>(R.id.tvFngHist).text = listOfNotNull(
                    h.getOrNull(1)?.let { "어제 ${it.optInt("value")}" },
                    h.getOrNull(7)?.let { "일주일 전 ${it.optInt("value")}" }).joinToString(" · ")
            }
            o.optJSONObject("top")?.takeIf { it.has("position") }?.let { t ->
                val p = t.getJSONObject("position"); val a = t.getJSONObject("account")
                // Each bar takes the long share from its own object; the ratio lines below use two
                // decimals, so 1.5 reads "롱/숏 비율 1.50".
                root.findViewById<RatioBarView>(R.id.barPosition).longPct = p.optDouble("long")
                root.findViewById<RatioBarView>(R.id.barAccount).longPct = a.optDouble("long")
                root.findViewById<TextView>(R.id.tvPosition).text =
                    "롱/숏 비율 " + String.format(Locale.US, "%.2f", p.optDouble("ratio"))
                root.findViewById<TextView>(R.id.tvAccount).text =
                    "롱/숏 비율 " + String.format(Locale.US, "%.2f", a.optDouble("ratio"))
                // The update time comes from the position object's ts, in seconds.
                root.findViewById<TextView>(R.id.tvTopTime).text =
                    "갱신 " + tf.format(Date(p.optLong("ts") * 1000))
            }

        }
    }

    // 상태 라벨 캐시 (key → (label, tone)) — paintState가 prev 접두 유무와 합쳐
    //  다시 그리도록 채운다.
    private val stLbl = mutableMapOf<String, Pair<String, String>>()

    /** ① 선물 시그널 — futsig(시그널 피드) + futstat(현재 상태 카드). */
    private fun refreshFut() {
        // 최근 24시간 안의 시그널 중 최신 2건만 보인다.
        DataApi.futsig { d, _ ->
            // 직전 라벨을 prevLbl에 담고 상태 라벨을 다시 그린다.
            fun prevOf(arrKey: String, tvId: Int) {
                // With no data or no array the list is empty, so prevLbl becomes null and only the
                // current label shows.
                val arr = d?.optJSONArray(arrKey)?.objects() ?: emptyList()
                // The second entry supplies the previous label.
                val p = arr.getOrNull(1)
                // The separate previous-label view is hidden on every call because paintState now
                // draws the previous label inline.
                root.findViewById<TextView>(tvId).visibility = View.GONE
                val k = if (arrKey == "oi_hist") "oi" else "dom"
                // A blank label counts as none.
                prevLbl[k] = p?.optString("label")?.takeIf { it.isNotBlank() }
                paintState(k)
            }
            // These run even when d is null, so a failed futsig call removes the "(종료)" prefixes.
            prevOf("oi_hist", R.id.tvFutPrev)
            prevOf("dom_hist", R.id.tvDomPrev)
            val tv = root.findViewById<TextView>(R.id.tvFutSig)
            // Keeps items whose ts, in seconds, is less than 86,400 seconds old, then the first
            // two of those in response order.
            val items = (d?.optJSONArray("items")?.objects()
                ?: emptyList())
                .filter { System.currentTimeMillis() / 1000 - it.optLong("ts") < 86400 }
                .take(2)  // 최신 2건만
            // With no recent items the feed is hidden.
            if (items.isEmpty()) { tv.visibility = View.GONE; return@futsig }
            tv.visibility = View.VISIBLE
            val sb = android.text.SpannableStringBuilder()
            for ((i, x) in items.withIndex()) {
                if (i > 0) sb.append("\n")
                // Levels 2 and 3 get their own badges; every other level, including a missing one,
                // gets the default badge.
                val badge = when (x.optInt("level")) {
                    2 -> "주의"; 3 -> "경고"; else -> "참고"
                }
                val s = sb.length
                // Each item becomes a bold coloured header "time · badge · name" and a muted,
                // indented text line, and a newline separates items.
                sb.append(tf.format(Date(x.optLong("ts") * 1000)) + " · $badge · " + x.optString("name"))
                val col = ContextCompat.getColor(act,
                    when (x.optString("dir")) { "up" -> R.color.up; "down" -> R.color.down; else -> R.color.text }
                )
                sb.setSpan(android.text.style.ForegroundColorSpan(col), s, sb.length, 0)
                sb.setSpan(android.text.style.StyleSpan(android.graphics.Typeface.BOLD), s, sb.length, 0)
                val s2 = sb.length
                sb.append("\n  " + x.optString("text"))
                sb.setSpan(android.text.style.ForegroundColorSpan(ContextCompat.getColor(act, R.color.muted)), s2, sb.length, 0)
            }
            tv.text = sb
        }
        // Label and tone go to stLbl for paintState, and the explanation goes straight to its
        // view.
        DataApi.futstat { d, _ ->
            if (d == null) return@futstat
            val st = d.optJSONObject("state") ?: return@futstat
            stLbl["oi"] = st.optString("label", "—") to st.optString("tone")
            paintState("oi")
            root.findViewById<TextView>(R.id.tvFutText).text = st.optString("text")
            // OI of zero or missing shows a dash; the 24h change is appended only when present, in
            // the up colour when it is zero or more.
            val oi = d.optDouble("oi", 0.0)
            val oc = d.doubleOrNull("oi_chg24")
            root.findViewById<TextView>(R.id.tvFutOi).text = colored(
                if (oi > 0) String.format(Locale.US, "%,.0f BTC", oi) else "—",
                oc?.let { String.format(Locale.US, "  %+.2f%%", it) },
                oc?.let { if (it >= 0) R.color.up else R.color.down })
            val f = d.doubleOrNull("funding")
            val nx = d.optLong("next_ts")
            // next_ts is in seconds; zero or missing leaves the settlement time out.
            val nextTag = if (nx > 0) "  · 다음 정산 ${SimpleDateFormat("HH:mm", Locale.KOREA).format(Date(nx * 1000))}" else ""
            val tvF = root.findViewById<TextView>(R.id.tvFutFunding)
            val rcv = when {
                f == null || f == 0.0 -> null
                f > 0 -> "  · 숏이 받아요"   // 펀딩비 +(숏 측 수취)
                else -> "  · 롱이 받아요"    // 펀딩비 −(롱 측 수취)
            }
            // Funding shows as a percent with four decimals, so 0.0001 becomes "+0.0100%".
            // Negative values use the down colour, 0.0003 or more uses accent, and values in
            // between the text colour, so 0.0005 is accent and -0.0002 is down.
            tvF.text = colored(
                f?.let { String.format(Locale.US, "%+.4f%%", it * 100) } ?: "—",
                nextTag, R.color.muted,
                mainColor = f?.let { if (it < 0) R.color.down else if (it >= 0.0003) R.color.accent else R.color.text })
            // 누가 펀딩비를 받는지 accent 색 굵게
            if (rcv != null) tvF.text = android.text.SpannableStringBuilder(tvF.text).apply {
                val s = length; append(rcv)
                setSpan(android.text.style.ForegroundColorSpan(ContextCompat.getColor(act, R.color.accent)), s, length, 0)
                setSpan(android.text.style.StyleSpan(android.graphics.Typeface.BOLD), s, length, 0)
                setSpan(android.text.style.RelativeSizeSpan(0.9f), s, length, 0)
            }
        }
    }

    /** main과 꼬리표(tail)를 색이 다른 SpannableString으로 (카드 수치 라인).
     *  mainColor가 있으면 main에도 색을 입힌다. */
    private fun colored(main: String, tail: String?, tailColor: Int?, mainColor: Int? = null): CharSequence {
        // With a null tail only main appears; a null tailColor leaves the tail uncoloured but
        // still at 90% size.
        val sb = android.text.SpannableStringBuilder()
        sb.append(main)
        if (mainColor != null) sb.setSpan(android.text.style.ForegroundColorSpan(ContextCompat.getColor(act, mainColor)), 0, sb.length, 0)
        if (tail != null) {
            val s = sb.length; sb.append(tail)
            if (tailColor != null) sb.setSpan(android.text.style.ForegroundColorSpan(ContextCompat.getColor(act, tailColor)), s, sb.length, 0)
            sb.setSpan(android.text.style.RelativeSizeSpan(0.9f), s, sb.length, 0)
        }
        return sb
    }

    /** ②③ 도미넌스 + 알트 시즌, ⑥ ETF — macro 응답의 dom / domstate / alt / etf를 쓴다. */
    private fun refreshMacro() {
        // A failed call leaves every macro card unchanged.
        DataApi.macro { x, _ ->
            if (x == null) return@macro
            val ds = x.optJSONObject("domstate")
            // ② 도미넌스
            x.optJSONObject("dom")?.let { dom ->
                val dchg = ds?.doubleOrNull("dchg")
                // Without domstate there is no tail; domstate without dchg says the change is
                // still being recorded. Example: dchg -0.35 gives "  24시간 ▼0.35%p", where the
                // arrow carries the sign and the number is made absolute.
                val dchgStr = when {
                    ds == null -> null
                    dchg == null -> "  24시간 변화 기록 중"
                    else -> String.format(Locale.US, "  24시간 %s%.2f%%p", if (dchg >= 0) "▲" else "▼", abs(dchg))
                }
                root.findViewById<TextView>(R.id.tvDom).text =
                    colored(String.format(Locale.US, "%.1f%%", dom.optDouble("btc")), dchgStr, R.color.muted, null)
            }
            // 상태 라벨 / 해석 + 부가 신호 / 알트 5단계
            if (ds != null) {
                // 상태 라벨
                stLbl["dom"] = ds.optString("label", "—") to ds.optString("tone")
                paintState("dom")
                // extra is appended after " · " only when it is not blank.
                root.findViewById<TextView>(R.id.tvDomText).text =
                    ds.optString("text") +
                    (ds.optString("extra").ifBlank { null }?.let { " · $it" } ?: "")
                ds.optJSONObject("alt5")?.let { f ->
                    val lv = f.optInt("level").coerceIn(1, 5)
                    val col = ContextCompat.getColor(act, when (f.optString("tone")) {
                        "up" -> R.color.up; "down" -> R.color.down; else -> R.color.text })
                    root.findViewById<TextView>(R.id.tvAlt).text =
                        android.text.SpannableStringBuilder("●".repeat(lv) + "○".repeat(5 - lv) + " " + f.optString("label")).apply {
                            setSpan(android.text.style.ForegroundColorSpan(col), 0, length, 0)
                        }
                }
            }
            // ③ 알트 시즌
            x.optJSONObject("alt")?.let { al ->
                val idx = al.optInt("index")
                // The index is used as is, both for the bar and as the percent in the sentence
                // below.
                root.findViewById<ProgressBar>(R.id.pbAlt).progress = idx
                root.findViewById<TextView>(R.id.tvAltSub).text =
                    "상위 ${al.optInt("n")}개 알트 중 $idx%가 90일간 비트코인보다 수익률이 좋았다는 뜻"
            }
            // ⑥ ETF
            x.optJSONObject("etf")?.let { e ->
                val k = if (e.optString("unit") == "M\$") 1_000_000.0 else 1.0  // 백만 달러 단위면 달러로 환산
                // Example: unit "M$" with btc 120.5 gives 120,500,000 dollars, which musd shows as
                // "+$120.5M". A missing eth shows as pending and adds nothing to the total.
                val btc = e.optDouble("btc", 0.0) * k
                val eth = e.doubleOrNull("eth")?.times(k)
                val tot = (eth ?: 0.0) + btc
                root.findViewById<TextView>(R.id.tvEtf).run {
                    text = musd(tot)
                    // A total of zero or more takes the up colour.
                    setTextColor(ContextCompat.getColor(act, if (tot >= 0) R.color.up else R.color.down))
                }
                root.findViewById<TextView>(R.id.tvEtfSub).text =
                    "비트코인 ETF " + musd(btc) + " · 이더리움 ETF " + (eth?.let { musd(it) } ?: "준비 중")
                // The date is parsed as an English month-day-year text and reformatted as month
                // and day; any parse failure, including an empty or missing date, leaves the text
                // blank.
                root.findViewById<TextView>(R.id.tvEtfDate).text = try {
                    val dt = SimpleDateFormat("MMM d, yyyy", Locale.US).parse(e.optString("date"))!!
                    SimpleDateFormat("M. d.", Locale.KOREA).format(dt) + " 기준"
                } catch (ex: Exception) { "" }
            }
        }
    }

    /** 달러 금액(±) — ETF 순유입 표기. */
    private fun musd(v: Double): String {
        // The sign is written in front and the magnitude formatted, so -150,000,000 gives
        // "-$150.0M". Anything under a million uses K, so 12,000 gives "+$12K" and 0 gives "+$0K".
        val a = abs(v); val s = if (v < 0) "-" else "+"
        return s + when { a >= 1e9 -> String.format(Locale.US, "$%.2fB", a / 1e9)
            a >= 1e6 -> String.format(Locale.US, "$%.1fM", a / 1e6)
            else -> String.format(Locale.US, "$%.0fK", a / 1e3) }
    }

    private fun fngKo(label: String) = when (label.lowercase()) {
        "extreme fear" -> "극단적 공포"; "fear" -> "공포"; "neutral" -> "중립"
        "greed" -> "탐욕"; "extreme greed" -> "극단적 탐욕"; else -> label
    }

    // ① 숏 잔량 알람 — 기간 키 → 표시 이름
    private val windowNames = linkedMapOf("1h" to "1시간", "4h" to "4시간", "1d" to "1일")

    /**
     * Same row layout and switch handling as alertRow, but it uses the shorts-specific save and
     * delete calls, which take no kind.
     */
    private fun renderShortsAlerts(list: List<JSONObject>) {
        val rows = root.findViewById<LinearLayout>(R.id.shortsAlertRows)
        rows.removeAllViews()
        root.findViewById<TextView>(R.id.tvNoShortsAlert).visibility =
            if (list.isEmpty()) View.VISIBLE else View.GONE
        for (a in list) {
            val row = inf.inflate(R.layout.item_price_alert_row, rows, false)
            val id = a.getString("id")
            row.findViewById<MaterialSwitch>(R.id.swEnabled).apply {
                // A missing enabled field counts as on.
                isChecked = a.optBoolean("enabled", true)
                var reverting = false
                setOnCheckedChangeListener { _, on ->
                    if (reverting) return@setOnCheckedChangeListener
                    DataApi.shortsAlertSave(id, JSONObject().put("enabled", on)) { _, e ->
                        if (e != null) {
                            // If the save fails, the switch is flipped back so the UI matches the
                            // server state; the flag keeps that flip from sending another save.
                            toast("실패: $e"); reverting = true; isChecked = !on; reverting = false   // 실패 시 UI 되돌림
                        } else refresh()
                    }
                }
            }
            // Example: window "4h" with pct 5 gives "4시간 증가율 5.0% 이상".
            row.findViewById<TextView>(R.id.tvCond).text =
                "${windowNames[a.optString("window")]} 증가율 ${String.format(Locale.US, "%.1f", a.optDouble("pct"))}% 이상"
            // Repeat "once" shows as one-time and any other value as every time, followed by the
            // mode label.
            row.findViewById<TextView>(R.id.tvSub).text = listOf(
                if (a.optString("repeat") == "once") "한번만" else "매번",
                AlarmStyle.label(a.optString("mode"))).joinToString(" · ")
            // Tapping the row body opens the dialog with this alarm, which makes it an edit.
            row.findViewById<View>(R.id.body).setOnClickListener { shortsDialog(a) }
            row.findViewById<Button>(R.id.btnDelete).setOnClickListener {
                DataApi.shortsAlertDelete(id) { _, e -> if (e != null) toast("실패: $e") else refresh() }
            }
            rows.addView(row)
        }
    }

    /**
     * A null existing means adding; otherwise every control starts from that alarm's fields.
     */
    private fun shortsDialog(existing: JSONObject?) {
        val v = inf.inflate(R.layout.dialog_shorts_alert, null)
        val gWin = v.findViewById<MaterialButtonToggleGroup>(R.id.windowGroup)
        val etPct = v.findViewById<TextInputEditText>(R.id.etPct)
        NumberInput.attach(etPct)
        val gRep = v.findViewById<MaterialButtonToggleGroup>(R.id.repeatGroup)
        val gMode = v.findViewById<MaterialButtonToggleGroup>(R.id.modeGroup)
        val modeLabel = v.findViewById<TextView>(R.id.tvModeName)

        // This local helper shadows the member group() of the same signature within shortsDialog.
        fun group(g: MaterialButtonToggleGroup, labels: List<Pair<String, String>>, sel: String, emoji: Boolean = false): Map<Int, String> {
            val ids = linkedMapOf<Int, String>()
            for ((value, label) in labels) {
                val b = inf.inflate(R.layout.item_mode_button, g, false) as MaterialButton
                b.id = View.generateViewId(); b.text = label
                if (!emoji) b.textSize = 13f
                ids[b.id] = value; g.addView(b)
            }
            ids.entries.firstOrNull { it.value == sel }?.let { g.check(it.key) }
            return ids
        }

        // A new alarm starts at the 1h window, once and mode "phone", with an empty percent field.
        val winIds = group(gWin, windowNames.map { it.key to it.value }, existing?.optString("window") ?: "1h")
        val repIds = group(gRep, listOf("once" to "한번만 알림", "every" to "매번 알림"), existing?.optString("repeat") ?: "once")
        val style = AlarmStyle.attach(act, gMode, modeLabel, existing?.optString("mode") ?: "phone")
        // Only an edit pre-fills the percent, with one decimal.
        if (existing != null) etPct.setText(String.format(Locale.US, "%.1f", existing.optDouble("pct")))

        val dlg = MaterialAlertDialogBuilder(act)
            .setTitle(if (existing == null) "숏 급증 알람 추가" else "숏 급증 알람 수정")
            .setView(v).setNegativeButton("취소", null).setPositiveButton("저장", null).create()
        // The positive button's listener is replaced only after show(), because AlertDialog
        // creates its buttons then. The replacement does not dismiss, so the dialog stays open
        // when validation fails.
        dlg.show()
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(DataViewShortsSaveClick(etPct, this, winIds, gWin, repIds, gRep, style, existing, dlg))
    }

    /** 알람 방식 Group (공통 — AlarmStyle 선택기로 위임). existing에서 mode를 읽어 기본값 잡고,
     *  반환된 Picker.value()로 body에 `"mode": p.value()`를 넣는다. */
    private fun bindMode(v: View, existing: JSONObject?): AlarmStyle.Picker {
        // Used by the fng, top and liq dialogs, whose layouts must contain modeGroup and
        // tvModeName.
        val g = v.findViewById<MaterialButtonToggleGroup>(R.id.modeGroup)
        val label = v.findViewById<TextView>(R.id.tvModeName)
        return AlarmStyle.attach(act, g, label, existing?.optString("mode") ?: "phone")
    }

    // ── 공포·탐욕 ────────────────────────────────────────────
    /** 공포·탐욕 구간 라벨 (컷: ≤24 / 25-44 / 45-55 / 56-74 / ≥75). */
    private fun fngZone(v: Int) = when { v <= 24 -> "극단적 공포"; v <= 44 -> "공포"
        // Examples: 24 gives 극단적 공포, 44 공포, 50 중립 and 75 극단적 탐욕.
        v <= 55 -> "중립"; v <= 74 -> "탐욕"; else -> "극단적 탐욕" }

    private fun renderFngAlerts(list: List<JSONObject>) {
        val rows = root.findViewById<LinearLayout>(R.id.fngAlertRows)
        rows.removeAllViews()
        root.findViewById<TextView>(R.id.tvNoFngAlert).visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        for (a in list) {
            // "zone" ignores the value, "below" shows the value with its band, and any other cond,
            // including a missing one, reads as "above". Example: below 20 gives "지수 20 이하 (극단적
            // 공포)".
            val cond = when (a.optString("cond")) {
                "zone" -> "구간이 바뀔 때 (공포↔중립↔탐욕)"
                "below" -> "지수 ${a.optInt("value")} 이하 (${fngZone(a.optInt("value"))})"
                else -> "지수 ${a.optInt("value")} 이상 (${fngZone(a.optInt("value"))})"
            }
            // ::refresh reloads the whole tab after a toggle or delete; the trailing lambda opens
            // this alarm in the edit dialog.
            alertRow(rows, "fng", a, cond, ::refresh) { fngDialog(a) }
        }
    }

    private fun fngDialog(existing: JSONObject?) {
        val v = inf.inflate(R.layout.dialog_fng_alert, null)
        val gCond = v.findViewById<MaterialButtonToggleGroup>(R.id.condGroup)
        val help = v.findViewById<TextView>(R.id.tvCondHelp)
        val box = v.findViewById<View>(R.id.valueBox)
        val tvValue = v.findViewById<TextView>(R.id.tvValue)
        val slider = v.findViewById<Slider>(R.id.slider)
        val gRep = v.findViewById<MaterialButtonToggleGroup>(R.id.repeatGroup)
        // A new alarm starts at the zone condition, every-time repeat and value 50.
        val condIds = group(gCond, listOf("zone" to "구간 바뀔 때", "below" to "이하", "above" to "이상"), existing?.optString("cond") ?: "zone")
        val repIds = group(gRep, listOf("once" to "한번만 알림", "every" to "매번 알림"), existing?.optString("repeat") ?: "every")
        val style = bindMode(v, existing)
        slider.value = (existing?.optInt("value") ?: 50).toFloat()

        // 구간 조건이면 값 입력을 숨기고, 도움말과 값 표시를 맞춘다.
        fun sync() {
            // checkedButtonId maps back to the condition key; with nothing checked c is null and
            // the value box stays visible.
            val c = condIds[gCond.checkedButtonId]
            box.visibility = if (c == "zone") View.GONE else View.VISIBLE
            help.text = if (c == "zone") "극단적 공포 ↔ 공포 ↔ 중립 ↔ 탐욕 ↔ 극단적 탐욕 구간을 넘어갈 때마다" else "지수가 설정값에 닿으면 (하루 1회 갱신)"
            // Example: the slider at 30 shows "30  공포".
            tvValue.text = "${slider.value.toInt()}  ${fngZone(slider.value.toInt())}"
        }
        sync()
        // Only checking events resync; unchecking the previous button is ignored.
        gCond.addOnButtonCheckedListener { _, _, c -> if (c) sync() }
        slider.addOnChangeListener { _, _, _ -> sync() }

        val dlg = MaterialAlertDialogBuilder(act)
            .setTitle(if (existing == null) "탐욕지수 알람 추가" else "탐욕지수 알람 수정")
            .setView(v).setNegativeButton("취소", null).setPositiveButton("저장", null).create()
        dlg.show()
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(DataViewFngSaveClick(condIds, gCond, slider, repIds, gRep, style, existing, this, dlg))
    }

    // ── 고액 트레이더 ─────────────────────────────────────────
    private fun renderTopAlerts(list: List<JSONObject>) {
        val rows = root.findViewById<LinearLayout>(R.id.topAlertRows)
        rows.removeAllViews()
        root.findViewById<TextView>(R.id.tvNoTopAlert).visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        for (a in list) {
            // Any basis other than "account" reads as position, and any cond other than "below" as
            // above. Example: account, below and 40 give "계정 기준 롱 40% 이하".
            val basis = if (a.optString("basis") == "account") "계정" else "포지션"
            val cond = if (a.optString("cond") == "below") "이하" else "이상"
            alertRow(rows, "top", a, "$basis 기준 롱 ${a.optDouble("pct").toInt()}% $cond", ::refresh) { topDialog(a) }
        }
    }

    private fun topDialog(existing: JSONObject?) {
        val v = inf.inflate(R.layout.dialog_top_alert, null)
        val gBasis = v.findViewById<MaterialButtonToggleGroup>(R.id.basisGroup)
        val gCond = v.findViewById<MaterialButtonToggleGroup>(R.id.condGroup)
        val tvValue = v.findViewById<TextView>(R.id.tvValue)
        val slider = v.findViewById<Slider>(R.id.slider)
        val gRep = v.findViewById<MaterialButtonToggleGroup>(R.id.repeatGroup)
        // A new alarm starts at position basis, above, once and 70 on the slider.
        val basisIds = group(gBasis, listOf("position" to "포지션 (금액)", "account" to "계정 (사람 수)"), existing?.optString("basis") ?: "position")
        val condIds = group(gCond, listOf("above" to "이상이면 알람", "below" to "이하면 알람"), existing?.optString("cond") ?: "above")
        val repIds = group(gRep, listOf("once" to "한번만 알림", "every" to "매번 알림"), existing?.optString("repeat") ?: "once")
        val style = bindMode(v, existing)
        slider.value = (existing?.optDouble("pct")?.toInt() ?: 70).toFloat()

        // The short share is the complement, so 70 shows "롱 70%  /  숏 30%".
        fun sync() { val p = slider.value.toInt(); tvValue.text = "롱 ${p}%  /  숏 ${100 - p}%" }
        sync(); slider.addOnChangeListener { _, _, _ -> sync() }

        val dlg = MaterialAlertDialogBuilder(act)
            .setTitle(if (existing == null) "고액 트레이더 알람 추가" else "고액 트레이더 알람 수정")
            .setView(v).setNegativeButton("취소", null).setPositiveButton("저장", null).create()
        dlg.show()
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(DataViewTopSaveClick(basisIds, gBasis, condIds, gCond, slider, repIds, gRep, style, existing, this, dlg))
    }

    // ── 청산 구간 접근 알람 ──────────────────────────────────
    private fun renderLiqAlerts(list: List<JSONObject>) {
        // Stored first so that renderLevels below matches the bells against the new list.
        liqAlertList = list
        // Until a levels response has arrived there is nothing to repaint.
        lastLevels?.let { renderLevels(it) }   // 🔔 켜짐/꺼짐 반영을 위해 레벨 줄 다시 그림
        val rows = root.findViewById<LinearLayout>(R.id.liqAlertRows)
        rows.removeAllViews()
        root.findViewById<TextView>(R.id.tvNoLiqAlert).visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        for (a in list) {
            val side = when (a.optString("side")) { "long" -> "롱 청산"; "short" -> "숏 청산"; else -> "롱·숏 청산" }
            // ranks defaults to 1 and rank to 0. A rank above 0, which the level-row bell sets,
            // ties the alarm to one tier and shows as that tier with "(구간 따라감)".
            val r = a.optInt("ranks", 1)
            val only = a.optInt("rank", 0)
            // Examples: rank 2 gives "2차"; rank 0 with ranks 3 gives "1~3차"; rank 0 with ranks 1
            // gives "1차".
            val band = if (only > 0) "${only}차" else if (r == 1) "1차" else "1~${r}차"
            // within is shown with two decimals, so 0.5 reads "0.50% 이내 접근".
            alertRow(rows, "liq", a, "$side $band 구간에 ${String.format(Locale.US, "%.2f", a.optDouble("within"))}% 이내 접근" + if (only > 0) " (구간 따라감)" else "", ::refresh) { liqDialog(a) }
        }
    }

    private fun liqDialog(existing: JSONObject?) {
        val v = inf.inflate(R.layout.dialog_liq_alert, null)
        val gSide = v.findViewById<MaterialButtonToggleGroup>(R.id.sideGroup)
        val gRank = v.findViewById<MaterialButtonToggleGroup>(R.id.rankGroup)
        val tvValue = v.findViewById<TextView>(R.id.tvValue)
        val slider = v.findViewById<Slider>(R.id.slider)
        val gRep = v.findViewById<MaterialButtonToggleGroup>(R.id.repeatGroup)
        // A new alarm starts at both sides, the first tier only, every-time repeat and 0.5%.
        val sideIds = group(gSide, listOf("both" to "둘 다", "long" to "롱 청산 (아래)", "short" to "숏 청산 (위)"), existing?.optString("side") ?: "both")
        // An existing alarm's ranks becomes the key "1", "2" or "3"; any other number matches no
        // button and leaves the group unchecked.
        val rankIds = group(gRank, listOf("1" to "1차만", "2" to "1~2차", "3" to "1~3차"),
            existing?.let { "${it.optInt("ranks")}" } ?: "1")
        val repIds = group(gRep, listOf("once" to "한번만 알림", "every" to "매번 알림"), existing?.optString("repeat") ?: "every")
        val style = bindMode(v, existing)
        val w = existing?.optDouble("within") ?: 0.5
        // The stored distance is rounded to the nearest 0.05 and clamped to 0.05..3.0 before it
        // reaches the slider: 0.37 becomes 0.35, 0.01 becomes 0.05 and 5 becomes 3.0.
        slider.value = ((Math.round(w / 0.05)) * 0.05).toFloat().coerceIn(0.05f, 3.0f)

        fun sync() {
            // Example: 0.35 shows "0.35% 이내".
            tvValue.text = String.format(Locale.US, "%.2f%% 이내", slider.value)
        }
        sync(); slider.addOnChangeListener { _, _, _ -> sync() }

        val dlg = MaterialAlertDialogBuilder(act)
            .setTitle(if (existing == null) "청산 구간 접근 알람 추가" else "청산 구간 접근 알람 수정")
            .setView(v).setNegativeButton("취소", null).setPositiveButton("저장", null).create()
        dlg.show()
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(DataViewLiqSaveClick(sideIds, gSide, rankIds, gRank, slider, repIds, gRep, style, existing, this, dlg))
    }

    // 다이얼로그 저장 버튼 — DataViewShortsSaveClick/FngSaveClick/TopSaveClick/LiqSaveClick가 부른다.
    companion object {
        /** 공용 토글 그룹 — (값 키, 표시) 쌍으로 버튼을 만들고 sel을 선택한 뒤 버튼 id → 키 맵을 돌려준다.
         *  가로 스크롤 안의 그룹은 버튼을 글자 폭으로, onPick 은 새로 고른 값만 받는다. 내 종목·소식·가격 알람 창도 쓴다. */
        internal fun <T> group(g: MaterialButtonToggleGroup, labels: List<Pair<T, String>>, sel: T, emoji: Boolean = false,
                               onPick: ((T) -> Unit)? = null): Map<Int, T> {
            // The linked map keeps the buttons in the order of labels.
            val ids = linkedMapOf<Int, T>()
            for ((value, label) in labels) {
                // Inflates from the group's own context, so the companion needs no DataView
                // instance.
                val b = LayoutInflater.from(g.context).inflate(R.layout.item_mode_button, g, false) as MaterialButton
                b.id = View.generateViewId(); b.text = label
                if (!emoji) b.textSize = 13f
                // Inside a horizontal scroller each button gets wrap-content parameters and so
                // takes the width of its text.
                if (g.parent is HorizontalScrollView) b.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                ids[b.id] = value; g.addView(b)
            }
            // When sel matches no value, nothing is checked; a later lookup of checkedButtonId
            // then returns null, and the save functions fall back to their defaults.
            ids.entries.firstOrNull { it.value == sel }?.let { g.check(it.key) }
            // onPick receives only check events that map to a value, never unchecks.
            if (onPick != null) g.addOnButtonCheckedListener { _, id, on -> if (on) ids[id]?.let(onPick) }
            return ids
        }

        /** 알람 행 공통 채움 — 알람별로 조건(cond) 문구만 바꿔 끼운다.
         *  onChanged(): 켜기·끄기·삭제 뒤 목록 다시 읽기, onEdit(): 행 본문 탭 시 편집 다이얼로그 열기.
         *  내 종목(PortfolioView)·급등락(NewsView) 알람 행도 이것으로 채운다. */
        internal fun alertRow(rows: LinearLayout, kind: String, a: JSONObject, cond: String, onChanged: () -> Unit, onEdit: () -> Unit) {
            // Same row as renderShortsAlerts, except that kind selects which alarm list the
            // DataApi calls act on.
            val row = LayoutInflater.from(rows.context).inflate(R.layout.item_price_alert_row, rows, false)
            // The local toast uses the rows' context because the companion has no activity.
            fun toast(s: String) = Toast.makeText(rows.context, s, Toast.LENGTH_SHORT).show()
            val id = a.getString("id")
            row.findViewById<MaterialSwitch>(R.id.swEnabled).apply {
                isChecked = a.optBoolean("enabled", true)
                // The flag is set only around the flip-back after a failed save; while it is set
                // the listener returns at once, so restoring the old state sends nothing.
                var reverting = false
                setOnCheckedChangeListener { _, on ->
                    if (reverting) return@setOnCheckedChangeListener
                    DataApi.alertSave(kind, id, JSONObject().put("enabled", on)) { _, e ->
                        if (e != null) { toast("실패: $e"); reverting = true; isChecked = !on; reverting = false } else onChanged()
                    }
                }
            }
            // The caller builds cond; it is the only text that differs between alarm kinds.
            row.findViewById<TextView>(R.id.tvCond).text = cond
            row.findViewById<TextView>(R.id.tvSub).text = listOf(
                if (a.optString("repeat") == "once") "한번만" else "매번",
                AlarmStyle.label(a.optString("mode"))).joinToString(" · ")
            row.findViewById<View>(R.id.body).setOnClickListener { onEdit() }
            row.findViewById<Button>(R.id.btnDelete).setOnClickListener {
                // A successful delete calls onChanged so the list is redrawn without this row.
                DataApi.alertDelete(kind, id) { _, e -> if (e != null) toast("실패: $e") else onChanged() }
            }
            rows.addView(row)
        }

        // 숏 급증 알람 저장
        fun saveShortsAlert(etPct: TextInputEditText, view: DataView, winIds: Map<Int, String>, gWin: MaterialButtonToggleGroup, repIds: Map<Int, String>, gRep: MaterialButtonToggleGroup, style: AlarmStyle.Picker, existing: JSONObject?, dlg: AlertDialog, clicked: View) {
            // A null value, or one of zero or less, shows a hint and leaves the dialog open.
            val pct = etPct.numberValue()
            if (pct == null || pct <= 0) { view.toast("증가율 %를 입력하세요"); return }
            // Unchecked groups fall back to 1h and once; enabled is always sent as true, so saving
            // an edited alarm also turns it back on.
            val body = JSONObject()
                .put("window", winIds[gWin.checkedButtonId] ?: "1h")
                .put("pct", pct)
                .put("repeat", repIds[gRep.checkedButtonId] ?: "once")
                .put("mode", style.value())
                .put("enabled", true)
            // The id is null for a new alarm and the existing id otherwise; on failure a toast
            // appears and the dialog stays open.
            DataApi.shortsAlertSave(existing?.optString("id"), body) { _, e ->
                if (e != null) view.toast("저장 실패: $e") else { dlg.dismiss(); view.refresh() }
            }
        }

        // 공포·탐욕 알람 저장
        fun saveFngAlert(condIds: Map<Int, String>, gCond: MaterialButtonToggleGroup, slider: Slider, repIds: Map<Int, String>, gRep: MaterialButtonToggleGroup, style: AlarmStyle.Picker, existing: JSONObject?, view: DataView, dlg: AlertDialog, clicked: View) {
            // The value is sent even for the zone condition, truncated from the slider to an int;
            // the fallbacks are zone and every.
            val body = JSONObject().put("cond", condIds[gCond.checkedButtonId] ?: "zone")
                .put("value", slider.value.toInt())
                .put("repeat", repIds[gRep.checkedButtonId] ?: "every")
                .put("mode", style.value()).put("enabled", true)
            DataApi.alertSave("fng", existing?.optString("id"), body) { _, e ->
                if (e != null) view.toast("저장 실패: $e") else { dlg.dismiss(); view.refresh() }
            }
        }

        // 고액 트레이더 알람 저장
        fun saveTopAlert(basisIds: Map<Int, String>, gBasis: MaterialButtonToggleGroup, condIds: Map<Int, String>, gCond: MaterialButtonToggleGroup, slider: Slider, repIds: Map<Int, String>, gRep: MaterialButtonToggleGroup, style: AlarmStyle.Picker, existing: JSONObject?, view: DataView, dlg: AlertDialog, clicked: View) {
            // pct is the slider truncated to an int, so 70.0 becomes 70; the fallbacks are
            // position, above and once.
            val body = JSONObject().put("basis", basisIds[gBasis.checkedButtonId] ?: "position")
                .put("cond", condIds[gCond.checkedButtonId] ?: "above")
                .put("pct", slider.value.toInt())
                .put("repeat", repIds[gRep.checkedButtonId] ?: "once")
                .put("mode", style.value()).put("enabled", true)
            DataApi.alertSave("top", existing?.optString("id"), body) { _, e ->
                if (e != null) view.toast("저장 실패: $e") else { dlg.dismiss(); view.refresh() }
            }
        }

        // 청산 구간 접근 알람 저장
        fun saveLiqAlert(sideIds: Map<Int, String>, gSide: MaterialButtonToggleGroup, rankIds: Map<Int, String>, gRank: MaterialButtonToggleGroup, slider: Slider, repIds: Map<Int, String>, gRep: MaterialButtonToggleGroup, style: AlarmStyle.Picker, existing: JSONObject?, view: DataView, dlg: AlertDialog, clicked: View) {
            // within is rounded to two decimals: 0.35 times 100 rounds to 35, then dividing by
            // 100.0 gives 0.35. Example for rank: a bell-created alarm with ranks 2 and rank 2
            // keeps rank 2 if 1~2 stays checked, but switching to 1~3 sends rank 0. A new alarm
            // sends no rank.
            val body = JSONObject().put("side", sideIds[gSide.checkedButtonId] ?: "both")
                .put("ranks", (rankIds[gRank.checkedButtonId] ?: "1").toInt())
                .put("within", Math.round(slider.value * 100) / 100.0)
                .put("repeat", repIds[gRep.checkedButtonId] ?: "every")
                .put("mode", style.value()).put("enabled", true)
                // An edited alert keeps the single tier of a level row's bell only while its range is
                // unchanged; another range clears rank, so the chosen range applies.
                .apply { if (existing != null) put("rank", if (getInt("ranks") == existing.optInt("ranks")) existing.optInt("rank", 0) else 0) }
            // Same save call as the fng and top alarms, with kind "liq".
            DataApi.alertSave("liq", existing?.optString("id"), body) { _, e ->
                if (e != null) view.toast("저장 실패: $e") else { dlg.dismiss(); view.refresh() }
            }
        }
    }
}
