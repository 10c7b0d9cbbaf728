package com.torrolix.alarm

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.torrolix.alarm.stubs.Host
import com.torrolix.alarm.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** 알람 탭: 종목 가격, 종목 추가(모르는 건 거절)·삭제, 종목 시그널 스위치, 관심 종목 카드, 차트의 심볼·봉·모드. */
@RunWith(RobolectricTestRunner::class)
class AlarmTabTest {
    private lateinit var a: MainActivity

    private fun <T : View> v(id: Int): T = a.findViewById(id)
    private fun ticker(i: Int, id: Int) = v<LinearLayout>(R.id.tickerRows).getChildAt(i).findViewById<TextView>(id).text.toString()
    private fun tickers() = (0 until v<LinearLayout>(R.id.tickerRows).childCount).map { ticker(it, R.id.tvName) }
    private fun web() = shadowOf(v<WebView>(R.id.chartWeb))
    private fun widget() = web().lastLoadDataWithBaseURL.data
    private fun addTicker(s: String) {
        v<View>(R.id.btnAddTicker).performClick(); Host.settle()
        fun edit(x: View): EditText? = x as? EditText
            ?: (x as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
        edit(Host.windows().last())!!.setText(s); Host.click("추가")
    }
    private fun push(ticker: String) = Robolectric.buildService(SignalMessagingService::class.java).create().get()
        .onMessageReceived(RemoteMessage.Builder("inder@fcm").setData(mapOf("signal" to "lv2_u", "ticker" to ticker, "price" to "1")).build())

    @Test fun tickersWatchCardAndChart() {
        Host.up(); Host.skipIntro()
        StandIns.price("bybit", "BTC", 97000.0, open = 95500.0)
        StandIns.price("upbit", "BTC", 150_000_000.0, open = 150_000_000.0)
        val dev = Device.init(Host.app)
        StandIns.call("POST", "/d/news/watch/star", """{"market":"coin","sym":"BTC","on":true,"name":""}""", dev)
        StandIns.call("POST", "/d/news/watch/star", """{"market":"us","sym":"AAPL","on":true,"name":""}""", dev)
        a = Host.main()

        // 종목 가격
        assertEquals(listOf("BTC  비트코인", "ETH  이더리움"), tickers())
        assertTrue(Host.waitFor { ticker(0, R.id.tvPrice) == "97,000.0" })
        assertEquals("▲ +1.57%", ticker(0, R.id.tvChange))

        // 추가: TradingView 꼴 심볼도 받고, 모르는 코인은 거절
        addTicker("xrpusdt.p")
        assertTrue(Host.waitFor { tickers().size == 3 })
        assertEquals("XRP  리플", tickers()[2])
        assertEquals(3, v<LinearLayout>(R.id.tickerToggles).childCount)
        addTicker("zzz")
        assertTrue(Host.waitFor { ShadowToast.getTextOfLatestToast() == "ZZZ 가격을 못 찾았어요. 심볼을 확인하세요" })
        assertEquals(3, tickers().size)
        // 삭제: 길게 눌러 지우기, 기본 종목은 못 지움
        v<LinearLayout>(R.id.tickerRows).getChildAt(0).performLongClick(); Host.settle()
        assertEquals("기본 종목은 지울 수 없어요", ShadowToast.getTextOfLatestToast())
        v<LinearLayout>(R.id.tickerRows).getChildAt(2).performLongClick(); Host.settle()
        Host.click("지우기")
        assertEquals(listOf("BTC", "ETH"), Tickers.codes(a))
        assertEquals(2, tickers().size)

        // 종목 시그널 스위치: 끄면 그 종목 시그널은 울리지 않는다
        v<LinearLayout>(R.id.tickerToggles).getChildAt(0).performClick()
        push("BINANCE:BTCUSDT.P")
        assertTrue(AlarmLog.all(a).isEmpty())
        v<LinearLayout>(R.id.tickerToggles).getChildAt(0).performClick()
        push("BINANCE:BTCUSDT.P")
        assertEquals("BTCUSDT", AlarmLog.all(a).single().getString("ticker"))

        // 관심 종목 카드: 이름·가격·등락, 줄을 누르면 차트가 그 심볼로
        val rows = { v<LinearLayout>(R.id.watchRows) }
        assertTrue(Host.waitFor { rows().childCount == 3 })
        val btc = rows().getChildAt(0) as ViewGroup
        assertEquals(listOf("비트코인 BTC", "150,000,000원", "+0.00%"), (0..2).map { (btc.getChildAt(it) as TextView).text.toString() })
        assertEquals(listOf("AAPL", "\$230.00", "+0.88%"), (0..2).map { ((rows().getChildAt(2) as ViewGroup).getChildAt(it) as TextView).text.toString() })
        assertTrue(v<TextView>(R.id.tvWatchNote).text.startsWith("2개 · 전일 대비"))
        btc.performClick(); Host.settle()
        assertTrue(widget().contains("\"symbol\": \"UPBIT:BTCKRW\""))
        (btc.getChildAt(3) as TextView).performClick(); Host.settle()
        assertTrue(Host.view("가격 알람 추가") != null); Host.click("취소")

        // 차트: 봉(모드별로 기억) · 모드 전환
        Host.click("4H")
        assertTrue(widget().contains("\"interval\": \"240\""))
        Host.click("트뷰")
        assertTrue(widget().contains("\"symbol\": \"BYBIT:BTCUSDT.P\""))
        Host.click("스케3.2")
        assertEquals(StandIns.root + "/chart?emb=chart&i=60", web().lastLoadedUrl)
        Host.click("15m")
        assertEquals(StandIns.root + "/chart?emb=chart&i=15", web().lastLoadedUrl)
        Host.click("트뷰")
        assertTrue(widget().contains("\"interval\": \"240\""))
    }
}
