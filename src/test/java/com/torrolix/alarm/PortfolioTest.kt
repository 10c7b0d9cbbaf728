package com.torrolix.alarm

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.torrolix.alarm.stubs.Data
import com.torrolix.alarm.stubs.Host
import com.torrolix.alarm.stubs.Market
import com.torrolix.alarm.stubs.StandIns
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** 내 종목 탭: 보유 종목·합계, 종목·알람 창, 실시간감지, 관심 종목 동기화, AI 평가 (스탠드인 상대로). */
@RunWith(RobolectricTestRunner::class)
class PortfolioTest {
    private lateinit var a: MainActivity

    private fun dialog(): View = Host.windows().last()
    private fun <T : View> d(id: Int): T = dialog().findViewById(id)
    /**
     * Focus is moved before the text is set, because the dialog reacts to focus changes as well as
     * to text, as the coin lookup further down relies on.
     */
    private fun type(id: Int, s: String) = d<TextView>(id).let { it.requestFocus(); it.text = s }
    private fun save() { d<View>(android.R.id.button1).performClick(); Host.settle() }
    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun row(i: Int) = a.findViewById<LinearLayout>(R.id.holdingRows).getChildAt(i)
    /**
     * Formats won amounts with grouping and a 원 suffix, as in 50000000.0 → "50,000,000원".
     */
    private fun won(v: Double) = String.format(Locale.US, "%,.0f원", v)
    private fun tab(id: Int) { a.findViewById<View>(id).performClick(); Host.settle() }

    private fun open() {
        Host.up(); Host.skipIntro()
        a = Host.main()
        tab(R.id.nav_portfolio)
    }

    @Test fun holdingsAlertsLiveWatchAndAi() {
        open()
        // 1) 제안에서 골라 BTC(업비트) 추가 — 수량 0은 거절, 0.5는 저장
        a.findViewById<View>(R.id.btnAddHolding).performClick(); Host.settle()
        // A partial Korean name must narrow the suggestions to a single entry.
        type(R.id.etCoin, "비트")
        val coin = d<MaterialAutoCompleteTextView>(R.id.etCoin)
        assertTrue(Host.waitFor { coin.adapter?.count == 1 })
        // Picking the suggestion passes null views, so the selection handler must work from the
        // position alone.
        coin.onItemClickListener.onItemClick(null, null, 0, 0)
        assertTrue(Host.waitFor { d<TextView>(R.id.tvPrice).text.contains("현재가") })
        assertEquals("BTC", coin.text.toString())
        // A quantity of 0 is refused with a message, and the dialog stays open for the retry
        // below.
        type(R.id.etBuy, "100000000"); type(R.id.etQty, "0"); save()
        assertEquals("수량을 0보다 크게 입력하세요", d<TextView>(R.id.tvInfo).text.toString())
        type(R.id.etQty, "0.5"); save()
        // 2) 이름을 쳐서 해석된 이더리움, 거래소를 바이비트로 바꿔 USDT 시세로
        a.findViewById<View>(R.id.btnAddHolding).performClick(); Host.settle()
        // Focus leaves the coin field so the typed name is resolved to ETH and a KRW price is
        // shown.
        type(R.id.etCoin, "이더리움"); d<View>(R.id.etQty).requestFocus()
        assertTrue(Host.waitFor { d<TextView>(R.id.tvPrice).text.contains("원") })
        Host.click("바이비트")
        // Switching the exchange changes the price currency to USDT.
        assertTrue(Host.waitFor { d<TextView>(R.id.tvPrice).text.contains("USDT") })
        type(R.id.etBuy, "3000"); type(R.id.etQty, "2"); save()
        // Holdings are keyed exchange:symbol and kept in insertion order.
        assertEquals(listOf("upbit:BTC", "bybit:ETH"), HoldingStore.all(a).map { it.key })

        // 합계는 스탠드인 시세를 따른다
        val btc = Market.get("upbit", "BTC")!![0]
        assertTrue(Host.waitFor { text(R.id.tvTotalNow).startsWith(won(btc * 0.5)) })
        // The buy total is split by currency: 100,000,000 × 0.5 = 50,000,000원 in KRW, and 3,000 ×
        // 2 = 6,000.00 USDT.
        assertEquals(won(50_000_000.0) + "\n6,000.00 USDT", text(R.id.tvTotalBuy))
        StandIns.price("upbit", "BTC", 120_000_000.0)
        // Leaving the tab and coming back forces the totals to refresh at the new price.
        tab(R.id.nav_alarm); tab(R.id.nav_portfolio)
        // At 120,000,000 the BTC is worth 60,000,000, which is a profit of +10,000,000 on
        // 50,000,000, so +20.00%.
        assertTrue(Host.waitFor { text(R.id.tvTotalPnl).startsWith("+10,000,000원") })
        assertTrue(text(R.id.tvTotalPct).startsWith("+20.00%"))
        // 관심 종목에 보유 종목이 올라감
        assertEquals(listOf("BTC", "ETH"), Data.devs[Device.id]!!.holds.map { it.optString("sym") })

        // 3) 고치기: ETH 수량 2 → 3, 그리고 삭제
        row(1).performClick(); Host.settle()
        // Editing opens the same dialog prefilled, and saving replaces the quantity of row 1.
        type(R.id.etQty, "3"); save()
        assertEquals(3.0, HoldingStore.all(a)[1].qty, 0.0)
        row(1).performClick(); Host.settle()
        // Deleting from the edit dialog leaves only the BTC holding.
        Host.click("삭제")
        assertEquals(listOf("upbit:BTC"), HoldingStore.all(a).map { it.key })

        // 4) BTC 🔔 → 수익률 +10% 알람: 목표가가 함께 보이고, 목록에서 끄고 지운다
        row(0).findViewById<View>(R.id.btnBell).performClick(); Host.settle()
        type(R.id.etValue, "10")
        // A +10% return on a buy price of 100,000,000 gives a target of 110,000,000.
        assertEquals("목표가 ≈ 110,000,000원", d<TextView>(R.id.tvTarget).text.toString())
        save()
        // The alarm goes to the server, not to local storage.
        val saved = Data.alerts["portfolio"]!!.single()
        assertEquals(listOf("upbit", "BTC", "pct", "above"), listOf("ex", "coin", "kind", "cond").map { saved.getString(it) })
        assertEquals(10.0, saved.getDouble("value"), 0.0)
        val rows = a.findViewById<LinearLayout>(R.id.portAlertRows)
        assertTrue(Host.waitFor { rows.childCount == 1 })
        assertEquals("BTC (업비트) 수익률 +10.0% 이상", rows.getChildAt(0).findViewById<TextView>(R.id.tvCond).text.toString())
        rows.getChildAt(0).findViewById<MaterialSwitch>(R.id.swEnabled).performClick()
        // saved is the object held in Data.alerts, so the wait watches for the switch to change it
        // in place.
        assertTrue(Host.waitFor { !saved.getBoolean("enabled") })
        rows.getChildAt(0).findViewById<View>(R.id.btnDelete).performClick()
        assertTrue(Host.waitFor { a.findViewById<View>(R.id.tvNoPortAlert).visibility == View.VISIBLE })
        assertTrue(Data.alerts["portfolio"]!!.isEmpty())

        // 5) 📡 실시간감지 켬
        row(0).findViewById<View>(R.id.btnLive).performClick()
        // Live watching registers the symbol on the server and relabels the button.
        assertTrue(Host.waitFor { "BTC" in Data.devs[Device.id]!!.lite })
        assertTrue(Host.waitFor { (row(0).findViewById<TextView>(R.id.btnLive)).text == "📡 감지 중" })

        // 6) AI 평가의 답
        a.findViewById<View>(R.id.btnAiEval).performClick()
        assertTrue(Host.waitFor { Host.texts().any { it.startsWith("비트코인 비중이 커서") } })
    }

