/*
 * Shows a table of coin prices, premiums and premium alerts for a chosen KRW venue and USD venue,
 * and refreshes it every five seconds while started. start posts tick on the main looper, and tick
 * calls refresh and then schedules itself again until stop removes it. refresh asks DataApi.kimchi
 * for the current venue pair, caches coins and lastRows, then redraws the price rows and the alert
 * list. The venue keys krwEx and usdEx are saved in ChatPrefs and changed through toggle groups,
 * and each change refreshes at once. The alert dialog reuses lastRows when its pair matches the
 * screen's pair. The companion helpers are internal so other screens can reuse them.
 */
package com.torrolix.alarm

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject
import java.util.Locale

/**
 * 김프 시세판·알람 UI.
 * 시작된 동안 5초마다 새로고침한다.
 */
class KimchiView(private val act: Activity, private val root: View) {

    /**
     * The handler uses the main looper, so tick and every view update it triggers run on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Makes start idempotent; without it a second start would post a second tick chain and double
     * the refresh rate.
     */
    private var running = false
    private val inf = LayoutInflater.from(act)

    /**
     * Keys stored under "kimchi_krw" and "kimchi_usd"; the elvis keeps a non-null default if the
     * stored value is null.
     */
    private var krwEx = ChatPrefs.sp(act).getString("kimchi_krw", "upbit") ?: "upbit"
    private var usdEx = ChatPrefs.sp(act).getString("kimchi_usd", "bybit") ?: "bybit"
    /**
     * Map order sets button order in buildGroup. Keys are what DataApi receives and prefs store,
     * and values are button labels.
     */
    private var krwNames: LinkedHashMap<String, String> = linkedMapOf("upbit" to "업비트", "bithumb" to "빗썸")
    private var usdNames: LinkedHashMap<String, String> =
        linkedMapOf("binance" to "바이낸스", "bybit" to "바이비트", "okx" to "OKX", "bitget" to "비트겟")
    /**
     * Empty until the first successful refresh. If the alert dialog opens before then, its coin
     * group has no buttons and selCoin falls back to "BTC" unless a coin is preset.
     */
    private var coins: List<String> = emptyList()
    /**
     * Cached so updateNow can show a premium without another request when the dialog's pair
     * matches the screen's pair.
     */
    private var lastRows: List<JSONObject> = emptyList()

    private val krwGroup = root.findViewById<MaterialButtonToggleGroup>(R.id.krwGroup)
    private val usdGroup = root.findViewById<MaterialButtonToggleGroup>(R.id.usdGroup)
    private val rows = root.findViewById<LinearLayout>(R.id.kimchiRows)
    private val status = root.findViewById<TextView>(R.id.tvKimchiStatus)
    /**
     * Falls back to a second id when the inflated layout lacks the first.
     */
    private val tvUsdt = root.findViewById<TextView>(R.id.tvKimchiUsdt)
        ?: root.findViewById<TextView>(R.id.tvUsdtKrw)
    private val alertRows = root.findViewById<LinearLayout>(R.id.kimchiAlertRows)
    private val noAlert = root.findViewById<TextView>(R.id.tvNoKimchiAlert)

    /**
     * The next run is scheduled right after refresh() returns, whether or not its callback has
     * arrived yet.
     */
    private val tick = object : Runnable {
        override fun run() { refresh(); handler.postDelayed(this, 5000) }
    }

