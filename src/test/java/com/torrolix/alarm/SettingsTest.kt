/*
 * Robolectric tests of MainActivity's settings panel and its first-run flow. settingsPanel takes
 * one activity through the permission rows, token copy, alarm log, nickname and update download,
 * and the nickname part includes a relaunch that must restore the name from the server data.
 * updateCheckQuietOrToldAndNicknameTaken covers update checks with no release and with an older
 * one, plus a nickname another device already holds. firstRunNoticeThenTutorial checks that the
 * tutorial starts only after the notice is confirmed. The first two tests set or remove the
 * /app/latest feed before Host.main(), because the check made on opening reads it.
 */
package com.torrolix.alarm

import android.content.ClipboardManager
import android.content.Intent
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.torrolix.alarm.stubs.Data
import com.torrolix.alarm.stubs.Host
import com.torrolix.alarm.stubs.StandIns
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/** 설정 패널: 권한 행, 토큰 복사, 알람 기록, 닉네임, 업데이트 — 그리고 첫 실행 고지 뒤 튜토리얼. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var a: MainActivity

    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Every tap settles before returning, so callers can read views straight away.
     */
    private fun tap(id: Int) { a.findViewById<View>(id).performClick(); Host.settle() }
    private fun shown(id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test fun settingsPanel() {
        Host.up(); Host.skipIntro()
        ShadowSettings.setCanDrawOverlays(false)
        StandIns.feed("/app/latest", """{"version_code":99,"version_name":"9.9","url":"/files/inder.apk","note":"새 기능"}""")
        a = Host.main()
        tap(R.id.btnSettings)
        assertTrue(shown(R.id.settingsTab))
        // 권한 행: 알림은 켜져 있고, 다른 앱 위에 표시는 꺼져 켜기 버튼이 보인다
        assertEquals("✓ 알림 권한", text(R.id.tvNotif)); assertFalse(shown(R.id.btnNotif))
        // The overlay row shows a cross and a visible enable button because the overlay permission
        // was revoked before launch.
        assertEquals("✕ 다른 앱 위에 표시 (큰 창이 바로 뜨게)", text(R.id.tvOverlay)); assertTrue(shown(R.id.btnOverlay))
        assertTrue(text(R.id.tvPermWarn).contains("다른 앱 위에 표시"))

        // 토큰 복사: 없으면 안내, 있으면 클립보드로
        Prefs.token(a)?.let { a.getSharedPreferences("inder_prefs", 0).edit().remove("fcm_token").commit() }
        tap(R.id.btnCopyToken)
        assertEquals("아직 토큰이 없어요. 잠시 후 다시 시도하세요.", toast())
        Prefs.setToken(a, "tok-123")
        tap(R.id.btnCopyToken)
        assertEquals("기기 토큰을 복사했어요", toast())
        // The copied clip holds the token set just above.
        assertEquals("tok-123", a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        // 알람 기록
        AlarmLog.add(a, AlarmInfo("추세전환", "1일", "BTCUSDT", "97000", "테스트"), AlarmDisplay.BANNER, AlarmMode.FORCE)
        tap(R.id.btnAlarmLog)
        assertNotNull(Host.view("알람 기록 (최근 1개)"))
        assertTrue(Host.texts().any { it.endsWith("추세전환 · 1일 · BTCUSDT · 97,000") })
        Host.click("닫기")

        // 닉네임: 정하면 서버에 있고, 지운 캐시도 다음 실행에 서버에서 돌아와 채팅 설정에 보인다
        tap(R.id.btnNick)
        // The nickname dialog is the newest window, and its text field is the first EditText found
        // in it.
        edit(Host.windows().last())!!.setText("고래2")
        Host.click("저장")
        // Saving goes over the network, so the test polls until the server data keyed by this
        // device's id holds the new nickname.
        assertTrue(Host.waitFor { Data.devs[Device.id]?.nick == "고래2" })
        assertEquals("닉네임을 저장했어요", toast())
        // The cached nickname is cleared and the activity relaunched; the next lines expect the
        // cache to be refilled from the server.
        ChatPrefs.setNick(a, ""); a.finish()
        a = Host.main()
        assertTrue(Host.waitFor { Nick.cached(a) == "고래2" })
        // Switching the bottom nav to chat is what makes the chat settings button reachable.
        a.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_chat; Host.settle()
        tap(R.id.btnChatSettings)
        assertNotNull(Host.view("👤 닉네임: 고래2  ›"))
        Host.click("취소")

        // 업데이트: 켤 때 새 버전을 알리고, 버튼이 APK 를 받아 설치 화면을 연다
        tap(R.id.btnSettings)
        assertEquals("새 버전 9.9 (99)\n새 기능", text(R.id.tvUpdateNote))
        assertTrue(text(R.id.tvVersion).startsWith("현재 버전: "))
        tap(R.id.btnUpdate)
        var started: Intent? = null
        // nextStartedActivity removes each intent as it reads it, so the first non-null one is
        // kept in started.
        assertTrue(Host.waitFor { shadowOf(a).nextStartedActivity?.also { started = it } != null })
        val i = started!!
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        // The intent points to a FileProvider URI for cacheDir/updates/update.apk, the same file
        // checked two lines below.
        assertEquals("content://com.torrolix.alarm.fileprovider/updates/update.apk", i.data.toString())
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(4096L, File(a.cacheDir, "updates/update.apk").length())
        // The progress bar is hidden again once the download has finished.
        assertFalse(shown(R.id.pbUpdate))
    }

    /**
     * Depth-first search that returns the first EditText in the tree, or null if there is none.
     */
    private fun edit(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }

    @Test fun updateCheckQuietOrToldAndNicknameTaken() {
        Host.up(); Host.skipIntro()
        StandIns.feeds.remove("/app/latest")
        a = Host.main()
        tap(R.id.btnSettings)
        // 켤 때 확인 실패는 조용히, 손으로 누르면 알림
        assertEquals("", text(R.id.tvUpdateNote)); assertFalse(shown(R.id.btnUpdate))
        tap(R.id.btnCheckUpdate)
        // The note is the failure prefix plus the server's 404 error text.
        assertEquals("확인 실패: 릴리스가 없어요", text(R.id.tvUpdateNote))
        // Version code 0 can never be newer, so the next manual check reports the app as up to
        // date.
        StandIns.feed("/app/latest", """{"version_code":0,"version_name":"0.9","url":"/files/inder.apk","note":""}""")
        tap(R.id.btnCheckUpdate)
        assertEquals("최신 버전이에요 (0.9)", text(R.id.tvUpdateNote)); assertFalse(shown(R.id.btnUpdate))
        // 남이 쓰는 닉네임은 서버가 거절하고 창은 열린 채
        StandIns.call("POST", "/d/me/nick", """{"nick":"고래"}""", device = "other")
        tap(R.id.btnNick)
        edit(Host.windows().last())!!.setText("고래")
        Host.click("저장")
        assertEquals("실패: 이미 쓰는 닉네임이에요", toast())
        assertNotNull(Host.view("👤 닉네임"))
        // A refused save leaves no nickname cached.
        assertEquals(null, Nick.cached(a))
    }

    @Test fun firstRunNoticeThenTutorial() {
        Host.up()
        a = Host.main()
        assertTrue(Host.texts().any { it.endsWith("이용 안내") })
        assertFalse(Tutorial.isRunning())
        Host.click("확인했어요")
        // Confirming alone does not start the tutorial; it is running only after this settle.
        Host.settle(1000)
        assertTrue(Tutorial.isRunning())
        assertTrue(Host.texts().any { it.contains("오신 걸 환영해요") })
        // 말풍선의 글을 누른 터치는 말풍선이 받고, 아래 화면으로 새지 않는다
        val tv = Host.view(Host.texts().first { it.contains("오신 걸 환영해요") })!!
        val bubble = tv.parent as View
        // The touch is placed 5 px inside the text view, in the bubble parent's coordinates; true
        // means the event was consumed.
        assertTrue((bubble.parent as View).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bubble.left + tv.left + 5f, bubble.top + tv.top + 5f, 0)))
        // Once the tutorial is finished and the activity relaunched, neither the notice nor the
        // tutorial comes back.
        Tutorial.finish(a, true); a.finish()
        a = Host.main()
        assertFalse(Host.texts().any { it.endsWith("이용 안내") })
        assertFalse(Tutorial.isRunning())
    }
}
