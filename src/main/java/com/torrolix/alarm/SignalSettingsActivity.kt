/*
 * Builds a settings screen that turns alarm signals on or off and picks each one's alarm style,
 * working per category and per group. onCreate inflates one card per category from Signals.CATS,
 * adds a row for each group with a switch and a collapsible style picker, and wires a per-card
 * "change all" panel. When the EXTRA_FREE flag is false, addLite adds an extra card for LiteKind
 * daily signals and a coin list that loadLiteCoins fetches from DataApi. Styles are stored as two
 * Prefs values, mode and display, and AlarmStyle packs them into one string. Each picker gates its
 * callback with a local ready flag so that attaching does not save anything.
 */
package com.torrolix.alarm

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.materialswitch.MaterialSwitch

/**
 * 시그널 설정 — 항목별 켬/끔 + 알람 방식을 카테고리/그룹별로.
 * 같은 페이지를 두 화면이 공유: 기본(전 그룹 + 올인원라이트), EXTRA_FREE(일기예보 시그널만).
 */
class SignalSettingsActivity : AppCompatActivity() {

    /**
     * EXTRA_FREE is the intent extra key that onCreate reads; intent() is the way to launch the
     * screen with that flag set.
     */
    companion object {
        const val EXTRA_FREE = "free_only"
        fun intent(ctx: Context, freeOnly: Boolean): Intent =
            Intent(ctx, SignalSettingsActivity::class.java).putExtra(EXTRA_FREE, freeOnly)
    }

    private fun colorOf(id: Int): Int = ContextCompat.getColor(this, id)

