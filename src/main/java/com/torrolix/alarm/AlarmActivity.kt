/*
 * Shows the full-screen alarm screen for one alarm, filled from the AlarmInfo and AlarmMode
 * carried in the launching intent. onCreate and onNewIntent both go through bind, so a second
 * alarm that arrives while this screen is up replaces the shown text and rebinds the buttons
 * instead of stacking another screen. Every way out (stop, snooze or the news line) goes through
 * stopAlarm, which stops AlarmService and then finishes.
 */
package com.torrolix.alarm

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 큰 창 알람 화면 — 정지 / 스누즈. (잠금화면 위·화면 켜기는 매니페스트) */
class AlarmActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alarm)
        setTitle(R.string.alarm_title)
        // Keeps the display lit for as long as this window is shown, so the screen does not time
        // out while the alarm rings.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        bind()
    }

    /** singleTop: 울리는 중에 새 알람이 오면 화면 내용만 바꾼다. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // bind reads the activity's intent property, so the new intent must be stored first;
        // otherwise the previous alarm's extras would be shown again.
        setIntent(intent)
        bind()
    }

    private fun bind() {
        val info = AlarmInfo.from(intent)
        val mode = AlarmService.modeOf(intent)
        // The clock shows the time at which bind ran, not the alarm's own time, and it is not
        // updated afterwards.
        findViewById<TextView>(R.id.tvTime).text = SimpleDateFormat("HH:mm", Locale.KOREA).format(Date())
        findViewById<TextView>(R.id.tvTitle).text = info.title()
        show(findViewById(R.id.tvPrice), info.prettyPrice())
        show(findViewById(R.id.tvDetail), info.message)
        // 뉴스 줄을 누르면 알람을 끄고 링크를 연다.
        NewsLine.bind(findViewById(R.id.tvNews), info) { stopAlarm() }
        findViewById<Button>(R.id.btnStop).setOnClickListener { stopAlarm() }
        findViewById<Button>(R.id.btnSnooze).setOnClickListener {
            // The snooze is scheduled with this alarm's info and mode before the service is
            // stopped and the screen closed.
            AlarmService.snooze(this, info, mode)
            stopAlarm()
        }
    }

    private fun show(tv: TextView, s: String) {
        tv.text = s
        // A blank string hides the row, so an alarm without a price or message leaves no empty
        // line.
        tv.visibility = if (s.isBlank()) View.GONE else View.VISIBLE
    }

    private fun stopAlarm() {
        AlarmService.stop(this)
        finish()
    }
}
