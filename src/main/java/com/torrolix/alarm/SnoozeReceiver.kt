/*
 * Rebuilds an alarm from the broadcast intent through AlarmInfo.from and starts AlarmService again
 * with the same fields and news link.
 */
package com.torrolix.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 인텐트에 담긴 알람 정보로 알람을 다시 울림 */
class SnoozeReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val info = AlarmInfo.from(intent)
        // A missing or unknown mode name makes valueOf throw, which becomes FOLLOW_PHONE.
        val mode = runCatching { AlarmMode.valueOf(intent.getStringExtra("mode") ?: "") }
            .getOrDefault(AlarmMode.FOLLOW_PHONE)
        AlarmService.start(
            ctx, info.signal, info.timeframe,
            info.ticker, info.price, info.message, mode,info.news,info.newsUrl
        )
    }
}