    /**
     * Checks the refusal paths, each of which must leave no saved state behind.
     */
    @Test fun refusals() {
        open()
        // 종목이 없으면 알람도 AI 평가도 먼저 종목을 추가하라고 한다
        a.findViewById<View>(R.id.btnAiEval).performClick()
        // With no holdings, the evaluation is refused with a toast.
        assertEquals("먼저 보유 종목을 추가하세요", ShadowToast.getTextOfLatestToast())
        // 빈 매수가는 거절되고 창이 남는다
        a.findViewById<View>(R.id.btnAddHolding).performClick(); Host.settle()
        type(R.id.etCoin, "XRP"); type(R.id.etQty, "10")
        assertTrue(Host.waitFor { d<TextView>(R.id.tvPrice).text.contains("현재가") })
        // An empty buy price is refused while the dialog stays open, and 3000 then succeeds.
        type(R.id.etBuy, ""); save()
        assertEquals("매수가를 0보다 크게 입력하세요", d<TextView>(R.id.tvInfo).text.toString())
        type(R.id.etBuy, "3000"); save()
        // 목표가 0 은 알람 창에서 오류로 보이고 저장되지 않는다
        row(0).findViewById<View>(R.id.btnBell).performClick(); Host.settle()
        Host.click("목표가")
        type(R.id.etValue, "0")
        // Zero is flagged on the field as it is typed.
        assertEquals("0보다 큰 가격을 입력하세요", d<com.google.android.material.textfield.TextInputLayout>(R.id.tilValue).error.toString())
        save()
        // Saving with the invalid target shows a toast and sends nothing to the server.
        assertEquals("목표가를 입력하세요", ShadowToast.getTextOfLatestToast())
        assertTrue(Data.alerts["portfolio"].isNullOrEmpty())
    }
}
