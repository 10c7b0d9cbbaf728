package com.torrolix.alarm

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.firebase.messaging.RemoteMessage
import com.torrolix.alarm.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** 시그널 설정·올인원라이트 설정 화면: 스위치와 알람 방식이 저장되어 푸시 처리에 그대로 쓰이는지. */
@RunWith(RobolectricTestRunner::class)
class SignalSettingsTest {
    private val nm get() = shadowOf(Host.app.getSystemService(NotificationManager::class.java))
    private val seen = HashSet<android.app.Notification>()

    private fun push(vararg kv: Pair<String, String>) =
        Robolectric.buildService(SignalMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("inder@fcm").setData(mapOf(*kv)).build())

    /** 지금까지 뜬 것: 큰 창 알람(AlarmService 시작)은 "full", 배너는 "채널 제목" */
    private fun rung(): List<String> {
        val out = ArrayList<String>()
        while (true) {
            val i: Intent = shadowOf(Host.app).nextStartedService ?: break
            if (i.component?.className == AlarmService::class.java.name) out += "full"
        }
        // 알림 관리자의 목록은 순서가 없으니, 이미 본 알림을 빼고 센다
        nm.allNotifications.filter { seen.add(it) }
            .forEach { out += it.channelId + " " + it.extras.getCharSequence("android.title") }
        return out
    }

    /** 카드·그룹 안 알람 방식 버튼 (예: "📳\n배너") */
    private fun styleButton(g: MaterialButtonToggleGroup, text: String): View =
        (0 until g.childCount).map { g.getChildAt(it) }.first { (it as android.widget.TextView).text == text }

    @Test fun switchAndStyleAreReadBackByThePush() {
        Host.up(); Host.skipIntro()
        val main = Host.main()
        main.findViewById<View>(R.id.btnSignalSettings).performClick()
        Host.launch(SignalSettingsActivity::class.java, shadowOf(main).nextStartedActivity)
        rung()
        val sig = arrayOf("ticker" to "BYBIT:BTCUSDT.P", "price" to "97000")

        // 4시간 괴리율(상/하) 스위치 끄면 안 울리고, 다시 켜면 기본(큰 창)으로 울림
        val name = Host.view("4시간 괴리율 (상/하)")!!
        val row = name.parent.parent as ViewGroup
        val sw = row.getChildAt(1) as MaterialSwitch
        sw.performClick()
        push("signal" to "lv2_u", *sig)
        assertEquals(emptyList<String>(), rung())
        sw.performClick()
        push("signal" to "lv2_u", *sig)
        assertEquals(listOf("full"), rung())

        // 이름을 눌러 '진동 · 배너'를 고르면 짝 신호(하락)도 진동 배너로
        (name.parent as View).performClick()
        val picker = (row.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(row) + 1) as ViewGroup }
        styleButton(picker.getChildAt(0) as MaterialButtonToggleGroup, "📳\n배너").performClick()
        assertEquals("📳 진동 · 배너", (picker.getChildAt(1) as android.widget.TextView).text.toString())
        push("signal" to "lv2_d", *sig)
        assertEquals(listOf("banner_vibrate 하락 괴리율 발생 · 4시간 · BTCUSDT · 97,000"), rung())

        // 올인원라이트: 장기 추세전환 끄기 → 무시, 켜고 '무음 · 배너' → 무음 배너
        Host.launch(LiteSettingsActivity::class.java)
        val card = Host.view("장기 추세전환")!!.parent as View
        val on = card.findViewById<MaterialSwitch>(R.id.swSignalOn)
        on.performClick()
        val lite = arrayOf("type" to "라이트", "signal" to "BUY_ALERT", "ticker" to "BTC", "exchange" to "업비트")
        push(*lite)
        assertEquals(emptyList<String>(), rung())
        on.performClick()
        styleButton(card.findViewById(R.id.modeGroup), "❌\n배너").performClick()
        push(*lite)
        val shown = rung()
        assertEquals(1, shown.size)
        assertTrue(shown[0], shown[0].startsWith("banner_silent ") && shown[0].contains(" · 1일 · 업비트 · BTC"))
    }

    @Test fun effectiveKeyTakesTheGroupStyleOnlyOnceStored() {
        val ctx = Host.up()
        val up = Signals.find("lv2_u")!!; val dn = Signals.find("lv2_d")!!
        // 저장된 그룹 스타일이 없으면 카테고리 키
        assertEquals("cat:lv2", Signals.effectiveKey(ctx, dn))
        // 그룹(상/하 짝) 키에 표시만 저장해도 짝 둘 다 그 키를 씀
        Prefs.setDisplay(ctx, "sig:lv2_u", AlarmDisplay.BANNER)
        assertEquals("sig:lv2_u", Signals.effectiveKey(ctx, up))
        assertEquals("sig:lv2_u", Signals.effectiveKey(ctx, dn))
        // 다른 그룹·어느 그룹에도 없는 신호는 카테고리 키 그대로
        assertEquals("cat:lv2", Signals.effectiveKey(ctx, Signals.find("lv2_u_1")!!))
        val loose = Signal("zz_9", "목록 밖", "vol", null, "")
        Prefs.setMode(ctx, "sig:zz_9", AlarmMode.FORCE)
        assertEquals("cat:vol", Signals.effectiveKey(ctx, loose))
    }
}
