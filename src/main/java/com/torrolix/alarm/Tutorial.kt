/*
 * Runs a first-launch guided tour. It steps through a fixed list of hints, and each hint can point
 * a spotlight at one view of the activity. show() finds the target for the current step, skips
 * steps whose target is missing, and binds a single Overlay that is added to the activity's
 * content frame. The app reports user actions through event(name), which moves to the next step or
 * shows the hidden overlay again. finish() removes the overlay and can save VER to preferences.
 * Every delayed callback captures index and does nothing if the step has changed by the time it
 * runs.
 */
package com.torrolix.alarm

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.lang.ref.WeakReference

/**
 * 첫 실행 가이드 — 어두운 스포트라이트 오버레이를 직접 그려요.
 */
object Tutorial {
    /**
     * Completion is stored as this number, and maybeStart skips the tour when the saved value is
     * at least VER. Raising VER therefore shows the tour again to users who finished an older one.
     */
    private const val VER = 2

    /**
     * The activity and overlay are held weakly so this singleton does not keep them alive. Once a
     * reference is cleared, show() returns early and next() cannot finish.
     */
    private var actRef: WeakReference<Activity>? = null
    private var overlay: WeakReference<Overlay>? = null
    /**
     * -1 means not running. isRunning, event and next test it, and finish resets it.
     */
    private var index = -1
    /**
     * next() clears this flag. The reshow timer and the clickOnNext fallback timer both check it,
     * so they stay idle once an event has already scheduled the advance.
     */
    private var advancing = false          // 다음 단계로 넘어가기가 예약된 동안은 오버레이를 다시 띄우지 않음
    /**
     * finish() removes every pending callback on this handler, so delayed step changes from an
     * ended or restarted tour never fire.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * show() skips a step when find returns null and either tap or skipIfMissing is set. A step
     * with neither flag is shown centered with no hole. The names in advance and reshow are
     * matched against event().
     */
    private class Step(
        val text: String,
        val tap: Boolean,                  // true = 이 항목을 직접 눌러보게 함(구멍 안 터치 통과)
        val advance: Set<String> = emptySet(),   // 이 이벤트가 오면 다음으로
        val reshow: Set<String> = emptySet(),    // 이 이벤트가 오면 숨겼던 오버레이를 다시 보임
        val skipIfMissing: Boolean = false,      // 대상 없으면 설명 없이 넘어감
        val clickOnNext: Boolean = false,        // 다음을 누르면 대상을 클릭하고 다음(탭 전환 단계)
        val find: (Activity) -> View?,
    )