    init {
        // Each pick updates the field, persists it and refreshes immediately instead of waiting
        // for the next tick.
        buildGroup(krwGroup, krwNames, krwEx) { krwEx = it; ChatPrefs.sp(act).edit().putString("kimchi_krw", it).apply(); refresh() }
        buildGroup(usdGroup, usdNames, usdEx) { usdEx = it; ChatPrefs.sp(act).edit().putString("kimchi_usd", it).apply(); refresh() }
        root.findViewById<Button>(R.id.btnAddCoin).setOnClickListener { addCoinDialog() }
        root.findViewById<Button>(R.id.btnAddKimchiAlert).setOnClickListener { alertDialog(null, null) }

        // 추가 영역 펼침/접기. 상태는 기억된다.
        val more = root.findViewById<View>(R.id.kimchiMore)
        val btn = root.findViewById<Button>(R.id.btnKimchiToggle)
        if (more != null && btn != null) {
            // A local function shared by the initial restore and the click handler, so both set
            // visibility and label the same way.
            fun apply(open: Boolean) {
                more.visibility = if (open) View.VISIBLE else View.GONE
                btn.text = if (open) "접기 ▲" else "펼치기 ▼"
            }
            apply(ChatPrefs.sp(act).getBoolean("kimchi_open", false))
            btn.setOnClickListener {
                // The current visibility is the source of truth, and the new state is its inverse.
                val open = more.visibility != View.VISIBLE
                ChatPrefs.sp(act).edit().putBoolean("kimchi_open", open).apply()
                apply(open)
            }
        }
    }

    /**
     * Uses post rather than postDelayed, so the first refresh happens immediately.
     */
    fun start() { if (!running) { running = true; handler.post(tick) } }
    /**
     * Only the pending tick is removed; a response already in flight can still update the views.
     */
    fun stop() { running = false; handler.removeCallbacks(tick) }

    // ---- 시세 + 알람 목록 ----

    private fun refresh() {
        // On failure the previous rows and alerts stay on screen, and only the status text shows
        // the error.
        DataApi.kimchi(krwEx, usdEx) { o, err ->
            if (o == null) {
                status.visibility = View.VISIBLE
                status.text = "서버 연결 실패 — $err"
                return@kimchi
            }
            // Updated only when the field is present. For example, 1385.4 becomes "테더 ₩1,385".
            o.doubleOrNull("usdt_krw")?.let { tvUsdt.text = "테더 ₩${"%,.0f".format(Locale.US, it)}" }
            root.findViewById<TextView>(R.id.tvKimchiExLine)?.let {
                it.text = "${krwNames[krwEx] ?: krwEx} ↔ ${usdNames[usdEx] ?: usdEx} 기준 · 펼치면 거래소 변경"
            }
            // getJSONArray throws JSONException when a key is absent, unlike the opt* reads used
            // for alerts.
            coins = o.getJSONArray("coins").let { a -> (0 until a.length()).map { a.getString(it) } }
            lastRows = o.getJSONArray("rows").objects()
            renderRows()
            renderAlerts(o.getJSONArray("alerts").objects())
        }
    }

    private fun renderRows() {
        // Clears the table first, so each refresh replaces the rows instead of appending to them.
        rows.removeAllViews()
        // The status view doubles as the empty-table notice and is hidden whenever rows exist.
        status.visibility = if (lastRows.isEmpty()) View.VISIBLE else View.GONE
        for (r in lastRows) {
            val v = inf.inflate(R.layout.item_kimchi_row, rows, false)
            val coin = r.getString("coin")
            bindRow(act, v, r)
            // 행을 누르면 이 코인으로 알람 추가.
            v.setOnClickListener { alertDialog(null, coin) }
            // 길게 누르면 알람 추가·목록에서 삭제 메뉴.
            v.setOnLongClickListener {
                com.google.android.material.dialog.MaterialAlertDialogBuilder(act)
                    .setTitle(coin)
                    .setItems(arrayOf("김프 알람 추가", "목록에서 삭제")) { _, w ->
                        if (w == 0) alertDialog(null, coin)
                        else DataApi.removeCoin(coin) { _, e ->
                            if (e != null) toast("실패: $e") else refresh()
                        }
                    }.show()
                // Returning true consumes the long press, so the plain click listener does not
                // also fire.
                true
            }
            rows.addView(v)
        }
    }

