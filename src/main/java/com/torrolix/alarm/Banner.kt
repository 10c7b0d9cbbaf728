/*
 * Shows a banner alarm as a heads-up notification on one of four per-mode channels, and also as an
 * on-screen overlay when AlarmOverlay.canShow allows it. Sound and vibration come from the channel
 * settings, so the mode picks a channel rather than driving playback. A sound-only pause sends the
 * banner through the silent channel, and an ALL pause drops it. Each banner is logged through
 * AlarmService.record first, just like full-screen alarms.
 */
package com.torrolix.alarm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat

/**
 * 배너 알람 — 모드별 채널의 헤드업 알림, 권한이 있으면 다른 앱 위 배너(AlarmOverlay)도.
 * 소리·진동은 채널이 낸다 (SILENT 채널 = 조용히).
 */
object Banner {
    /**
     * The id is "banner_" plus the mode's id, so each mode keeps its own fixed sound and vibration
     * settings.
     */
    private fun channel(mode: AlarmMode) = "banner_" + PriceAlert.modeId(mode)

    fun ensureChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        for (m in AlarmMode.entries) {
            // After a channel is first created the app cannot change its sound or vibration, so
            // these per-mode settings stay tied to the channel id.
            val ch = NotificationChannel(channel(m), "배너 알람 · ${m.label}", NotificationManager.IMPORTANCE_HIGH)
            when (m) {
                AlarmMode.SILENT -> { ch.setSound(null, null); ch.enableVibration(false) }
                AlarmMode.VIBRATE -> { ch.setSound(null, null); ch.enableVibration(true) }
                AlarmMode.FOLLOW_PHONE -> ch.enableVibration(true)   // 기본 알림음 — 벨소리 모드를 따름
                AlarmMode.FORCE -> {   // 알람 소리로 — 무음·진동 모드에서도 울림
                    ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
                    ch.enableVibration(true)
                }
            }
            nm.createNotificationChannel(ch)
        }
    }

    fun show(ctx: Context, title: String, ticker: String, price: String, message: String?,
             mode: AlarmMode, news: String = "", newsUrl: String = "") {
        val pause = AlarmPause.kind(ctx)
        if (pause == AlarmPause.Kind.ALL) return
        val info = AlarmInfo(title, "", ticker, price, message.orEmpty(), news, newsUrl)
        AlarmService.record(ctx, info, AlarmDisplay.BANNER, mode)
        ensureChannels(ctx)
        // A SOUND pause keeps the banner but routes it through the SILENT channel.
        val ch = channel(if (pause == AlarmPause.Kind.SOUND) AlarmMode.SILENT else mode)
        // Millis mod Int.MAX_VALUE fits in an Int, so each banner gets its own notification
        // instead of replacing the last; two banners in the same millisecond share an id.
        val id = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        val open = PendingIntent.getActivity(ctx, 0, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(ctx, ch)
            .setSmallIcon(R.drawable.ic_alarm)
            .setContentTitle(info.title())
            .setContentText(listOf(info.message, news).filter { it.isNotBlank() }.joinToString(" · "))
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.notify(id, n)
        // 화면 위 배너는 메인 스레드에서 (FCM 수신은 작업 스레드).
        if (AlarmOverlay.canShow(ctx)) Handler(Looper.getMainLooper()).post {
            AlarmOverlay.show(ctx, info, onStop = { nm.cancel(id) },
                onSnooze = { nm.cancel(id); AlarmService.snooze(ctx, info, mode) })
        }
    }
}
