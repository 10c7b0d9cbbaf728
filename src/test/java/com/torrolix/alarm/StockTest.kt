/*
 * Robolectric test of MainActivity's stock tab: the Upbit, Bybit and US boards and the
 * kimchi-premium rows. Expected strings are built from the Market table itself, so they follow its
 * prices. tick() moves the main looper forward ten seconds to trigger a refresh. With it the test
 * checks that a new price appears while the tab is shown, and that a price set after switching to
 * the alarm tab never reaches the board.
 */
package com.torrolix.alarm

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.torrolix.alarm.stubs.Host
import com.torrolix.alarm.stubs.Market
import com.torrolix.alarm.stubs.StandIns
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** 시세 탭: 업비트·바이비트·미국주식 보드와 김프 요약 (스탠드인 상대로). */
@RunWith(RobolectricTestRunner::class)
class StockTest {
    private lateinit var a: MainActivity

    private fun tab(id: Int) { a.findViewById<View>(id).performClick(); Host.settle() }
    /** 보드의 글자들 (탭이 숨겨져도 읽는다) */
    private fun board(id: Int) = texts(a.findViewById(id))
    /**
     * Depth-first text of every TextView under the view, hidden ones included, in child order.
     */
    private fun texts(v: View): List<String> = (v as? TextView)?.let { listOf(it.text.toString()) }
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList()
    private fun kimp(id: Int) = a.findViewById<LinearLayout>(R.id.kimpRows).getChildAt(0).findViewById<TextView>(id).text.toString()
    /**
     * Premium in percent is (KRW price / (USDT price × usdtKrw) − 1) × 100, signed, to two
     * decimals; for example 150,000,000 / (100,000 × 1,450) gives "+3.45%".
     */
    private fun prem(k: Double, u: Double) = String.format(Locale.US, "%+.2f%%", (k / (u * Market.usdtKrw) - 1) * 100)
    private fun chg(ex: String, s: String) = Market.get(ex, s)!!.let { String.format(Locale.US, "%+.2f%%", Market.change(it)) }
    /** 10초 tick 하나를 당겨 돌리고 응답을 기다린다 */
    private fun tick() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); Host.settle() }

    @Test fun boardsAndKimchiSection() {
        Host.up(); Host.skipIntro()
        a = Host.main()
        // 소식 탭 ⭐로 관심 종목에 넣은 미국 주식이 미국주식 보드에 온다
        StandIns.call("POST", "/d/news/watch/star", """{"market":"us","sym":"AAPL","on":true,"name":"애플"}""", device = Device.id)
        tab(R.id.nav_stock)

        val ub = Market.get("upbit", "BTC")!![0]
        // The boards load asynchronously, so the test polls until the BTC row shows the name, the
        // whole-won price and the signed change.
        assertTrue(Host.waitFor { board(R.id.stockUpbit).containsAll(listOf("비트코인 BTC", String.format(Locale.US, "%,.0f원", ub), chg("upbit", "BTC"))) })
        assertTrue(board(R.id.stockUpbit).contains("이더리움 ETH"))
        val by = Market.get("bybit", "ETH")!![0]
        assertTrue(board(R.id.stockBybit).containsAll(listOf("이더리움 ETH", String.format(Locale.US, "%,.2f USDT", by), chg("bybit", "ETH"))))
        // The US board must hold exactly these three texts and nothing else.
        assertEquals(listOf("AAPL", "\$230.00", chg("us", "AAPL")), board(R.id.stockUs))

        // 김프: 업비트 ↔ 바이비트(기본), 스탠드인이 계산한 값과 테더
        val rows = a.findViewById<LinearLayout>(R.id.kimpRows)
        // Four rows, one for each coin in the server's default kimchi list.
        assertEquals(4, rows.childCount)
        assertEquals("BTC", kimp(R.id.tvCoin))
        assertEquals(prem(ub, Market.get("bybit", "BTC")!![0]), kimp(R.id.tvPrem))
        assertEquals("테더 ₩1,450", a.findViewById<TextView>(R.id.tvTether).text.toString())
        Host.click("바이낸스")
        // Picking Binance fetches again with Binance as the USDT side, so the premium changes to
        // the Binance-based value.
        assertTrue(Host.waitFor { kimp(R.id.tvPrem) == prem(ub, Market.get("binance", "BTC")!![0]) })
        assertTrue(a.findViewById<TextView>(R.id.tvKimpTime).text.startsWith("업비트 ↔ 바이낸스"))
        rows.getChildAt(0).performClick()
        // Tapping a kimchi row opens KimchiActivity.
        assertEquals(KimchiActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        // 보이는 동안은 새 시세로 바뀐다
        StandIns.price("upbit", "BTC", 150_000_000.0)
        tick()
        assertTrue(Host.waitFor { board(R.id.stockUpbit).contains("150,000,000원") })
        // One tick must update both the board and the KRW column of the kimchi row.
        assertTrue(Host.waitFor { kimp(R.id.tvKrw) == "₩150,000,000" })

        // 다른 탭에서는 멈춘다
        tab(R.id.nav_alarm)
        StandIns.price("upbit", "BTC", 160_000_000.0)
        // Two ticks, twenty seconds, give a refresh every chance to run; the board must still show
        // the old price.
        tick(); tick()
        assertTrue(board(R.id.stockUpbit).contains("150,000,000원"))
        assertFalse(board(R.id.stockUpbit).contains("160,000,000원"))
    }
}