    private fun addCoinDialog() {
        val et = EditText(act).apply { hint = "코인 (예: DOGE)"; maxLines = 1 }
        com.google.android.material.dialog.MaterialAlertDialogBuilder(act)
            .setTitle("코인 추가")
            .setMessage("업비트와 바이낸스 양쪽에 상장된 코인만 돼요")
            .setView(et)
            .setNegativeButton("취소", null)
            .setPositiveButton("추가") { _, _ ->
                val sym = et.text.toString().trim().uppercase(Locale.ROOT)
                // The symbol is trimmed and uppercased first, so " doge " is sent as "DOGE". A
                // non-null error is shown as-is; otherwise the table reloads.
                DataApi.addCoin(sym) { _, e -> if (e != null) toast(e) else refresh() }
            }
            .show()
    }

    // ---- 알람 ----

    private fun renderAlerts(list: List<JSONObject>) {
        alertRows.removeAllViews()
        // The placeholder is shown only for an empty alert list.
        noAlert.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        for (a in list) {
            val id = a.getString("id")
            val row = inf.inflate(R.layout.item_price_alert_row, alertRows, false)
            val sw = row.findViewById<MaterialSwitch>(R.id.swEnabled)
            // An alert without an "enabled" field is shown as on.
            sw.isChecked = a.optBoolean("enabled", true)
            // Set around the programmatic rollback so the listener ignores the change it causes
            // and sends no second save.
            var reverting = false
            sw.setOnCheckedChangeListener { _, on ->
                if (reverting) return@setOnCheckedChangeListener
                // Sends only the enabled flag along with the alert's id.
                val body = JSONObject().put("enabled", on)
                DataApi.kimchiAlertSave(id, body) { _, e ->
                    if (e != null) { toast("실패: $e"); reverting = true; sw.isChecked = !on; reverting = false } else refresh()
                }
            }
            // Any condition other than "above" is shown as the below label.
            val cond = if (a.optString("condition") == "above") "이상" else "이하"
            // The premium is signed with one decimal, so 2.345 shows as "+2.3%".
            row.findViewById<TextView>(R.id.tvCond).text =
                "${a.optString("coin")} 김프 ${"%+.1f%%".format(Locale.US, a.optDouble("premium"))} $cond"
            // Blank parts are dropped before joining, so an empty memo leaves no trailing " · "
            // separator.
            row.findViewById<TextView>(R.id.tvSub).text = listOf(
                "${krwNames[a.optString("krw_ex")]}/${usdNames[a.optString("usd_ex")]}",
                if (a.optString("repeat") == "once") "한번만" else "매번",
                AlarmStyle.label(a.optString("mode")),
                a.optString("memo")
            ).filter { it.isNotBlank() }.joinToString(" · ")

            row.findViewById<View>(R.id.body).setOnClickListener { alertDialog(a, null) }
            row.findViewById<Button>(R.id.btnDelete).setOnClickListener {
                DataApi.kimchiAlertDelete(id) { _, e -> if (e != null) toast("실패: $e") else refresh() }
            }
            alertRows.addView(row)
        }
    }

