/*
 * Holds a read-only view of the mock-trading account, which is the last state object received from
 * the server. Cash, positions and realized profit are each read from that object on every call,
 * with defaults when it or a key is missing.
 */
package com.torrolix.alarm

import android.content.Context
import org.json.JSONObject

/**
 * 모의투자 계정 상태 — 서버에서 받은 state를 읽기만 한다.
 *
 * state 구조: {cash, realized, realized_month,
 *   positions:[{ex,coin,qty,avg,cost}]}
 * 시작금 = state의 cash (없으면 START).
 */
object MockStore {
    const val START = 100_000_000.0

    /** 마지막으로 받은 서버 state. */
    @Volatile var state: JSONObject? = null

    /**
     * START is used both when no state has arrived and when it has no cash key.
     */
    fun cash(ctx: Context) = state?.optDouble("cash", START) ?: START

    /** 포지션 목록 (서버 state 기준). */
    fun all(ctx: Context): List<MockPos> {
        val arr = state?.optJSONArray("positions")?.objects() ?: emptyList()
        // The id joins exchange and coin with a colon, e.g. "ex1:BTC".
        return arr.map { MockPos("${it.optString("ex")}:${it.optString("coin")}",
            it.optString("ex"), it.optString("coin"),
            it.optDouble("qty"), it.optDouble("avg"), it.optDouble("cost")) }
    }

    /** 누적 확정 손익. */
    fun realized(ctx: Context) = state?.optDouble("realized", 0.0) ?: 0.0
    /** 이번 달 확정 손익. */
    fun realizedMonth(): Double = state?.optDouble("realized_month", 0.0) ?: 0.0

    /** 예전 SharedPreferences("inder_mock") 비움. */
    fun clearOld(ctx: Context) {
        // Clears every key in that preferences file, and apply() writes the change in the
        // background.
        ctx.getSharedPreferences("inder_mock", Context.MODE_PRIVATE).edit().clear().apply()
    }
}
