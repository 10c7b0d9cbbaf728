/*
 * Drives the news tab: a schedule feed, a breaking-news list, a watchlist with search, a per-coin
 * page and a movers list with its alerts, all filled from DataApi JSON replies. A main-thread
 * handler runs tick every 60 seconds between start() and stop(), and each tick refreshes the feed,
 * breaking news and movers together. Replies are cached in lastFeed and lastBrk, so the
 * breaking-news category filter and the coin page redraw from the cache without a new request. At
 * most one of three pages covers the feed at a time; page tracks it, and onPageChanged reports
 * each open and close so the host can handle the back key.
 */
package com.torrolix.alarm

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * 소식 탭 — 일정 피드(모드별), 속보 전체 페이지, 관심 종목 검색·관리, 코인별 소식, 급등락과 그 알람.
 * 보이는 동안 60초마다 새로고침한다. 페이지(속보·코인·검색)가 열리고 닫힐 때 onPageChanged 로 알린다.
 *
 * 서버 응답 (이 화면이 읽는 필드):
 *  GET /news?mode=watch|all → {"note":"…", "today":[항목], "highlights":[항목],
 *      "days":[{"day":"6/13 (목)", "items":[항목]}]}
 *      항목 = {"id":"e1", "ts":초(일정 시각), "title":"…", "desc":"…", "cat":"us|kr|coin", "sym":"BTC", "url":"https://…"}
 *  GET /news/breaking → {"latest":[{id,ts,cat,title,desc,title_en,src,url}]} (BreakingRow)
 *  GET /news/search?market=us|kr|coin&q= → {"items":[{"market":"us","sym":"AAPL","name":"애플","star":false}]}
 *  POST /news/watch/star {market,sym,on,name} → 오류만 본다 · GET /news/watch → {"items":[{market,sym,name,star}]}
 *      (star 가 없으면 관심 종목으로 본다; 보유 종목에서 온 항목은 star:false)
 *  GET /pub/movers → {"items":[{"sym":"SOL","name":"솔라나","chg":12.3,"window":"1h"}]} (window 는 없어도 된다)
 *  GET /movers/alerts → {"alerts":[{"id":"1","window":"5m|1h|24h","dir":"both|up|down","pct":10.0,
 *      "repeat":"once|every","mode":"phone","enabled":true}]} — 저장은 alertSave("movers") = POST/PUT/DELETE /movers/alerts[/id]
 */
class NewsView(private val act: Activity, private val root: View) {
    /**
     * Receives true while a page covers the feed and false when the feed is visible again; start
     * and stop also call it with the current state.
     */
    var onPageChanged: ((Boolean) -> Unit)? = null

    private val handler = Handler(Looper.getMainLooper())
    private var running = false
    private val inf = LayoutInflater.from(act)
    private val tf = SimpleDateFormat("HH:mm", Locale.KOREA)
    private val df = SimpleDateFormat("M/d HH:mm", Locale.KOREA)

    /**
     * The feed mode is kept in ChatPrefs under "news_mode" and defaults to "all"; it survives
     * restarts.
     */
    private var mode = ChatPrefs.sp(act).getString("news_mode", "all") ?: "all"
    private var market = "us"
    private var brkCat = "all"
    private var lastFeed: JSONObject? = null
    private var lastBrk: List<JSONObject> = emptyList()
    /**
     * One set shared by every BreakingRow.make call, in the feed card and in the full list alike,
     * across refreshes.
     */
    private val brkOpen = mutableSetOf<String>()
    /**
     * Holds the titles of days the user expanded. It is keyed by the title text, so a day stays
     * expanded across refreshes only while its title string stays the same.
     */
    private val dayOpen = mutableSetOf<String>()
    private var coin: String? = null
    /**
     * When true, the coin page lists only items whose time is still ahead.
     */
    private var coinEventsOnly = false
    /** 열려 있는 페이지. null 이면 피드가 보인다 */
    private var page: View? = null

    private val content = root.findViewById<View>(R.id.newsContent)
    private val pageBrk = root.findViewById<View>(R.id.cardBrkAll)
    private val pageCoin = root.findViewById<View>(R.id.cardCoin)
    private val pageSearch = root.findViewById<View>(R.id.newsSearchBox)
    private val etSearch = root.findViewById<TextInputEditText>(R.id.etNewsSearch)
    private val tilSearch = root.findViewById<TextInputLayout>(R.id.tilNewsSearch)
    private val tvNote = root.findViewById<TextView>(R.id.tvNewsNote)
    private val tvMvHint = root.findViewById<TextView>(R.id.tvMvHint)