    /**
     * A non-null existing means edit mode, and its values win over presetCoin. Selections are
     * local to the dialog and never change the screen's krwEx or usdEx.
     */
    private fun alertDialog(existing: JSONObject?, presetCoin: String?) {
        val v = inf.inflate(R.layout.dialog_kimchi_alert, null)
        val gKrw: MaterialButtonToggleGroup = v.findViewById(R.id.krwGroup)
        val gUsd: MaterialButtonToggleGroup = v.findViewById(R.id.usdGroup)
        val gCoin: MaterialButtonToggleGroup = v.findViewById(R.id.coinGroup)
        val tvNow = v.findViewById<TextView>(R.id.tvNow)
        val etPct = v.findViewById<TextInputEditText>(R.id.etPct)
        NumberInput.attach(etPct)
        val gCond: MaterialButtonToggleGroup = v.findViewById(R.id.condGroup)
        val gRep: MaterialButtonToggleGroup = v.findViewById(R.id.repeatGroup)
        val gMode: MaterialButtonToggleGroup = v.findViewById(R.id.modeGroup)
        val tvModeName = v.findViewById<TextView>(R.id.tvModeName)

        // optString returns a string, never null, so these fallbacks apply only when existing is
        // null.
        var selKrw = existing?.optString("krw_ex") ?: krwEx
        var selUsd = existing?.optString("usd_ex") ?: usdEx
        // Priority: the existing alert, then the tapped coin, then the first cached coin, then
        // "BTC".
        var selCoin = existing?.optString("coin") ?: presetCoin ?: coins.firstOrNull() ?: "BTC"

        // 선택 조합의 현재 김프를 표시한다. 화면의 거래소 조합과 같으면 마지막 시세를 쓰고, 아니면 서버에서 가져온다.
        fun updateNow() {
            val same = selKrw == krwEx && selUsd == usdEx
            if (same) {
                val p = lastRows.firstOrNull { it.optString("coin") == selCoin }?.doubleOrNull("premium")
                tvNow.text = "현재 김프 : ${p?.let { "%+.2f%%".format(Locale.US, it) } ?: "—"}"
                return
            }
            // Errors are ignored; a failed request or a missing coin row shows "—".
            DataApi.kimchi(selKrw, selUsd) { o, _ ->
                val p = o?.getJSONArray("rows")?.objects()
                    ?.firstOrNull { it.optString("coin") == selCoin }?.doubleOrNull("premium")
                tvNow.text = "현재 김프 : ${p?.let { "%+.2f%%".format(Locale.US, it) } ?: "—"}"
            }
        }

        buildGroup(gKrw, krwNames, selKrw) { selKrw = it; updateNow() }
        buildGroup(gUsd, usdNames, selUsd) { selUsd = it; updateNow() }
        // Coin keys double as labels.
        buildGroup(gCoin, coins.associateWith { it }, selCoin) { selCoin = it; updateNow() }
        updateNow()

        if (existing != null) {
            // A stored 2.0 appears as "2.0".
            etPct.setText("%.1f".format(Locale.US, existing.optDouble("premium")))
        }

        // 조건(이상/이하) · 반복(한번만/매번) · 전달방식 버튼 그룹.
        val condIds = buildSmallGroup(gCond, listOf("above" to "이상 도달 시", "below" to "이하 도달 시"), existing?.optString("condition") ?: "above")
        // condIds and repIds map the generated button ids back to keys, which the save handler
        // reads. New alerts default to "above" and "once".
        val repIds = buildSmallGroup(gRep, listOf("once" to "한번만 알림", "every" to "매번 알림"), existing?.optString("repeat") ?: "once")
        val style = AlarmStyle.attach(act, gMode, tvModeName, existing?.optString("mode") ?: "phone")

        val dlg = com.google.android.material.dialog.MaterialAlertDialogBuilder(act)
            .setTitle(if (existing == null) "김프 알람 추가" else "김프 알람 수정")
            .setView(v)
            .setNegativeButton("취소", null)
            .setPositiveButton("저장", null)
            .create()
        dlg.show()
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val pct = etPct.numberValue()
            // Saving stops when numberValue yields null.
            if (pct == null) { toast("김프 %를 입력하세요"); return@setOnClickListener }
            // If no button is checked, checkedButtonId is View.NO_ID, which is absent from the
            // map, so the defaults apply. enabled is always true, so saving an edited, disabled
            // alert turns it back on.
            val body = JSONObject()
                .put("krw_ex", selKrw).put("usd_ex", selUsd).put("coin", selCoin)
                .put("premium", pct).put("condition", condIds[gCond.checkedButtonId] ?: "above")
                .put("repeat", repIds[gRep.checkedButtonId] ?: "once")
                .put("mode", style.value()).put("enabled", true)
            // Passes a null id for a new alert and the stored id when editing. The dialog is
            // dismissed only on success.
            DataApi.kimchiAlertSave(existing?.optString("id"), body) { _, e ->
                if (e != null) toast("저장 실패: $e") else { dlg.dismiss(); refresh() }
            }
        }
    }

    /**
     * Unlike buildGroup, it neither clears the group nor adds a listener, and callers read the
     * selection later through the returned map. emoji only skips the 13f text size.
     */
    private fun buildSmallGroup(
        g: MaterialButtonToggleGroup, labels: List<Pair<String, String>>,
        sel: String, emoji: Boolean = false
    ): Map<Int, String> {
        val ids = LinkedHashMap<Int, String>()
        for ((id, label) in labels) {
            val b = inf.inflate(R.layout.item_mode_button, g, false) as MaterialButton
            // Generated ids keep the map keys unique within the group.
            b.id = View.generateViewId()
            b.text = label
            if (!emoji) b.textSize = 13f
            ids[b.id] = id
            g.addView(b)
        }
        // If sel matches no key, no button starts checked.
        ids.entries.firstOrNull { it.value == sel }?.let { g.check(it.key) }
        return ids
    }

    private fun toast(s: String) = android.widget.Toast.makeText(act, s, android.widget.Toast.LENGTH_SHORT).show()

    companion object {
        /** 거래소 토글 그룹: names의 버튼을 채우고 selected를 고른다. 주식 탭 김프 요약도 쓴다. */
        internal fun buildGroup(
            g: MaterialButtonToggleGroup, names: Map<String, String>,
            selected: String, onPick: (String) -> Unit
        ) {
            // Clearing first keeps a rebuilt group from duplicating its buttons.
            g.removeAllViews()
            val ids = LinkedHashMap<Int, String>()
            for ((id, name) in names) {
                // Inflates from the group's own context because the companion holds no activity.
                val b = LayoutInflater.from(g.context).inflate(R.layout.item_mode_button, g, false) as MaterialButton
                b.id = View.generateViewId()
                b.text = name
                b.textSize = 12f
                ids[b.id] = id
                g.addView(b)
            }
            // The initial check runs before the listener is added, so setting up the group does
            // not call onPick.
            ids.entries.firstOrNull { it.value == selected }?.let { g.check(it.key) }
            // Only checked events reach onPick; unchecks are ignored.
            g.addOnButtonCheckedListener { _, checkedId, isChecked ->
                if (isChecked) ids[checkedId]?.let(onPick)
            }
        }

        /** 김프 행(item_kimchi_row) 하나를 채운다: 코인 · 원화가 · 달러가 · 김프. 주식 탭 김프 요약도 쓴다. */
        internal fun bindRow(act: Context, v: View, r: JSONObject) {
            // getString throws if "coin" is missing, while the other fields fall back to "—".
            v.findViewById<TextView>(R.id.tvCoin).text = r.getString("coin")
            v.findViewById<TextView>(R.id.tvKrw).text = r.doubleOrNull("krw")?.let { "₩${fmtKrw(it)}" } ?: "—"
            v.findViewById<TextView>(R.id.tvUsd).text = r.doubleOrNull("usd")?.let { "\$${fmtUsd(it)}" } ?: "—"
            val tvP = v.findViewById<TextView>(R.id.tvPrem)
            // A null premium uses the muted color. Zero or above uses R.color.down, and below zero
            // uses R.color.up.
            val p = r.doubleOrNull("premium")
            tvP.text = p?.let { "%+.2f%%".format(Locale.US, it) } ?: "—"
            tvP.setTextColor(
                ContextCompat.getColor(
                    act,
                    when { p == null -> R.color.muted; p >= 0 -> R.color.down; else -> R.color.up }
                )
            )
        }

        // Values of 100 or more drop the decimals, so 95000000 becomes "95,000,000" and 45.678
        // becomes "45.68".
        private fun fmtKrw(v: Double) = if (v >= 100) "%,.0f".format(Locale.US, v) else "%,.2f".format(Locale.US, v)
        // 67234.4 becomes "67,234", 3.14159 becomes "3.14", and 0.123456 becomes "0.1235".
        private fun fmtUsd(v: Double) = when {
            v >= 1000 -> "%,.0f".format(Locale.US, v)
            v >= 1 -> "%.2f".format(Locale.US, v)
            else -> "%.4f".format(Locale.US, v)
        }
    }
}
