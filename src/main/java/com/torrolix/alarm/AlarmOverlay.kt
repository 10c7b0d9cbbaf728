/*
 * Shows one full-width alarm banner on top of other apps and removes it again. show() always calls
 * hide() first, so the single stored view is the only banner attached, and then it returns without
 * drawing if overlay permission is missing. The banner is inflated through a themed application
 * context, filled from the alarm info, and attached through the window manager; every button hides
 * the banner before it runs its callback. hide() drops the stored reference before removing the
 * view, so calling it again does nothing.
 */
package com.torrolix.alarm

import android.content.Context
import android.graphics.PixelFormat
import android.provider.Settings
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 화면위 알림 — 다른 앱 위에 알람 배너를 띄운다.
 *
 * 한 번에 한 장만 표시한다. 새로 띄우기 전에 기존 배너를 먼저 닫는다.
 */
object AlarmOverlay {

    private const val TAG = "InderOverlay"
    /**
     * The banner that is attached right now, or null; it is set only after addView succeeds and
     * cleared only by hide().
     */
    private var view: View? = null

    fun canShow(ctx: Context) = Settings.canDrawOverlays(ctx)

    /**
     * @param onStop 정지 시 호출
     * @param onSnooze 스누즈 버튼이 레이아웃에 있으면 그 누름 시 호출 (기본값은 onStop)
     */
    fun show(ctx: Context, info: AlarmInfo, onStop: () -> Unit,
             onSnooze: () -> Unit = onStop) {
        // This runs before the permission check, so an old banner is still removed even when
        // permission has since been revoked.
        hide(ctx)
        if (!canShow(ctx)) return

        val app = ctx.applicationContext
        val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // 오버레이는 Application context 에 앱 테마를 입혀 inflate 한다.
        val themed = ContextThemeWrapper(app, R.style.Theme_Inder)
        val inflater = LayoutInflater.from(themed)
        // Because no parent is passed, the root's own layout attributes are ignored; the window
        // size comes from lp below.
        val v = inflater.inflate(R.layout.view_alarm_banner, null)
        v.findViewById<TextView>(R.id.tvTime).text =
            SimpleDateFormat("HH:mm", Locale.KOREA).format(Date())
        v.findViewById<TextView>(R.id.tvSignal).text = info.signal
        v.findViewById<TextView>(R.id.tvTimeframe).apply {
            text = info.timeframe
            // Blank fields collapse with GONE so the banner shows no empty rows; for example, an
            // empty ticker hides tvTicker.
            visibility = if (info.timeframe.isBlank()) View.GONE else View.VISIBLE
        }
        v.findViewById<TextView>(R.id.tvTicker).apply {
            text = info.ticker
            visibility = if (info.ticker.isBlank()) View.GONE else View.VISIBLE
        }
        v.findViewById<TextView>(R.id.tvPrice).apply {
            text = info.prettyPrice()
            // Visibility is decided by the raw price, while the text shows the formatted value.
            visibility = if (info.price.isBlank()) View.GONE else View.VISIBLE
        }
        v.findViewById<TextView>(R.id.tvDetail).apply {
            text = info.message
            visibility = if (info.message.isBlank()) View.GONE else View.VISIBLE
        }
        // 뉴스 한 줄 — 콜백은 배너를 닫고 정지 처리
        NewsLine.bind(v.findViewById(R.id.tvNews), info) {
            hide(ctx); onStop()
        }
        v.findViewById<android.widget.Button>(R.id.btnStop).setOnClickListener {
            hide(ctx); onStop()
        }
        // 스누즈 버튼은 레이아웃에 없을 수도 있다.
        v.findViewById<android.widget.Button?>(R.id.btnSnooze)?.setOnClickListener {
            hide(ctx); onSnooze()
        }

        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            // 포커스는 가져가지 않고, 화면을 켜서 켜진 채로 유지한다.
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            PixelFormat.TRANSLUCENT
        )
        lp.gravity = Gravity.TOP
        // 40 dp converted to pixels; at density 2.75 that is 110 px below the top edge.
        lp.y = (40 * app.resources.displayMetrics.density).toInt()

        try {
            wm.addView(v, lp)
            // The view is stored only on success, so after a failed add hide() has nothing to
            // remove.
            view = v
        } catch (e: Exception) {
            Log.w(TAG, "overlay add fail: ${e.message}")
        }
    }

    fun hide(ctx: Context) {
        val v = view ?: return
        // The reference is cleared before removal, and runCatching swallows a failing removeView,
        // so the state is reset either way.
        view = null
        runCatching {
            val wm = ctx.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.removeView(v)
        }
    }
}
