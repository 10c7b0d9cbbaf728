/*
 * Shows stored holdings valued at the last fetched quotes, with totals kept separate per quote
 * currency, and manages per-holding target-price and return alerts, the live-detection toggle and
 * an AI evaluation request. start() posts the tick, which calls refresh every 10 seconds on the
 * main looper until stop(); refresh reloads alerts, fetches quotes into prices, names and krNames,
 * and re-renders. The add/edit dialog shares its state (confirmed coin, the exchange the shown
 * price came from, last price, purchase date, a picking flag) through Ref boxes that are handed to
 * PortfolioView* listener objects, and these call back into the companion functions. Saving or
 * deleting ends in changed(), which reloads, redraws, refreshes and syncs the watch list.
 */
package com.torrolix.alarm

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * 내 종목 탭 — 보유 종목(HoldingStore)을 현재가로 평가해 손익·합계를 보이고,
 * 종목별 가격·수익률 알람(서버 /portfolio/alerts), 실시간감지(LiteSel), 관심 종목 동기화,
 * AI 평가를 다룬다. 보이는 동안 10초마다 새로고침한다.
 */
class PortfolioView(internal val act: Activity, private val root: View) {

    /**
     * The tick, the AI status poll and the dialog's suggest runnable all run on this main-looper
     * handler, so their view updates happen on the UI thread; the dialog removes suggest from it
     * on dismiss.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Guards start(), because a second post of tick would start a second loop and double the
     * refresh rate.
     */
    private var running = false
    private val inf = LayoutInflater.from(act)
    /**
     * A snapshot of HoldingStore that is reloaded only by changed(), so edits made elsewhere are
     * not seen until then.
     */
    internal var holdings: List<Holding> = HoldingStore.all(act)
    /** 마지막 시세 {"ex:SYM": price} 와 이름 */
    private var prices = JSONObject()
    /**
     * Keyed by h.key ("ex:SYM"), as prices is; krNames is keyed by the bare stock code instead.
     */
    private var names = JSONObject()
    private var krNames = JSONObject()

    /**
     * Each run schedules itself again 10 s later; stop() removes only the pending post, so a quote
     * request already in flight still renders when it answers.
     */
    private val tick = object : Runnable {
        override fun run() { refresh(); handler.postDelayed(this, 10_000) }
    }

    init {
        root.findViewById<Button>(R.id.btnAddHolding).setOnClickListener { holdingDialog(null) }
        root.findViewById<Button>(R.id.btnAddPortAlert).setOnClickListener { alertDialog(null, null) }
        root.findViewById<Button>(R.id.btnAiEval).setOnClickListener { aiEval(it as Button) }
        root.findViewById<Button>(R.id.btnMock).setOnClickListener { act.startActivity(Intent(act, MockActivity::class.java)) }
        // The first render has no prices yet, so price and profit cells show "—" or stay empty
        // until the first quotes arrive.
        render()
    }

    fun start() {
        if (running) return
        // tick is posted with no delay, so the first refresh runs right away instead of after 10
        // s.
        running = true; handler.post(tick)
        // The live-detection set loads asynchronously; rendering again afterwards makes the 📡
        // buttons match it.
        LiteSel.load { render() }
    }
    fun stop() { running = false; handler.removeCallbacks(tick) }

    /** 보유 종목을 서버 관심 종목(소식 탭 '관심 종목만', 알람 탭 관심 카드)에 보낸다. */
    fun syncWatchNow() {
        val arr = JSONArray()
        holdings.forEach { arr.put(JSONObject().put("ex", it.ex).put("coin", it.coin)) }
        // The reply is ignored, so a failed sync is only retried by the next changed() or another
        // caller.
        DataApi.watchHold(JSONObject().put("holdings", arr)) { _, _ -> }
    }

    private fun refresh() {
        loadAlerts()
        // Alerts reload even with no holdings, but the quote request is skipped, so prices keeps
        // whatever it held before.
        if (holdings.isEmpty()) return
        DataApi.portQuotes(holdings.map { it.ex to it.coin }) { q, err ->
            val st = root.findViewById<TextView>(R.id.tvPortStatus)
            // On failure the previous prices, names and time label stay in place, and only the
            // status line shows the error.
            if (q == null) { st.visibility = View.VISIBLE; st.text = "시세를 불러오지 못했어요 ($err)"; return@portQuotes }
            st.visibility = View.GONE
            // Each map is replaced as a whole, so a holding missing from the reply renders as "—"
            // until a later reply includes it.
            prices = q.optJSONObject("prices") ?: JSONObject()
            names = q.optJSONObject("coin_names") ?: JSONObject()
            krNames = q.optJSONObject("kr_names") ?: JSONObject()
            root.findViewById<TextView>(R.id.tvPortTime).text =
                SimpleDateFormat("HH:mm:ss", Locale.KOREA).format(Date()) + " 기준"
            render()
        }
    }

    /** 저장·삭제 뒤: 목록을 다시 읽고 그리고, 시세와 관심 종목도 맞춘다. */
    private fun changed() {
        holdings = HoldingStore.all(act)
        render(); refresh(); syncWatchNow()
    }

    /**
     * The has() check returns null for a missing key instead of the NaN that optDouble gives.
     */
    private fun price(h: Holding) = prices.takeIf { it.has(h.key) }?.optDouble(h.key)

    /**
     * Korean stocks use the name from krNames and fall back to the code; US stocks show only the
     * ticker; coins put the exchange's name in front of the symbol, or show the symbol alone when
     * no name came.
     */
    private fun name(h: Holding) = when (h.ex) {
        "kr" -> krNames.optString(h.coin).ifBlank { h.coin }
        "us" -> h.coin
        else -> names.optString(h.key).takeIf { it.isNotBlank() }?.let { "$it ${h.coin}" } ?: h.coin
    }

