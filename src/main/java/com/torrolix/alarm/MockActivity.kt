/*
 * Shows a paper-trading account whose state comes from the server, is kept in MockStore.state and
 * is revalued here with live prices. Every server reply goes through show(), which stores the
 * state, renders at once, then requests current quotes and, if any position is not quoted in KRW,
 * the USDT-to-won rate; each reply triggers render() again. render() alone builds the screen from
 * MockStore plus prices and fx, so each position is valued at its cost until both its price and
 * its rate are known. The buy, sell and reset dialogs all send requests through DataApi and pass
 * the returned state to show().
 */
package com.torrolix.alarm

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 모의투자 화면. 계정은 서버에 있고(MockStore.state), 여기서는 현재가로 평가해 보여 주며
 * 매수·매도·초기화를 서버에 보낸다. 원화 밖 거래소(USDT)는 테더 시세로 원화 환산한다.
 */
class MockActivity : AppCompatActivity() {

    // 모의투자로 사고팔 수 있는 거래소 (PortEx id)
    private val exNames = linkedMapOf("upbit" to "업비트", "bithumb" to "빗썸", "binance" to "바이낸스", "bybit" to "바이비트")
    /** 마지막 현재가 {"ex:COIN": price} */
    private var prices: JSONObject? = null
    /** USDT → 원. 모르면 해외 종목은 매수금으로 평가한다. */
    private var fx: Double? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mock)
        MockStore.clearOld(this)   // 기기에 저장하던 예전 모의투자 정리
        findViewById<Button>(R.id.btnMockBuy).setOnClickListener { buyDialog(null) }
        findViewById<Button>(R.id.btnMockRank).setOnClickListener { MockRank.open(this) }
        findViewById<Button>(R.id.btnMockReset).setOnClickListener {
            MaterialAlertDialogBuilder(this)
                .setTitle("모의투자 초기화")
                .setMessage("보유 종목과 손익 기록을 지우고 ${won(MockStore.START)}으로 다시 시작할까요?")
                .setNegativeButton("취소", null)
                .setPositiveButton("초기화") { _, _ ->
                    DataApi.mockReset { o, e -> if (o == null) toast("초기화 실패: $e") else { toast("초기화했어요"); show(o) } }
                }
                .show()
        }
    }

    /**
     * Reloads each time the screen comes back, so the state always comes fresh from the server.
     */
    override fun onResume() { super.onResume(); load() }

    private fun load() {
        DataApi.mockState { o, err -> if (o == null) toast("불러오지 못했어요: $err") else show(o) }
    }

    /** 새 state를 저장·표시하고 보유 종목의 현재가와 환율을 받아 다시 그린다. */
    private fun show(o: JSONObject) {
        MockStore.state = o
        render()
        val pos = MockStore.all(this)
        if (pos.isEmpty()) return
        // The quote and rate replies can arrive in any order; each replaces its own field and
        // triggers a full render. Errors are ignored, so earlier prices stay.
        DataApi.portQuotes(pos.map { it.ex to it.coin }) { q, _ ->
            q?.optJSONObject("prices")?.let { prices = it; render() }
        }
        // The rate is fetched only if at least one position is quoted in something other than KRW.
        if (pos.any { it.quote != "KRW" }) DataApi.kimchi("upbit", "binance") { k, _ ->
            k?.doubleOrNull("usdt_krw")?.let { fx = it; render() }
        }
    }

    private fun render() {
        val pos = MockStore.all(this)
        val cash = MockStore.cash(this)
        val rows = findViewById<LinearLayout>(R.id.mockRows)
        rows.removeAllViews()
        findViewById<View>(R.id.tvMockEmpty).visibility = if (pos.isEmpty()) View.VISIBLE else View.GONE
        var eval = 0.0
        var used = 0.0
        for (p in pos) {
            // takeIf skips coins missing from the price map, leaving now null so the row falls
            // back to cost.
            val now = prices?.takeIf { it.has(p.key) }?.optDouble(p.key)
            val rate = if (p.quote == "KRW") 1.0 else fx
            // 현재가(또는 환율)를 아직 모르면 매수금 그대로
            val value = if (now != null && rate != null) p.qty * now * rate else p.cost
            eval += value
            used += p.cost
            val v = layoutInflater.inflate(R.layout.item_mock_row, rows, false)
            v.findViewById<TextView>(R.id.tvCoin).text = p.coin
            v.findViewById<TextView>(R.id.tvEx).text = exNames[p.ex] ?: p.ex
            v.findViewById<TextView>(R.id.tvSub).text =
                "${qtyText(p.qty)}개 · 평단 ${PriceAlert.formatPrice(p.avg, p.quote)} ${p.quote}" +
                (now?.let { " · 현재 ${PriceAlert.formatPrice(it, p.quote)}" } ?: "")
            v.findViewById<TextView>(R.id.tvNow).text = won(value)
            // Example: cost 60,000 and value 70,000 show "+₩10,000" and "+16.67%", both coloured
            // as a gain.
            paint(v.findViewById(R.id.tvPnl), value - p.cost, signedWon(value - p.cost))
            paint(v.findViewById(R.id.tvPct), value - p.cost, pct(value - p.cost, p.cost))
            v.findViewById<Button>(R.id.btnBuyMore).setOnClickListener { buyDialog(p) }
            v.findViewById<Button>(R.id.btnSell).setOnClickListener { sellDialog(p) }
            // Sell-all sends the whole held quantity straight away, with no confirmation dialog.
            v.findViewById<Button>(R.id.btnSellAll).setOnClickListener { order(p.ex, p.coin, "sell", p.qty) }
            rows.addView(v)
        }
        // Total equity is cash plus the evaluated positions, compared against MockStore.START for
        // the headline change.
        val total = cash + eval
        findViewById<TextView>(R.id.tvMockTotal).text = won(total)
        paint(findViewById(R.id.tvMockPct), total - MockStore.START,
            "시작금 대비 ${pct(total - MockStore.START, MockStore.START)} (${signedWon(total - MockStore.START)})")
        findViewById<TextView>(R.id.tvMockCash).text = "현금 ${won(cash)}"
        findViewById<TextView>(R.id.tvMockEval).text = "평가금 ${won(eval)}"
        findViewById<TextView>(R.id.tvMockUsed).text = "매수금 ${won(used)}"
        // Unrealized P&L across all positions; pct shows "—" when nothing has been spent, because
        // used is then 0.
        paint(findViewById(R.id.tvMockSub), eval - used, "평가 손익 ${signedWon(eval - used)} (${pct(eval - used, used)})")
        val r = MockStore.realized(this)
        paint(findViewById(R.id.tvMockRealized), r, "누적 확정 손익 ${signedWon(r)}")
        // Calendar.MONTH counts from 0, hence the +1.
        findViewById<TextView>(R.id.tvMonth1).text = "${Calendar.getInstance().get(Calendar.MONTH) + 1}월 확정 손익"
        val m = MockStore.realizedMonth()
        paint(findViewById(R.id.tvMonth2), m, signedWon(m))
        findViewById<TextView>(R.id.tvMockFx).apply {
            // The rate row shows only when a rate is known and a non-KRW position exists; the text
            // is set in any case.
            visibility = if (fx != null && pos.any { it.quote != "KRW" }) View.VISIBLE else View.GONE
            text = "환율 1 USDT = ${fx?.let { won(it) }} (테더 시세)"
        }
        findViewById<TextView>(R.id.tvMockTime).text =
            SimpleDateFormat("HH:mm:ss", Locale.KOREA).format(Date()) + " 기준"
    }

    // ---- 주문 ----

    /** 새 종목 매수(p == null) 또는 보유 종목 추가 매수. 수량 또는 금액(거래소 통화)으로. */
    private fun buyDialog(p: MockPos?) {
        val dp = resources.displayMetrics.density
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * dp).toInt(), (8 * dp).toInt(), (20 * dp).toInt(), 0)
        }
        val g = MaterialButtonToggleGroup(this).apply { isSingleSelection = true; isSelectionRequired = true }
        // A new buy starts on the first exchange; buying more of a position locks the exchange and
        // coin to it and hides both pickers.
        var pickedEx = p?.ex ?: "upbit"
        KimchiView.buildGroup(g, exNames, pickedEx) { pickedEx = it }
        val etCoin = EditText(this).apply {
            hint = "코인 (예: BTC)"; maxLines = 1; setText(p?.coin ?: "")
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        }
        val etQty = EditText(this).apply { hint = "수량" }
        val etAmt = EditText(this).apply { hint = "또는 금액 (업비트·빗썸은 원, 해외는 USDT)" }
        NumberInput.attach(etQty)
        NumberInput.attach(etAmt)
        if (p != null) { g.visibility = View.GONE; etCoin.visibility = View.GONE }
        box.addView(g); box.addView(etCoin); box.addView(etQty); box.addView(etAmt)
        MaterialAlertDialogBuilder(this)
            .setTitle(if (p == null) "모의 매수" else "${p.coin} 더 사기")
            .setView(box)
            .setNegativeButton("취소", null)
            .setPositiveButton("매수") { _, _ ->
                val ex = pickedEx
                val coin = etCoin.text.toString().trim().uppercase(Locale.ROOT)
                val qty = etQty.numberValue()
                val amt = etAmt.numberValue()
                // Quantity wins when both fields are filled; a blank or non-positive quantity
                // falls through to the amount.
                when {
                    coin.isEmpty() -> toast("코인을 입력하세요")
                    qty != null && qty > 0 -> order(ex, coin, "buy", qty)
                    // The amount is in the exchange's quote currency, so quantity = amount /
                    // price; e.g. 100,000 won at a price of 50,000,000 buys 0.002.
                    amt != null && amt > 0 -> DataApi.portPrice(ex, coin) { o, e ->
                        // 금액 ÷ 현재가 = 수량
                        val price = o?.doubleOrNull("price")
                        if (price == null || price <= 0) toast("$coin 현재가를 못 찾았어요${e?.let { ": $it" } ?: ""}")
                        else order(ex, coin, "buy", amt / price)
                    }
                    else -> toast("수량이나 금액을 입력하세요")
                }
            }
            .show()
    }

    private fun sellDialog(p: MockPos) {
        val dp = resources.displayMetrics.density
        val et = EditText(this).apply { hint = "수량 (보유 ${qtyText(p.qty)})" }
        NumberInput.attach(et)
        val box = LinearLayout(this).apply {
            setPadding((20 * dp).toInt(), (8 * dp).toInt(), (20 * dp).toInt(), 0)
            addView(et, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("${p.coin} 매도")
            .setView(box)
            .setNegativeButton("취소", null)
            .setPositiveButton("매도") { _, _ ->
                val q = et.numberValue()
                // A quantity above the holding is not checked here; the server refuses it and
                // order() shows the server's message.
                if (q == null || q <= 0) toast("수량을 입력하세요") else order(p.ex, p.coin, "sell", q)
            }
            .show()
    }

    /** 서버가 거절하면(현금 부족·보유 부족 등) 서버의 오류 문구를 보여 준다. */
    private fun order(ex: String, coin: String, side: String, qty: Double) {
        DataApi.mockOrder(ex, coin, side, qty) { o, err ->
            if (o == null) { toast("주문 실패: $err"); return@mockOrder }
            toast(if (side == "buy") "$coin 매수했어요" else "$coin 매도했어요")
            show(o)
        }
    }

    // ---- 표기 ----

    private fun won(v: Double) = "₩" + String.format(Locale.US, "%,.0f", v)
    /**
     * The sign is added separately and won gets the absolute value, so -1234.5 becomes "-₩1,235".
     */
    private fun signedWon(v: Double) = (if (v > 0) "+" else if (v < 0) "-" else "") + won(Math.abs(v))
    /**
     * A base of zero or less gives "—" instead of dividing by it; e.g. v 10,000 on base 60,000
     * gives "+16.67%".
     */
    private fun pct(v: Double, base: Double) =
        if (base > 0) String.format(Locale.US, "%+.2f%%", 100.0 * v / base) else "—"
    /** 0.00123400 → "0.001234", 2.0 → "2" */
    private fun qtyText(q: Double) = String.format(Locale.US, "%,.8f", q).trimEnd('0').trimEnd('.')

    private fun paint(tv: TextView, v: Double, s: String) {
        tv.text = s
        // Positive values use the up colour, negative the down colour and zero the normal text
        // colour.
        tv.setTextColor(ContextCompat.getColor(this, if (v > 0) R.color.up else if (v < 0) R.color.down else R.color.text))
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
}
