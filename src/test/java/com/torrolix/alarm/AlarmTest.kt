package com.torrolix.alarm

import android.app.AlarmManager
import android.os.Vibrator
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.torrolix.alarm.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

/** 알람 탭의 테스트 알람(큰 창·끄기·다시 알림·기록·마지막 시그널)과 일시 정지. */
@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    private lateinit var a: MainActivity
    private val app get() = Host.app

    private fun open() { Host.up(); Host.skipIntro(); a = Host.main() }
    private fun test() { a.findViewById<View>(R.id.btnTest).performClick(); Host.settle() }
    private fun vibrating() = shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating

    /** 시작된 AlarmService 를 시스템처럼 돌린다 (없으면 null). */
    private fun ring(): AlarmService? {
        while (true) {
            val i = shadowOf(app).nextStartedService ?: return null
            if (i.component?.className == AlarmService::class.java.name)
                return Robolectric.buildService(AlarmService::class.java, i).create().startCommand(0, 1).get()
        }
    }

    private fun screen(s: AlarmService) = Host.launch(AlarmActivity::class.java,
        shadowOf(shadowOf(s).lastForegroundNotification.fullScreenIntent).savedIntent)

    private fun stopped() = shadowOf(app).nextStoppedService?.component?.className == AlarmService::class.java.name

    /** 목록형 다이얼로그에서 글자로 항목 고르기 */
    private fun pick(item: String) {
        val lv = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val i = (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString() == item }
        lv.performItemClick(null, i, i.toLong()); Host.settle()
    }

    @Test fun testAlarmRingsStopsSnoozesAndIsLogged() {
        open()
        test()
        val s = ring()!!
        assertTrue(vibrating())                       // 카테고리 기본 = 진동
        val scr = screen(s)
        assertTrue(scr.findViewById<TextView>(R.id.tvTitle).text.contains("BTCUSDT"))
        assertEquals("65,420.5", scr.findViewById<TextView>(R.id.tvPrice).text.toString())

        // 다시 알림: 화면이 닫히고 울림이 멈추고, 5분 뒤 SnoozeReceiver 가 다시 울린다
        scr.findViewById<Button>(R.id.btnSnooze).performClick()
        assertTrue(scr.isFinishing); assertTrue(stopped())
        s.onDestroy(); assertFalse(vibrating())
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        val snooze = am.scheduledAlarms.single()
        assertTrue(snooze.triggerAtTime - System.currentTimeMillis() in 290_000L..300_000L)
        am.fireAlarm(snooze); Host.settle()
        val again = screen(ring()!!)
        assertEquals("65,420.5", again.findViewById<TextView>(R.id.tvPrice).text.toString())

        // 끄기
        again.findViewById<Button>(R.id.btnStop).performClick()
        assertTrue(again.isFinishing); assertTrue(stopped())

        // '다른 앱 위에 표시'가 허용되면 큰 창이 바로 뜬다
        ShadowSettings.setCanDrawOverlays(true)
        test(); ring()
        assertEquals(AlarmActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // 설정 패널: 마지막 시그널과 알람 기록 (세 번 울림, 최신이 위)
        a.findViewById<View>(R.id.btnSettings).performClick(); Host.settle()
        assertTrue(a.findViewById<TextView>(R.id.tvLast).text.contains("BTCUSDT · 65,420.5"))
        a.findViewById<View>(R.id.btnAlarmLog).performClick(); Host.settle()
        assertTrue(Host.view("알람 기록 (최근 3개)") != null)
        assertTrue(Host.texts().any { it.contains("BTCUSDT · 65,420.5") })
    }

    @Test fun pausedAlarmsDoNotRing() {
        open()
        val btn = a.findViewById<Button>(R.id.btnPause)
        btn.performClick(); Host.settle()
        pick("🔕 모두 정지  (알람이 울리지도 뜨지도 않아요)"); pick("1시간")
        assertEquals("🔕 정지 중", btn.text.toString())
        test()
        assertNull(ring())
        assertTrue(AlarmLog.all(app).isEmpty())

        // 소리·진동만 정지: 큰 창은 뜨지만 조용히
        btn.performClick(); Host.settle()
        Host.click("정지 방식 바꾸기")
        pick("🔇 소리·진동만 정지  (배너는 조용히 떠요)"); pick("직접 다시 시작할 때까지")
        test()
        val s = ring()!!
        assertTrue(shadowOf(s).lastForegroundNotification != null)
        assertFalse(vibrating())
        assertEquals(1, AlarmLog.all(app).size)

        btn.performClick(); Host.settle()
        Host.click("🔔 다시 시작")
        assertEquals("🔕", btn.text.toString())
        assertEquals(AlarmPause.Kind.NONE, AlarmPause.kind(app))
    }

    @Test fun pauseExpires() {
        Host.up()
        val now = System.currentTimeMillis()
        AlarmPause.set(app, AlarmPause.Kind.ALL, now + 3_600_000)
        assertEquals(AlarmPause.Kind.ALL, AlarmPause.kind(app))
        AlarmPause.set(app, AlarmPause.Kind.SOUND, 0)
        assertEquals(AlarmPause.Kind.SOUND, AlarmPause.kind(app))        // 0 = 다시 시작할 때까지
        assertTrue(AlarmPause.label(app).endsWith("다시 시작할 때까지"))
        AlarmPause.set(app, AlarmPause.Kind.ALL, now - 1)
        assertEquals(AlarmPause.Kind.NONE, AlarmPause.kind(app))         // 지나면 스스로 풀린다
        assertEquals(0L, AlarmPause.until(app))
        assertEquals("", AlarmPause.label(app))
    }

    @Test fun styleRoundTripsAndLogKeepsNewest300() {
        Host.up()
        for (m in AlarmMode.entries) for (d in AlarmDisplay.entries) {
            val s = AlarmStyle.encode(m, d)
            assertEquals(m, AlarmStyle.mode(s)); assertEquals(d, AlarmStyle.display(s))
        }
        assertEquals("vibrate:banner", AlarmStyle.encode(AlarmMode.VIBRATE, AlarmDisplay.BANNER))
        assertEquals("❌ 무음 · 큰 창", AlarmStyle.label("silent:공지"))
        assertEquals(AlarmMode.FOLLOW_PHONE, AlarmStyle.mode(null))
        assertEquals(AlarmDisplay.FULL, AlarmStyle.display(null))

        for (i in 0..300) AlarmLog.add(app, AlarmInfo("s", "", "T$i", "", ""), AlarmDisplay.BANNER, AlarmMode.SILENT)
        val log = AlarmLog.all(app)
        assertEquals(300, log.size)
        assertEquals("T300", log.first().optString("ticker"))
        assertEquals("T1", log.last().optString("ticker"))
        assertEquals("banner", log.first().optString("display"))
    }
}