    /**
     * Packs the key's two stored Prefs values, mode and display, into one AlarmStyle string;
     * saveStyle is its inverse and splits a string back into the same two values.
     */
    private fun styleOf(key: String) = AlarmStyle.encode(Prefs.mode(this, key), Prefs.display(this, key))
    private fun saveStyle(key: String, v: String) {
        Prefs.setMode(this, key, AlarmStyle.mode(v)); Prefs.setDisplay(this, key, AlarmStyle.display(v))
    }
    /** 현재 적용 스타일 = 항목 자체 값 우선, 없으면 소속 카테고리 값. */
    private fun current(key: String, cat: Signals.Cat): String =
        styleOf(if (Prefs.hasStyle(this, key)) key else Signals.styleKey(cat.id))
    /**
     * The arrow follows the panel's current visibility, so callers must change the visibility
     * before calling this, or the arrow shows the old state.
     */
    private fun paintMode(tvMode: TextView, panel: LinearLayout, key: String, cat: Signals.Cat) {
        tvMode.text = AlarmStyle.label(current(key, cat)) + (if (panel.visibility == View.VISIBLE) "  ▲" else "  ▼")
    }
    /** 그룹 패널 피커 — attach 중에 오는 콜백은 ready 게이트로 무시. */
    private fun attachPicker(mg: MaterialButtonToggleGroup, tvPick: TextView, key: String, cat: Signals.Cat, tvMode: TextView, panel: LinearLayout) {
        var ready = false
        AlarmStyle.attach(this, mg, tvPick, current(key, cat)) { v ->
            if (ready) { saveStyle(key, v); paintMode(tvMode, panel, key, cat) }
        }
        ready = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signal_settings)
        // A missing extra means the full screen with every group plus the Lite card.
        val freeOnly = intent.getBooleanExtra(EXTRA_FREE, false)
        setTitle(if (freeOnly) "일기예보 설정" else "시그널 알람 설정")
        // setTitle comes first so that the custom header TextView shows the same title string.
        findViewById<TextView>(R.id.tvTitle).text = title
        // The safe call leaves things alone if this layout has no tvHeader view, because
        // findViewById then returns null.
        findViewById<TextView>(R.id.tvHeader)?.text =
            "스톰캐스트(일기예보 포함) · 올인원라이트를 한곳에서. 스위치로 켜고 끄고, 이름을 누르면 알람 방식을 바꿔요."
        val container = findViewById<LinearLayout>(R.id.signalCards)
        // Density converts dp to pixels; at density 2.75, 26dp becomes (26 * 2.75).toInt() = 71px.
        val dp = resources.displayMetrics.density
        for (cat in Signals.CATS) {
            // freeOnly면 무료 그룹만 — 보여줄 그룹이 없는 카테고리는 건너뜀.
            val groups = Signals.GROUPS.filter { it.cat == cat.id && (!freeOnly || it.free) }
            if (groups.isEmpty()) continue
            val card = layoutInflater.inflate(R.layout.item_signal_cat, container, false)
            card.findViewById<TextView>(R.id.tvCatName).text = cat.label
            card.findViewById<TextView>(R.id.tvCatNote).text = cat.note

            val rowsBox = card.findViewById<LinearLayout>(R.id.sigRows)
            // 재적용 람다 — 전체 바꾸기 후 각 행 표시와 펼친 피커에 반영.
            val repaint = ArrayList<() -> Unit>()
            groups.forEachIndexed { i, g ->
                val sigs = if (freeOnly) g.sigs.filter { it.free } else g.sigs
                // This group key holds the row's own style; when it has no stored style, current()
                // falls back to the category key.
                val key = Signals.sigKey(g)
                if (i > 0) { // 그룹 사이 얇은 구분선 — 그룹 경계 식별
                    rowsBox.addView(View(this).apply {
                        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            maxOf(1, dp.toInt()))
                        setBackgroundColor(colorOf(R.color.muted)); alpha = 0.18f
                    })
                }
                // 토글 행 — 왼쪽 탭=펼침 피커, 오른쪽 스위치=켜고 끔. 한 줄, 약간 납작(26dp).
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = (26 * dp).toInt()
                    setPadding(0, (1 * dp).toInt(), 0, (1 * dp).toInt())
                }
                val textBox = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    background = ContextCompat.getDrawable(this@SignalSettingsActivity, android.R.drawable.list_selector_background)
                    isClickable = true
                }
                val tvName = TextView(this).apply {
                    text = g.label + (if (!freeOnly && g.free) "  · 일기예보" else "")
                    textSize = 13f
                    setTextColor(colorOf(R.color.text))
                    maxLines = 1
                }
                val tvMode = TextView(this).apply {
                    textSize = 10f // 톤다운 — 보조 정보
                    setTextColor(colorOf(R.color.muted))
                    maxLines = 1
                    setPadding((8 * dp).toInt(), 0, 0, 0)
                }
                textBox.addView(tvName); textBox.addView(tvMode)
                val ms = MaterialSwitch(this).apply {
                    minHeight = 0; minimumHeight = 0
                    scaleX = 0.72f; scaleY = 0.72f // 행 높이에 맞춰 살짝 축소
                    // The switch shows on when any signal in the group is on. isChecked is set
                    // before the listener is attached, so this first assignment writes nothing to
                    // Prefs.
                    isChecked = sigs.any { Prefs.isSignalOn(this@SignalSettingsActivity, it.id) }
                    // One toggle writes the same state to every signal in sigs, so a partly-on
                    // group becomes all on or all off.
                    setOnCheckedChangeListener { _, on -> sigs.forEach { Prefs.setSignalOn(this@SignalSettingsActivity, it.id, on) } }
                }
                row.addView(textBox); row.addView(ms)
                rowsBox.addView(row)

                // 펼친 피커(기본 숨김) — 그룹 알람 방식 선택
                val panel = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    visibility = View.GONE
                    setPadding(0, 0, 0, (6 * dp).toInt())
                }
                val mg = MaterialButtonToggleGroup(this).apply {
                    // Exactly one style button is always selected.
                    isSingleSelection = true; isSelectionRequired = true
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                }
                val tvPick = TextView(this).apply {
                    textSize = 12f
                    setTextColor(colorOf(R.color.muted))
                    setPadding(0, (6 * dp).toInt(), 0, 0)
                }
                panel.addView(mg); panel.addView(tvPick); rowsBox.addView(panel)
                // The panel starts GONE, so the first paint shows the style label with a down
                // arrow.
                paintMode(tvMode, panel, key, cat)

                // 왼쪽 탭 → 피커 토글 + init
                textBox.setOnClickListener {
                    // The picker is attached on every expand, so it opens showing the current
                    // stored style, including any category-wide change made while it was closed.
                    if (panel.visibility == View.VISIBLE) panel.visibility = View.GONE
                    else { attachPicker(mg, tvPick, key, cat, tvMode, panel); panel.visibility = View.VISIBLE }
                    paintMode(tvMode, panel, key, cat)
                }
                // The label is always repainted; the picker is re-attached only when it is open,
                // so a visible picker moves to the broadcast style.
                repaint.add { paintMode(tvMode, panel, key, cat); if (panel.visibility == View.VISIBLE) attachPicker(mg, tvPick, key, cat, tvMode, panel) }
            }

            val btnAll = card.findViewById<Button>(R.id.btnCatAll)
            val catPanel = card.findViewById<LinearLayout>(R.id.catPanel)
            // The category-level key, which current() falls back to for groups that have no style
            // of their own.
            val catKey = Signals.styleKey(cat.id)
            btnAll.setOnClickListener {
                if (catPanel.visibility == View.VISIBLE) { catPanel.visibility = View.GONE; btnAll.text = "전체 바꾸기 ▼" }
                else {
                    // Same gate as attachPicker: selections reported while attach sets the initial
                    // value are ignored.
                    var ready = false
                    AlarmStyle.attach(this,
                        card.findViewById(R.id.catModeGroup), card.findViewById(R.id.tvCatMode), styleOf(catKey)) { v ->
                        if (ready) { // 카테고리 + 그 안 모든 그룹 키에 브로드캐스트
                            // Group keys are overwritten along with the category key. After this,
                            // every group has its own stored style equal to v, so later category
                            // changes still reach them only through this broadcast.
                            saveStyle(catKey, v); groups.forEach { saveStyle(Signals.sigKey(it), v) }
                            // Runs after the saves, so every row and open picker reads the values
                            // just written.
                            repaint.forEach { it() }
                        }
                    }
                    ready = true; catPanel.visibility = View.VISIBLE; btnAll.text = "전체 바꾸기 ▲"
                }
            }
            container.addView(card)
        }
        // The Lite card, and so liteCoins and the coin request, exist only on the full screen.
        if (!freeOnly) addLite(container, dp) // 일기예보 화면엔 없음
    }

    /** 올인원라이트 — 종류별 1일 시그널 켬/끔 + 알람 방식, 관심 코인 목록 토글. */
    private fun addLite(container: LinearLayout, dp: Float) {
        val card = layoutInflater.inflate(R.layout.item_signal_cat, container, false)
        card.findViewById<TextView>(R.id.tvCatName).text = "올인원라이트"
        card.findViewById<TextView>(R.id.tvCatNote).text =
            "관심 코인(내 종목 + 소식 탭 ☆) 1일 시그널 · 코인마다 업비트 → 빗썸 → 해외 순서로 있는 차트 하나로 계산"
        // Each Lite kind keeps its own style, so the card has no category-wide change.
        card.findViewById<View>(R.id.btnCatAll).visibility = View.GONE // 전체 바꾸기 불필요
        val rowsBox = card.findViewById<LinearLayout>(R.id.sigRows)
        LiteKind.entries.forEachIndexed { i, k ->
            if (i > 0) rowsBox.addView(View(this).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxOf(1, dp.toInt()))
                setBackgroundColor(colorOf(R.color.muted)); alpha = 0.18f
            })
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = (26 * dp).toInt()
                setPadding(0, (1 * dp).toInt(), 0, (1 * dp).toInt())
            }
            val textBox = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                background = ContextCompat.getDrawable(this@SignalSettingsActivity, android.R.drawable.list_selector_background)
                isClickable = true
            }
            val tvName = TextView(this).apply {
                text = "1일 · ${k.label}"; textSize = 13f; setTextColor(colorOf(R.color.text)); maxLines = 1
            }
            val tvMode = TextView(this).apply {
                textSize = 10f; setTextColor(colorOf(R.color.muted)); maxLines = 1
                setPadding((8 * dp).toInt(), 0, 0, 0)
            }
            textBox.addView(tvName); textBox.addView(tvMode)
            val sw = MaterialSwitch(this).apply {
                minHeight = 0; minimumHeight = 0; scaleX = 0.72f; scaleY = 0.72f
                // As with the group switches, the initial state is set before the listener so
                // building the row does not call Lite.setOn.
                isChecked = Lite.isOn(this@SignalSettingsActivity, k)
                setOnCheckedChangeListener { _, on -> Lite.setOn(this@SignalSettingsActivity, k, on) }
            }
            row.addView(textBox); row.addView(sw); rowsBox.addView(row)
            // 펼친 피커(기본 숨김) — 알람 방식 선택.
            val panel = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; visibility = View.GONE
                setPadding(0, 0, 0, (6 * dp).toInt())
            }
            val mg = MaterialButtonToggleGroup(this).apply {
                isSingleSelection = true; isSelectionRequired = true
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            val tvPick = TextView(this).apply {
                textSize = 11f; setTextColor(colorOf(R.color.muted)); setPadding(0, (4 * dp).toInt(), 0, 0)
            }
            panel.addView(mg); panel.addView(tvPick); rowsBox.addView(panel)
            paintLite(tvMode, k, panel)
            textBox.setOnClickListener {
                if (panel.visibility == View.VISIBLE) panel.visibility = View.GONE
                else {
                    // ready drops the callback fired while attach sets Lite.style as
                    // the initial selection.
                    var ready = false
                    AlarmStyle.attach(this, mg, tvPick, Lite.style(this, k)) { v ->
                        if (ready) { Lite.setStyle(this, k, v); paintLite(tvMode, k, panel) }
                    }
                    ready = true; panel.visibility = View.VISIBLE
                }
                // Runs after either branch so the arrow matches the new panel visibility.
                paintLite(tvMode, k, panel)
            }
        }
        // 관심 코인 안내 + 목록.
        rowsBox.addView(TextView(this).apply {
            text = "📡 켜진 코인에만 알림 (최대 20개) · 눌러서 켜기/끄기"
            textSize = 10f; setTextColor(colorOf(R.color.muted))
            setPadding(0, (8 * dp).toInt(), 0, (2 * dp).toInt())
        })
        // Kept in a field so loadLiteCoins can rebuild the list later, after each coin toggle.
        liteCoins = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        rowsBox.addView(liteCoins)
        container.addView(card)
        loadLiteCoins()
    }

    private fun paintLite(tvMode: TextView, k: LiteKind, panel: LinearLayout) {
        tvMode.text = AlarmStyle.label(Lite.style(this, k)) + (if (panel.visibility == View.VISIBLE) "  ▲" else "  ▼")
    }

    /**
     * Stays null on the free screen, where loadLiteCoins then returns at once.
     */
    private var liteCoins: LinearLayout? = null

    /**
     * Builds one plain text row of the coin list with 3dp vertical padding, using the display
     * density.
     */
    private fun coinRow(text: String, color: Int) = TextView(this).apply {
        this.text = text; setTextColor(color); textSize = 12f
        val d = resources.displayMetrics.density
        setPadding(0, (3 * d).toInt(), 0, (3 * d).toInt())
    }

    /** 관심 코인 목록 새로고침 — 켜짐 📡 / 꺼짐 ⚪(회색). 탭 = 켜기/끄기 토글, 결과 메시지는 토스트로. */
    private fun loadLiteCoins() {
        val box = liteCoins ?: return
        val muted = colorOf(R.color.muted); val txt = colorOf(R.color.text)
        box.removeAllViews()
        // The placeholder is shown until the DataApi callback clears the box.
        box.addView(coinRow("불러오는 중…", muted))
        DataApi.liteInfo { j, err ->
            if (isFinishing) return@liteInfo
            box.removeAllViews()
            // A null JSON result shows the error text err in one muted row, and no coin rows are
            // added.
            if (j == null) { box.addView(coinRow("불러오지 못했어요 ($err)", muted)); return@liteInfo }
            val arr = j.optJSONArray("coins")
            if (arr == null || arr.length() == 0) {
                box.addView(coinRow("관심 코인이 없어요 · 내 종목에 코인을 넣거나 소식 탭에서 ☆로 추가하세요", muted))
                return@liteInfo
            }
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // A coin entry with no "on" field counts as enabled.
                val on = o.optBoolean("on", true)
                val coin = o.optString("coin")
                val ex = o.optString("ex_label")
                val mark = if (on) "📡 " else "⚪ "
                // A blank ex_label means no exchange chart was found, and the row says so in place
                // of an exchange name.
                val sub = ex.ifBlank { "지원 안 함" }
                val tail = if (!on) " · 꺼짐" else ""
                // Normal text colour needs both on and a non-blank exchange; an enabled coin with
                // a blank ex_label still shows muted.
                box.addView(coinRow("$mark$coin · $sub$tail", if (on && ex.isNotBlank()) txt else muted).also { v ->
                    v.setOnClickListener {
                        // The requested state is the opposite of the state shown; the callback
                        // shows the result message and reloads the whole list rather than updating
                        // this row in place.
                        LiteSel.toggle(coin, !on) { msg ->
                            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                            loadLiteCoins()
                        }
                    }
                })
            }
        }
    }
}
