package com.torrolix.alarm

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputEditText
import com.torrolix.alarm.stubs.Data
import com.torrolix.alarm.stubs.Host
import com.torrolix.alarm.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** 데이터 탭: 청산 지도·레벨(🔔), 숏·탐욕·고액·선물·도미넌스 카드, 알람 창 넷, 히트맵 페이지. */
@RunWith(RobolectricTestRunner::class)
class DataTest {
    /**
     * Assigned in open or directly in the test before any view helper is used.
     */
    private lateinit var a: MainActivity

    private fun <T : View> v(id: Int): T = a.findViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    /**
     * Looks in the last window Host knows of, that is, the dialog opened most recently.
     */
    private fun <T : View> d(id: Int): T = Host.windows().last().findViewById(id)
    private fun tap(id: Int) { v<View>(id).performClick(); Host.settle() }
    /**
     * button1 is the dialog's positive button, so this submits the open alert dialog.
     */
    private fun save() { d<View>(android.R.id.button1).performClick(); Host.settle() }
    private fun server(kind: String) = Data.alerts[kind].orEmpty()
    private fun row(rows: Int, i: Int = 0): View = v<LinearLayout>(rows).getChildAt(i)
    /**
     * Reads only the first alert row; with no row the safe calls end in the text "null", not an
     * exception.
     */
    private fun cond(rows: Int) = v<LinearLayout>(rows).getChildAt(0)?.findViewById<TextView>(R.id.tvCond)?.text.toString()
    /**
     * Level i is read from child 2*i of the long rows, so only every second child is treated as a
     * level row, and its second child as the bell.
     */
    private fun level(i: Int) = (row(R.id.liqLongRows, 2 * i) as ViewGroup).getChildAt(1) as TextView

    private fun open() { Host.up(); Host.skipIntro(); a = Host.main(); tap(R.id.nav_data) }

    @Test fun cardsAlertsAndHeatPage() {
        open()
        // The shorts value is the first sign that the data call has answered.
        assertTrue(Host.waitFor { text(R.id.tvShortsValue) == "41,250 BTC" })
        // 카드
        assertTrue(Host.waitFor { text(R.id.tvLiq3).startsWith("3% 하락 시 롱 청산 $") })
        assertEquals("1차  94,200", ((row(R.id.liqLongRows) as ViewGroup).getChildAt(0) as TextView).text.toString())
        assertEquals("1차  99,800", ((row(R.id.liqShortRows) as ViewGroup).getChildAt(0) as TextView).text.toString())
        // The sparkline is expected to hold 12 points from the feed.
        assertEquals(12, v<SparklineView>(R.id.sparkShorts).values.size)
        assertEquals("+2.5%", text(R.id.tvChg1d))
        assertEquals("72", text(R.id.tvFng)); assertEquals("탐욕", text(R.id.tvFngLabel))
        assertEquals("어제 68 · 일주일 전 49", text(R.id.tvFngHist))
        assertEquals(56.2, v<RatioBarView>(R.id.barPosition).longPct, 0.0)
        assertEquals("롱/숏 비율 1.60", text(R.id.tvAccount))
        // The futures state comes from its own feed, so it is awaited separately.
        assertTrue(Host.waitFor { text(R.id.tvFutState) == "(종료)중립 - 롱 과열" })
        assertEquals("92,350 BTC  +2.31%", text(R.id.tvFutOi))
        assertTrue(text(R.id.tvFutFunding).startsWith("+0.0120%") && text(R.id.tvFutFunding).endsWith("· 숏이 받아요"))
        assertEquals("58.3%  24시간 ▲0.42%p", text(R.id.tvDom))
        assertEquals("●●○○○ 알트 약세", text(R.id.tvAlt)); assertEquals(32, v<ProgressBar>(R.id.pbAlt).progress)
        assertEquals("+$232.8M", text(R.id.tvEtf))

        // 모델 카드 🔔 = 상태 알람 켬
        tap(R.id.btnFutBell)
        // The bell stores state alarm st_oi in Prefs and shows 🔔 at once.
        assertTrue(Prefs.isStateAlarmOn(a, "st_oi")); assertEquals("🔔", text(R.id.btnFutBell))

        // 레벨 🔔: 누르면 그 차수로 청산 알람 등록, 다시 누르면 삭제
        level(1).performClick()
        // Tapping level 1, the second tier, creates a liquidation alert for tier 2 with a 0.50%
        // distance.
        assertTrue(Host.waitFor { cond(R.id.liqAlertRows) == "롱 청산 2차 구간에 0.50% 이내 접근 (구간 따라감)" })
        assertEquals(listOf("long", "2", "2", "0.5", "once", "vibrate"),
            listOf("side", "ranks", "rank", "within", "repeat", "mode").map { server("liq").single().optString(it) })
        // The active level's bell turns fully opaque, while the others stay at 0.35.
        assertTrue(Host.waitFor { level(1).alpha == 1f }); assertEquals(0.35f, level(0).alpha)
        level(1).performClick()
        // A second tap deletes the alert both on the server and in the rows.
        assertTrue(Host.waitFor { server("liq").isEmpty() && v<LinearLayout>(R.id.liqAlertRows).childCount == 0 })

        // 숏 급증: 빈 % 거절 → 4시간 5% 저장 → 수정하면 같은 알람이 바뀐다
        tap(R.id.btnAddShortsAlert); save()
        // An empty percent is rejected by a toast before any request, so the server stays empty.
        assertEquals("증가율 %를 입력하세요", ShadowToast.getTextOfLatestToast())
        assertTrue(server("shorts").isEmpty())
        Host.click("4시간"); d<TextInputEditText>(R.id.etPct).setText("5"); save()
        assertTrue(Host.waitFor { cond(R.id.shortsAlertRows) == "4시간 증가율 5.0% 이상" })
        assertEquals(listOf("4h", "once", "phone"), listOf("window", "repeat", "mode").map { server("shorts")[0].optString(it) })
        // Tapping the row body reopens the same alarm's dialog with the stored value shown as 5.0.
        row(R.id.shortsAlertRows).findViewById<View>(R.id.body).performClick(); Host.settle()
        assertEquals("5.0", d<TextView>(R.id.etPct).text.toString())
        d<TextInputEditText>(R.id.etPct).setText("7.5"); save()
        assertTrue(Host.waitFor { cond(R.id.shortsAlertRows) == "4시간 증가율 7.5% 이상" })
        // single() shows that the edit changed the existing alert and did not add a second one.
        assertEquals(7.5, server("shorts").single().getDouble("pct"), 0.0)

        // 탐욕: 이하 20 · 고액: 계정 기준 30% 이하 · 청산: 롱 1~3차 1.25%
        tap(R.id.btnAddFngAlert); Host.click("이하"); d<Slider>(R.id.slider).value = 20f
        // At 20 the slider's label already names the extreme fear band before saving.
        assertEquals("20  극단적 공포", d<TextView>(R.id.tvValue).text.toString()); save()
        assertTrue(Host.waitFor { cond(R.id.fngAlertRows) == "지수 20 이하 (극단적 공포)" })
        assertEquals(listOf("below", "20", "every"), listOf("cond", "value", "repeat").map { server("fng").single().optString(it) })
        tap(R.id.btnAddTopAlert); Host.click("계정 (사람 수)"); Host.click("이하면 알람"); d<Slider>(R.id.slider).value = 30f; save()
        assertTrue(Host.waitFor { cond(R.id.topAlertRows) == "계정 기준 롱 30% 이하" })
        assertEquals(listOf("account", "below", "30"), listOf("basis", "cond", "pct").map { server("top").single().optString(it) })
        tap(R.id.btnAddLiqAlert); Host.click("롱 청산 (아래)"); Host.click("1~3차"); Host.click("🔥\n배너")
        d<Slider>(R.id.slider).value = 1.25f; save()
        assertTrue(Host.waitFor { cond(R.id.liqAlertRows) == "롱 청산 1~3차 구간에 1.25% 이내 접근" })
        // Choosing tiers 1 to 3 is sent as ranks 3, and the 🔥 banner choice as mode force:banner.
        assertEquals(listOf("long", "3", "1.25", "force:banner"), listOf("side", "ranks", "within", "mode").map { server("liq").single().optString(it) })
        assertEquals("매번 · 🔥 무조건 알림 · 배너", row(R.id.liqAlertRows).findViewById<TextView>(R.id.tvSub).text.toString())

        // 히트맵 페이지
        tap(R.id.btnLiqHeat)
        // The click only records the started intent; Host.launch then builds LiqHeatActivity from
        // it.
        val i = shadowOf(a).nextStartedActivity
        assertEquals(LiqHeatActivity::class.java.name, i.component!!.className)
        val heat = Host.launch(LiqHeatActivity::class.java, i)
        assertEquals(StandIns.root + "/liq/", shadowOf(heat.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView).lastLoadedUrl)
    }

