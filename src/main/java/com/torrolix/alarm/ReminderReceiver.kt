/*
 * Handles a reminder's alarm broadcast by loading the reminder's stored state by its id and
 * showing it as a banner or through AlarmService. After that, a one-shot reminder is saved back as
 * disabled, and any other reminder is passed to ReminderStore.schedule.
 */
package com.torrolix.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.text.SimpleDateFormat
import java.util.Locale

/** 예약 알람 발생. 항상 저장된 최신 설정으로 표시,
 *  ONCE 는 발동 후 비활성, 반복은 다음 회차 예약. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing id, an unknown id or a disabled reminder ends the broadcast without showing
        // anything.
        val id = intent.getStringExtra("id") ?: return
        val r = ReminderStore.get(ctx, id) ?: return
        if (!r.enabled) return

        // The text shows when the broadcast is handled, not the reminder's firstAt.
        val whenStr = SimpleDateFormat("M월 d일 (E) HH:mm", Locale.KOREA).format(System.currentTimeMillis())
        if (r.display == AlarmDisplay.BANNER) {
            Banner.show(ctx, r.title, "", "", "예약 알람 · $whenStr", r.mode)
        } else {
            AlarmService.start(ctx, r.title, "예약 알람", "", "", whenStr, r.mode)
        }

        if (r.repeat == Repeat.ONCE) {
            r.enabled = false
            ReminderStore.upsert(ctx, r)
        } else {
            ReminderStore.schedule(ctx, r) // 다음 회차
        }
    }
}