    private fun render() {
        val rows = root.findViewById<LinearLayout>(R.id.holdingRows)
        // Rows are rebuilt from scratch on every render, with fresh listeners that capture the
        // current holding.
        rows.removeAllViews()
        root.findViewById<View>(R.id.tvNoHolding).visibility = if (holdings.isEmpty()) View.VISIBLE else View.GONE
        for (h in holdings) {
            val v = inf.inflate(R.layout.item_holding_row, rows, false)
            val p = price(h)
            // Example: buy 50,000 and qty 2 give a cost of 100,000; a price of 60,000 gives pnl
            // 20,000 and "+20.00%".
            val cost = h.buy * h.qty
            v.findViewById<TextView>(R.id.tvCoin).text = name(h)
            v.findViewById<TextView>(R.id.tvEx).text =
                "${exNames[h.ex] ?: h.ex} · ${num(h.qty)}개 · 평단 ${money(h.buy, h.quote)}"
            v.findViewById<TextView>(R.id.tvPrice).text = p?.let { money(it, h.quote) } ?: "—"
            val pnl = p?.let { it * h.qty - cost }
            v.findViewById<TextView>(R.id.tvPnl).apply { text = pnl?.let { signed(it, h.quote) } ?: ""; tint(this, pnl) }
            v.findViewById<TextView>(R.id.tvPct).apply {
                // The percentage is only computed when cost > 0, which avoids dividing by zero.
                text = pnl?.takeIf { cost > 0 }?.let { "%+.2f%%".format(Locale.US, it / cost * 100) } ?: ""; tint(this, pnl)
            }
            v.setOnClickListener { holdingDialog(h) }
            v.findViewById<TextView>(R.id.btnBell).apply { text = "🔔"; BellIcon.apply(this); setOnClickListener { alertDialog(h, null) } }
            // 실시간감지는 코인만 (주식은 숨김)
            v.findViewById<Button>(R.id.btnLive).apply {
                visibility = if (h.ex == "us" || h.ex == "kr") View.GONE else View.VISIBLE
                // LiteSel.on is matched against the upper-cased symbol, so a lower-case coin still
                // finds its entry.
                val on = h.coin.uppercase(Locale.ROOT) in LiteSel.on
                text = if (on) "📡 감지 중" else "📡 감지"
                alpha = if (on) 1f else 0.6f
                setOnClickListener {
                    // The limit is checked only when switching on; switching off is always
                    // allowed.
                    if (!on && LiteSel.on.size >= LiteSel.max) { toast("실시간감지는 최대 ${LiteSel.max}개까지예요"); return@setOnClickListener }
                    // The button stays disabled until the toggle answers; the render in the
                    // callback replaces it with a fresh, enabled button that shows the new state.
                    isEnabled = false
                    LiteSel.toggle(h.coin, !on) { msg -> toast(msg); render() }
                }
            }
            rows.addView(v)
        }
        // 합계 — 호가 통화별로 (원화·달러·USDT 를 섞어 더하지 않음)
        val byQ = holdings.groupBy { it.quote }
        fun total(f: (List<Holding>, String) -> String) = byQ.map { (q, l) -> f(l, q) }.joinToString("\n").ifEmpty { "—" }
        fun buy(l: List<Holding>) = l.sumOf { it.buy * it.qty }
        // A holding with no quote yet counts at its buy price, so it adds zero profit instead of
        // dropping out of the total.
        fun now(l: List<Holding>) = l.sumOf { h -> (price(h) ?: h.buy) * h.qty }
        root.findViewById<TextView>(R.id.tvTotalBuy).text = total { l, q -> money(buy(l), q) }
        root.findViewById<TextView>(R.id.tvTotalNow).text = total { l, q -> money(now(l), q) }
        root.findViewById<TextView>(R.id.tvTotalPnl).text = total { l, q -> signed(now(l) - buy(l), q) }
        // Example: buy total 200, current total 230 gives (230/200 − 1)·100 = "+15.00%"; a group
        // whose cost is 0 shows "—".
        root.findViewById<TextView>(R.id.tvTotalPct).text = total { l, _ ->
            if (buy(l) > 0) "%+.2f%%".format(Locale.US, (now(l) / buy(l) - 1) * 100) else "—"
        }
        // The total is colored only when there is a single currency; with mixed currencies all is
        // null and the text stays muted.
        val all = byQ.values.sumOf { now(it) - buy(it) }.takeIf { byQ.size == 1 }
        tint(root.findViewById(R.id.tvTotalPnl), all); tint(root.findViewById(R.id.tvTotalPct), all)
    }

    /**
     * Null or exactly zero gives the muted color, positive gives up, negative gives down.
     */
    internal fun tint(tv: TextView, v: Double?) = tv.setTextColor(ContextCompat.getColor(act,
        when { v == null || v == 0.0 -> R.color.muted; v > 0 -> R.color.up; else -> R.color.down }))

    // ── 보유 종목 추가·수정 ───────────────────────────────────

    private fun holdingDialog(h: Holding?) {
        val v = inf.inflate(R.layout.dialog_holding, null)
        val gEx = v.findViewById<MaterialButtonToggleGroup>(R.id.exGroup)
        val actCoin = v.findViewById<MaterialAutoCompleteTextView>(R.id.etCoin)
        val tvPrice = v.findViewById<TextView>(R.id.tvPrice)
        val etBuy = v.findViewById<TextInputEditText>(R.id.etBuy)
        val etQty = v.findViewById<TextInputEditText>(R.id.etQty)
        val tvDate = v.findViewById<TextView>(R.id.btnDate)
        val tvPreview = v.findViewById<TextView>(R.id.tvPreview)
        NumberInput.attach(etBuy); NumberInput.attach(etQty)
        // exIds maps each toggle button id to an exchange id; an existing holding preselects its
        // own exchange, a new one starts on upbit.
        val exIds = DataView.group(gEx, exNames.toList(), h?.ex ?: "upbit")
        // 리스너들이 함께 쓰는 상자: 고른 코인, 그 시세의 거래소, 현재가, 매수일
        val coinRef = Ref.ObjectRef<String?>().apply { element = h?.coin }
        val coinEx = Ref.ObjectRef<String?>().apply { element = h?.ex }
        val selectedEx = Ref.ObjectRef<String?>()
        val lastPrice = Ref.ObjectRef<Double?>()
        // coinPicked sets picking to true around its own setText; it is passed to
        // PortfolioViewPickingWatcher together with suggest.
        val picking = Ref.BooleanRef()
        // 0 means no date was chosen, and holdingSave then stores the date as null.
        val dateMillis = Ref.LongRef().apply { element = h?.since ?: 0L }
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.KOREA)
        tvDate.text = if (dateMillis.element > 0) "매수일 ${fmt.format(Date(dateMillis.element))}" else "매수일 (선택)"
        // Passing false to setText keeps the autocomplete from filtering or opening its dropdown
        // for the prefilled symbol.
        if (h != null) { actCoin.setText(h.coin, false); etBuy.setText(num(h.buy)); etQty.setText(num(h.qty)) }