    @Test fun serverErrorsShowAndAlertRowSwitch() {
        Host.up(); Host.skipIntro()
        // Without the /api/map feed, the map shows its not-ready text instead of data.
        StandIns.feeds.remove("/api/map")
        // Alerts are seeded before the activity starts, so the first data load already lists them.
        Data.list("shorts").add(org.json.JSONObject("""{"id":"s1","window":"1h","pct":5,"repeat":"once","mode":"silent","enabled":true}"""))
        Data.list("top").add(org.json.JSONObject("""{"id":"t1","basis":"position","cond":"above","pct":70,"repeat":"once","mode":"silent","enabled":true}"""))
        a = Host.main(); tap(R.id.nav_data)
        // 청산 맵 503 → 준비 중 문구
        assertTrue(Host.waitFor { text(R.id.tvLiqTime) == "청산 맵 준비 중" })
        // 알람 행 스위치 → 서버에 enabled=false
        assertTrue(Host.waitFor { cond(R.id.topAlertRows) == "포지션 기준 롱 70% 이상" })
        row(R.id.topAlertRows).findViewById<View>(R.id.swEnabled).performClick()
        // Turning the switch off sends enabled false, which the server copy reflects.
        assertTrue(Host.waitFor { !server("top").single().optBoolean("enabled") })
        // 데이터 API 가 죽으면 상태 줄에 서버 오류
        System.setProperty("inder.secret", "wrong"); a.findViewById<View>(R.id.nav_alarm).performClick(); tap(R.id.nav_data)
        assertTrue(Host.waitFor { text(R.id.tvDataStatus) == "서버 연결 실패 — 인증 실패" })
        // 저장이 실패하면 스위치만 되돌리고 다시 보내지 않는다 (숏 급증 행, 공용 알람 행)
        val toasts = ShadowToast.shownToastCount()
        val rows = listOf(R.id.shortsAlertRows, R.id.topAlertRows)
        // No waitFor here; 500 ms of settling has to be enough for both failed saves.
        rows.forEach { row(it).findViewById<View>(R.id.swEnabled).performClick() }; Host.settle(500)
        // Each failed save shows exactly one toast.
        assertEquals(toasts + 2, ShadowToast.shownToastCount())
        // Each switch returns to its stored state: the shorts alert is still enabled, and the top
        // alert stays off from the earlier step.
        assertEquals(listOf(true, false), rows.map { row(it).findViewById<MaterialSwitch>(R.id.swEnabled).isChecked })
    }
}
