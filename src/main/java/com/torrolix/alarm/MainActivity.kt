/*
 * Hosts the app's single tabbed screen. A bottom bar switches between the alarm, news, data, chat,
 * stock and portfolio panels, and a separate button opens a settings panel; showTab is the one
 * place that makes a panel visible, starts only that panel's controller and stops the rest. The
 * alarm panel combines a chart, a REST-polled ticker list, reminder rows read from ReminderStore,
 * server-side price alerts and a watchlist card. A main-thread Handler reposts priceTick every ten
 * seconds while that panel is shown, and price fetches run on one background executor whose
 * results are posted back to the main thread. onResume re-reads permission status, pause state and
 * price alerts, then re-shows the current tab; onPause stops every controller and the tick.
 */
package com.torrolix.alarm

import android.Manifest
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Every view-controller field is lateinit and assigned in onCreate, so onResume, onPause and
 * showTab depend on onCreate having run first, which the activity lifecycle guarantees.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Delay before priceTick runs again; priceTick reposts itself with this value after each
         * refresh.
         */
        private const val PRICE_INTERVAL_MS = 10_000L
        /**
         * Tab id for the settings panel, which has no bottom-bar item; resource ids are positive,
         * so -1 can never equal a real menu item id.
         */
        private const val TAB_SETTINGS = -1
    }

    /**
     * Registered as a field initializer because the Activity Result API refuses registration once
     * the activity is started; whatever the user answers, the callback only re-reads the status
     * rows.
     */
    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { refreshStatus() }

    private lateinit var chart: ChartView
    private lateinit var chat: ChatView
    /**
     * Kept so showTab can enable chat back handling only on the chat tab; it is null until
     * onCreate builds it, hence the safe call there.
     */
    private var chatBackCb: OnBackPressedCallback? = null
    private var chatVisible = false
    lateinit var news: NewsView
    private lateinit var dataView: DataView
    private lateinit var stock: StockView
    private lateinit var updater: Updater
    private lateinit var portfolio: PortfolioView
    /**
     * Epoch milliseconds of the last watch card request. With the 10 s tick, the 20 s throttle
     * means the card actually refreshes on about every other tick.
     */
    private var watchAt = 0L              // 관심 종목 카드 마지막 갱신(20초 쓰로틀)

    // 종목 가격(REST). 10초마다 폴링
    private val priceExecutor = Executors.newSingleThreadExecutor()
    /**
     * All UI updates from the executor tasks and from the priceTick loop go through this
     * main-looper handler.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Maps each ticker symbol to its price and change TextViews. It is rebuilt together with the
     * rows in buildTickerRows, so showQuote can only update symbols that currently have a row.
     */
    private val priceViews = LinkedHashMap<String, Pair<TextView, TextView>>()
    /**
     * Self-rescheduling loop that keeps going until removeCallbacks is called. showTab always
     * removes the runnable before posting it, so only one chain ever exists.
     */
    private val priceTick = object : Runnable {
        override fun run() {
            refreshPrices()
            // The repost follows refreshPrices, which only queues fetches, so the 10 s interval
            // counts from when the work was queued, not from when it finished.
            uiHandler.postDelayed(this, PRICE_INTERVAL_MS)
        }
    }

    /**
     * Remembered so onResume can restore the panel that was showing; the screen starts on the
     * alarm tab.
     */
    private var currentTab = R.id.nav_alarm
    /**
     * Last list received from the server. renderPriceAlerts reads only this field, so a failed
     * load leaves the previously drawn groups on screen.
     */
    private var priceAlerts = listOf<PriceAlert>()
    /**
     * Redraws the reminder rows when the app-private REMINDERS_CHANGED broadcast arrives, so
     * changes made outside this screen show up here.
     */
    private val remindersChanged = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { buildReminderRows() }
    }

    /**
     * Wires every panel but shows none of them; the first showTab call happens in onResume.
     * Controllers are created before the listeners that call into them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        AlarmService.ensureChannel(this)
        Banner.ensureChannels(this)
        // Device.init must run before Device.id is read for the crash tag just below.
        Device.init(this)
        // 크래시 추적에는 기기 id 앞 8자만 태깅
        runCatching {
            // Wrapped in runCatching so that any exception thrown by Crashlytics is swallowed and
            // onCreate carries on.
            FirebaseCrashlytics.getInstance()
                .setUserId(Device.id.take(8))
        }
        Nick.refresh(this)

        // ── 차트 ─────────────────────────────────────────────
        chart = ChartView(this, findViewById(R.id.chartWeb),
            findViewById(R.id.chartSymbols),
            findViewById(R.id.chartIntervals))
        // chart must exist before the ticker, watch card and tab code, which call rebuildButtons,
        // show, onResume and onPause on it.
        chart.init()

        // ── 종목 가격 ────────────────────────────────────────
        buildTickerRows()
        // The rows must be built before any quote arrives, because showQuote drops results for
        // symbols that have no entry in priceViews.
        buildTickerToggles()

        // ── 알람 행 빌드 ─────────────────────────────────────
        buildReminderRows()
        // Runs on every creation of this screen, not only on first launch.
        ReminderStore.rescheduleAll(this)
        findViewById<Button>(R.id.btnAddReminder)
            .setOnClickListener { ReminderDialog.show(this) { buildReminderRows() } }
        findViewById<Button>(R.id.btnAddTicker)
            .setOnClickListener { showAddTickerDialog() }
        findViewById<Button>(R.id.btnSignalSettings).setOnClickListener { startActivity(SignalSettingsActivity.intent(this@MainActivity, false)) }
        // 알림 정지 중이면 버튼색으로 구분
        pauseTintDefault = findViewById<Button>(R.id.btnPause).backgroundTintList
        findViewById<Button>(R.id.btnPause).setOnClickListener { AlarmPause.showDialog(this) { paintPause() } }
        // paintPause runs only after the default tint has been captured above; otherwise ending a
        // pause would restore a null tint.
        paintPause()

        // ── 챗봇 ─────────────────────────────────────────────
        chat = ChatView(this, findViewById(R.id.chatTab))
        findViewById<View>(R.id.btnOpenKimchi)
            .setOnClickListener { startActivity(Intent(this, KimchiActivity::class.java)) }
        news = NewsView(this, findViewById(R.id.newsTab))
        // Setting the bar's selected item fires its listener and therefore showTab, so the news
        // panel is visible and started before openBreaking is called.
        chat.onOpenBreaking = {
            findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_news
            news.openBreaking()
        }

        // 소식 탭에서 페이지가 열려 있을 때만 뒤로가기를 가로챈다
        val newsBack = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                news.closePage()
            }
        }
        // Registered with this activity as the lifecycle owner so the dispatcher drops it on
        // destroy; it starts disabled.
        onBackPressedDispatcher.addCallback(this, newsBack)
        // Recomputed only when NewsView reports a page opening or closing; the visibility check
        // keeps the callback off while the news panel is hidden.
        news.onPageChanged = { open ->
            newsBack.isEnabled = open && findViewById<View>(R.id.newsTab).visibility == View.VISIBLE
        }

        dataView = DataView(this, findViewById(R.id.dataTab))
        stock = StockView(this, findViewById(R.id.stockTab))
        findViewById<View>(R.id.btnOpenChat).setOnClickListener { showTab(R.id.nav_chat) }

        // 채팅 탭에서만 켜지는 뒤로가기 처리
        val chatBack = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                // Escaping the chain is tried first, then closing the viewer. Otherwise the
                // callback disables itself, re-dispatches so the next handler or the activity
                // default takes the press, then re-enables so the chat tab keeps intercepting
                // later presses.
                when {
                    chat.canEscChain() -> chat.escChain()
                    chat.viewerOpen() -> chat.escBackToLast()
                    else -> { isEnabled = false; onBackPressedDispatcher.onBackPressed(); isEnabled = true }
                }
            }
        }
        onBackPressedDispatcher.addCallback(this, chatBack)
        // Stored so showTab can toggle it; until the first showTab it stays disabled.
        chatBackCb = chatBack

        portfolio = PortfolioView(this, findViewById(R.id.portfolioTab))
        portfolio.syncWatchNow()

        // ── 설정 탭 ──────────────────────────────────────────
        findViewById<View>(R.id.btnSettings).setOnClickListener { showTab(TAB_SETTINGS) }
        findViewById<View>(R.id.btnAlarmLog).setOnClickListener { AlarmLog.showDialog(this) }
        findViewById<View>(R.id.btnPrivacy).setOnClickListener { Legal.open(this) }
        // The label uses ChatPrefs.deviceId, not Device.id, and shows only its first 8 characters.
        findViewById<TextView>(R.id.tvDeviceId).text =
            "기기 식별값 앞자리: ${ChatPrefs.deviceId(this).take(8)}  (정보 삭제 요청 때 알려 주세요)"
        Legal.showFirstRunNotice(this) { Tutorial.maybeStart(this) }   // 고지 닫은 뒤 튜토리얼

        findViewById<View>(R.id.btnNick)?.setOnClickListener { Nick.open(this) }
        // Selecting the alarm item goes through showTab first, so the tutorial starts with the
        // alarm panel visible.
        findViewById<View>(R.id.btnTutorial)?.setOnClickListener { findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_alarm; Tutorial.start(this) }
        // The settings panel has no bar item, so the bar may already show alarm and selecting it
        // again would not switch panels; the explicit showTab makes the switch happen either way.
        findViewById<Button>(R.id.btnSettingsBack).setOnClickListener { findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_alarm; showTab(R.id.nav_alarm) }

        // ── 하단 탭바 ─────────────────────────────────────────
        findViewById<BottomNavigationView>(R.id.bottomNav).setOnItemSelectedListener { item ->
            showTab(item.itemId); true
        }

        // ── 가격 알림 ─────────────────────────────────────────
        findViewById<Button>(R.id.btnAddPrice)
            .setOnClickListener { PriceAlertDialog.show(this) { loadPriceAlerts() } }
        // RECEIVER_NOT_EXPORTED limits it to broadcasts sent from this app; it is unregistered in
        // onDestroy.
        ContextCompat.registerReceiver(this, remindersChanged,
            IntentFilter(ReminderStore.ACTION_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED)

        // ── 테스트 발송 (전체화면 알림) ──────────────────────
        findViewById<Button>(R.id.btnTest).setOnClickListener {
            // The test uses the first signal category and that category's style mode with fixed
            // sample values; a category without a timeframe passes an empty label.
            val cat = Signals.ALL.first()
            AlarmService.start(this, cat.label, cat.tf?.label ?: "",
                "BTCUSDT", "65420.5", "테스트",
                Prefs.mode(this, Signals.styleKey(cat.cat)))
        }

        // ── FCM 토큰 ─────────────────────────────────────────
        findViewById<Button>(R.id.btnCopyToken).setOnClickListener {
            val token = Prefs.token(this)
            // The token stays null or empty until fetchToken's callback has stored one.
            if (token.isNullOrEmpty()) {
                Toast.makeText(this, "아직 토큰이 없어요. 잠시 후 다시 시도하세요.", Toast.LENGTH_SHORT).show()
            } else {
                getSystemService(ClipboardManager::class.java)
                    .setPrimaryClip(ClipData.newPlainText("FCM token", token))
                Toast.makeText(this, "기기 토큰을 복사했어요", Toast.LENGTH_SHORT).show()
            }
        }

        // The fetch is asynchronous; its callback stores the token, registers the device and
        // refreshes the status rows.
        fetchToken()
        requestNotificationPermissionIfNeeded()

        updater = Updater(this, findViewById(R.id.settingsTab))
        updater.check(true)            // 켤 때마다 자동 확인
    }

    /**
     * Exactly one panel ends up visible, with its controller started and every other one stopped.
     * Calling it again with the same id restarts the current panel, which onResume relies on.
     * TAB_SETTINGS hides every bar panel and also re-reads permission status.
     */
    fun showTab(tabId: Int) {
        currentTab = tabId
        // Chat back handling is live only while the chat panel is shown.
        chatBackCb?.isEnabled = (tabId == R.id.nav_chat)
        // Only these three tabs report tutorial events.
        when (tabId) {
            R.id.nav_portfolio -> Tutorial.event("tab_portfolio")
            R.id.nav_news -> Tutorial.event("tab_news")
            R.id.nav_alarm -> Tutorial.event("tab_alarm")
        }
        findViewById<View>(R.id.alarmTab).visibility = if (tabId == R.id.nav_alarm) View.VISIBLE else View.GONE
        chatVisible = (tabId == R.id.nav_chat)
        findViewById<View>(R.id.newsTab).visibility = if (tabId == R.id.nav_news) View.VISIBLE else View.GONE
        findViewById<View>(R.id.dataTab).visibility    = if (tabId == R.id.nav_data)    View.VISIBLE else View.GONE
        findViewById<View>(R.id.chatTab).visibility = if (tabId == R.id.nav_chat) View.VISIBLE else View.GONE
        findViewById<View>(R.id.stockTab).visibility = if (tabId == R.id.nav_stock) View.VISIBLE else View.GONE
        // 보는 탭만 가동
        if (tabId == R.id.nav_stock) stock.start() else stock.stop()
        findViewById<View>(R.id.portfolioTab).visibility = if (tabId == R.id.nav_portfolio) View.VISIBLE else View.GONE
        findViewById<View>(R.id.settingsTab).visibility = if (tabId == TAB_SETTINGS) View.VISIBLE else View.GONE
        if (tabId == TAB_SETTINGS) refreshStatus()
        if (tabId == R.id.nav_portfolio) portfolio.start() else portfolio.stop()
        if (tabId == R.id.nav_chat) chat.start() else chat.stop()
        if (tabId == R.id.nav_news) news.start() else news.stop()
        if (tabId == R.id.nav_data)    dataView.start()    else dataView.stop()

        // On the alarm tab the tick restarts at once. Removing it first prevents a second chain,
        // and post rather than postDelayed fetches immediately, so returning from chat shows fresh
        // prices without a 10 s wait.
        if (tabId == R.id.nav_alarm) {
            uiHandler.removeCallbacks(priceTick)
            uiHandler.post(priceTick)
            chart.onResume()
        } else {
            // On every other tab, including settings, price polling stops entirely and the chart
            // is paused.
            uiHandler.removeCallbacks(priceTick)
            chart.onPause()
        }
    }

    // 멈춤 상태를 버튼에 표시
    private var pauseTintDefault: ColorStateList? = null
    /**
     * Reads the pause state from AlarmPause on each call. When paused, the button gets the accent
     * tint, white text and a white bell; otherwise it gets the captured default tint, the theme
     * text colour and an accent bell. It returns quietly if the button is missing.
     */
    private fun paintPause() {
        val btn = findViewById<Button>(R.id.btnPause) ?: return
        val paused = AlarmPause.kind(this) != AlarmPause.Kind.NONE
        btn.text = if (paused) "🔕 정지 중" else "🔕"
        btn.backgroundTintList =
            if (paused) ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accent))
            else pauseTintDefault
        btn.setTextColor(if (paused) Color.WHITE else ContextCompat.getColor(this, R.color.text))
        BellIcon.apply(btn, if (paused) Color.WHITE else ContextCompat.getColor(this, R.color.accent))
    }

    /**
     * Runs after onCreate and after returning from the system settings screens opened below, so
     * permission rows, pause state and alerts reflect changes made elsewhere; showTab(currentTab)
     * restarts only the visible panel's work.
     */
    override fun onResume() {
        super.onResume()
        paintPause()
        refreshStatus()
        loadPriceAlerts()
        showTab(currentTab)
    }

    /**
     * Stops everything showTab may have started, whichever tab is current, so nothing keeps
     * polling in the background; super is called last.
     */
    override fun onPause() {
        uiHandler.removeCallbacks(priceTick)
        chat.stop()
        news.stop()
        dataView.stop()
        portfolio.stop()
        stock.stop()
        chart.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // shutdownNow interrupts running fetches, and refreshPrices checks isShutdown so no new
        // tasks are queued afterwards; runCatching absorbs any failure when unregistering.
        priceExecutor.shutdownNow()
        runCatching { unregisterReceiver(remindersChanged) }
        super.onDestroy()
    }

    // ── 가격 알림 ─────────────────────────────────────────────

    private fun loadPriceAlerts() {
        val status = findViewById<TextView>(R.id.tvPriceStatus)
        // A null list means failure: the status line shows the error and priceAlerts keeps its old
        // value. A non-null list, even an empty one, replaces it and triggers a redraw.
        PriceAlertApi.list { alerts, err ->
            if (alerts == null) { status.visibility = View.VISIBLE; status.text = "서버 연결 실패 — ${err ?: ""}" }
            else { priceAlerts = alerts; renderPriceAlerts() }
        }
    }

    /** 가격 알림을 (거래소, 코인)별 그룹으로 표시. 그룹마다 현재가와 + 버튼(거래소·코인 채운 생성). */
    private fun renderPriceAlerts() {
        val groups = findViewById<LinearLayout>(R.id.priceGroups)
        val status = findViewById<TextView>(R.id.tvPriceStatus)
        // Every group view is rebuilt from priceAlerts on each call; nothing is reused.
        groups.removeAllViews()
        status.visibility = if (priceAlerts.isEmpty()) View.VISIBLE else View.GONE
        // The text is set on every call but is visible only when the list is empty, and it
        // replaces any earlier connection-error message.
        status.text = "등록된 가격 알람이 없어요"
        // Alerts are grouped by (exchange, coin), with groups sorted by Exchange enum order and
        // then by coin string, so all alerts on one exchange stay together in code order.
        val byGroup = priceAlerts.groupBy { it.exchange to it.coin }
            .toSortedMap(compareBy({ it.first.ordinal }, { it.second }))
        for ((g, items) in byGroup) {
            val (ex, coin) = g
            val v = layoutInflater.inflate(R.layout.item_price_group, groups, false)
            // 그룹 아이콘 글자: 이름이 따로 있는 주식은 2글자, 나머지는 3글자
            val resolvedName = items.mapNotNull { it.name }.firstOrNull() ?: coin
            // Example: coin ETH shows ETH; a stock named ABCDE with code 000001 shows AB; a stock
            // with no separate name shows the first three characters of its code.
            v.findViewById<TextView>(R.id.tvIcon).text =
                resolvedName.take(if (!ex.isStock || resolvedName == coin) 3 else 2)
            // 국내 주식은 "이름 (코드)", 그 외는 코드만
            val displayName =
                if (ex == Exchange.KR && resolvedName != coin) "$resolvedName ($coin)"
                else coin
            v.findViewById<TextView>(R.id.tvCoin).text = displayName
            v.findViewById<TextView>(R.id.tvExchange).text = ex.label
            val now = items.mapNotNull { it.priceNow }.firstOrNull()   // 그룹 내 한 건이라도 받은 현재가
            v.findViewById<TextView>(R.id.tvNow).text =
                if (now != null) PriceAlert.formatPrice(now, ex.quote) + " ${ex.quote}" else ""
            // Opens a new alert with the exchange and coin already filled in; saving reloads the
            // list from the server.
            v.findViewById<Button>(R.id.btnAdd).setOnClickListener {
                PriceAlertDialog.show(this, null, ex, coin) { loadPriceAlerts() }
            }
            val rows = v.findViewById<LinearLayout>(R.id.rows)
            // Enabled alerts come first, because sortedByDescending on a Boolean puts true before
            // false; the order inside each half is kept.
            for (a in items.sortedByDescending { it.enabled }) {
                val row = layoutInflater.inflate(R.layout.item_price_alert_row, rows, false)
                val toggle = row.findViewById<MaterialSwitch>(R.id.swEnabled)
                toggle.isChecked = a.enabled
                // On a server error the switch is set back to its previous state, and the flag keeps
                // that from sending another change; on success the whole list reloads so every row
                // matches the server.
                var reverting = false
                toggle.setOnCheckedChangeListener { _, on ->
                    if (reverting) return@setOnCheckedChangeListener
                    PriceAlertApi.setEnabled(a.id, on) { _, e ->
                        if (e != null) { Toast.makeText(this, "변경 실패: $e", Toast.LENGTH_SHORT).show(); reverting = true; toggle.isChecked = !on; reverting = false }
                        else loadPriceAlerts()
                    }
                }
                row.findViewById<TextView>(R.id.tvCond).text = a.conditionText()
                // The dots join repeat label, style label and memo, dropping blank parts; an empty
                // memo leaves just the first two.
                row.findViewById<TextView>(R.id.tvSub).text =
                    listOf(a.repeat.label, AlarmStyle.label(a.style), a.memo)
                        .filter { it.isNotBlank() }.joinToString(" · ")
                row.findViewById<View>(R.id.body).setOnClickListener {
                    PriceAlertDialog.show(this, a) { loadPriceAlerts() }   // 본문 탭 = 편집
                }
                row.findViewById<Button>(R.id.btnDelete).setOnClickListener {
                    // Deletes straight on the server with no confirmation; success reloads the
                    // list.
                    PriceAlertApi.delete(a.id) { _, e ->
                        if (e != null) Toast.makeText(this, "삭제 실패: $e", Toast.LENGTH_SHORT).show()
                        else loadPriceAlerts()
                    }
                }
                rows.addView(row)
            }
            groups.addView(v)
        }
    }

    // ── 예약 알람 리스트 ──────────────────────────────────────

    private fun buildReminderRows() {
        // Rebuilds every row from ReminderStore. It is called on create, after the dialogs, after
        // a delete and when the REMINDERS_CHANGED broadcast arrives.
        val container = findViewById<LinearLayout>(R.id.reminderRows)
        container.removeAllViews()
        val items = ReminderStore.all(this)
        findViewById<TextView>(R.id.tvNoReminder).visibility =
            if (items.isEmpty()) View.VISIBLE else View.GONE

        items.forEach { r ->
            val row = layoutInflater.inflate(R.layout.item_reminder_row, container, false)

            val toggle = row.findViewById<MaterialSwitch>(R.id.swEnabled)
            toggle.isChecked = r.enabled
            // Turning a reminder off always goes through; turning it on is refused only for a
            // one-time reminder whose firstAt is not in the future.
            toggle.setOnCheckedChangeListener { _, on ->
                // 시각이 지난 1회성 알람은 켤 수 없음
                if (!on || r.repeat != Repeat.ONCE || r.firstAt > System.currentTimeMillis()) {
                    ReminderStore.setEnabled(this, r.id, on)
                } else {
                    // Resetting the switch fires this listener again with false, which takes the
                    // first branch and stores the reminder as disabled.
                    toggle.isChecked = false
                    Toast.makeText(this, "지난 알람이에요. 눌러서 시각을 바꾸세요", Toast.LENGTH_SHORT).show()
                }
            }
            row.findViewById<TextView>(R.id.tvTitle).text = r.title
            // Shows the schedule text followed by the style label built from mode and display.
            row.findViewById<TextView>(R.id.tvWhen).text =
                r.scheduleText() + " · " + AlarmStyle.label(r.mode, r.display)
            row.findViewById<View>(R.id.body).setOnClickListener {
                ReminderDialog.show(this, r) { buildReminderRows() }   // 본문 탭 = 편집
            }
            row.findViewById<Button>(R.id.btnDelete).setOnClickListener {
                // Removes with no confirmation, then rebuilds the list.
                ReminderStore.remove(this, r.id)
                buildReminderRows()
            }
            container.addView(row)
        }
    }

    // ── 종목 가격 (REST) ──────────────────────────────────────

    private fun buildTickerRows() {
        // Clears priceViews along with the rows so stale symbols cannot receive quotes, and ends
        // with refreshPrices so the new rows fill in at once.
        val container = findViewById<LinearLayout>(R.id.tickerRows)
        container.removeAllViews()
        priceViews.clear()
        Tickers.all(this).forEach { t ->
            val row = layoutInflater.inflate(R.layout.item_ticker_row, container, false)
            // trim drops the trailing spaces when a ticker has an empty label.
            row.findViewById<TextView>(R.id.tvName).text = "${t.code}  ${t.label}".trim()
            priceViews[t.symbol] = row.findViewById<TextView>(R.id.tvPrice) to
                                   row.findViewById<TextView>(R.id.tvChange)
            row.setOnLongClickListener {
                // BTC and ETH are protected from removal only by this code check.
                if (t.code == "BTC" || t.code == "ETH") {
                    Toast.makeText(this, "기본 종목은 지울 수 없어요", Toast.LENGTH_SHORT).show()
                } else {
                    AlertDialog.Builder(this)
                        .setMessage("${t.code} 종목을 목록에서 지울까요?")
                        .setPositiveButton("지우기") { _, _ -> Tickers.remove(this, t.code); onTickersChanged() }
                        .setNegativeButton("취소", null)
                        .show()
                }
                true
            }
            container.addView(row)
        }
        refreshPrices()
    }

    private fun showAddTickerDialog() {
        val input = EditText(this).apply {
            hint = "예: SOL, XRP, DOGE"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            setPadding(48, 32, 48, 16)
        }
        AlertDialog.Builder(this)
            .setTitle("종목 추가")
            .setMessage("바이비트 USDT 무기한에 있는 코인 심볼을 입력하세요")
            .setView(input)
            .setPositiveButton("추가") { _, _ ->
                val raw = input.text.toString().trim().uppercase(Locale.ROOT)
                // The input is trimmed and uppercased, then the .P and USDT suffixes are stripped.
                // Example: " sol " becomes SOL, and SOLUSDT.P also becomes SOL.
                val base = raw.removeSuffix(".P").removeSuffix("USDT")
                // Blank input just closes the dialog with nothing added.
                if (base.isEmpty()) return@setPositiveButton
                // The symbol is checked with a live fetch on the executor; only a non-null quote
                // adds it, and both outcomes are handled back on the main thread.
                priceExecutor.execute {
                    val exists = PriceFetcher.fetch("${base}USDT") != null
                    uiHandler.post {
                        if (!exists) {
                            Toast.makeText(this, "$base 가격을 못 찾았어요. 심볼을 확인하세요", Toast.LENGTH_SHORT).show()
                        } else {
                            Tickers.add(this, base); onTickersChanged()
                        }
                    }
                }
            }
            .setNegativeButton("취소", null)
            .show()
    }

    /**
     * Keeps the three ticker-dependent views in step after a ticker is added or removed.
     */
    private fun onTickersChanged() {
        buildTickerRows()
        buildTickerToggles()
        chart.rebuildButtons()
    }

    /**
     * Builds one switch per ticker, stored through Prefs by code. isChecked is set before the
     * listener is attached so the initial state is not written back to Prefs.
     */
    private fun buildTickerToggles() {
        val container = findViewById<LinearLayout>(R.id.tickerToggles)
        container.removeAllViews()
        Tickers.all(this).forEach { t ->
            val sw = layoutInflater.inflate(R.layout.item_tf_switch, container, false) as MaterialSwitch
            sw.text = "${t.code}  ${t.label}".trim()
            sw.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            sw.isChecked = Prefs.isTickerEnabled(this, t.code)
            sw.setOnCheckedChangeListener { _, on -> Prefs.setTickerEnabled(this, t.code, on) }
            container.addView(sw)
        }
    }

    // ── 관심 종목 카드 ────────────────────────────────────────

    private fun refreshWatchCard(force: Boolean = false) {
        // Example: with watchAt at 100 000 ms, a call at 115 000 is skipped after 15 s and one at
        // 121 000 proceeds. watchAt is set before the request, so calls made while it is in flight
        // are also skipped.
        if (!force && System.currentTimeMillis() - watchAt < 20_000L) return
        watchAt = System.currentTimeMillis()
        // Three nested async steps: the watch list, then LiteSel.load, then quotes. Rows are
        // cleared only when the quotes return, so the old card stays visible in between; on
        // failure only the note changes.
        DataApi.watchGet { o, err ->
            val rows = findViewById<LinearLayout>(R.id.watchRows) ?: return@watchGet
            val note = findViewById<TextView>(R.id.tvWatchNote)
            if (o == null) {
                note.text = "불러오지 못했어요 ($err)"
                return@watchGet
            }
            // A missing items array is treated the same as an empty one.
            val items = o.optJSONArray("items")?.objects() ?: emptyList()
            if (items.isEmpty()) {
                rows.removeAllViews()
                note.text = "관심 종목이 없어요 · 내 종목에 넣거나 소식 탭 ⭐ 관심 종목 관리에서 추가하세요"
                return@watchGet
            }
            LiteSel.load {
                // (거래소, 심볼) 키: 미국·국내 주식은 시장 이름, 코인은 선택된 거래소(없으면 업비트)
                val keys = items.map { w ->
                    val mk = w.optString("market")
                    val sym = w.optString("sym")
                    when (mk) {
                        "us" -> "us" to sym
                        "kr" -> "kr" to sym
                        else -> (LiteSel.ex[sym.uppercase(Locale.ROOT)] ?: "upbit") to sym.uppercase(Locale.ROOT)
                    }
                }
                // keys is index-aligned with items, so keys[i] below belongs to item i. A failed
                // quote call still redraws the rows, with dashes in place of prices.
                DataApi.portQuotes(keys, true) { q, _ ->
                    val prices = q?.optJSONObject("prices")
                    val cn = q?.optJSONObject("coin_names")
                    val kn = q?.optJSONObject("kr_names")
                    val chg = q?.optJSONObject("changes")
                    rows.removeAllViews()
                    val dp = resources.displayMetrics.density
                    items.forEachIndexed { i, w ->
                        val (ex, sym) = keys[i]
                        val mk = w.optString("market")
                        // The quote maps are keyed as exchange id, colon, symbol.
                        val key = "$ex:$sym"
                        // KR items prefer the server's kr_names, then the item's own name, then
                        // the code. Coins prefer coin_names with the symbol appended. US items
                        // show the symbol.
                        val name = when {
                            mk == "kr" -> kn?.optString(sym)?.takeIf { it.isNotBlank() }
                                ?: w.optString("name").ifBlank { sym }
                            mk != "us" && cn != null -> cn.optString(key).takeIf { it.isNotBlank() }
                                ?.let { "$it $sym" } ?: sym
                            else -> sym
                        }
                        // The has check keeps a missing price as null, so the cell shows a dash
                        // instead of the NaN that optDouble returns.
                        val p = prices?.takeIf { it.has(key) }?.optDouble(key)

                        val c = chg?.takeIf { it.has(key) }?.optDouble(key)
                        val row = watchRow(name, p, c, ex)
                        // 🔔: 이 종목으로 가격 알람 만들기
                        row.addView(TextView(this).apply {
                            text = "🔔"
                            textSize = 15f
                            setPadding((12 * dp).toInt(), (4 * dp).toInt(), (2 * dp).toInt(), (4 * dp).toInt())
                            BellIcon.apply(this)
                            setOnClickListener {
                                // Maps the item to a price-alert Exchange. A coin takes the
                                // non-legacy entry whose id matches its LiteSel choice, or the
                                // default entry; saving only shows a toast, and the price alert
                                // list is not reloaded here.
                                val pex = Exchange.forWatch(mk, sym)
                                PriceAlertDialog.show(this@MainActivity, null, pex, sym) {
                                    Toast.makeText(this@MainActivity, "가격 알람을 저장했어요", Toast.LENGTH_SHORT).show()
                                }
                            }
                        })
                        // 차트에 넘길 심볼
                        val chartSymbol = when (mk) {
                            "us" -> sym
                            "kr" -> "KRX:$sym"
                            else -> when (ex) {
                                "binance_f" -> "BINANCE:${sym}USDT.P"
                                "bithumb" -> "BITHUMB:${sym}KRW"
                                "okx_f" -> "OKX:${sym}USDT.P"
                                "upbit" -> "UPBIT:${sym}KRW"
                                "coinone" -> "COINONE:${sym}KRW"
                                "bitget_f" -> "BITGET:${sym}USDT.P"
                                else -> "BYBIT:${sym}USDT.P"
                            }
                        }
                        // Each coin exchange id maps to its own chart prefix and quote suffix,
                        // with KRW spot or USDT.P perpetuals, and unknown ids fall through to the
                        // last prefix. KR stocks get a KRX prefix, but clicks on them are refused
                        // below.
                        row.isClickable = true
                        val outValue = TypedValue()
                        // Resolves the theme's selectable background so the row shows touch
                        // feedback.
                        theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                        row.background = ContextCompat.getDrawable(this, outValue.resourceId)
                        row.setOnClickListener {
                            if (mk == "kr") {
                                Toast.makeText(this, "국내 주식은 차트를 지원하지 않아요", Toast.LENGTH_SHORT).show()
                                return@setOnClickListener
                            }
                            // Switches the chart to this symbol and asks the layout to scroll the
                            // chart WebView into view.
                            chart.show(chartSymbol)
                            val cw = findViewById<View>(R.id.chartWeb)
                            cw?.requestRectangleOnScreen(Rect(0, 0, cw.width, cw.height), false)
                            Toast.makeText(this, "$name 차트", Toast.LENGTH_SHORT).show()
                        }
                        // Adds a divider before every row except the first, at least 1 px high;
                        // for example, density 2.75 gives 2 px.
                        if (i > 0) {
                            rows.addView(View(this).apply {
                                layoutParams = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, maxOf(1, dp.toInt()))
                                setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.muted))
                                alpha = 0.2f
                            })
                        }
                        rows.addView(row)
                    }
                    note.text = "${items.size}개 · 전일 대비 · 20초 갱신 · 소식 탭 ⭐ 관심 종목 관리에서 추가·삭제"
                }
            }
        }
    }

    /** 관심 종목 카드 한 줄: 이름 · 가격 · 전일 대비 (주식 탭 시세판도 같은 줄을 쓴다). */
    internal fun watchRow(name: String, p: Double?, c: Double?, ex: String): LinearLayout {
        val dp = resources.displayMetrics.density
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, (6 * dp).toInt(), 0, (6 * dp).toInt())
        }
        row.addView(TextView(this).apply {
            text = name
            textSize = 15f
            setTextColor(ContextCompat.getColor(this@MainActivity, R.color.text))
            setTypeface(typeface, Typeface.BOLD)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        })
        row.addView(TextView(this).apply {
            text = p?.let { watchPrice(it, ex) } ?: "—"
            textSize = 15f
            typeface = Typeface.MONOSPACE
            setTextColor(ContextCompat.getColor(this@MainActivity, R.color.text))
        })
        row.addView(TextView(this).apply {
            // Signed percent with two decimals; for example, 1.234 becomes +1.23%.
            text = c?.let { String.format(Locale.US, "%+.2f%%", it) } ?: ""
            textSize = 14f
            typeface = Typeface.MONOSPACE
            gravity = Gravity.END
            minWidth = (68 * dp).toInt()
            // A missing change counts as zero and gets the muted colour.
            val cv = c ?: 0.0
            setTextColor(ContextCompat.getColor(this@MainActivity,
                when {
                    cv > 0.0 -> R.color.up
                    cv < 0.0 -> R.color.down
                    else -> R.color.muted
                }))
        })
        return row
    }

    /**
     * Picks the format from the quote currency of the exchange id with any _f suffix removed. For
     * KRW, values of 100 and up show whole won (1234.4 gives 1,234원), and smaller values show two
     * decimals. USD shows dollars with two decimals. Anything else shows USDT, with two decimals
     * from 1 up and five significant digits below that (0.000123456 gives 0.00012346 USDT).
     */
    private fun watchPrice(p: Double, ex: String): String =
        when (PortEx.quote(ex.removeSuffix("_f"))) {
            "KRW" ->
                if (p >= 100.0) String.format(Locale.US, "%,.0f원", p)
                else String.format(Locale.US, "%,.2f원", p)
            "USD" -> String.format(Locale.US, "\$%,.2f", p)
            else ->
                if (p >= 1.0) String.format(Locale.US, "%,.2f USDT", p)
                else String.format(Locale.US, "%.5g USDT", p)
        }

    /**
     * Called by priceTick and after the ticker rows are rebuilt; it also gives the throttled watch
     * card a chance to refresh. Each ticker becomes one executor task, run one at a time in order
     * and posting its own result, so the rows fill in one by one.
     */
    private fun refreshPrices() {
        refreshWatchCard()
        // execute on a shut-down executor throws, so nothing is queued after onDestroy.
        if (priceExecutor.isShutdown) return
        Tickers.all(this).forEach { t ->
            priceExecutor.execute {
                val q = PriceFetcher.fetch(t.symbol)
                uiHandler.post { showQuote(t.symbol, q) }
            }
        }
    }

    private fun showQuote(symbol: String, q: Quote?) {
        // Drops results for symbols that no longer have a row, such as one removed while its fetch
        // was running.
        val (tvPrice, tvChange) = priceViews[symbol] ?: return
        if (q == null) {
            // On failure the last good price stays on screen; the failure text appears only while
            // the price cell still shows exactly the dash.
            if (tvPrice.text == "—") tvChange.text = "조회 실패"
            return
        }
        tvPrice.text = q.priceText()
        tvChange.text = q.changeText()
        // A change of exactly zero uses the up colour.
        tvChange.setTextColor(ContextCompat.getColor(this,
            if (q.changePct >= 0.0) R.color.up else R.color.down))
    }

    // ── FCM 토큰 ─────────────────────────────────────────────

    private fun fetchToken() {
        // Status is refreshed whether or not the fetch succeeded, so the token row leaves its
        // waiting text once a token has been stored.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                Prefs.setToken(this, task.result)
                Device.register(this, task.result)
            }
            refreshStatus()
        }
    }

    // ── 권한·상태 점검 ────────────────────────────────────────

    private fun refreshStatus() {
        // Recomputes every permission row and the summary line from the current system state. It
        // is called on resume, when settings opens, after the permission prompt and after the
        // token fetch.
        val nm = getSystemService(NotificationManager::class.java)
        val pm = getSystemService(PowerManager::class.java)
        val am = getSystemService(AudioManager::class.java)

        // POST_NOTIFICATIONS exists only from API 33, so earlier versions count as granted; there
        // the fix button opens the app's notification settings instead.
        val notifOk = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        setRow(R.id.tvNotif, R.id.btnNotif, "알림 권한", notifOk) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                openAppNotificationSettings()
            }
        }

        // canUseFullScreenIntent exists only from API 34; on earlier versions full-screen alarms
        // count as allowed.
        val fullOk = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || nm.canUseFullScreenIntent()
        setRow(R.id.tvFull, R.id.btnFull, "잠금화면 전체화면 알람", fullOk) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startActivity(Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:$packageName")))
            }
        }

        val overlayOk = Settings.canDrawOverlays(this)
        setRow(R.id.tvOverlay, R.id.btnOverlay, "다른 앱 위에 표시 (큰 창이 바로 뜨게)", overlayOk) {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")))
        }

        val exactOk = ReminderStore.canScheduleExact(this)
        // Below API 31 the fix button does nothing.
        setRow(R.id.tvExact, R.id.btnExact, "정확한 알람 (예약 알람용)", exactOk) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:$packageName")))
            }
        }

        val batteryOk = pm.isIgnoringBatteryOptimizations(packageName)
        setRow(R.id.tvBattery, R.id.btnBattery, "배터리 최적화 제외", batteryOk) {
            Toast.makeText(this,
                "목록에서 '${getString(R.string.app_name)}'을(를) 찾아 '최적화 안 함(제한 없음)'으로 바꿔 주세요",
                Toast.LENGTH_LONG).show()
            // 최적화 목록 화면이 없으면 앱 정보 화면으로
            val opened = runCatching {
                startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            }
            // startActivity throws when no activity handles the intent; runCatching turns that
            // into a failure, which triggers the app-details fallback.
            if (opened.isFailure) {
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName")))
            }
        }

        // Each failed check adds its short name, so having both notifications and battery off
        // shows a count of 2 followed by those two names.
        val off = listOfNotNull(
            if (notifOk) null else "알림",
            if (fullOk) null else "큰 창(전체화면)",
            if (overlayOk) null else "다른 앱 위에 표시",
            if (exactOk) null else "정확한 시간",
            if (!batteryOk) "배터리" else null
        )
        findViewById<TextView>(R.id.tvPermWarn).apply {
            if (off.isEmpty()) {
                text = "✓ 알람 권한 정상"
                setTextColor(ContextCompat.getColor(this@MainActivity, R.color.muted))
            } else {
                text = "⚠ 알람 권한 ${off.size}개 꺼짐 (${off.joinToString(", ")}) · 눌러서 켜기"
                setTextColor(ContextCompat.getColor(this@MainActivity, R.color.down))
            }
            // Tapping the summary, in either state, opens the settings panel.
            setOnClickListener { showTab(TAB_SETTINGS) }
        }

        val vol = am.getStreamVolume(AudioManager.STREAM_ALARM)
        val max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
        // A zero alarm volume adds an extra note to the line.
        findViewById<TextView>(R.id.tvVolume).text =
            "알람 볼륨  $vol / $max" + (if (vol == 0) "  ('무조건 알림'은 자동으로 올림)" else "")

        // Any interruption filter other than INTERRUPTION_FILTER_ALL is reported as Do Not
        // Disturb.
        val dnd = nm.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL
        findViewById<TextView>(R.id.tvDnd).text =
            if (dnd) "⚠ 방해금지 모드 켜짐 — 설정에서 '알람 허용'이 켜져 있어야 울려요"
            else "✓ 방해금지 모드 꺼짐"

        val token = Prefs.token(this)
        // Shows only the first 24 characters of the token.
        findViewById<TextView>(R.id.tvToken).text =
            token?.let { it.take(24) + "…" } ?: "토큰 받는 중…"
        findViewById<TextView>(R.id.tvLast).text =
            Prefs.lastSignal(this) ?: "아직 받은 시그널이 없어요"
    }

    /**
     * Each call replaces the button's listener rather than adding another, so repeated
     * refreshStatus calls do not stack listeners; the button is hidden when the check passes.
     */
    private fun setRow(textId: Int, btnId: Int, label: String, ok: Boolean, fix: () -> Unit) {
        findViewById<TextView>(textId).text = (if (ok) "✓ " else "✕ ") + label
        findViewById<Button>(btnId).apply {
            visibility = if (ok) View.GONE else View.VISIBLE
            setOnClickListener { fix() }
        }
    }

    /**
     * Prompts at start only on API 33 and up, and only if the permission is not yet granted; the
     * answer comes back through notifPermission.
     */
    private fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Opens this app's notification settings, passing the package through the app-package extra;
     * it is used only below API 33.
     */
    private fun openAppNotificationSettings() {
        startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
    }
}