    private val marketNames = linkedMapOf("us" to "미국 주식", "kr" to "국내 주식", "coin" to "코인")
    /**
     * Maps the server's window ids to labels; used for the dialog choices and for labelling server
     * values, falling back to the raw id if unknown.
     */
    private val windows = linkedMapOf("5m" to "5분", "1h" to "1시간", "24h" to "24시간")
    private val dirs = linkedMapOf("both" to "급등·급락", "up" to "급등", "down" to "급락")

    private val tick = object : Runnable {
        // Reposts itself after each run, so it repeats until stop removes the pending post.
        override fun run() { refresh(); handler.postDelayed(this, 60_000) }
    }

    init {
        // 첫 버튼 = 관심 종목만 (Tutorial 이 child 0 을 가리킨다)
        DataView.group(root.findViewById(R.id.newsMode), listOf("watch" to "관심 종목만", "all" to "전체"), mode) {
            // Changing the mode saves it and fetches the new feed at once, without waiting for the
            // next tick.
            mode = it; ChatPrefs.sp(act).edit().putString("news_mode", it).apply(); refreshFeed()
        }
        DataView.group(root.findViewById(R.id.newsMarket), marketNames.toList(), market) { market = it; paintMarket() }
        paintMarket()
        DataView.group(root.findViewById(R.id.brkCat),
            listOf("all" to "전체", "kr" to "🇰🇷 국내", "us" to "🇺🇸 미국", "coin" to "🪙 코인"), brkCat) {
            brkCat = it; renderBrk()
        }
        // Clears a stale search error each time the search page opens.
        root.findViewById<Button>(R.id.btnNewsAdd).setOnClickListener { openPage(pageSearch); tilSearch.error = null }
        root.findViewById<View>(R.id.tvWatch).setOnClickListener { watchDialog() }
        root.findViewById<View>(R.id.btnBrkAll).setOnClickListener { openBreaking() }
        root.findViewById<View>(R.id.btnBrkBack).setOnClickListener { closePage() }
        root.findViewById<View>(R.id.btnCoinBack).setOnClickListener { closePage() }
        root.findViewById<View>(R.id.tvSearchHead).setOnClickListener { closePage() }
        root.findViewById<Button>(R.id.btnCoinEvents).setOnClickListener { coinEventsOnly = !coinEventsOnly; renderCoin() }
        root.findViewById<Button>(R.id.btnNewsSearch).setOnClickListener { search() }
        // The keyboard's search action runs the search; other actions keep their default
        // behaviour.
        etSearch.setOnEditorActionListener { _, id, _ -> if (id == EditorInfo.IME_ACTION_SEARCH) { search(); true } else false }
        tvMvHint.setOnClickListener { mvDialog(null) }
    }

    /**
     * running 으로 두 번째 start() 가 tick 을 겹쳐 올리지 않게 한다. 페이지 상태를 다시 알려
     * 탭이 바뀔 때 뒤로가기 처리가 맞게 켜지고 꺼지게 한다.
     */
    fun start() {
        // The first tick is posted at once, so a started tab shows fresh data without waiting 60
        // seconds.
        if (!running) { running = true; handler.post(tick) }
        onPageChanged?.invoke(page != null)
    }
    fun stop() {
        running = false; handler.removeCallbacks(tick)
        onPageChanged?.invoke(page != null)
    }

    fun openBreaking() { openPage(pageBrk); refreshBrk() }

    fun closePage() {
        val p = page ?: return
        p.visibility = View.GONE; content.visibility = View.VISIBLE; page = null
        // Only closing the search page sends a Tutorial event.
        if (p === pageSearch) Tutorial.event("watch_add_closed")
        onPageChanged?.invoke(false)
    }

    private fun openPage(v: View) {
        // Shows only the requested page and hides the other two, which keeps at most one visible.
        for (p in listOf(pageBrk, pageCoin, pageSearch)) p.visibility = if (p === v) View.VISIBLE else View.GONE
        content.visibility = View.GONE
        page = v
        onPageChanged?.invoke(true)
    }

    private fun refresh() { refreshFeed(); refreshBrk(); refreshMovers() }