    /**
     * The welcome step's finder always returns null and has neither flag, so it becomes the
     * centered intro. Each tab step sets clickOnNext so that [다음] itself switches the tab.
     */
    private val steps: List<Step> = listOf(
        Step("👋 {app}에 오신 걸 환영해요!\n\n1분이면 주요 기능을 직접 따라 해 볼 수 있어요.\n[시작하기]를 눌러 주세요", false) { null },
        // ── 내 종목 ──
        Step("먼저 아래 [내 종목]을 눌러 보세요", true, setOf("tab_portfolio"), clickOnNext = true) { it.findViewById(R.id.nav_portfolio) },
        Step("보유 종목 [+ 추가]를 눌러\n종목을 하나 추가하고 저장해 보세요", true, setOf("holding_saved"), setOf("holding_closed")) { it.findViewById(R.id.btnAddHolding) },
        Step("잘했어요! 이제 종목 옆 🔔를 눌러\n가격·수익률 알람을 설정해 보세요", true, setOf("port_alert_closed")) { act ->
            act.findViewById<ViewGroup>(R.id.holdingRows)
                ?.let { rows -> (0 until rows.childCount).map { rows.getChildAt(it) }
                    .firstOrNull { it.findViewById<View>(R.id.btnBell) != null } }
                ?.findViewById(R.id.btnBell)
        },
        Step("📡 감지 버튼\n켜 두면 이 코인에 1일 시그널(장기 추세전환·일봉 마감·괴리율·거래량)이 자동으로 와요. 최대 20개까지 켤 수 있어요", false, skipIfMissing = true) { act ->
            val b = act.findViewById<ViewGroup>(R.id.holdingRows)
                ?.let { rows -> (0 until rows.childCount).map { rows.getChildAt(it) }
                    .firstOrNull { it.findViewById<View>(R.id.btnBell) != null } }
                ?.findViewById<View>(R.id.btnLive)
            // A live button that is not VISIBLE counts as missing, so this step is skipped.
            if (b != null && b.visibility == View.VISIBLE) b else null
        },
        Step("방금 정한 알람은 여기 [내 종목 알람]에 나와요.\n누르면 고치거나 끌 수 있어요", false, skipIfMissing = true) { act ->
            act.findViewById<View>(R.id.tvNoPortAlert)?.parent as? View
        },
        // ── 소식 ──
        Step("이번엔 아래 [소식]을 눌러 보세요", true, setOf("tab_news"), clickOnNext = true) { it.findViewById(R.id.nav_news) },
        Step("[+ 관심추가]를 눌러\n관심 종목을 하나 추가해 보세요", true, setOf("watch_added"), setOf("watch_add_closed")) { it.findViewById(R.id.btnNewsAdd) },
        Step("⭐ 관심 종목 관리를 열고\n방금 넣은 종목의 🔔로 알람을 설정해 보세요", true, setOf("watch_manage_closed")) { it.findViewById(R.id.tvWatch) },
        Step("[관심 종목만]을 고르면\n내 투자 종목과 관심 종목의 일정만 모아서 보여 줘요", false, skipIfMissing = true) { act ->
            act.findViewById<MaterialButtonToggleGroup>(R.id.newsMode)?.getChildAt(0)
        },
        Step("중요 일정 옆 🔔를 누르면\n그 일정에 알람이 자동으로 등록돼요", false, skipIfMissing = true) { act ->
            findShown(act.findViewById(R.id.newsTab), R.id.tvBell)
        },
        // ── 알람 ──
        Step("마지막으로 아래 [알람]을 눌러 보세요", true, setOf("tab_alarm"), clickOnNext = true) { it.findViewById(R.id.nav_alarm) },
        Step("가격 알람 [+ 추가]\n원하는 종목이 원하는 가격에 오면 알람이 울려요", false, skipIfMissing = true) { it.findViewById(R.id.btnAddPrice) },
        Step("예약 알람 [+ 추가]\n중요한 일정에 알람을 직접 맞춰 놓을 수 있어요.\n\n🎉 튜토리얼 끝! 설정에서 다시 볼 수 있어요", false, skipIfMissing = true) { it.findViewById(R.id.btnAddReminder) },
    )

