package com.torrolix.alarm

import org.json.JSONObject

/** 라이트 실시간감지 코인 선택 상태 — /lite-info 로 받은 값을 캐시한다. */
object LiteSel {
    /** 켠 코인 심볼들 */
    var on = setOf<String>(); private set
    /** 서버가 아는 코인 심볼들 */
    var known = setOf<String>(); private set
    /** 코인별 거래소 (빈 값은 제외) */
    var ex = mapOf<String, String>(); private set
    /** 지정 상한 */
    var max = 20; private set
    /** 서버가 보고한 켠 코인 수 */
    var count = 0; private set

    /** /lite-info 응답 반영 — 동기 */
    fun apply(j: JSONObject?) {
        if (j == null) return
        // A response without coins leaves the previous state untouched.
        val arr = j.optJSONArray("coins") ?: return
        val on = mutableSetOf<String>(); val known = mutableSetOf<String>()
        val ex = mutableMapOf<String, String>()
        for (i in 0 until arr.length()) {
            val c = arr.getJSONObject(i)
            known.add(c.optString("coin"))
            // The exchange is recorded only when it is non-blank. Coins without one have no entry
            // in ex.
            c.optString("ex").takeIf { it.isNotBlank() }?.let { ex[c.optString("coin")] = it }
            if (c.optBoolean("on")) on.add(c.optString("coin"))
        }
        // All three collections are replaced together, so readers never see a mix of old and new
        // sets.
        this.on = on; this.known = known; this.ex = ex
        // When the server omits count, it falls back to the number of coins marked on. When it
        // omits max, it falls back to 20.
        count = j.optInt("count", on.size); max = j.optInt("max", 20)
    }

    /** 네트워크 로딩 후 반영 */
    fun load(done: () -> Unit = {}) {
        DataApi.liteInfo { j, _ -> apply(j); done() }
    }

    /** 코인 실시간감지 켬/끔 — 결과 문구를 done 으로 전달 */
    fun toggle(coin: String, onWant: Boolean, done: (String) -> Unit) {
        // The server receives the uppercase symbol, but the message shows the coin as passed in.
        // On failure, the server's error text is shown, or "실패" when there is none.
        DataApi.liteToggle(coin.uppercase(), onWant) { j, err ->
            if (j == null) { done(err ?: "실패") }
            else { apply(j); done(if (onWant) "📡 $coin 실시간감지 켬 ($count/$max)" else "$coin 실시간감지 끔") }
        }
    }
}