    // ── 일정 피드 ────────────────────────────────────────────
    private fun refreshFeed() {
        val m = mode
        DataApi.news(m) { o, err ->
            if (m != mode) return@news          // 모드를 바꾼 사이 도착한 이전 응답은 버린다
            // On error the previously drawn feed stays; only the note shows the error.
            if (o == null) { tvNote.visibility = View.VISIBLE; tvNote.text = "불러오지 못했어요 ($err)"; return@news }
            lastFeed = o
            renderFeed(o)
            // The coin page reads lastFeed, so it is redrawn when a new feed arrives while it is
            // open.
            if (page === pageCoin) renderCoin()
        }
    }

    /**
     * A null object or a missing key gives an empty list, so callers never branch on absence.
     */
    private fun items(o: JSONObject?, key: String) = o?.optJSONArray(key)?.objects() ?: emptyList()

    private fun renderFeed(o: JSONObject) {
        root.findViewById<TextView>(R.id.tvNewsTime).text = "${tf.format(Date())} 갱신"
        val note = o.optString("note")
        tvNote.text = note
        tvNote.visibility = if (note.isBlank()) View.GONE else View.VISIBLE

        val today = items(o, "today")
        root.findViewById<TextView>(R.id.tvTodayTitle).text =
            if (today.isEmpty()) "📅 오늘 · 일정 없음" else "📅 오늘 · ${today.size}건"
        fill(root.findViewById(R.id.newsToday), today, tf)
        val hl = items(o, "highlights")
        root.findViewById<TextView>(R.id.tvNoHighlight).visibility = if (hl.isEmpty()) View.VISIBLE else View.GONE
        fill(root.findViewById(R.id.newsHighlights), hl, df)

        val days = root.findViewById<LinearLayout>(R.id.newsDays)
        days.removeAllViews()
        for (d in items(o, "days")) {
            val title = d.optString("day")
            val list = items(d, "items")
            val v = inf.inflate(R.layout.item_news_day, days, false)
            v.findViewById<TextView>(R.id.tvDayTitle).text = title
            val rows = v.findViewById<LinearLayout>(R.id.dayRows)
            // 하루에 3건까지 보이고 나머지는 더보기로 펼친다. 펼친 날은 새로고침 뒤에도 펼쳐 둔다.
            val open = title in dayOpen
            // Example: a closed day with 5 items shows 3 rows and "+ 2건 더보기"; tapping stores the
            // title in dayOpen and shows all 5.
            fill(rows, if (open) list else list.take(3), tf)
            v.findViewById<TextView>(R.id.tvDayMore).apply {
                visibility = if (!open && list.size > 3) View.VISIBLE else View.GONE
                // The text is set even when the link is hidden; it is shown only when a closed day
                // has more than 3 items.
                text = "+ ${list.size - 3}건 더보기"
                setOnClickListener { dayOpen.add(title); fill(rows, list, tf); visibility = View.GONE }
            }
            days.addView(v)
        }
    }

    private fun fill(box: LinearLayout, list: List<JSONObject>, fmt: SimpleDateFormat) {
        box.removeAllViews()
        for (x in list) box.addView(row(box, x, fmt))
    }

    private fun tag(x: JSONObject) = when (x.optString("cat")) { "kr" -> "🇰🇷 "; "us" -> "🇺🇸 "; "coin" -> "🪙 "; else -> "" }

    private fun row(parent: LinearLayout, x: JSONObject, fmt: SimpleDateFormat): View {
        val v = inf.inflate(R.layout.item_news_row, parent, false)
        // ts is in seconds; 0 or a missing value leaves the time blank.
        v.findViewById<TextView>(R.id.tvTime).text = if (x.optLong("ts") > 0) fmt.format(Date(x.optLong("ts") * 1000)) else ""
        v.findViewById<TextView>(R.id.tvTitle).text = tag(x) + x.optString("title")
        val sub = x.optString("desc")
        v.findViewById<TextView>(R.id.tvSub).apply { text = sub; visibility = if (sub.isEmpty()) View.GONE else View.VISIBLE }
        bell(v.findViewById(R.id.tvBell), x)
        // 코인 항목은 그 코인의 소식 페이지, 그 외 링크가 있으면 기사를 연다
        val sym = x.optString("sym"); val url = x.optString("url")
        v.setOnClickListener {
            // Coin items with a symbol open the coin page; others open only links that start with
            // "http".
            if (x.optString("cat") == "coin" && sym.isNotEmpty()) openCoin(sym)
            else if (url.startsWith("http")) NewsLine.open(act, url)
        }
        return v
    }