        // One watcher serves both fields, so the preview is recomputed whenever either the buy
        // price or the quantity changes.
        val preview = PortfolioViewPreviewWatcher(etBuy, etQty, lastPrice, tvPreview, this, coinEx, exIds, gEx)
        etBuy.addTextChangedListener(preview); etQty.addTextChangedListener(preview)
        // 입력이 멈추면 고른 거래소에서 종목 검색 → 제안 목록 (하나만 정확히 맞으면 바로 선택)
        val suggest = object : Runnable {
            override fun run() {
                val q = actCoin.text.toString().trim()
                // 칸을 떠났으면 찾지 않음 — 그때는 fieldFocusChange 가 입력을 해석한다
                if (!actCoin.hasFocus()) return
                // Any text that differs from the confirmed coin (ignoring case) drops the
                // confirmation, so saving and focus loss treat it as unresolved.
                if (!q.equals(coinRef.element, true)) { coinRef.element = null; selectedEx.element = null }
                if (q.isEmpty()) return
                val ex = exIds[gEx.checkedButtonId] ?: "upbit"
                val cb: (JSONObject?, String?) -> Unit = cb@{ o, _ ->
                    if (actCoin.text.toString().trim() != q) return@cb
                    val items = o?.optJSONArray("items")?.objects() ?: emptyList()
                    // Stock results can carry "sym" instead of "coin"; an item without either
                    // becomes an empty entry.
                    val coins = items.map { it.optString("coin").ifBlank { it.optString("sym") } }
                    // An item without "ex" is taken to belong to the exchange that was searched.
                    val exs = items.map { it.optString("ex").ifBlank { ex } }
                    // Each result's exchange is matched to its toggle button; an exchange that is
                    // not in exNames gets NO_ID, and picking it leaves the buttons as they are.
                    val exButtonIds = exs.map { e -> exIds.entries.firstOrNull { it.value == e }?.key ?: View.NO_ID }
                    // Example: typing "btc" with the single result "BTC" picks it at once; two
                    // results, or one that only partly matches, open the dropdown instead.
                    val auto = coins.size == 1 && coins[0].equals(q, true)
                    val picked = PortfolioViewCoinPicked(picking, ex, this@PortfolioView, coins, exs, auto, coinRef, exButtonIds,
                        lastPrice, coinEx, actCoin, tvPrice, exIds, gEx, selectedEx, etBuy, etQty, tvPreview)
                    actCoin.setAdapter(ArrayAdapter(act, android.R.layout.simple_dropdown_item_1line,
                        items.mapIndexed { i, it -> "${coins[i]}  ${it.optString("name")}  ${exNames[exs[i]] ?: exs[i]}" }))
                    actCoin.onItemClickListener = picked
                    // An automatic pick uses position 0 and leaves the text and focus as they are
                    // (autoPick skips that part in coinPicked).
                    if (auto) picked.onItemClick(null, null, 0, 0) else if (coins.isNotEmpty()) actCoin.showDropDown()
                }
                // Stock exchanges use the portfolio search; every other id uses the coin search on
                // that exchange.
                if (ex == "us" || ex == "kr") DataApi.portSearch(q, ex, cb) else DataApi.coinSearch(q, ex, cb)
            }
        }
        actCoin.addTextChangedListener(PortfolioViewPickingWatcher(picking, this, suggest))
        actCoin.onFocusChangeListener = PortfolioViewFieldFocusChange(actCoin, tvPrice, coinRef, lastPrice, exIds, gEx, coinEx, this, etBuy, etQty, tvPreview)
        // 거래소를 바꾸면 그 거래소 시세로 다시
        gEx.addOnButtonCheckedListener { _, id, on ->
            val ex = exIds[id]; val coin = coinRef.element
            // coinPicked and coinDetails set coinEx before they call gEx.check, so their own
            // button changes fail the last test and do not fetch the price twice.
            if (on && ex != null && coin != null && ex != coinEx.element) {
                // Clearing lastPrice keeps the preview and save from using the old exchange's
                // price while the new one loads.
                coinEx.element = ex; lastPrice.element = null
                DataApi.portPrice(ex, coin, PortfolioViewApplyJsonResult(coinRef, tvPrice, ex, actCoin, etBuy, etQty, tvPreview, this, lastPrice, exIds, gEx, coinEx))
            }
        }
        tvDate.setOnClickListener(PortfolioViewDateClick(this, dateMillis, tvDate, fmt, h))
        // When editing, the existing holding's current price is fetched so the price line and
        // preview fill in.
        if (h != null) DataApi.portPrice(h.ex, h.coin, PortfolioViewTickerDetails(coinRef, tvPrice, h.ex, lastPrice, coinEx, this, actCoin, etBuy, etQty, tvPreview, exIds, gEx))

