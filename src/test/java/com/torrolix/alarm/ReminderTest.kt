/*
 * Robolectric tests of scheduled reminders. The first test drives MainActivity's reminder dialog
 * and row controls through add, rename, toggle, firing and delete, and after each step checks
 * ReminderStore, the shadow AlarmManager and the shadow NotificationManager. The second test
 * checks Reminder.nextTrigger and scheduleText against fixed calendar times. The UI helpers always
 * act on the latest dialog and on the first child of reminderRows, so the first test depends on
 * holding exactly one reminder. Each click is followed by Host.settle() before anything is read.
 */
package com.torrolix.alarm

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.materialswitch.MaterialSwitch
import com.torrolix.alarm.stubs.Host
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/** 예약 알람: 추가·수정·켜고 끄기·삭제, ReminderReceiver 로 배너 울림. 그리고 반복 규칙. */
@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private lateinit var a: MainActivity
    private val app get() = Host.app
    /**
     * These are getters, not cached values, so each access reads the current shadow state of the
     * alarm and notification services.
     */
    private val am get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun row() = a.findViewById<LinearLayout>(R.id.reminderRows).getChildAt(0)
    private fun rowText(id: Int) = row().findViewById<TextView>(id).text.toString()
    /**
     * The dialog opened by the add button and by a tap on the row body both come back from here,
     * and so does the same window again after a rejected save.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun title(s: String) = dialog().findViewById<TextView>(R.id.etTitle)!!.setText(s)
    /**
     * Saving is always the positive button; the settle lets the store, the row list and the alarm
     * scheduling catch up before the caller asserts.
     */
    private fun save() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Host.settle() }
    private fun flip() { row().findViewById<MaterialSwitch>(R.id.swEnabled).performClick(); Host.settle() }

    @Test fun addEditToggleFireAndDelete() {
        Host.up(); Host.skipIntro(); a = Host.main()
        a.findViewById<View>(R.id.btnAddReminder).performClick(); Host.settle()
        save()   // 빈 제목은 거절, 창과 입력은 그대로
        assertEquals("제목을 입력하세요", ShadowToast.getTextOfLatestToast())
        // Both conditions sit in one assertion: the dialog is still open and nothing was stored.
        assertTrue(dialog().isShowing && ReminderStore.all(app).isEmpty())
        title("물 마시기"); Host.click("📳\n배너"); save()
        assertEquals("물 마시기", rowText(R.id.tvTitle))
        assertTrue(rowText(R.id.tvWhen).endsWith(" · 📳 진동 · 배너"))
        val r = ReminderStore.all(app).single()
        // The check only demands a time more than 58 minutes ahead, so any default from 58 minutes
        // on passes, not only exactly an hour.
        assertTrue(r.firstAt > System.currentTimeMillis() + 58 * 60_000)   // 기본 = 한 시간 뒤
        // single() also proves that exactly one alarm is scheduled, and that it fires at the
        // stored firstAt.
        assertEquals(r.firstAt, am.scheduledAlarms.single().triggerAtTime)

        row().findViewById<View>(R.id.body).performClick(); Host.settle()
        title("물 마시기 💧"); save()
        assertEquals("물 마시기 💧", rowText(R.id.tvTitle))
        // Editing must keep the id; a second stored reminder would make single() throw.
        assertEquals(r.id, ReminderStore.all(app).single().id)

        flip()
        assertFalse(ReminderStore.all(app).single().enabled)
        // Turning the switch off has to cancel the pending alarm, not just flag the reminder.
        assertTrue(am.scheduledAlarms.isEmpty())
        flip()
        // Turning it back on reschedules exactly one alarm, and that alarm is the one fired below.
        val alarm = am.scheduledAlarms.single()

        // 울림: 진동 배너 알림 + 다른 앱 위 배너, 1회성은 울린 뒤 꺼진다
        ShadowSettings.setCanDrawOverlays(true)
        // The overlay permission granted on the line above makes firing produce both a
        // notification and a window.
        am.fireAlarm(alarm); Host.settle()
        val n = nm.allNotifications.single()
        assertEquals("banner_vibrate", n.channelId)
        assertEquals("물 마시기 💧", n.extras.getString(Notification.EXTRA_TITLE))
        // The banner is taken as the most recently added window.
        val banner = Host.windows().last()
        assertTrue(Host.texts(banner).any { it.startsWith("예약 알람 · ") })
        // Stop has to remove the window and cancel the notification, and because this is a
        // one-time reminder it also leaves the reminder disabled and the row switch unchecked.
        banner.findViewById<View>(R.id.btnStop).performClick(); Host.settle()
        assertFalse(banner in Host.windows())
        assertTrue(nm.allNotifications.isEmpty())
        assertFalse(ReminderStore.all(app).single().enabled)
        assertFalse(row().findViewById<MaterialSwitch>(R.id.swEnabled).isChecked)
        // The alarm log records how the alarm was shown.
        assertEquals("banner", AlarmLog.all(app).single().optString("display"))

        row().findViewById<View>(R.id.btnDelete).performClick(); Host.settle()
        assertTrue(ReminderStore.all(app).isEmpty())
        // With the last reminder deleted, the empty-list placeholder becomes visible.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvNoReminder).visibility)
    }

    /**
     * The month is passed 1-based and shifted to Calendar's 0-based month; clear() zeroes the
     * seconds and milliseconds, so the results compare exactly with nextTrigger's output in the
     * same default time zone.
     */
    private fun at(y: Int, mo: Int, d: Int, h: Int, mi: Int) =
        Calendar.getInstance().apply { clear(); set(y, mo - 1, d, h, mi) }.timeInMillis

    private fun r(rep: Repeat, first: Long, days: Set<Int> = emptySet()) =
        Reminder(title = "t", firstAt = first, repeat = rep, weekdays = days)

    @Test fun nextTriggerAndScheduleText() {
        val now = at(2026, 4, 15, 8, 0)           // 수요일 08:00
        val early = at(2026, 1, 1, 7, 30)          // 목요일 07:30
        val late = at(2026, 1, 1, 9, 0)
        // A one-time reminder whose time has passed gives null; one still ahead gives its own
        // firstAt.
        assertNull(r(Repeat.ONCE, now - 60_000).nextTrigger(now))
        assertEquals(now + 60_000, r(Repeat.ONCE, now + 60_000).nextTrigger(now))

        // Daily keeps only the time of day. 07:30 has already passed at 08:00 on 4/15, so the next
        // trigger is 4/16 07:30; 09:00 is still ahead, so it stays on 4/15.
        assertEquals(at(2026, 4, 16, 7, 30), r(Repeat.DAILY, early).nextTrigger(now))
        assertEquals(at(2026, 4, 15, 9, 0), r(Repeat.DAILY, late).nextTrigger(now))

        val monFri = setOf(Calendar.MONDAY, Calendar.FRIDAY)
        // From Wednesday 08:00 the next Monday or Friday is Friday 4/17. With Wednesday only,
        // 07:30 has passed, so the trigger moves a week to 4/22, while 09:00 still fires today.
        assertEquals(at(2026, 4, 17, 7, 30), r(Repeat.WEEKLY, early, monFri).nextTrigger(now))
        assertEquals(at(2026, 4, 22, 7, 30), r(Repeat.WEEKLY, early, setOf(Calendar.WEDNESDAY)).nextTrigger(now))
        assertEquals(at(2026, 4, 15, 9, 0), r(Repeat.WEEKLY, late, setOf(Calendar.WEDNESDAY)).nextTrigger(now))
        assertEquals(at(2026, 4, 16, 7, 30), r(Repeat.WEEKLY, early).nextTrigger(now))   // 요일 없으면 첫 날의 요일

        // Day 31 is clamped to April's last day, 4/30, which is still after now. Day 10 has passed
        // in April, so the trigger goes to 5/10.
        assertEquals(at(2026, 4, 30, 9, 0), r(Repeat.MONTHLY, at(2026, 1, 31, 9, 0)).nextTrigger(now))
        assertEquals(at(2026, 5, 10, 9, 0), r(Repeat.MONTHLY, at(2026, 1, 10, 9, 0)).nextTrigger(now))

        // Text formats: once is month/day and time, daily is prefixed 매일, weekly lists weekday
        // initials in Monday-first order after 매주, and monthly shows the day of month.
        assertEquals("1/1 07:30", r(Repeat.ONCE, early).scheduleText())
        assertEquals("매일 07:30", r(Repeat.DAILY, early).scheduleText())
        assertEquals("매주 월금 07:30", r(Repeat.WEEKLY, early, monFri).scheduleText())
        assertEquals("매월 31일 09:00", r(Repeat.MONTHLY, at(2026, 1, 31, 9, 0)).scheduleText())
    }
}