    /** 🔔 = 이 일정 시각에 예약 알람. 한 번 더 누르면 지운다. 지난 일정에는 종이 없다. */
    private fun bell(tv: TextView, x: JSONObject) {
        // The reminder id comes from the item's id, so the bell state survives re-renders and
        // refreshes; items with the same id share one reminder.
        val rid = "news_" + x.optString("id")
        val at = x.optLong("ts") * 1000
        // paint reads ReminderStore each time, so the icon follows the stored state, not a cached
        // flag.
        fun paint() { tv.text = if (ReminderStore.get(act, rid) != null) "🔔" else "🔕"; BellIcon.apply(tv) }
        // Only future events show a bell; a ts of 0 hides it.
        tv.visibility = if (at > System.currentTimeMillis()) View.VISIBLE else View.GONE
        paint()
        tv.setOnClickListener {
            if (ReminderStore.get(act, rid) != null) {
                ReminderStore.remove(act, rid); toast("일정 알람을 지웠어요")
            } else {
                ReminderStore.upsert(act, Reminder(id = rid, title = x.optString("title"), firstAt = at))
                toast("${df.format(Date(at))} 일정 알람을 맞췄어요")
            }
            paint()
        }
    }

    // ── 속보 ────────────────────────────────────────────────
    private fun refreshBrk() {
        DataApi.newsBreaking { j, _ ->
            val arr = j?.optJSONArray("latest") ?: return@newsBreaking
            // Newest first by ts; the same list feeds the one-row card and the full page.
            lastBrk = arr.objects().sortedByDescending { it.optLong("ts") }
            // 피드 카드에는 가장 최신 한 건만
            val box = root.findViewById<LinearLayout>(R.id.newsBreaking)
            box.removeAllViews()
            lastBrk.firstOrNull()?.let { box.addView(BreakingRow.make(act, box, it, brkOpen)) }
            root.findViewById<View>(R.id.cardBreaking).visibility = if (lastBrk.isEmpty()) View.GONE else View.VISIBLE
            root.findViewById<TextView>(R.id.tvBrkTime).text = "${tf.format(Date())} 갱신 · 1분마다"
            renderBrk()
        }
    }

    private fun renderBrk() {
        val box = root.findViewById<LinearLayout>(R.id.newsBrkAll)
        box.removeAllViews()
        // "all" keeps every item; any other choice must equal the item's cat exactly.
        val list = lastBrk.filter { brkCat == "all" || it.optString("cat") == brkCat }
        for (x in list) box.addView(BreakingRow.make(act, box, x, brkOpen))
        root.findViewById<TextView>(R.id.tvBrkAllTitle).text = "🚨 속보 전체 · ${list.size}건"
    }

    // ── 코인 페이지 ──────────────────────────────────────────
    private fun openCoin(sym: String) { coin = sym; openPage(pageCoin); renderCoin() }

    private fun renderCoin() {
        // Nothing is drawn until a coin has been chosen.
        val c = coin ?: return
        val o = lastFeed
        val now = System.currentTimeMillis() / 1000
        // 피드 전체(오늘·중요·날짜별)에서 이 코인 항목만, 같은 id 는 한 번
        val all = (items(o, "today") + items(o, "highlights") + items(o, "days").flatMap { items(it, "items") })
            .filter { it.optString("sym").equals(c, true) }.distinctBy { it.optString("id") }
            .sortedBy { it.optLong("ts") }
        // Both ts and now are in seconds; an item at exactly now counts as past.
        val list = if (coinEventsOnly) all.filter { it.optLong("ts") > now } else all
        root.findViewById<TextView>(R.id.tvCoinTitle).text = "🪙 $c 소식 · ${list.size}건"
        root.findViewById<Button>(R.id.btnCoinEvents).text = if (coinEventsOnly) "전체 보기" else "다가올 일정만"
        fill(root.findViewById(R.id.newsCoins), list, df)
    }

    // ── 관심 종목: 검색 · 관리 ────────────────────────────────
    private fun paintMarket() {
        root.findViewById<TextView>(R.id.tvSearchSub).text = when (market) {
            "kr" -> "국내 주식: 종목명이나 코드 (예: 삼성전자, 005930)"
            "coin" -> "코인: 심볼이나 이름 (예: BTC, 비트코인)"
            else -> "미국 주식: 티커나 이름 (예: AAPL, 테슬라)"
        }
    }

