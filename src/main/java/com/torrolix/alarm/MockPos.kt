/*
 * Holds one simulated coin holding on an exchange and converts it to or from a JSON object with
 * the same six keys.
 */
package com.torrolix.alarm

import org.json.JSONObject

data class MockPos(
    val id: String,
    val ex: String,             // PortEx 연결
    val coin: String,           // base asset
    val qty: Double,            // 보유 수량
    val avg: Double,            // 평균 매수가
    val cost: Double,           // 투입한 총 원금
) {
    /**
     * Joins exchange and coin with a colon, so "x" and "BTC" give "x:BTC".
     */
    val key: String get() = "$ex:$coin"
    val quote: String get() = PortEx.quote(ex)

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("ex", ex).put("coin", coin)
        .put("qty", qty).put("avg", avg).put("cost", cost)

    companion object {
        // Throws JSONException when any key is missing or its value cannot be converted.
        fun from(o: JSONObject) = MockPos(
            o.getString("id"), o.getString("ex"), o.getString("coin"),
            o.getDouble("qty"), o.getDouble("avg"), o.getDouble("cost"),
        )
    }
}
