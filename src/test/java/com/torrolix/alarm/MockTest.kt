package com.torrolix.alarm

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** 모의투자: 매수·매도, 현금 초과 주문 거절, 랭킹(닉네임), 초기화 (스탠드인 상대로). */
@RunWith(RobolectricTestRunner::class)
class MockTest {
    /**
     * Assigned only after the activity is launched, so the helpers must not be called before that
     * point.
     */
    private lateinit var m: MockActivity

    private fun text(id: Int) = m.findViewById<TextView>(id).text.toString()
    /**
     * Formats like the screen, as in 12345678.9 → "₩12,345,679".
     */
    private fun won(v: Double) = "₩" + String.format(Locale.US, "%,.0f", v)
    private fun row(i: Int) = m.findViewById<LinearLayout>(R.id.mockRows).getChildAt(i)
    /**
     * Clicks a button inside row i and then settles, so that the dialog it opens is the top
     * window.
     */
    private fun btn(i: Int, id: Int) { row(i).findViewById<View>(id).performClick(); Host.settle() }
    /** 맨 위 창(대화상자)의 입력칸을 hint로 찾아 채운다 */
    private fun type(hint: String, s: String) {
        // The dialog is the newest window, and its fields are matched by a hint prefix. A
        // recursive search returns the first EditText whose hint starts with that prefix, and the
        // !! throws if no field matches.
        val v = Host.windows().last()
        fun find(x: View): EditText? = (x as? EditText)?.takeIf { it.hint?.startsWith(hint) == true }
            ?: (x as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(v)!!.setText(s)
    }

    @Test fun buySellRefusedRankAndReset() {
        Host.up(); Host.skipIntro()
        val a = Host.main()
        a.findViewById<View>(R.id.nav_portfolio).performClick(); Host.settle()
        a.findViewById<View>(R.id.btnMock).performClick()
        m = Host.launch(MockActivity::class.java, shadowOf(a).nextStartedActivity)
        // A fresh account starts with exactly MockStore.START in cash.
        assertTrue(Host.waitFor { text(R.id.tvMockCash) == "현금 " + won(MockStore.START) })

        // 매수 1: 업비트 BTC 0.5개
        val btc = Market.get("upbit", "BTC")!![0]
        // The first "매수" click opens the buy dialog and the second confirms it. The coin is typed
        // in lowercase and must still resolve to BTC.
        Host.click("매수"); type("코인", "btc"); type("수량", "0.5"); Host.click("매수")
        assertTrue(Host.waitFor { text(R.id.tvMockCash) == "현금 " + won(MockStore.START - btc * 0.5) })
        // 매수 2: 업비트 ETH 금액 ₩10,000,000
        Host.click("매수"); type("코인", "ETH"); type("또는 금액", "10,000,000"); Host.click("매수")
        assertTrue(Host.waitFor { m.findViewById<LinearLayout>(R.id.mockRows).childCount == 2 })
        // Both buys are deducted: START − 0.5 × the BTC price − 10,000,000.
        assertEquals("현금 " + won(MockStore.START - btc * 0.5 - 1e7), text(R.id.tvMockCash))
        assertEquals("매수금 " + won(btc * 0.5 + 1e7), text(R.id.tvMockUsed))

        // 현금보다 큰 주문은 서버 문구로 거절
        btn(0, R.id.btnBuyMore); type("수량", "10"); Host.click("매수")
        // The refusal text comes from the server, and the BTC position stays at 0.5.
        assertTrue(Host.waitFor { ShadowToast.getTextOfLatestToast() == "주문 실패: 현금이 부족해요" })
        assertEquals(0.5, Data.devs[Device.id]!!.pos["upbit:BTC"]!![0], 0.0)

        // 값이 오른 뒤 BTC 0.2개 매도 → 확정 손익, 평가는 새 시세로
        StandIns.price("upbit", "BTC", 160_000_000.0)
        btn(0, R.id.btnSell); type("수량", "0.2"); Host.click("매도")
        // The realized profit is the sale value minus the cost of 0.2 BTC. At a buy price of
        // 150,000,000 this is 32,000,000 − 30,000,000 = +2,000,000.
        val pnl = 0.2 * 160_000_000.0 - btc * 0.2
        assertTrue(Host.waitFor { text(R.id.tvMockRealized) == "누적 확정 손익 +" + won(pnl) })
        assertEquals("+" + won(pnl), text(R.id.tvMonth2))
        // The remaining 0.3 BTC is valued at the new price: 0.3 × 160,000,000 = ₩48,000,000.
        assertTrue(Host.waitFor { row(0).findViewById<TextView>(R.id.tvNow).text.toString() == won(0.3 * 160_000_000.0) })
        assertEquals("0.3개", row(0).findViewById<TextView>(R.id.tvSub).text.toString().substringBefore(" "))
        // ETH 전량 매도
        btn(1, R.id.btnSellAll)
        // Selling all the ETH removes its row, which leaves only the BTC row.
        assertTrue(Host.waitFor { m.findViewById<LinearLayout>(R.id.mockRows).childCount == 1 })

        // 랭킹: 닉네임이 없으면 정하고, 다시 열면 내 닉네임이 이번 달 순위에
        Host.click("🏆 랭킹"); assertTrue(Host.waitFor { Host.view("닉네임 정하기") != null })
        // Without a nickname the ranking offers to set one, and saving it must reach the server
        // record.
        Host.click("닉네임 정하기"); type("닉네임", "모의왕"); Host.click("저장")
        assertTrue(Host.waitFor { Data.devs[Device.id]!!.nick == "모의왕" })
        Host.settle(); Host.click("🏆 랭킹")
        // The ranking is reopened after the save so that it reloads and shows the nickname in
        // three places.
        assertTrue(Host.waitFor { Host.texts().count { it == "모의왕" } == 3 })   // 레전드·이번 달·내 순위
        assertTrue(Host.texts().contains("1등"))
        Host.click("닫기")

        // 초기화는 묻고 나서, 시작금으로
        Host.click("초기화"); Host.click("초기화")
        // The confirmation asks first, so "초기화" is clicked twice. Afterwards the cash returns to
        // START, the empty label is visible and the realized profit is zero.
        assertTrue(Host.waitFor { text(R.id.tvMockCash) == "현금 " + won(MockStore.START) })
        assertEquals(View.VISIBLE, m.findViewById<View>(R.id.tvMockEmpty).visibility)
        assertEquals(0.0, Data.devs[Device.id]!!.realized, 0.0)
    }
}