    /** 화면에 보이는 뷰 중 id가 일치하는 첫 번째 뷰를 깊이 우선으로 찾음 */
    private fun findShown(root: View?, id: Int): View? {
        // A root that is not shown ends the search for its whole subtree. Children of a hidden
        // parent are never shown either.
        if (root == null || !root.isShown) return null
        if (root.id == id && root.isShown) return root
        if (root is ViewGroup) {
            // Children are searched depth-first in child order, and the first match is returned.
            for (i in 0 until root.childCount) findShown(root.getChildAt(i), id)?.let { return it }
        }
        return null
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("inder_prefs", Context.MODE_PRIVATE)
    fun isRunning(): Boolean = index >= 0

    /** 아직 안 본 경우에만 시작 */
    fun maybeStart(act: Activity) {
        // With VER 2, a saved value of 0 or 1 starts the tour and a saved value of 2 returns here.
        if (prefs(act).getInt("tutorial_done", 0) >= VER) return
        // The delay and the isFinishing check keep the tour from starting on an activity that is
        // already closing.
        handler.postDelayed({ if (!act.isFinishing) start(act) }, 600)
    }

    fun start(act: Activity) {
        // Clears any running overlay and pending callbacks without marking the tour done, so a
        // restart in the middle of the tour begins cleanly at step 0.
        finish(act, false)
        actRef = WeakReference(act)
        index = 0
        show()
    }

    /** 사용자가 조작한 이벤트를 알려 주면, 현재 단계와 맞을 때만 진행 */
    fun event(name: String) {
        if (index < 0) return
        val st = steps.getOrNull(index) ?: return
        // Captured so the delayed callbacks below can tell whether the user has already moved on.
        val at = index
        if (st.advance.contains(name)) {
            advancing = true
            // If [다음] already advanced the tour during the 350 ms, index differs from at and the
            // callback does nothing.
            handler.postDelayed({ if (index == at) next() }, 350)
        } else if (st.reshow.contains(name)) {
            handler.postDelayed({
                // For example, closing the add-holding sheet without saving sends holding_closed,
                // and the hidden overlay comes back. If holding_saved arrived first, advancing
                // blocks the reshow.
                if (index == at && !advancing) overlay?.get()?.hidden = false
            }, 450)
        }
    }

    private fun nextPressed() {
        val st = steps.getOrNull(index) ?: return
        val act = actRef?.get()
        // On a tab step, Next clicks the nav view, which is expected to send the tab event. If no
        // advance has been scheduled after 700 ms and index is unchanged, the fallback timer
        // advances.
        if (st.tap && st.clickOnNext && act != null) {
            val at = index
            st.find(act)?.performClick()
            // 클릭으로 시트/화면이 바뀔 시간을 준 뒤 안 손대면 다음으로
            handler.postDelayed({ if (index == at && !advancing) next() }, 700)
        } else next()
    }

    private fun next() {
        if (index < 0) return
        // Resets the flag for the new step, so events for that step start fresh.
        advancing = false
        index++
        if (index >= steps.size) {
            // Walking past the last step ends the tour and marks it done.
            actRef?.get()?.let { finish(it, true) }
        } else show()
    }

    private fun show() {
        val act = actRef?.get() ?: return
        val st = steps.getOrNull(index) ?: return
        val target = st.find(act)
        // next() calls show() again, so consecutive missing targets are skipped in a chain until a
        // step with a target is found or the tour finishes.
        if (target == null && (st.skipIfMissing || st.tap)) { next(); return }   // 대상 없는 단계는 자동 건너뜀
        // Scrolls the target into view before it is highlighted. Any exception from the request is
        // ignored.
        target?.let { runCatching { it.requestRectangleOnScreen(Rect(0, 0, it.width, it.height), false) } }
        // One overlay is reused for every step. It is created and added full-size to the content
        // frame only when no live overlay exists.
        val ov = overlay?.get() ?: Overlay(act).also {
            overlay = WeakReference(it)
            act.findViewById<ViewGroup>(android.R.id.content).addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        // The finder is passed as a lambda rather than a view, so the overlay looks the target up
        // again on every relayout. Steps are numbered from 1 in the bubble.
        ov.bind(st.text.replace("{app}", act.getString(R.string.app_name)), st.tap, index == steps.size - 1, index + 1, steps.size) { st.find(act) }
    }

    fun finish(act: Activity, markDone: Boolean) {
        // Clearing overlay and index before removing callbacks leaves no state for a later start()
        // to inherit.
        overlay?.get()?.let { (it.parent as? ViewGroup)?.removeView(it) }
        overlay = null
        index = -1
        handler.removeCallbacksAndMessages(null)
        if (markDone) prefs(act).edit().putInt("tutorial_done", VER).apply()
    }

    /** 어두운 틈 + 하이라이트 링 + 설명 말풍선 + (터치 단계) 누르라는 손가락을 그리는 오버레이 */
    private class Overlay(val act: Activity) : FrameLayout(act) {
        private val dp = resources.displayMetrics.density
        /**
         * Alpha 185 of 255 dims the screen without blacking it out.
         */
        private val dim = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(185, 0, 0, 0) }
        private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 3 * dp; color = ContextCompat.getColor(act, R.color.accent)
        }
        /**
         * The hole is in overlay coordinates. It is valid only while hasHole is true.
         */
        private val hole = RectF()
        private var hasHole = false
        private var tap = false
        private var finder: () -> View? = { null }

        private val bubble = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((16 * dp).toInt(), (14 * dp).toInt(), (16 * dp).toInt(), (10 * dp).toInt())
            background = GradientDrawable().apply {
                cornerRadius = 16 * dp
                setColor(ContextCompat.getColor(act, R.color.card))
                setStroke((2 * dp).toInt(), ContextCompat.getColor(act, R.color.accent))
            }
            elevation = 8 * dp
        }
        private val tvText = TextView(act).apply {
            setTextColor(ContextCompat.getColor(act, R.color.text)); textSize = 16f; setLineSpacing(0f, 1.15f)
        }
        private val tvStep = TextView(act).apply { setTextColor(ContextCompat.getColor(act, R.color.muted)); textSize = 12f }
        private val btnSkip = Button(act, null, android.R.attr.borderlessButtonStyle).apply {
            text = "건너뛰기"; setTextColor(ContextCompat.getColor(act, R.color.muted)); textSize = 13f
            minWidth = 0; minimumWidth = 0
        }
        private val btnNext = Button(act).apply { text = "다음"; textSize = 14f }
        private val finger = TextView(act).apply {
            textSize = 34f; visibility = GONE; elevation = 10 * dp
        }
        private var fingerAnim: ObjectAnimator? = null
        /**
         * This is the direction currently shown. relayout compares it so the animation restarts
         * only when the direction flips.
         */
        private var fingerUp = true

