/*
 * Stands in for the back end's /c chat as ChatView uses it: GET/POST /chat/messages, POST
 * /chat/report, DELETE /chat/messages/{id} and POST /chat/ban (both admin only: X-Inder-Admin equal
 * to StandIns.ADMIN), and the WebSocket /chat/ws?secret= that pushes {type:"message"|"delete"|
 * "notice"} to every connected client. X-Inder-Secret must equal StandIns.SECRET (else 401).
 */
package com.torrolix.alarm.stubs

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

object Chat {
    val messages = mutableListOf<JSONObject>()
    val reports = mutableListOf<JSONObject>()
    val banned = mutableSetOf<String>()
    var notice = ""; private set
    /** the open chat WebSockets */
    val sockets = mutableListOf<WebSocket>()
    private var seq = 0L

    fun reset() {
        messages.clear(); reports.clear(); banned.clear(); seq = 0
        notice = "서로 존중하는 토론장이에요 · 광고·리딩방 홍보 금지"
        post("dev-whale-00a1b2", "고래", "비트 97k 지지 확인했어요", -900)
        post("dev-ant-00c3d4", "개미", "김프 2% 넘었네요", -300)
    }

    /** Posts as another user would (pushed to every socket); answers the message. */
    fun post(device: String, nick: String, text: String, ago: Long = 0): JSONObject = synchronized(StandIns) {
        val m = JSONObject().put("id", ++seq).put("nick", nick).put("text", text)
            .put("ts", System.currentTimeMillis() / 1000.0 + ago).put("mine_key", device.takeLast(6)).put("device", device)
        messages += m; push(JSONObject().put("type", "message").put("message", m)); m
    }

    /** Changes the notice and pushes it. */
    fun notice(text: String) = synchronized(StandIns) { notice = text; push(JSONObject().put("type", "notice").put("text", text)) }

    private fun push(ev: JSONObject) = sockets.toList().forEach { it.send(ev.toString()) }

    private fun delete(id: Long) { if (messages.removeIf { it.getLong("id") == id }) push(JSONObject().put("type", "delete").put("id", id)) }

    fun handle(q: Req): MockResponse {
        if (q.path == "/chat/ws") {
            if (q.q("secret") != StandIns.SECRET) fail(401, "인증 실패")
            return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { synchronized(StandIns) { sockets += webSocket } }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone(webSocket) }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
            })
        }
        if (q.h("X-Inder-Secret") != StandIns.SECRET) fail(401, "인증 실패")
        val admin = q.h("X-Inder-Admin") == StandIns.ADMIN
        fun adminOnly() { if (!admin) fail(403, "운영자만 할 수 있어요") }
        val o: Any = when {
            q.method == "GET" && q.path == "/chat/messages" -> JSONObject().put("admin", admin).put("notice", notice)
                .put("messages", messages.takeLast((q.q("limit") ?: "200").toInt()).arr())
            q.method == "POST" && q.path == "/chat/messages" -> {
                val dev = q.body.optString("device"); val text = q.body.optString("text").trim()
                if (dev in banned) fail(403, "이용이 제한된 기기예요")
                if (text.isEmpty()) fail(400, "내용을 입력하세요")
                post(dev, q.body.optString("nick").ifBlank { "익명" }, text)
            }
            q.method == "POST" && q.path == "/chat/report" -> {
                if (messages.none { it.getLong("id") == q.body.getLong("message_id") }) fail(404, "없는 글이에요")
                reports += q.body; JSONObject().put("ok", true)
            }
            q.method == "DELETE" && q.seg.size == 3 && q.path.startsWith("/chat/messages/") -> {
                adminOnly(); delete(q.seg[2].toLong()); JSONObject().put("ok", true)
            }
            q.method == "POST" && q.path == "/chat/ban" -> {
                adminOnly(); val dev = q.body.getString("device"); banned += dev
                if (q.body.optBoolean("delete_all")) messages.filter { it.optString("device") == dev }.forEach { delete(it.getLong("id")) }
                JSONObject().put("ok", true)
            }
            else -> fail(404, "없는 경로: ${q.method} ${q.path}")
        }
        return json(200, o)
    }

    private fun gone(w: WebSocket) = synchronized(StandIns) { sockets -= w; Unit }
}
