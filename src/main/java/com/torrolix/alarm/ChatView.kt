/*
 * Runs a chat screen. History is loaded over HTTP, then a WebSocket pushes new messages, deletions
 * and notice changes. Two self-rescheduling runnables on the main handler poll a breaking-news
 * strip every 60 seconds and a market mini-bar every 20 seconds. start() begins polling, loads
 * history and connects; stop() cancels both polls and clears wantConnected so nothing reconnects.
 * Network results are posted to the main looper before touching items, the adapter or ws, and
 * senders blocked by mine_key are filtered on load, on push and when a block is added.
 */
package com.torrolix.alarm

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocketListener

import org.json.JSONObject

/** 채팅 탭 — WebSocket 실시간 채팅, 속보 스트립과 지표 미니바. */
class ChatView(private val activity: Activity, private val root: View) {
    /**
     * Main-looper handler that every HTTP and socket callback posts through, so UI state is only
     * changed on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Null means no live socket; connectWs treats a non-null value as "already connected" and
     * returns.
     */
    private var ws: okhttp3.WebSocket? = null
    /**
     * Set by start() and cleared by stop(); reconnect attempts after a failure or close are
     * scheduled only while this is true.
     */
    private var wantConnected = false
    /**
     * One client serves both REST calls in api() and the socket; the 25-second ping keeps an idle
     * WebSocket open, and the 8-second timeouts bound every request.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS).build()
    private val json = "application/json; charset=utf-8".toMediaType()
    private val list: RecyclerView = root.findViewById(R.id.chatList)
    private val et: EditText = root.findViewById(R.id.etChat)
    private val tvNotice: TextView = root.findViewById(R.id.tvNotice)
    private val tvStatus: TextView = root.findViewById(R.id.tvChatStatus)
    private val tvOnline: TextView = root.findViewById(R.id.tvOnline)
    /**
     * Backing list for the adapter, oldest first; inserts check id first so the same message never
     * appears twice.
     */
    private val items = mutableListOf<Msg>()
    private val adapter = Adapter()
    /**
     * Filled from the history response; enables the two extra options in the long-press menu.
     */
    private var isAdmin = false
    var onOpenBreaking: (() -> Unit)? = null

    // ── 속보 스트립 (60초 폴링) ──
    private val brkRows: LinearLayout = root.findViewById(R.id.chatBrkRows)
    /**
     * One set handed to every BreakingRow.make call, so it outlives each redraw of the strip.
     */
    private val brkOpen = mutableSetOf<String>()
    /**
     * Refreshes, then re-posts itself; start() removes any pending copy first so only one
     * 60-second chain runs.
     */
    private val brkTick = object : Runnable {
        override fun run() { refreshBrk(); main.postDelayed(this, 60_000) }
    }
    // ── 지표 미니바 (20초 폴링) ──
    private val miniBox: LinearLayout = root.findViewById(R.id.chatMini)
    private val miniTick = object : Runnable {
        override fun run() { refreshMini(); main.postDelayed(this, 20_000) }
    }
    /**
     * Sent with posts and reports; its last six characters form myKey.
     */
    private val deviceId = ChatPrefs.deviceId(activity)

    private fun refreshMini() {
        // A null response or one with no "items" array returns early and leaves the previous cells
        // on screen.
        DataApi.marketMini { j, _ ->
            val arr = j?.optJSONArray("items") ?: return@marketMini
            miniBox.removeAllViews()
            fun c(id: Int) = androidx.core.content.ContextCompat.getColor(activity, id)
            for (i in 0 until arr.length()) {
                val m = arr.getJSONObject(i)
                val p = m.optDouble("price")
                val ch = m.optDouble("chg")
                // A missing price gives NaN and shows a dash; 1234.5 with unit "$" shows "$1,235",
                // otherwise "1,234.50".
                val price = when {
                    p.isNaN() -> "—"
                    m.optString("unit") == "$" -> "\$%,.0f".format(java.util.Locale.US, p)
                    else -> "%,.2f".format(java.util.Locale.US, p)
                }
                // chg 1.234 gives "▲1.23%", -0.5 gives "▼0.50%", and 0 gives "0.00%" with no
                // arrow.
                val chTxt = if (ch.isNaN()) "" else "%s%.2f%%".format(java.util.Locale.US, when { ch > 0 -> "▲"; ch < 0 -> "▼"; else -> "" }, kotlin.math.abs(ch))
                val col = c(if (ch.isNaN() || ch == 0.0) R.color.muted else if (ch > 0) R.color.up else R.color.down)
                // Each cell has three lines: a smaller muted name, plus " · 마감" when "open" is
                // false; the bold price; and the coloured change.
                val s = android.text.SpannableStringBuilder()
                    .append(m.optString("name") + if (!m.optBoolean("open")) " · 마감" else "")
                s.setSpan(android.text.style.ForegroundColorSpan(c(R.color.muted)), 0, s.length, 0)
                s.setSpan(android.text.style.RelativeSizeSpan(0.85f), 0, s.length, 0)
                s.append("\n")
                // Start offsets a and b let the bold and colour spans cover only the price and
                // change lines.
                val a = s.length; s.append(price)
                s.setSpan(android.text.style.StyleSpan(android.graphics.Typeface.BOLD), a, s.length, 0)
                s.append("\n")
                val b = s.length; s.append(chTxt)
                s.setSpan(android.text.style.ForegroundColorSpan(col), b, s.length, 0)
                miniBox.addView(TextView(activity).apply {
                    text = s; gravity = Gravity.CENTER; textSize = 13f
                    setTextColor(c(R.color.text))
                    // Zero width with weight 1 gives every cell an equal share of the bar.
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                })
            }
        }
    }

