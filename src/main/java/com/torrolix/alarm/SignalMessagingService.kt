/*
 * Routes each incoming FCM data message to exactly one handler, checked in a fixed order: reminder
 * types go to ReminderStore, the Lite type goes to Lite.handle, external alarm types such as price
 * go to showExternalAlarm, the st_dom and st_oi state signals become a banner, and everything else
 * takes the signal path. The signal path maps the TV ticker to an app Ticker and drops the message
 * if the ticker or a known signal is off in Prefs. It then reads mode and display under a settings
 * key and either shows a banner or starts AlarmService. onNewToken stores a refreshed token and
 * then registers it.
 */
package com.torrolix.alarm

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.Locale

/**
 * FCM data 메시지 수신.
 * type 에 따라 예약 알림 / 라이트 / 외부 알람(가격 등) / 상태 알림 / 신호 알림으로 나눠 처리.
 */
class SignalMessagingService : FirebaseMessagingService() {

    companion object { private const val TAG = "InderFCM" }

    override fun onMessageReceived(msg: RemoteMessage) {
        // Every key read from this map may be absent, so each lookup below falls back to an empty
        // string or a default.
        val data = msg.data
        Log.d(TAG, "signal received: $data")

        // ── 예약 알림 ──────────────────────────────────────────────
        // 알람을 울리지 않고 ReminderStore 에 등록만 함
        when (data["type"]?.trim()?.lowercase(Locale.ROOT)) {
            "예약", "reminder" -> {
                // A null result is only logged; the message still ends here either way.
                val r = ReminderStore.fromPush(this, data)
                Log.d(TAG, if (r != null) "reminder registered: ${r.title} ${r.scheduleText()}"
                else "reminder invalid: $data")
                return
            }
        }

        // ── 라이트 ─────────────────────────────────────────────────
        if (data["type"]?.trim() == "라이트") { Lite.handle(this, data); return }

        // A missing type becomes an empty string, which matches no set below and falls through to
        // the state and signal paths.
        val type = data["type"]?.trim()?.lowercase(Locale.ROOT) ?: ""
        // Example: type " Price " trims and lowercases to "price" and is sent to
        // showExternalAlarm.
        if (type in setOf("가격", "price", "김프", "숏", "탐욕", "고액", "청산", "공시")) {
            showExternalAlarm(data)
            return
        }

        // ── 상태 변화 알림 ──────────────────────────────────────────
        // st_dom / st_oi 는 항상 배너로, 켜져 있을 때만 표시
        val stateId = data["signal"]?.trim() ?: ""
        // These ids are checked before ticker mapping, so they need no known ticker and always
        // show BTCUSDT.
        if (stateId == "st_dom" || stateId == "st_oi") {
            if (!Prefs.isStateAlarmOn(this, stateId)) {
                Log.d(TAG, "skip: $stateId off"); return
            }
            // Both an absent title and an empty title use the default.
            val title = data["title"].orEmpty().ifEmpty { "시그널 변화" }
            val price = data["price"].orEmpty()
            val msg    = data["message"].orEmpty()
            Banner.show(this, title, "BTCUSDT", price, msg, AlarmMode.FOLLOW_PHONE)
            return
        }

        // ── 신호 알림 ─────────────────────────────────────────────────────
        val signalId = data["signal"]?.trim()?.takeIf { it.isNotBlank() } ?: return
        val tvTicker = data["ticker"]?.trim().orEmpty()
        val price = data["price"]?.trim().orEmpty()
        // 메시지 앞의 "[통합]" 접두어 제거
        val rawMsg = data["message"]?.trim().orEmpty().removePrefix("[통합]").trim()

        // TV 티커를 앱 티커로 변환
        val ticker = Tickers.fromTv(this, tvTicker) ?: run {
            Log.d(TAG, "skip: unknown ticker '$tvTicker'"); return
        }
        if (!Prefs.isTickerEnabled(this, ticker.code)) {
            Log.d(TAG, "skip: ticker ${ticker.code} is off"); return
        }

        val sig = Signals.find(signalId)
        // 알려진 신호만 켜짐 여부 확인, 모르는 신호는 그대로 통과
        if (sig != null && !Prefs.isSignalOn(this, sig.id)) {
            Log.d(TAG, "skip: $signalId is off"); return
        }

        // 설정 조회용 키
        val key  = if (sig != null) Signals.effectiveKey(this, sig) else signalId
        val mode = Prefs.mode(this, key)
        // Fallback order: signal label, then the cleaned message, then the raw id.
        val name = sig?.label ?: rawMsg.ifEmpty { signalId }
        // The parsed interval label wins, then the signal's own timeframe, then the raw interval
        // text, so an unrecognised interval with no known signal shows as sent.
        val tf   = Timeframe.fromTv(data["interval"])?.label
            ?: sig?.tf?.label ?: data["interval"]?.trim().orEmpty()
        // 선물 신호는 서버 메시지 우선, 그 외는 신호 설명 우선
        val desc = when {
            sig?.cat == "fut" -> if (rawMsg.isEmpty()) sig.desc else rawMsg
            sig != null       -> sig.desc
            else              -> rawMsg
        }
        // 선물 신호에 저장된 설정이 없으면 level 3 만 풀스크린
        val display = if (sig?.cat == "fut" && !Prefs.hasStyle(this, key))
            (if (data["level"] == "3") AlarmDisplay.FULL else AlarmDisplay.BANNER)
        else Prefs.display(this, key)

        if (display == AlarmDisplay.BANNER) {
            // 제목 줄: 신호 이름 · 타임프레임
            val line1 = listOf(name, tf).filter { it.isNotBlank() }.joinToString(" · ")
            Banner.show(this, line1, ticker.symbol, price, desc, mode)
        } else {
            AlarmService.start(this, name, tf, ticker.symbol, price, desc, mode)
        }
    }

    // 새 토큰 저장 후 서버에 등록
    override fun onNewToken(token: String) {
        Log.d(TAG, "new FCM token received")
        // The token is saved locally before it is passed to Device.register.
        Prefs.setToken(this, token)
        Device.register(this, token)
    }

    private fun showExternalAlarm(data: Map<String, String>) {
        // Mode and display are both derived from the same "mode" field.
        val mode = AlarmStyle.mode(data["mode"])
        val title = data["signal"]?.takeIf { it.isNotBlank() } ?: "가격 알람"
        val target = data["target"]?.let { "설정가 $it ${data["condition"].orEmpty()}" }
        // Example: target text "설정가 100 이상" and message "hi" join as "설정가 100 이상 · hi"; a message
        // equal to the target text appears once.
        val detail = listOfNotNull(target, data["message"]).filter { it.isNotBlank() }.distinct().joinToString(" · ")
        val showFull = AlarmStyle.display(data["mode"]) == AlarmDisplay.FULL
        val (newsLine, newsUrl) = NewsLine.from(data)
        if (showFull) {
            // Full screen passes exchange as its own argument, while the banner below folds it
            // into the message line.
            AlarmService.start(this, title, data["exchange"].orEmpty(), data["ticker"].orEmpty(),
                data["price"].orEmpty(),detail,mode,
                newsLine,
                newsUrl
            )
        } else {
            val message = listOf(data["exchange"].orEmpty(), detail).filter { it.isNotBlank() }.joinToString(" · ")
            Banner.show(this, title, data["ticker"].orEmpty(), data["price"].orEmpty(), message,mode,
                newsLine,newsUrl)
        }
    }
}
