package com.torrolix.alarm

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import com.torrolix.alarm.stubs.Data
import com.torrolix.alarm.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** FCM 푸시가 SignalMessagingService 에서 갈래별로 어디로 가는지, 새 토큰 등록. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * The application object is set up by Host.up().
     */
    private val app get() = Host.app
    /**
     * Lazy, so the service is created on the first push, after Host.up() has run.
     */
    private val fcm by lazy { Robolectric.buildService(SignalMessagingService::class.java).create().get() }

    /**
     * Builds a data-only message from the pairs and settles briefly, so the handling can finish
     * before the checks.
     */
    private fun push(vararg kv: Pair<String, String>) {
        fcm.onMessageReceived(RemoteMessage.Builder("inder@fcm.googleapis.com").setData(mapOf(*kv)).build())
        Host.settle(50)
    }
    private fun log() = AlarmLog.all(app)
    /**
     * The newest log entry as signal, ticker, display and mode.
     */
    private fun top() = log().first().let { listOf(it.optString("signal"), it.optString("ticker"), it.optString("display"), it.optString("mode")) }
    private fun lastBanner() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
    /**
     * Drains Robolectric's started-service queue and keeps only AlarmService starts. Each call
     * consumes the queue, so a later call sees only the services started since the previous one.
     */
    private fun started() = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == AlarmService::class.java.name }.toList()

    @Test fun routesEachKindOfPushAndRegistersToken() {
        Host.up()
        // 예약 푸시: 등록만 하고 울리지 않는다
        push("type" to "reminder", "id" to "r1", "title" to "회의", "at" to "2099-01-02 09:30",
            "repeat" to "weekly", "weekdays" to "2,4", "mode" to "vibrate:banner")
        // A reminder push is stored with its repeat, its mode split from its display, and its
        // weekdays. Nothing is logged.
        val r = ReminderStore.get(app, "r1")!!
        assertEquals(listOf(Repeat.WEEKLY, AlarmMode.VIBRATE, AlarmDisplay.BANNER), listOf(r.repeat, r.mode, r.display))
        assertEquals(setOf(2, 4), r.weekdays)
        assertTrue(log().isEmpty())

        // 라이트: 일봉 마감은 기본이 진동 배너
        push("type" to "라이트", "signal" to "12", "ticker" to "SOL", "exchange" to "업비트", "price" to "250000")
        // A push with no mode falls back to a vibrating banner, with the logged text expected
        // here.
        assertEquals(listOf("🔴→🟢 하이킨 양봉 전환 · 1일 · 업비트", "SOL", "banner", "VIBRATE"), top())
        // The banner is posted on the vibrating banner channel.
        assertEquals("banner_vibrate", lastBanner().channelId)

        // 외부 가격 알람: "force" = 무조건 알림 큰 창
        push("type" to "price", "signal" to "BTC 가격", "exchange" to "업비트", "ticker" to "BTC",
            "price" to "97000000", "target" to "97,000,000", "condition" to "이상", "mode" to "force")
        assertEquals(listOf("BTC 가격", "BTC", "full", "FORCE"), top())
        // "force" starts AlarmService once, and the intent carries the target message and the
        // exchange as the timeframe.
        val full = AlarmInfo.from(started().single())
        assertEquals("설정가 97,000,000 이상", full.message)
        assertEquals("업비트", full.timeframe)

        // 상태 시그널: 🔔 꺼져 있으면 무시, 켜면 BTC 배너
        val st = arrayOf("signal" to "st_oi", "title" to "OI 과열", "price" to "97000", "message" to "주의")
        push(*st)
        // With the state alarm off the push is dropped, so the log still holds only two entries.
        assertEquals(2, log().size)
        Prefs.setStateAlarmOn(app, "st_oi", true)
        push(*st)
        // Once enabled, the state signal is logged against BTCUSDT with the phone's mode, and its
        // message text appears in a notification.
        assertEquals(listOf("OI 과열", "BTCUSDT", "banner", "FOLLOW_PHONE"), top())
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .any { it.extras.getString(Notification.EXTRA_TEXT) == "주의" })

        // 지표 시그널: 켜진 종목은 카테고리 기본(진동 큰 창), 꺼진 종목은 무시
        val sig = arrayOf("signal" to "lv2_u", "ticker" to "BINANCE:ETHUSDT.P", "price" to "3500", "interval" to "240")
        push(*sig)
        // The exchange prefix and the ".P" suffix are stripped from the ticker, and the category
        // default is a vibrating full screen.
        assertEquals(listOf("상승 괴리율 발생", "ETHUSDT", "full", "VIBRATE"), top())
        // An interval of 240 is shown as "4시간".
        assertEquals("4시간", AlarmInfo.from(started().single()).timeframe)
        Prefs.setTickerEnabled(app, "ETH", false)
        push(*sig)
        assertEquals(4, log().size)
        // With ETH disabled the push is ignored: the log stays at four and no service starts.
        assertTrue(started().isEmpty())

        // 새 토큰: 저장하고 스탠드인에 기기 등록
        fcm.onNewToken("tok-123")
        assertEquals("tok-123", Prefs.token(app))
        assertTrue(Host.waitFor { Data.devices.values.any { it.optString("token") == "tok-123" } })
    }
}