    private fun refreshBrk() {
        DataApi.newsBreaking { j, _ ->
            if (j == null) return@newsBreaking
            val arr = j.optJSONArray("latest") ?: return@newsBreaking
            // 가장 최신(ts 최대) 항목 하나만 표시
            var top: JSONObject? = null
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                if (top == null || o.optLong("ts") > top.optLong("ts")) top = o
            }
            val latest = top ?: return@newsBreaking
            brkRows.removeAllViews()
            brkRows.addView(BreakingRow.make(activity, brkRows, latest, brkOpen))
        }
    }

    fun start() {
        // Removing before posting stops a second start() call from doubling the polling chains.
        main.removeCallbacks(brkTick); main.post(brkTick)
        main.removeCallbacks(miniTick); main.post(miniTick)
        wantConnected = true
        load()
        // Does nothing if a socket already exists.
        connectWs()
    }

    fun stop() {
        main.removeCallbacks(brkTick)
        main.removeCallbacks(miniTick)
        wantConnected = false
        // Code 1000 is a normal closure; the later onClosed or onFailure sees wantConnected false
        // and does not reconnect.
        ws?.close(1000, null)
        ws = null
    }

    // 뒤로가기: 이 화면엔 답글 체인이 없고, 펼친 속보(뷰어)는 접어 최신 한 건으로 되돌린다.
    fun canEscChain() = false
    fun escChain() {}
    fun viewerOpen() = brkOpen.isNotEmpty()
    fun escBackToLast() { brkOpen.clear(); refreshBrk() }

    init {
        // stackFromEnd anchors the list at the bottom so the newest messages show first.
        val lm = LinearLayoutManager(activity); lm.stackFromEnd = true
        list.layoutManager = lm
        list.adapter = adapter
        root.findViewById<Button>(R.id.btnSend).setOnClickListener { send() }
        // Returns true only for the keyboard's send action, consuming it; other actions fall
        // through.
        et.setOnEditorActionListener { _, id, _ -> if (id == EditorInfo.IME_ACTION_SEND) { send(); true } else false }
        root.findViewById<Button>(R.id.btnChatSettings).setOnClickListener { showSettings() }
        root.findViewById<View>(R.id.tvChatBrkAll).setOnClickListener { onOpenBreaking?.invoke() }
    }

    /**
     * A message counts as the user's own when its mine_key equals this value.
     */
    private val myKey get() = deviceId.takeLast(6)
    private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.KOREA)

    /**
     * Replaces the whole list with up to 200 messages and takes the admin flag and notice from the
     * same response.
     */
    private fun load() {
        tvStatus.visibility = View.VISIBLE; tvStatus.text = "불러오는 중…"
        api("GET", "/chat/messages?limit=200") { body, err ->
            if (body == null) { tvStatus.text = "서버 연결 실패 — $err"; return@api }
            val j = JSONObject(body)
            isAdmin = j.optBoolean("admin", false)
            tvNotice.text = j.optString("notice")
            items.clear()
            val arr = j.getJSONArray("messages")
            val blocked = ChatPrefs.blocked(activity)
            // Blocked keys are read once and each parsed message is added only if its mine_key is
            // not among them.
            for (i in 0 until arr.length()) arr.getJSONObject(i).let { parse(it) }
                .takeIf { it.mineKey !in blocked }?.let { items.add(it) }
            adapter.notifyDataSetChanged()
            list.scrollToPosition(items.size - 1)
            tvStatus.visibility = View.GONE
            // Shows the admin label only when the server reported admin rights.
            tvOnline.text = if (isAdmin) "운영자" else ""
        }
    }

    private fun connectWs() {
        if (!wantConnected || ws != null) return
        // Swaps the scheme, so https becomes wss and http becomes ws.
        val base = ServerConfig.CHAT.replace("http://", "ws://").replace("https://", "wss://")
        val req = Request.Builder().url("$base/chat/ws?secret=${ServerConfig.SECRET}").build()
        ws = http.newWebSocket(req, object : WebSocketListener() {
            override fun onMessage(w: okhttp3.WebSocket, text: String) {
                // Frames that are not JSON are dropped; parsing runs on the socket thread and only
                // UI work is posted to main.
                val ev = try { JSONObject(text) } catch (_: Throwable) { return }
                main.post {
                    when (ev.optString("type")) {
                        "message" -> {
                            val m = parse(ev.getJSONObject("message"))
                            if (m.mineKey in ChatPrefs.blocked(activity)) return@post
                            // Checking the id matters because doSend adds its own message from the
                            // POST reply, and the socket may push the same one.
                            if (items.none { it.id == m.id }) { items.add(m); adapter.notifyItemInserted(items.size - 1); list.scrollToPosition(items.size - 1) }
                        }
                        "delete" -> {
                            val id = ev.optLong("id")
                            val idx = items.indexOfFirst { it.id == id }
                            // A delete for an id not in the list is ignored.
                            if (idx >= 0) { items.removeAt(idx); adapter.notifyItemRemoved(idx) }
                        }
                        "notice" -> tvNotice.text = ev.optString("text")
                    }
                }
            }
            override fun onFailure(w: okhttp3.WebSocket, t: Throwable, r: Response?) {
                // Clearing ws first lets the guard in connectWs pass when the 3-second retry
                // fires. A socket that stop() already replaced is ignored, so its late callback
                // leaves the live one alone.
                main.post { if (ws === w) { ws = null; if (wantConnected) main.postDelayed({ connectWs() }, 3000) } }
            }
            override fun onClosed(w: okhttp3.WebSocket, code: Int, reason: String) {
                main.post { if (ws === w) { ws = null; if (wantConnected) main.postDelayed({ connectWs() }, 3000) } }
            }
        })
    }

    private fun send() {
        val text = et.text.toString().trim()
        if (text.isEmpty()) return
        // Blank input never sends; the actual send runs only through the callback given to
        // Legal.requireChatRules.
        Legal.requireChatRules(activity) { doSend(text) }
    }

    private fun doSend(text: String) {
        // Input stays disabled while the request is in flight, which blocks duplicate sends, and
        // is re-enabled whatever the outcome.
        et.isEnabled = false
        val body = JSONObject().put("device", deviceId)
            .put("nick", ChatPrefs.nick(activity)).put("text", text)
        api("POST", "/chat/messages", body) { resp, err ->
            et.isEnabled = true
            if (resp == null) { Toast.makeText(activity, err ?: "전송 실패", Toast.LENGTH_SHORT).show(); return@api }
            // Text is cleared only on success, so a failed message stays in the box to retry.
            et.setText("")
            val m = parse(JSONObject(resp))
            if (items.none { it.id == m.id }) { items.add(m); adapter.notifyItemInserted(items.size - 1); list.scrollToPosition(items.size - 1) }
        }
    }

    private fun onLongPress(m: Msg) {
        val mine = m.mineKey == myKey
        val opts = mutableListOf("신고하기", "이 사람 글 안 보기")
        // Option positions are the "which" values below; admin options are appended, so 2 and 3
        // can only be chosen by an admin.
        if (isAdmin) opts += listOf("삭제 (운영자)", "이 기기 차단 + 글 전체 삭제 (운영자)")
        MaterialAlertDialogBuilder(activity).setTitle(m.nick)
            .setItems(opts.toTypedArray()) { _, which ->
                when (which) {
                    0 -> api("POST", "/chat/report", JSONObject().put("message_id", m.id).put("device", deviceId)) { _, err ->
                        Toast.makeText(activity, if (err == null) "신고했어요" else "실패: $err", Toast.LENGTH_SHORT).show()
                    }
                    1 -> {
                        // Blocking oneself is refused, since it would hide one's own messages.
                        if (mine) { Toast.makeText(activity, "내 글이에요", Toast.LENGTH_SHORT).show(); return@setItems }
                        ChatPrefs.block(activity, m.mineKey)
                        // Removes every loaded message with that key, not only the one pressed.
                        items.removeAll { it.mineKey == m.mineKey }
                        adapter.notifyDataSetChanged()
                        Toast.makeText(activity, "이 사람 글을 더 이상 보지 않아요 (토론장 설정에서 해제)", Toast.LENGTH_SHORT).show()
                    }
                    2 -> api("DELETE", "/chat/messages/${m.id}", null) { _, err ->
                        if (err != null) Toast.makeText(activity, "실패: $err", Toast.LENGTH_SHORT).show()
                    }
                    // A message without a device field sends an empty string.
                    3 -> api("POST", "/chat/ban", JSONObject().put("device", m.device ?: "").put("delete_all", true)) { _, err ->
                        Toast.makeText(activity, if (err == null) "차단했어요" else "실패: $err", Toast.LENGTH_SHORT).show()
                    }
                }
            }.show()
    }

    private fun showSettings() {
        val box = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 16, 48, 0) }
        val nickNow = Nick.cached(activity)
        val tvNick = TextView(activity).apply {
            text = "👤 닉네임: ${nickNow ?: "없음 (익명으로 나와요)"}  ›"
            textSize = 16f; setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.accent)); setPadding(0, 16, 0, 24)
        }
        // The saved code is attached by api() as a header to every request while it is non-empty.
        val etAdmin = EditText(activity).apply { hint = "운영자 코드 (운영자만)"; setText(ChatPrefs.adminCode(activity)); maxLines = 1; inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD }
        box.addView(tvNick); box.addView(etAdmin)
        val nBlocked = ChatPrefs.blocked(activity).size
        val dlg = MaterialAlertDialogBuilder(activity).setTitle("토론장 설정").setView(box)
            .setNegativeButton("취소", null)
            .apply {
                // The neutral button unblocks everyone and reloads when anyone is blocked, and
                // opens the rules otherwise.
                if (nBlocked > 0) setNeutralButton("안 보기 ${nBlocked}명 해제") { _, _ -> ChatPrefs.unblockAll(activity); load() }
                else setNeutralButton("이용 규칙") { _, _ -> Legal.open(activity, "#chat") }
            }
            .setPositiveButton("저장") { _, _ -> ChatPrefs.setAdminCode(activity, etAdmin.text.toString().trim()); load() }
            .show()
        // Tapping the nickname row closes this dialog and reloads history once the nickname screen
        // reports back.
        tvNick.setOnClickListener { dlg.dismiss(); Nick.open(activity) { load() } }
    }

    /**
     * POST with no body sends "{}"; any method other than POST or DELETE becomes GET.
     */
    private fun api(method: String, path: String, body: JSONObject? = null, cb: (String?, String?) -> Unit) {
        val req = Request.Builder().url(ServerConfig.CHAT + path).header("X-Inder-Secret", ServerConfig.SECRET)
        ChatPrefs.adminCode(activity).takeIf { it.isNotEmpty() }?.let { req.header("X-Inder-Admin", it) }
        when (method) {
            "POST" -> req.post((body ?: JSONObject()).toString().toRequestBody(json))
            "DELETE" -> req.delete()
            else -> req.get()
        }
        http.newCall(req.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { main.post { cb(null, e.message ?: "연결 실패") } }
            override fun onResponse(call: Call, response: Response) {
                val text = response.body?.string().orEmpty()
                val ok = response.isSuccessful
                // On failure the server's non-blank "error" field is used if the body is JSON;
                // otherwise, for example with an HTML 404 page, the text is "오류 404".
                val err = if (ok) null else try { JSONObject(text).optString("error").ifBlank { null } } catch (_: Throwable) { null } ?: "오류 ${response.code}"
                // The callback gets (body, null) on success and (null, message) otherwise; a
                // transport failure passes the exception's message.
                main.post { cb(if (ok) text else null, err) }
            }
        })
    }

    /**
     * id is required and getLong throws without it; other fields default to empty, and an empty
     * device becomes null.
     */
    private fun parse(o: JSONObject) = Msg(
        id = o.getLong("id"),
        nick = o.optString("nick"),
        text = o.optString("text"),
        ts = o.optDouble("ts"),
        mineKey = o.optString("mine_key"),
        device = o.optString("device").ifEmpty { null },
    )

    data class Msg(val id: Long, val nick: String, val text: String, val ts: Double, val mineKey: String, val device: String?)

    private inner class Adapter : RecyclerView.Adapter<Adapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_chat_message, parent, false))
        override fun getItemCount() = items.size
        override fun onBindViewHolder(h: VH, pos: Int) {
            val m = items[pos]
            // The same myKey test drives alignment, the "(나)" suffix and the bubble background.
            val mine = m.mineKey == myKey
            h.root.gravity = if (mine) Gravity.END else Gravity.START
            h.nick.text = if (mine) "${m.nick} (나)" else m.nick
            h.text.text = m.text
            h.text.setBackgroundResource(if (mine) R.drawable.bubble_mine_bg else R.drawable.bubble_bg)
            // ts holds seconds and may be fractional; 1.5 becomes 1500 ms before formatting.
            h.time.text = fmt.format(Date((m.ts * 1000).toLong()))
            // The listener is set again on every bind, so a recycled holder always acts on its
            // current message.
            h.text.setOnLongClickListener { onLongPress(m); true }
        }
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val root: LinearLayout = v.findViewById(R.id.root)
            val nick: TextView = v.findViewById(R.id.tvNick)
            val text: TextView = v.findViewById(R.id.tvText)
            val time: TextView = v.findViewById(R.id.tvTime)
        }
    }
}