        val b = MaterialAlertDialogBuilder(act)
            .setTitle(if (h == null) "보유 종목 추가" else "보유 종목 수정")
            .setView(v).setNegativeButton("취소", null).setPositiveButton("저장", null)
        // Deletion happens at once, without a confirmation step, and changed() then redraws and
        // re-syncs.
        if (h != null) b.setNeutralButton("삭제") { _, _ -> HoldingStore.remove(act, h.id); changed() }
        val dlg = b.create()
        // Removes a pending search so it does not run against a closed dialog.
        dlg.setOnDismissListener { handler.removeCallbacks(suggest); Tutorial.event("holding_closed") }
        dlg.show()
        // 저장은 show() 뒤에 걸어 잘못된 입력이면 창이 닫히지 않게
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(PortfolioViewHoldingSave(actCoin, etBuy, etQty, this,
            coinRef, exIds, gEx, v.findViewById(R.id.tvInfo), lastPrice, coinEx, tvPreview, h, dateMillis, dlg))
    }

    /** 현재가 응답 공통 처리 — 고른 거래소가 그새 바뀌었으면 버린다. fill: 매수가가 비었으면 현재가로 채움. */
    private fun showPrice(o: JSONObject?, err: String?, ex: String, exIds: Map<Int, String>, gEx: MaterialButtonToggleGroup,
            tvPrice: TextView, lastPrice: Ref.ObjectRef<Double?>, coinEx: Ref.ObjectRef<String?>, coin: String?,
            etBuy: TextInputEditText, etQty: TextInputEditText, tvPreview: TextView, fill: Boolean) {
        // A reply for an exchange that is no longer checked is dropped, so a late answer cannot
        // show another exchange's price.
        if (exIds[gEx.checkedButtonId] != ex) return
        val p = o?.doubleOrNull("price")
        if (p == null) { lastPrice.element = null; tvPrice.text = "${coin ?: ""} 현재가 없음 — ${err ?: "이 거래소에 없는 종목"}" }
        else {
            // Setting coinEx here records where lastPrice came from; holdingSave copies it into
            // prices only when it matches the saved exchange.
            lastPrice.element = p; coinEx.element = ex
            tvPrice.text = "${o.optString("name").takeIf { it.isNotBlank() && it != "null" } ?: ""} ${coin ?: ""} · 현재가 ${money(p, PortEx.quote(ex))}".trim()
            // Only priceLoaded passes fill=true, and an empty buy field is filled; a typed buy
            // price is never overwritten.
            if (fill && etBuy.text.isNullOrBlank()) etBuy.setText(num(p))
        }
        holdingDialogPreview(etBuy, etQty, lastPrice, tvPreview, this, coinEx, exIds, gEx)
    }

    // ── 종목 알람 ────────────────────────────────────────────

    private val kinds = listOf("target" to "목표가", "pct" to "수익률")

    /**
     * Keeps only the kinds this tab knows (target and pct); when the request fails the list and
     * rows are left unchanged.
     */
    internal fun loadAlerts() {
        DataApi.alertList("portfolio") { o, _ ->
            val list = o?.optJSONArray("alerts")?.objects()?.filter { a -> kinds.any { it.first == a.optString("kind") } } ?: return@alertList
            val rows = root.findViewById<LinearLayout>(R.id.portAlertRows)
            rows.removeAllViews()
            root.findViewById<View>(R.id.tvNoPortAlert).visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            for (a in list) {
                val ex = a.optString("ex"); val value = a.optDouble("value")
                // A pct value shows as a signed percentage with one decimal, e.g. "수익률 +5.0%"; a
                // target shows as money in the exchange's quote currency.
                val what = if (a.optString("kind") == "pct") "수익률 %+.1f%%".format(Locale.US, value) else money(value, PortEx.quote(ex))
                // loadAlerts is passed as the reload callback so the row can refresh the list
                // after its own changes.
                DataView.alertRow(rows, "portfolio", a,
                    "${a.optString("coin")} (${exNames[ex] ?: ex}) $what ${if (a.optString("cond") == "below") "이하" else "이상"}",
                    ::loadAlerts) { alertDialog(null, a) }
            }
        }
    }

    /** h: 종목 🔔 (그 종목 고정), a: 목록에서 고치기 (그 알람의 종목 고정), 둘 다 없으면 [+ 추가] — 종목을 고른다. */
    private fun alertDialog(h: Holding?, a: JSONObject?) {
        // A 🔔 press fixes its holding; editing an alert fixes the matching holding, or a
        // placeholder with empty id, the alert's stored buy price and qty 0 when that holding no
        // longer exists; [+ 추가] leaves fixed null.
        val fixed = h ?: a?.let { e ->
            holdings.firstOrNull { it.key == "${e.optString("ex")}:${e.optString("coin")}" }
                ?: Holding("", e.optString("ex"), e.optString("coin"), e.optDouble("buy", 0.0), 0.0)
        }
        val hs = fixed?.let { listOf(it) } ?: holdings
        // With no fixed holding and an empty list there is nothing to attach an alert to.
        if (hs.isEmpty()) { toast("먼저 보유 종목을 추가하세요"); return }
        val v = inf.inflate(R.layout.dialog_port_alert, null)
        val gHold = v.findViewById<MaterialButtonToggleGroup>(R.id.holdingGroup)
        val gKind = v.findViewById<MaterialButtonToggleGroup>(R.id.kindGroup)
        val gCond = v.findViewById<MaterialButtonToggleGroup>(R.id.condGroup)
        val gRep = v.findViewById<MaterialButtonToggleGroup>(R.id.repeatGroup)
        val et = v.findViewById<TextInputEditText>(R.id.etValue)
        NumberInput.attach(et)
        val holdIds = DataView.group(gHold, hs.map { it.key to "${it.coin} · ${exNames[it.ex] ?: it.ex}" }, hs[0].key)
        (gHold.parent as View).visibility = if (fixed == null) View.VISIBLE else View.GONE
        // New alerts default to pct, above, once and phone mode; edits start from the alert's
        // stored values.
        val kindIds = DataView.group(gKind, kinds, a?.optString("kind") ?: "pct")
        val condIds = DataView.group(gCond, listOf(1 to "이상 도달 시", -1 to "이하 도달 시"), if (a?.optString("cond") == "below") -1 else 1)
        val repIds = DataView.group(gRep, AlertRepeat.entries.map { it.id to it.label + " 알림" }, a?.optString("repeat") ?: "once")
        val picker = AlarmStyle.attach(act, v.findViewById(R.id.modeGroup), v.findViewById(R.id.tvModeName), a?.optString("mode") ?: "phone")
        a?.let { et.setText(num(it.optDouble("value"))) }
        // 종목별 매수가·현재가 — 종목을 바꾸면 안내 줄과 목표 줄을 그 종목 기준으로 다시 맞춘다
        val info = JSONObject()
        // putOpt leaves out "price" when there is no quote, so the info line then shows "—" for
        // the current price.
        hs.forEach { info.put(it.key, JSONObject().put("buy", it.buy).putOpt("price", price(it))) }
        val checked = PortfolioViewHoldingChecked(this, info, v.findViewById(R.id.tvInfo), kindIds, gCond, v.findViewById(R.id.tilValue),
            et, v.findViewById(R.id.tvTarget), condIds.values.toList(), condIds, gHold, hs.map { it.key })
        gHold.addOnButtonCheckedListener(checked)
        // The listener only fires on later changes, so it is called once by hand to attach the
        // value watcher for the initially checked holding.
        checked.onButtonChecked(gHold, gHold.checkedButtonId, true)
        // Changing the kind re-runs the watcher kept in et.tag, which updates the field hint, the
        // error and the target line.
        gKind.addOnButtonCheckedListener { _, _, on -> if (on) (et.tag as? TextWatcher)?.afterTextChanged(null) }

        val dlg = MaterialAlertDialogBuilder(act)
            .setTitle(if (a == null) "가격·수익률 알람" else "알람 수정")
            .setView(v).setNegativeButton("취소", null).setPositiveButton("저장", null).create()
        dlg.setOnDismissListener { Tutorial.event("port_alert_closed") }
        dlg.show()
        // A fixed holding saves through confirmClick, which keeps the edited alert's id; otherwise
        // saveClick always creates a new alert for the checked holding.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
            if (fixed != null) PortfolioViewConfirmClick(et, this, kindIds, gKind, price(fixed), fixed.ex, fixed.coin,
                condIds, gCond, repIds, gRep, picker, a ?: JSONObject(), dlg)
            else PortfolioViewSaveClick(et, this, kindIds, gKind, info, condIds, gCond, holdIds, gHold, picker,
                hs.map { it.ex }, repIds, gRep, hs.map { it.coin }, dlg))
    }

    /** 알람 저장 — 값이 비었거나 목표가가 0 이하면 창을 닫지 않는다. */
    private fun saveAlert(id: String?, ex: String, coin: String, buy: Double, et: TextInputEditText, kind: String?,
            up: Boolean, repeat: String?, picker: AlarmStyle.Picker, dialog: AlertDialog) {
        // A pct value may be zero or negative; only a target price must be above 0.
        val value = et.numberValue()
        if (value == null || (kind == "target" && value <= 0)) { toast(if (kind == "target") "목표가를 입력하세요" else "수익률 %를 입력하세요"); return }
        val body = JSONObject().put("ex", ex).put("coin", coin).put("buy", buy).put("kind", kind ?: "pct")
            .put("value", value).put("cond", if (up) "above" else "below").put("repeat", repeat ?: "once")
            .put("mode", picker.value()).put("enabled", true)
        // The dialog closes and the list reloads only when the save succeeds; on error it stays
        // open with its inputs.
        DataApi.alertSave("portfolio", id, body) { _, e ->
            if (e != null) toast("저장 실패: $e") else { dialog.dismiss(); loadAlerts() }
        }
    }

    // ── AI 평가 ──────────────────────────────────────────────

    private fun aiEval(btn: Button) {
        if (holdings.isEmpty()) { toast("먼저 보유 종목을 추가하세요"); return }
        val arr = JSONArray()
        // Each holding is sent as its own JSON plus its display name and, when known, its current
        // price.
        holdings.forEach { arr.put(it.toJson().put("name", name(it)).putOpt("price", price(it))) }
        btn.isEnabled = false
        // The original button text is kept so it can be restored when the answer arrives.
        val label = btn.text
        // 답이 올 때까지(최대 130초) 진행 상태를 3초마다 보여 준다
        val poll = object : Runnable {
            override fun run() {
                // Status replies update the label only while the button is still disabled, so a
                // late reply cannot overwrite the restored label.
                DataApi.aiStatus { o, _ -> if (!btn.isEnabled && o != null) btn.text = if (o.optBoolean("busy")) "🤖 순서 기다리는 중…" else "🤖 AI 평가 중…" }
                // The poll schedules itself every 3 s until the result callback removes it.
                handler.postDelayed(this, 3000)
            }
        }
        btn.text = "🤖 AI 평가 중…"
        handler.post(poll)
        DataApi.aiEval(arr) { o, err ->
            handler.removeCallbacks(poll)
            // The button is re-enabled on success and failure alike, so another evaluation can be
            // started.
            btn.isEnabled = true; btn.text = label
            // The score is added to the title only when present and non-negative; -1 is the
            // default when it is missing.
            MaterialAlertDialogBuilder(act).setTitle("🤖 AI 포트폴리오 평가" + (o?.optInt("score", -1)?.takeIf { it >= 0 }?.let { " · ${it}점" } ?: ""))
                .setMessage(o?.optString("text")?.ifBlank { null } ?: "평가를 받지 못했어요 (${err ?: "빈 응답"})")
                .setPositiveButton("확인", null).show()
        }
    }

    // ── 공용 ────────────────────────────────────────────────

    private fun toast(s: String) = Toast.makeText(act, s, Toast.LENGTH_SHORT).show()

    companion object {
        /** 보유 종목 거래소 (PortEx id) */
        private val exNames = linkedMapOf("upbit" to "업비트", "bithumb" to "빗썸", "coinone" to "코인원",
            "binance" to "바이낸스", "bybit" to "바이비트", "okx" to "OKX", "bitget" to "비트겟",
            "us" to "미국주식", "kr" to "국내주식")

        // Handles the price reply after an exchange switch, with fill=false so a typed buy price
        // stays as it is.
        fun applyJsonResult(coinRef: Ref.ObjectRef<String?>, tvPrice: TextView, exId: String, actCoin: MaterialAutoCompleteTextView,
                etBuy: TextInputEditText, etQty: TextInputEditText, tvPreview: TextView, portfolio: PortfolioView,
                lastPrice: Ref.ObjectRef<Double?>, exIds: Map<Int, String>, gEx: MaterialButtonToggleGroup,
                coinEx: Ref.ObjectRef<String?>, o: JSONObject?, err: String?) =
            portfolio.showPrice(o, err, exId, exIds, gEx, tvPrice, lastPrice, coinEx, coinRef.element ?: actCoin.text.toString(), etBuy, etQty, tvPreview, false)

        /** 입력한 이름·심볼을 서버가 해석한 결과 → 그 코인으로 정하고 현재가를 받는다. */
        fun coinDetails(tvPrice: TextView, exId: String, actCoin: MaterialAutoCompleteTextView, coinRef: Ref.ObjectRef<String?>,
                lastPrice: Ref.ObjectRef<Double?>, exIds: Map<Int, String>, gEx: MaterialButtonToggleGroup,
                coinEx: Ref.ObjectRef<String?>, portfolio: PortfolioView, etBuy: TextInputEditText, etQty: TextInputEditText,
                tvPreview: TextView, o: JSONObject?, err: String?) {
            // A reply without a coin leaves coinRef null, so the text stays unresolved and save
            // falls back to the upper-cased input.
            val coin = o?.optString("coin")?.takeIf { it.isNotBlank() }
            if (coin == null) { tvPrice.text = "'${actCoin.text}' 종목을 찾지 못했어요${err?.let { " ($it)" } ?: ""}"; return }
            // The server's exchange is accepted only when it is one of the dialog's own exchanges;
            // otherwise the searched exchange is kept.
            val ex = o.optString("ex").takeIf { it in exIds.values } ?: exId
            coinRef.element = coin; coinEx.element = ex; lastPrice.element = null
            // coinEx was set above, so this check does not make the exchange listener fetch the
            // price again.
            exIds.entries.firstOrNull { it.value == ex }?.let { gEx.check(it.key) }
            DataApi.portPrice(ex, coin, PortfolioViewPriceLoaded(lastPrice, ex, tvPrice, portfolio, coinRef, exIds, gEx, actCoin, coinEx, etBuy, etQty, tvPreview))
        }

        /** 제안 목록에서 고름(autoPick: 하나뿐인 정확한 결과를 자동으로) → 거래소 맞추고 현재가. */
        fun coinPicked(picking: Ref.BooleanRef, exId: String, portfolio: PortfolioView, coins: List<String>, exchanges: List<String>,
                autoPick: Boolean, coinRef: Ref.ObjectRef<String?>, exButtonIds: List<Int>, lastPrice: Ref.ObjectRef<Double?>,
                coinEx: Ref.ObjectRef<String?>, actCoin: MaterialAutoCompleteTextView, tvPrice: TextView, exIds: Map<Int, String>,
                gEx: MaterialButtonToggleGroup, selectedEx: Ref.ObjectRef<String?>, etBuy: TextInputEditText,
                etQty: TextInputEditText, tvPreview: TextView, parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // A position outside the list is ignored.
            val coin = coins.getOrNull(position) ?: return
            val ex = exchanges.getOrNull(position) ?: exId
            coinRef.element = coin; selectedEx.element = ex; coinEx.element = ex; lastPrice.element = null
            if (!autoPick) {
                // picking brackets the programmatic setText, so the text written here is marked as
                // not typed by the user.
                picking.element = true
                actCoin.setText(coin, false); actCoin.setSelection(coin.length)
                picking.element = false
                // The dropdown closes and focus moves to the buy price, which is the next field to
                // fill.
                actCoin.dismissDropDown(); etBuy.requestFocus()
            }
            exButtonIds.getOrNull(position)?.takeIf { it != View.NO_ID }?.let { gEx.check(it) }
            tvPrice.text = "$coin · 현재가 불러오는 중…"
            // Uses priceLoaded, so an empty buy field is filled with the fetched price.
            DataApi.portPrice(ex, coin, PortfolioViewPriceLoaded(lastPrice, ex, tvPrice, portfolio, coinRef, exIds, gEx, actCoin, coinEx, etBuy, etQty, tvPreview))
        }

        /** 고정된 종목(🔔·고치기)의 알람 저장 — json: 고치는 알람(새 알람이면 빈 객체). */
        fun confirmClick(etValue: TextInputEditText, portfolio: PortfolioView, kindIds: Map<Int, String>, gKind: MaterialButtonToggleGroup,
                price: Double?, exId: String, coin: String, condIds: Map<Int, Int>, gCond: MaterialButtonToggleGroup,
                repIds: Map<Int, String>, gRep: MaterialButtonToggleGroup, picker: AlarmStyle.Picker, json: JSONObject,
                dialog: AlertDialog, view: View?) {
            // The buy price comes from the current holding when it still exists, otherwise from
            // the stored alert, otherwise 0.
            val buy = portfolio.holdings.firstOrNull { it.key == "$exId:$coin" }?.buy ?: json.optDouble("buy", 0.0)
            // A blank id means a new alert; with no cond button checked the alert defaults to
            // "above".
            portfolio.saveAlert(json.optString("id").ifBlank { null }, exId, coin, buy, etValue, kindIds[gKind.checkedButtonId],
                (condIds[gCond.checkedButtonId] ?: 1) > 0, repIds[gRep.checkedButtonId], picker, dialog)
        }

        fun dateClick(portfolio: PortfolioView, dateMillis: Ref.LongRef, tvDate: TextView, format: SimpleDateFormat,
                holding: Holding?, view: View?) {
            // The picker opens on the chosen date, else the holding's own date, else today.
            val c = Calendar.getInstance()
            (dateMillis.element.takeIf { it > 0 } ?: holding?.since)?.let { c.timeInMillis = it }
            DatePickerDialog(portfolio.act, { _, y, m, d ->
                c.set(y, m, d, 0, 0, 0)
                dateMillis.element = c.timeInMillis
                tvDate.text = "매수일 ${format.format(c.time)}"
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
        }

        /** [+ 추가] 알람 창에서 종목을 바꿈 → 그 종목의 매수가·현재가로 입력 동기화를 다시 건다. */
        fun holdingChecked(portfolio: PortfolioView, json: JSONObject, tvInfo: TextView, kindIds: Map<Int, String>,
                gCond: MaterialButtonToggleGroup, tilValue: TextInputLayout, etValue: TextInputEditText, tvTarget: TextView,
                condValues: List<Int>, condIds: Map<Int, Int>, gHold: MaterialButtonToggleGroup, holdingKeys: List<String>,
                group: MaterialButtonToggleGroup?, checkedId: Int, isChecked: Boolean) {
            // Uncheck events are ignored; only the newly checked holding rebinds the watcher.
            if (!isChecked) return
            // The holding is found by the checked button's child index, so holdingKeys must be in
            // the same order as the buttons.
            val key = holdingKeys.getOrNull(gHold.indexOfChild(gHold.findViewById(checkedId))) ?: return
            val o = json.optJSONObject(key) ?: return
            (etValue.tag as? TextWatcher)?.let { etValue.removeTextChangedListener(it) }
            val w = AlertTextWatcher(tvInfo, o.doubleOrNull("buy"), o.doubleOrNull("price"), kindIds,
                tilValue.rootView.findViewById(R.id.kindGroup), tilValue, PortEx.quote(key.substringBefore(':')), etValue, tvTarget, portfolio)
            // The tag keeps the watcher so the next holding change can remove it and the kind
            // listener can re-run it.
            etValue.addTextChangedListener(w); etValue.tag = w
            w.afterTextChanged(null)
        }

        /** 코인칸을 떠날 때 제안에서 고르지 않았으면 입력한 글자를 서버에서 해석한다. */
        fun fieldFocusChange(actCoin: MaterialAutoCompleteTextView, tvPrice: TextView, coinRef: Ref.ObjectRef<String?>,
                lastPrice: Ref.ObjectRef<Double?>, exIds: Map<Int, String>, gEx: MaterialButtonToggleGroup,
                coinEx: Ref.ObjectRef<String?>, portfolio: PortfolioView, etBuy: TextInputEditText,
                etQty: TextInputEditText, tvPreview: TextView, view: View?, hasFocus: Boolean) {
            val q = actCoin.text.toString().trim()
            // The text is resolved only on focus loss, only when nothing was picked or confirmed,
            // and only when the field is not empty.
            if (hasFocus || coinRef.element != null || q.isEmpty()) return
            DataApi.coinResolve(q, PortfolioViewCoinDetails(tvPrice, exIds[gEx.checkedButtonId] ?: "upbit", actCoin, coinRef,
                lastPrice, exIds, gEx, coinEx, portfolio, etBuy, etQty, tvPreview))
        }

        /** 보유 종목 저장 — 코인·매수가·수량이 비었거나 0 이하면 안내만 하고 창을 둔다. */
        fun holdingSave(actCoin: MaterialAutoCompleteTextView, etBuy: TextInputEditText, etQty: TextInputEditText,
                portfolio: PortfolioView, coinRef: Ref.ObjectRef<String?>, exIds: Map<Int, String>,
                gEx: MaterialButtonToggleGroup, tvInfo: TextView, lastPrice: Ref.ObjectRef<Double?>,
                coinEx: Ref.ObjectRef<String?>, tvPreview: TextView, holding: Holding?, dateMillis: Ref.LongRef,
                dialog: AlertDialog, view: View?) {
            // Unresolved text is saved upper-cased, e.g. "eth" becomes "ETH".
            val coin = coinRef.element ?: actCoin.text.toString().trim().uppercase(Locale.ROOT)
            val buy = etBuy.numberValue(); val qty = etQty.numberValue()
            tvInfo.text = when {
                coin.isEmpty() -> "종목을 입력하세요"
                buy == null || buy <= 0 -> "매수가를 0보다 크게 입력하세요"
                qty == null || qty <= 0 -> "수량을 0보다 크게 입력하세요"
                else -> ""
            }
            // Any message in tvInfo means validation failed, so it is shown and the dialog stays
            // open.
            if (buy == null || qty == null || tvInfo.text.isNotEmpty()) { tvInfo.visibility = View.VISIBLE; return }
            // An edit keeps its id, so upsert replaces the holding instead of adding a copy.
            val h = Holding(holding?.id ?: UUID.randomUUID().toString(), exIds[gEx.checkedButtonId] ?: "upbit", coin, buy, qty,
                dateMillis.element.takeIf { it > 0 })
            // 창에서 받은 현재가를 바로 써서 시세가 오기 전에도 평가가 보이게
            lastPrice.element?.takeIf { coinEx.element == h.ex }?.let { portfolio.prices.put(h.key, it) }
            HoldingStore.upsert(portfolio.act, h)
            dialog.dismiss()
            portfolio.changed()
            Tutorial.event("holding_saved")
        }

        /** 매수금액 · 평가금액 · 손익 미리보기 */
        fun holdingDialogPreview(etBuy: TextInputEditText, etQty: TextInputEditText, lastPrice: Ref.ObjectRef<Double?>,
                tvPreview: TextView, portfolio: PortfolioView, coinEx: Ref.ObjectRef<String?>,
                exIds: Map<Int, String>, gEx: MaterialButtonToggleGroup) {
            // The quote currency follows the price's exchange first, then the checked button, then
            // upbit.
            val q = PortEx.quote(coinEx.element ?: exIds[gEx.checkedButtonId] ?: "upbit")
            val buy = etBuy.numberValue(); val qty = etQty.numberValue()
            if (buy == null || qty == null) { tvPreview.text = ""; return }
            val cost = buy * qty
            // Without a current price only the cost line is shown.
            val now = lastPrice.element?.times(qty)
            // Example: buy 100 and qty 3 give a cost of 300; a price of 120 gives 360, "+60" and
            // "(+20.00%)".
            tvPreview.text = "매수금액 ${money(cost, q)}" + (now?.let {
                "\n평가금액 ${money(it, q)} · ${signed(it - cost, q)}" + if (cost > 0) " (%+.2f%%)".format(Locale.US, (it / cost - 1) * 100) else ""
            } ?: "")
            portfolio.tint(tvPreview, now?.minus(cost))
        }

        // fill=true: after a pick or a resolve, an empty buy field takes the current price.
        fun priceLoaded(lastPrice: Ref.ObjectRef<Double?>, exId: String, tvPrice: TextView, portfolio: PortfolioView,
                coinRef: Ref.ObjectRef<String?>, exIds: Map<Int, String>, gEx: MaterialButtonToggleGroup,
                actCoin: MaterialAutoCompleteTextView, coinEx: Ref.ObjectRef<String?>, etBuy: TextInputEditText,
                etQty: TextInputEditText, tvPreview: TextView, o: JSONObject?, err: String?) =
            portfolio.showPrice(o, err, exId, exIds, gEx, tvPrice, lastPrice, coinEx, coinRef.element ?: actCoin.text.toString(), etBuy, etQty, tvPreview, true)

        /** [+ 추가] 창의 알람 저장 — 고른 종목(holdIds/gHold 순서 = coins·exchanges 순서)으로. json: 종목별 매수가·현재가. */
        fun saveClick(etValue: TextInputEditText, portfolio: PortfolioView, kindIds: Map<Int, String>, gKind: MaterialButtonToggleGroup,
                json: JSONObject, condIds: Map<Int, Int>, gCond: MaterialButtonToggleGroup, holdIds: Map<Int, String>,
                gHold: MaterialButtonToggleGroup, picker: AlarmStyle.Picker, exchanges: List<String>, repIds: Map<Int, String>,
                gRep: MaterialButtonToggleGroup, coins: List<String>, dialog: AlertDialog, view: View?) {
            // i is the checked id's position among holdIds' keys and indexes exchanges and coins,
            // so those lists must follow holdIds' order; nothing is saved when no holding is
            // checked.
            val key = holdIds[gHold.checkedButtonId] ?: return
            val i = holdIds.keys.indexOf(gHold.checkedButtonId)
            portfolio.saveAlert(null, exchanges[i], coins[i], json.optJSONObject(key)?.optDouble("buy") ?: 0.0, etValue,
                kindIds[gKind.checkedButtonId], (condIds[gCond.checkedButtonId] ?: 1) > 0, repIds[gRep.checkedButtonId], picker, dialog)
        }

        // Handles the first price reply for a holding being edited; fill=false keeps the stored
        // buy price.
        fun tickerDetails(coinRef: Ref.ObjectRef<String?>, tvPrice: TextView, exId: String, lastPrice: Ref.ObjectRef<Double?>,
                coinEx: Ref.ObjectRef<String?>, portfolio: PortfolioView, actCoin: MaterialAutoCompleteTextView,
                etBuy: TextInputEditText, etQty: TextInputEditText, tvPreview: TextView, exIds: Map<Int, String>,
                gEx: MaterialButtonToggleGroup, o: JSONObject?, err: String?) =
            portfolio.showPrice(o, err, exId, exIds, gEx, tvPrice, lastPrice, coinEx, coinRef.element ?: actCoin.text.toString(), etBuy, etQty, tvPreview, false)
    }
}

/** 알람 창 동기화 — 안내 줄(매수가·현재가·수익률), 입력칸 이름·오류, 목표 줄을 입력값에 맞춘다. */
fun watchAlertDialogSync(tvInfo: TextView, base: Double?, cur: Double?, kindIds: Map<Int, String>, gKind: MaterialButtonToggleGroup,
            til: TextInputLayout, q: String, etValue: TextInputEditText, tvTarget: TextView, portfolioView: PortfolioView) {
    // The return shown on the info line is the return since the buy price; a buy price of 0 or
    // less is treated as unknown.
    val pct = kindIds[gKind.checkedButtonId] == "pct"
    val b = base?.takeIf { it > 0 }
    // Example: buy 100 and current 125 give (125/100 − 1)·100 = +25.00%.
    val ret = if (b != null && cur != null) (cur / b - 1) * 100 else null
    tvInfo.text = "매수가 ${b?.let { money(it, q) } ?: "—"} · 현재가 ${cur?.let { money(it, q) } ?: "—"}" +
        (ret?.let { " · 수익률 %+.2f%%".format(Locale.US, it) } ?: "")
    til.hint = if (pct) "목표 수익률 (%)" else "목표가 ($q)"
    val v = etValue.numberValue()
    // Only a target price is checked for being above 0; a percentage may be negative.
    til.error = if (!pct && v != null && v <= 0) "0보다 큰 가격을 입력하세요" else null
    tvTarget.text = when {
        v == null || b == null || til.error != null -> ""
        // Example: buy 100 and a target of 10% give a target price of about 110.
        pct -> "목표가 ≈ ${money(b * (1 + v / 100), q)}"
        else -> "매수가 대비 %+.2f%%".format(Locale.US, (v / b - 1) * 100)
    }
    // A pct target is colored by its own sign, a price target by its distance from the buy price
    // (v − b).
    portfolioView.tint(tvTarget, if (v == null || b == null) null else if (pct) v else v - b)
}

/** 호가 통화별 금액 표기 (알람 탭 관심 카드와 같은 규칙) */
private fun money(p: Double, q: String): String = when (q) {
    "KRW" -> if (abs(p) >= 100.0) String.format(Locale.US, "%,.0f원", p) else String.format(Locale.US, "%,.2f원", p)
    "USD" -> String.format(Locale.US, "\$%,.2f", p)
    else -> if (abs(p) >= 1.0) String.format(Locale.US, "%,.2f USDT", p) else String.format(Locale.US, "%.5g USDT", p)
}

/**
 * Only positive values get a "+"; negative values already carry "-" from the formatting, and zero
 * gets no sign.
 */
private fun signed(p: Double, q: String) = (if (p > 0) "+" else "") + money(p, q)

/** 입력칸에 넣을 숫자 — 뒤의 0 없이 (1.50 → 1.5, 2.0 → 2) */
private fun num(v: Double) = v.toBigDecimal().stripTrailingZeros().toPlainString()