        init {
            // A ViewGroup skips onDraw by default. This call is what makes the dim layer and ring
            // appear.
            setWillNotDraw(false)
            setClickable(false)       // 터치는 dispatchTouchEvent 에서 직접 라우팅
            val row = LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, (8 * dp).toInt(), 0, 0)
                addView(tvStep, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(btnSkip); addView(btnNext)
            }
            bubble.addView(tvText); bubble.addView(row)
            // The bubble is 300dp wide but never wider than the screen minus 32dp. At density 3 on
            // a 1080px screen that is min(900, 984) = 900px.
            addView(bubble, LayoutParams((300 * dp).toInt().coerceAtMost(resources.displayMetrics.widthPixels - (32 * dp).toInt()), ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(finger, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

            btnSkip.setOnClickListener {
                MaterialAlertDialogBuilder(act)
                    .setTitle("튜토리얼을 끝낼까요?")
                    .setMessage("설정 > 👆 튜토리얼 다시 보기로 언제든 다시 볼 수 있어요.")
                    .setPositiveButton("끝내기") { _, _ -> finish(act, true) }
                    .setNegativeButton("계속하기", null).show()
            }
            btnNext.setOnClickListener { nextPressed() }
        }

        // 대상 위치 추적 폴링(레이아웃 변화에 따라 따라감)
        private val poll = object : Runnable {
            // Polls every 300 ms while attached. This lets the spotlight follow targets that move,
            // such as after a sheet opens or a list scrolls.
            override fun run() { relayout(); postDelayed(this, 300) }
        }
        var hidden = false
            set(h) { field = h; visibility = if (h) GONE else VISIBLE; if (!h) relayout() }
        override fun onAttachedToWindow() { super.onAttachedToWindow(); post(poll) }
        override fun onDetachedFromWindow() { removeCallbacks(poll); fingerAnim?.cancel(); super.onDetachedFromWindow() }

        private fun animateFinger() {
            fingerAnim?.cancel()
            // The finger bobs 10dp toward the hole and back, in a 900 ms loop that repeats until
            // cancelled.
            val dy = if (fingerUp) -10 * dp else 10 * dp
            fingerAnim = ObjectAnimator.ofFloat(finger, "translationY", 0f, dy, 0f).apply {
                duration = 900; repeatCount = ObjectAnimator.INFINITE; start()
            }
        }

        fun bind(text: String, tapStep: Boolean, last: Boolean, n: Int, total: Int, find: () -> View?) {
            tvText.text = if (tapStep) text + "\n\n👆 밝은 곳을 눌러 직접 해 보거나 [다음]으로 넘어가세요" else text
            tvStep.text = "$n / $total"
            btnNext.visibility = VISIBLE
            btnNext.text = when { n == 1 -> "시작하기"; last -> "끝내기"; else -> "다음" }
            btnSkip.text = if (n == 1) "나중에" else "튜토리얼 끝내기"
            btnSkip.visibility = if (last) GONE else VISIBLE
            tap = tapStep; finder = find
            // Clears any hiding left over from a hole tap on the previous step.
            hidden = false
            relayout()
        }

        private fun relayout() {
            if (hidden) return
            val t = finder()
            val me = IntArray(2); getLocationInWindow(me)
            // A target that is hidden or not yet laid out gives no hole, and the bubble is then
            // centered.
            if (t != null && t.isShown && t.width > 0) {
                val p = IntArray(2); t.getLocationInWindow(p)
                val pad = 6 * dp
                // With dp 2, a target at window (100, 500) sized 200x80 and the overlay at (0,
                // 75), the hole is (88, 413, 312, 517).
                hole.set(p[0] - me[0] - pad, p[1] - me[1] - pad,
                    p[0] - me[0] + t.width + pad, p[1] - me[1] + t.height + pad)
                hasHole = true
            } else hasHole = false

            val lp = bubble.layoutParams as LayoutParams
            val bw = lp.width
            // Before the bubble has been measured, 150dp is used as its height.
            val bh = bubble.height.takeIf { it > 0 } ?: (150 * dp).toInt()
            val m = (16 * dp).toInt()
            // 터치 단계면 손가락 높이만큼 말풍선을 더 멀리 비켜요(손가락에 가리지 않게)
            val fh = (48 * dp).toInt()
            val gap = if (tap && hasHole) m + fh else m
            if (hasHole) {
                // With dp 2 on a tap step, gap = 32 + 96 = 128. With hole bottom 517, bubble
                // height 300 and overlay height 1800: 517 + 128 + 300 < 1800, so the bubble goes
                // below with topMargin 645.
                val below = hole.bottom + gap + bh < height
                // The bubble is centered on the hole and clamped to the margins. coerceAtLeast
                // keeps the upper bound valid when the bubble is nearly as wide as the overlay.
                lp.leftMargin = (hole.centerX() - bw / 2f).toInt().coerceIn(m, (width - bw - m).coerceAtLeast(m))
                // When there is no room below, the bubble is placed above and clamped to the top
                // margin. In that case it may overlap the hole.
                lp.topMargin = if (below) (hole.bottom + gap).toInt() else (hole.top - gap - bh).toInt().coerceAtLeast(m)
                // 누르라는 손가락: 구멍 옆에 두고 상하로 톡톡
                if (tap) {
                    // 말풍선이 아래면 손가락은 구멍 바로 아래에서 위를 가리켜요
                    val up = below
                    // Text and animation are reset only when the finger first appears or flips
                    // direction, not on every 300 ms poll.
                    if (finger.visibility != VISIBLE || up != fingerUp) {
                        fingerUp = up
                        finger.text = if (up) "👆" else "👇"
                        finger.visibility = VISIBLE
                        animateFinger()
                    }
                    val flp = finger.layoutParams as LayoutParams
                    // Until the finger has been measured, 40dp and the finger gap height stand in
                    // for its size.
                    val fw = finger.width.takeIf { it > 0 } ?: (40 * dp).toInt()
                    val fhh = finger.height.takeIf { it > 0 } ?: fh
                    flp.gravity = Gravity.TOP or Gravity.START
                    flp.leftMargin = (hole.centerX() - fw / 2f).toInt()
                    // 아래 말풍선이면 손가락을 구멍 바로 아래에, 위 말풍선이면 구멍 바로 위에
                    flp.topMargin = if (up) (hole.bottom + 2 * dp).toInt() else (hole.top - fhh - 2 * dp).toInt()
                    finger.layoutParams = flp
                } else {
                    finger.visibility = GONE; fingerAnim?.cancel()
                }
            } else {
                finger.visibility = GONE; fingerAnim?.cancel()
                // With no hole, the bubble is centered and kept at least 16dp from the top-left.
                lp.leftMargin = ((width - bw) / 2).coerceAtLeast(m)
                lp.topMargin = ((height - bh) / 2).coerceAtLeast(m)
            }
            lp.gravity = Gravity.TOP or Gravity.START
            bubble.layoutParams = lp
            // Redraws the dim layer and ring for the new hole.
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            val path = Path().apply {
                // Under even-odd fill, the area inside both the full rect and the rounded rect is
                // left unpainted, which cuts the clear hole.
                fillType = Path.FillType.EVEN_ODD
                addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
                if (hasHole) addRoundRect(hole, 14 * dp, 14 * dp, Path.Direction.CW)
            }
            canvas.drawPath(path, dim)
            if (hasHole) canvas.drawRoundRect(hole, 14 * dp, 14 * dp, ring)
            super.onDraw(canvas)
        }

        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            // While hidden, the overlay takes no touches and everything reaches the views below.
            if (hidden) return false
            // 말풍선(버튼)은 직접 처리
            val b = Rect(); bubble.getHitRect(b)
            // Touches inside the bubble's hit rect go to the normal child dispatch so the skip and
            // next buttons work, and are consumed even where no child takes them; the check runs
            // before the hole test, so a bubble overlapping the hole wins.
            if (b.contains(ev.x.toInt(), ev.y.toInt())) { super.dispatchTouchEvent(ev); return true }
            // 터치 단계의 밝은 구멍은 아래 실제 UI로 통과(누를 수 있게), 나머지는 막기
            if (tap && hasHole && hole.contains(ev.x, ev.y)) {
                // 구멍을 누르면 잠시 뒤 오버레이를 숨김(터치는 그대로 통과)
                if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
                    val at = index
                    // Hiding 400 ms later lets the tapped sheet or screen open unobstructed. The
                    // overlay stays hidden until a reshow event or the next bind.
                    postDelayed({ if (index == at) hidden = true }, 400)
                }
                // Not consuming the touch lets the parent pass it to the content views below this
                // top-most child.
                return false
            }
            // Everything outside the bubble and the open hole is swallowed, which blocks the app
            // UI during the tour.
            return true
        }
    }
}