    private fun search() {
        val q = etSearch.text?.toString()?.trim().orEmpty()
        if (q.isEmpty()) { tilSearch.error = "검색어를 입력하세요"; return }
        tilSearch.error = null
        val note = root.findViewById<TextView>(R.id.tvSearchNote)
        note.text = "검색 중…"
        DataApi.newsSearch(market, q) { o, err ->
            val rows = root.findViewById<LinearLayout>(R.id.rows)
            // Old results stay on screen until the reply arrives and are cleared only then.
            rows.removeAllViews()
            if (o == null) { note.text = "검색 실패 ($err)"; return@newsSearch }
            val list = items(o, "items")
            note.text = if (list.isEmpty()) "'$q' 검색 결과가 없어요" else "☆를 눌러 관심 종목에 넣거나 빼세요"
            for (w in list) rows.addView(watchRow(rows, w, false))
        }
    }

    /** 관심 종목 한 줄 — ☆/⭐ 로 넣고 빼기, manage 일 때 🔔 = 이 종목 가격 알람 */
    private fun watchRow(parent: LinearLayout, w: JSONObject, manage: Boolean): View {
        val v = inf.inflate(R.layout.item_watch_row, parent, false)
        val mk = w.optString("market"); val sym = w.optString("sym")
        val name = w.optString("name").ifBlank { sym }
        v.findViewById<TextView>(R.id.tvName).text = if (name == sym) sym else "$name ($sym)"
        v.findViewById<TextView>(R.id.tvSub).text = marketNames[mk] ?: mk
        val star = v.findViewById<TextView>(R.id.tvStar)
        // When star is missing, the manage dialog treats the row as starred and search results as
        // not starred.
        var on = w.optBoolean("star", manage)
        star.text = if (on) "⭐" else "☆"
        star.setOnClickListener {
            // Sends the opposite of the current state; on is flipped only after success, so a
            // failed request leaves the star as it was.
            DataApi.watchStar(mk, sym, !on, name) { _, e ->
                if (e != null) { toast("실패: $e"); return@watchStar }
                on = !on; star.text = if (on) "⭐" else "☆"
                toast(if (on) "$name 관심 종목에 넣었어요" else "$name 관심 종목에서 뺐어요")
                if (on) Tutorial.event("watch_added")
                // The watch-only feed depends on the list, so it is fetched again after each
                // change.
                if (mode == "watch") refreshFeed()
            }
        }
        v.findViewById<TextView>(R.id.tvBell).apply {
            visibility = if (manage) View.VISIBLE else View.GONE
            BellIcon.apply(this)
            setOnClickListener {
                // Maps the market and symbol to an exchange for the price-alert dialog.
                val pex = Exchange.forWatch(mk, sym)
                PriceAlertDialog.show(act, null, pex, sym) { toast("가격 알람을 저장했어요") }
            }
        }
        return v
    }

