/*
 * Runs the full-screen alarm as a foreground service. start() in the companion builds the intent;
 * onStartCommand posts an ongoing notification whose full-screen intent opens AlarmActivity, then
 * plays sound and vibration according to AlarmMode. Playback state lives in player, vibrator and
 * oldVolume, which silence() clears and restores; silence runs before each new ring and again in
 * onDestroy. Stopping means ending the service, either through stop() or through the notification
 * action, which returns here as ACTION_STOP. The companion also logs each alarm with its
 * last-signal text and schedules snoozes through AlarmManager to SnoozeReceiver.
 */
package com.torrolix.alarm

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 큰 창(전체화면) 알람. 울리는 동안 포그라운드 서비스로 소리·진동을 내고,
 * 알림의 전체화면 인텐트로 AlarmActivity 를 띄운다. 정지 = 서비스 종료.
 */
class AlarmService : Service() {
    /**
     * Non-null only while a sound is playing; ring sets it and silence releases it.
     */
    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    private var oldVolume = -1   // FORCE 로 올리기 전 알람 볼륨(-1 = 안 올림)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification's stop button arrives here as a start command; stopSelf leads to
        // onDestroy, which silences.
        if (intent?.action == ACTION_STOP) { stopSelf(); return START_NOT_STICKY }
        val info = AlarmInfo.from(intent)
        val mode = modeOf(intent)
        ensureChannel(this)
        // After startForegroundService the service must call startForeground promptly, so this
        // runs before any sound work; the media-playback type covers the looping alarm sound.
        ServiceCompat.startForeground(this, NOTI_ID, notification(info, mode),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        silence()   // 앞 알람이 울리는 중이면 끊고 새 알람으로
        // A missing intent or a missing quiet extra still rings. Only an explicit true keeps it
        // silent, and start() sets that when alarms are paused for sound only.
        if (intent?.getBooleanExtra(EXTRA_QUIET, false) != true) ring(mode)
        // '다른 앱 위에 표시' 권한이 있으면 화면이 켜져 있어도 큰 창을 바로 띄운다.
        if (AlarmOverlay.canShow(this)) runCatching {
            // Failures to launch the activity are swallowed; the notification's full-screen intent
            // remains a way to open the screen.
            startActivity(screen(this, info, mode).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        // Not sticky, so the system does not restart a killed alarm with a null intent and ring
        // again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Stops sound, cancels vibration and restores the alarm volume however the service ends.
        silence()
        super.onDestroy()
    }

    /** FOLLOW_PHONE 은 벨소리 모드를 따르고, FORCE 는 알람 볼륨을 최대로 올려 울린다. */
    private fun ring(mode: AlarmMode) {
        val am = getSystemService(AudioManager::class.java)
        val normal = am.ringerMode == AudioManager.RINGER_MODE_NORMAL
        // FORCE gives sound and vibration; VIBRATE gives vibration only; FOLLOW_PHONE gives sound
        // only in normal ringer mode, vibration in normal or vibrate mode, and nothing in silent
        // mode; SILENT gives neither.
        val sound = mode == AlarmMode.FORCE || (mode == AlarmMode.FOLLOW_PHONE && normal)
        val vibrate = mode == AlarmMode.VIBRATE || mode == AlarmMode.FORCE ||
            (mode == AlarmMode.FOLLOW_PHONE && am.ringerMode != AudioManager.RINGER_MODE_SILENT)
        // oldVolume is set only after setStreamVolume succeeds, so silence restores the volume
        // only if it was actually raised; a failed raise leaves it at -1.
        if (mode == AlarmMode.FORCE) runCatching {
            val v = am.getStreamVolume(AudioManager.STREAM_ALARM)
            am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)
            oldVolume = v
        }
        // Any failure while creating, preparing or starting the player is logged and leaves player
        // null; vibration below still runs.
        if (sound) player = runCatching {
            MediaPlayer().apply {
                setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                setDataSource(this@AlarmService, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
                isLooping = true
                prepare(); start()
            }
        }.onFailure { Log.w(TAG, "sound fail: ${it.message}") }.getOrNull()
        if (vibrate) vibrator = getSystemService(Vibrator::class.java)?.apply {
            // Pattern of 0 ms wait, 800 ms on and 600 ms off, repeated from index 0 until silence
            // cancels it.
            vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 600), 0))
        }
    }

    private fun silence() {
        // stop is wrapped because it can throw when the player is in the wrong state; release runs
        // either way.
        player?.let { runCatching { it.stop() }; it.release() }
        player = null
        vibrator?.cancel(); vibrator = null
        // Restores only a volume that ring raised, and the reset to -1 stops a second silence call
        // from applying it again.
        if (oldVolume >= 0) runCatching {
            getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_ALARM, oldVolume, 0)
        }
        oldVolume = -1
    }

    private fun notification(info: AlarmInfo, mode: AlarmMode): Notification {
        // Both pending intents use fixed request codes with FLAG_UPDATE_CURRENT, so the newest
        // alarm's extras replace the previous ones.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val open = PendingIntent.getActivity(this, 0, screen(this, info, mode), flags)
        val stop = PendingIntent.getService(this, 1,
            Intent(this, AlarmService::class.java).setAction(ACTION_STOP), flags)
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_alarm)
            .setContentTitle(info.title())
            .setContentText(info.subtitle())
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setContentIntent(open)
            .setFullScreenIntent(open, true)
            .addAction(0, "끄기", stop)
            .build()
    }

    companion object {
        private const val TAG = "InderAlarm"
        private const val CHANNEL = "alarm_full"
        private const val NOTI_ID = 7001
        private const val ACTION_STOP = "com.torrolix.alarm.ALARM_STOP"
        private const val EXTRA_QUIET = "quiet"
        private const val SNOOZE_MIN = 5

        /** 큰 창 알람 채널 — 소리·진동은 서비스가 직접 내므로 채널은 조용히. */
        fun ensureChannel(ctx: Context) {
            // The channel makes no sound and no vibration because ring() produces both itself.
            // Re-creating an existing channel id does not reset the user's settings, so this can
            // run before every start.
            val ch = NotificationChannel(CHANNEL, "큰 창 알람", NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(null, null); enableVibration(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            ctx.getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
        }

        /** 일시 정지 '모두'면 아무것도 안 하고, '소리·진동'이면 조용히 띄운다. */
        fun start(ctx: Context, signal: String, timeframe: String, ticker: String, price: String,
                  message: String?, mode: AlarmMode, news: String = "", newsUrl: String = "") {
            val pause = AlarmPause.kind(ctx)
            // An ALL pause drops the alarm before it is recorded, so it never appears in the log.
            if (pause == AlarmPause.Kind.ALL) return
            val info = AlarmInfo(signal, timeframe, ticker, price, message.orEmpty(), news, newsUrl)
            // Recorded before the start attempt, so the log keeps the alarm even if starting the
            // service fails.
            record(ctx, info, AlarmDisplay.FULL, mode)
            val i = info.putInto(Intent(ctx, AlarmService::class.java))
                .putExtra("mode", mode.name)
                .putExtra(EXTRA_QUIET, pause == AlarmPause.Kind.SOUND)
            // A failed start is only logged; the alarm is then neither shown nor rung.
            runCatching { ContextCompat.startForegroundService(ctx, i) }
                .onFailure { Log.w(TAG, "start fail: ${it.message}") }
        }

        /** 알람 기록 + 마지막 시그널 (Banner 도 씀). */
        internal fun record(ctx: Context, info: AlarmInfo, display: AlarmDisplay, mode: AlarmMode) {
            AlarmLog.add(ctx, info, display, mode)
            Prefs.setLastSignal(ctx,
                SimpleDateFormat("M/d HH:mm:ss", Locale.KOREA).format(Date()) + "  " + info.title())
        }

        internal fun modeOf(i: Intent?): AlarmMode =
            runCatching { AlarmMode.valueOf(i?.getStringExtra("mode") ?: "") }.getOrDefault(AlarmMode.FOLLOW_PHONE)

        internal fun screen(ctx: Context, info: AlarmInfo, mode: AlarmMode): Intent =
            info.putInto(Intent(ctx, AlarmActivity::class.java)).putExtra("mode", mode.name)

        internal fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, AlarmService::class.java))
        }

        /** SNOOZE_MIN 분 뒤 SnoozeReceiver 가 같은 알람을 큰 창으로 다시 울린다. */
        internal fun snooze(ctx: Context, info: AlarmInfo, mode: AlarmMode) {
            val i = info.putInto(Intent(ctx, SnoozeReceiver::class.java)).putExtra("mode", mode.name)
            // The request code is info.hashCode(); snoozes whose infos hash alike share one
            // pending intent, and FLAG_UPDATE_CURRENT makes the later replace the earlier.
            val pi = PendingIntent.getBroadcast(ctx, info.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // 5 minutes gives now + 300,000 ms; the Long literal keeps the product in Long
            // arithmetic.
            val at = System.currentTimeMillis() + SNOOZE_MIN * 60_000L
            val am = ctx.getSystemService(AlarmManager::class.java)
            // An exact wake-up when exact alarms are allowed; otherwise an inexact one that the
            // system may deliver later.
            if (ReminderStore.canScheduleExact(ctx)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            Toast.makeText(ctx, "${SNOOZE_MIN}분 뒤에 다시 울려요", Toast.LENGTH_SHORT).show()
        }
    }
}
