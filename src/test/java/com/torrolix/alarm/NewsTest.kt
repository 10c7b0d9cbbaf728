package com.torrolix.alarm

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputLayout
import com.torrolix.alarm.stubs.Data
import com.torrolix.alarm.stubs.Host
import com.torrolix.alarm.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 소식 탭: 모드별 피드, 일정 🔔, 속보 페이지와 뒤로, 검색·⭐, 관심 종목 관리, 급등락과 그 알람 (스탠드인 상대로). */
@RunWith(RobolectricTestRunner::class)
class NewsTest {
    /**
     * Assigned in open(), and every view helper reads it.
     */
    private lateinit var a: MainActivity

    private fun <T : View> v(id: Int): T = a.findViewById(id)
    private fun dialog(): View = Host.windows().last()
    /**
     * Matches by suffix, so a leading icon or prefix on a text view does not break the check.
     */
    private fun shown(s: String) = Host.texts(v(R.id.newsTab)).any { it.endsWith(s) }
    private fun today(i: Int) = v<LinearLayout>(R.id.newsToday).getChildAt(i)
    private fun click(id: Int) { v<View>(id).performClick(); Host.settle() }

    /**
     * The watch-mode feed is registered before the main screen starts, so the first fetch in that
     * mode already gets it.
     */
    private fun open() {
        Host.up(); Host.skipIntro()
        StandIns.feed("/news?mode=watch", """{"today":[{"id":"w1","ts":7200,"cat":"coin","title":"SOL 업그레이드","sym":"SOL"}]}""")
        a = Host.main()
        click(R.id.nav_news)
    }

    @Test fun feedBellBreakingSearchWatchAndMovers() {
        open()
        // 1) 피드: 전체 → 관심 종목만
        assertTrue(Host.waitFor { shown("미국 CPI 발표") })
        assertTrue(shown("FOMC 의사록 공개"))
        Host.click("관심 종목만")
        assertTrue(Host.waitFor { shown("SOL 업그레이드") })
        assertFalse(shown("미국 CPI 발표"))
        // With only the watch feed loaded, the no-highlight label is expected to be visible.
        assertEquals(View.VISIBLE, v<View>(R.id.tvNoHighlight).visibility)

        // 2) 일정 🔔: 그 시각에 예약 알람, 다시 누르면 지움
        val bell = today(0).findViewById<TextView>(R.id.tvBell)
        // The 🔔 schedules a local reminder keyed "news_" plus the item id.
        bell.performClick()
        val r = ReminderStore.get(a, "news_w1")!!
        assertEquals("SOL 업그레이드", r.title)
        // The item's ts of 7200 is treated as seconds from now, so the reminder is expected at now
        // + 7,200,000 ms, within a one-minute tolerance.
        assertTrue(Math.abs(r.firstAt - (System.currentTimeMillis() + 7_200_000)) < 60_000)
        assertEquals("🔔", bell.text.toString())
        // A second press removes the reminder and switches the icon to 🔕.
        bell.performClick()
        assertNull(ReminderStore.get(a, "news_w1"))
        assertEquals("🔕", bell.text.toString())

        // 3) 채팅 속보 줄의 "전체" → 속보 페이지, 뒤로 → 피드
        click(R.id.nav_alarm); click(R.id.btnOpenChat)
        // "전체" on the chat's breaking-news line switches to the news tab and opens the
        // breaking-news page instead of the feed.
        click(R.id.tvChatBrkAll)
        assertEquals(View.VISIBLE, v<View>(R.id.newsTab).visibility)
        assertTrue(Host.waitFor { v<LinearLayout>(R.id.newsBrkAll).childCount == 2 })
        assertEquals(View.GONE, v<View>(R.id.newsContent).visibility)
        assertEquals("🚨 속보 전체 · 2건", v<TextView>(R.id.tvBrkAllTitle).text.toString())
        // Back closes only the breaking-news page: the feed returns and the activity keeps
        // running.
        a.onBackPressedDispatcher.onBackPressed(); Host.settle()
        assertEquals(View.GONE, v<View>(R.id.cardBrkAll).visibility)
        assertEquals(View.VISIBLE, v<View>(R.id.newsContent).visibility)
        assertFalse(a.isFinishing)

        // 4) 관심추가: 빈 검색은 거절, 애플 검색 → ☆ 누르면 서버 관심 종목에
        click(R.id.btnNewsAdd)
        // An empty query is refused with an error on the field, without searching.
        click(R.id.btnNewsSearch)
        assertEquals("검색어를 입력하세요", v<TextInputLayout>(R.id.tilNewsSearch).error.toString())
        v<TextView>(R.id.etNewsSearch).text = "애플"
        click(R.id.btnNewsSearch)
        val rows = v<LinearLayout>(R.id.rows)
        assertTrue(Host.waitFor { rows.childCount == 1 })
        assertEquals("애플 (AAPL)", rows.getChildAt(0).findViewById<TextView>(R.id.tvName).text.toString())
        // The star is saved on the server and the row redraws as ⭐.
        rows.getChildAt(0).findViewById<View>(R.id.tvStar).performClick()
        assertTrue(Host.waitFor { rows.getChildAt(0).findViewById<TextView>(R.id.tvStar).text.toString() == "⭐" })
        assertEquals(listOf("AAPL"), Data.devs[Device.id]!!.stars.map { it.optString("sym") })
        // Back leaves the search page and returns to the feed.
        a.onBackPressedDispatcher.onBackPressed(); Host.settle()
        assertEquals(View.VISIBLE, v<View>(R.id.newsContent).visibility)

        // 5) 관심 종목 관리: 애플 줄의 🔔 → 미국주식 AAPL 가격 알람 창
        click(R.id.tvWatch)
        // AAPL appears in the watchlist dialog once the star has been saved.
        assertTrue(Host.waitFor { Host.view("애플 (AAPL)") != null })
        (Host.view("애플 (AAPL)")!!.parent.parent as View).findViewById<View>(R.id.tvBell).performClick(); Host.settle()
        // The bell opens the price-alarm dialog with the symbol filled in and the exchange set to
        // US stocks.
        assertEquals("AAPL", dialog().findViewById<TextView>(R.id.etCoin).text.toString())
        val gEx = dialog().findViewById<MaterialButtonToggleGroup>(R.id.exchangeGroup)
        assertEquals("미국주식", gEx.findViewById<TextView>(gEx.checkedButtonId).text.toString())
        // Closes both the alarm dialog and the watchlist dialog.
        Host.click("취소"); Host.click("닫기")

        // 6) 급등락: 스탠드인 목록, 알람 저장 → 서버에 남고 목록에 보임
        assertTrue(Host.waitFor { shown("+8.40%") })
        // The double space between symbol and name is what the movers row produces.
        assertTrue(shown("SOL  솔라나"))
        click(R.id.tvMvHint)
        // The alarm dialog opens from the movers hint, and a 10% up move is set.
        dialog().findViewById<TextView>(R.id.etPct).text = "10"
        Host.click("급등")
        dialog().findViewById<View>(android.R.id.button1).performClick()
        // One movers alarm must reach the server with dir "up" and pct 10.0.
        assertTrue(Host.waitFor { Data.alerts["movers"]?.size == 1 })
        val al = Data.alerts["movers"]!![0]
        assertEquals("up", al.getString("dir")); assertEquals(10.0, al.getDouble("pct"), 0.0)
        // The saved alarm is listed, and the hint now shows the alarm count.
        assertTrue(Host.waitFor { shown("급등락 1시간 급등 10.0% 이상") })
        assertTrue(shown("급등락 알람 1개 · 눌러서 추가"))
    }
}