    private fun watchDialog() {
        // The list is fetched from the server each time the dialog opens; on error no dialog is
        // shown.
        DataApi.watchGet { o, err ->
            if (o == null) { toast("불러오지 못했어요 ($err)"); return@watchGet }
            val list = items(o, "items")
            val pad = (16 * act.resources.displayMetrics.density).toInt()
            val box = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, 0, pad, 0) }
            for (w in list) box.addView(watchRow(box, w, true))
            MaterialAlertDialogBuilder(act)
                .setTitle("⭐ 관심 종목 관리")
                .setMessage(if (list.isEmpty()) "관심 종목이 없어요. [+ 관심추가]로 넣어 보세요" else "⭐ 누르면 빼기 · 🔔 가격 알람")
                .setView(ScrollView(act).apply { addView(box) })
                .setPositiveButton("닫기", null)
                .setOnDismissListener { Tutorial.event("watch_manage_closed") }
                .show()
        }
    }

    // ── 급등락 ──────────────────────────────────────────────
    private fun refreshMovers() {
        // Movers and alerts are fetched one after the other and drawn into one box after both
        // reply, so a failed movers call still lists the alerts.
        DataApi.movers { o, err ->
            DataApi.mvAlerts { a, _ ->
                val box = root.findViewById<LinearLayout>(R.id.moversBox)
                box.removeAllViews()
                // After the error line the loop runs over an empty list, so only the alert rows
                // follow.
                if (o == null) box.addView(TextView(act).apply { text = "급등락을 불러오지 못했어요 ($err)" })
                for (m in items(o, "items")) {
                    val v = inf.inflate(R.layout.item_news_row, box, false)
                    val sym = m.optString("sym")
                    v.findViewById<TextView>(R.id.tvTime).text = windows[m.optString("window")] ?: m.optString("window")
                    v.findViewById<TextView>(R.id.tvTitle).text = "$sym  ${m.optString("name")}".trim()
                    val chg = m.optDouble("chg")
                    v.findViewById<TextView>(R.id.tvSub).apply {
                        // A missing chg is NaN and shows "—" muted; zero is muted too; otherwise
                        // green or red by sign, e.g. 12.3 gives "+12.30%".
                        text = if (chg.isNaN()) "—" else String.format(Locale.US, "%+.2f%%", chg)
                        setTextColor(ContextCompat.getColor(act, if (chg.isNaN() || chg == 0.0) R.color.muted else if (chg > 0) R.color.up else R.color.down))
                    }
                    v.findViewById<View>(R.id.tvBell).visibility = View.GONE
                    v.setOnClickListener { openCoin(sym) }
                    box.addView(v)
                }
                val alerts = items(a, "alerts")
                // Each alert row gets refreshMovers to run after it is changed and opens the edit
                // dialog when tapped.
                for (x in alerts) DataView.alertRow(box, "movers", x, "급등락 " + mvCond(x), ::refreshMovers) { mvDialog(x) }
                tvMvHint.text = "🔔 급등락 알람 ${alerts.size}개 · 눌러서 추가"
            }
        }
    }

    /**
     * Example: window "1h", dir "up" and pct 10 give "1시간 급등 10.0% 이상".
     */
    private fun mvCond(a: JSONObject) = "${windows[a.optString("window")] ?: a.optString("window")} " +
        "${dirs[a.optString("dir")] ?: a.optString("dir")} ${String.format(Locale.US, "%.1f", a.optDouble("pct"))}% 이상"

    private fun mvDialog(existing: JSONObject?) {
        val v = inf.inflate(R.layout.dialog_mv_alert, null)
        val gWin = v.findViewById<MaterialButtonToggleGroup>(R.id.windowGroup)
        val gDir = v.findViewById<MaterialButtonToggleGroup>(R.id.dirGroup)
        val gRep = v.findViewById<MaterialButtonToggleGroup>(R.id.repeatGroup)
        val etPct = v.findViewById<TextInputEditText>(R.id.etPct)
        NumberInput.attach(etPct)
        // A new alert defaults to 1h, both directions, once and mode "phone".
        val winIds = DataView.group(gWin, windows.toList(), existing?.optString("window") ?: "1h")
        val dirIds = DataView.group(gDir, dirs.toList(), existing?.optString("dir") ?: "both")
        val repIds = DataView.group(gRep, listOf("once" to "한번만 알림", "every" to "매번 알림"), existing?.optString("repeat") ?: "once")
        val style = AlarmStyle.attach(act, v.findViewById<MaterialButtonToggleGroup>(R.id.modeGroup),
            v.findViewById<TextView>(R.id.tvModeName), existing?.optString("mode") ?: "phone")
        // An existing percentage is shown with one decimal.
        if (existing != null) etPct.setText(String.format(Locale.US, "%.1f", existing.optDouble("pct")))

        val dlg = MaterialAlertDialogBuilder(act)
            .setTitle(if (existing == null) "급등락 알람 추가" else "급등락 알람 수정")
            .setView(v).setNegativeButton("취소", null).setPositiveButton("저장", null).create()
        dlg.show()
        // 잘못된 입력이나 저장 실패면 창을 닫지 않는다
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val pct = etPct.numberValue()
            if (pct == null || pct <= 0) { toast("변동률 %를 입력하세요"); return@setOnClickListener }
            val body = JSONObject()
                .put("window", winIds[gWin.checkedButtonId] ?: "1h")
                .put("dir", dirIds[gDir.checkedButtonId] ?: "both")
                .put("pct", pct)
                .put("repeat", repIds[gRep.checkedButtonId] ?: "once")
                .put("mode", style.value())
                .put("enabled", true)
            // A null id saves a new alert; an existing alert's id saves over that alert, and the
            // list is reloaded after success.
            DataApi.alertSave("movers", existing?.optString("id"), body) { _, e ->
                if (e != null) toast("저장 실패: $e") else { dlg.dismiss(); refreshMovers() }
            }
        }
    }

    private fun toast(s: String) = Toast.makeText(act, s, Toast.LENGTH_SHORT).show()
}
