/*
 * Holds one position and converts it to and from JSONObject.
 */
package com.torrolix.alarm

import org.json.JSONObject

data class Holding(
    val id: String,
    val ex: String,
    val coin: String,
    val buy: Double,
    val qty: Double,
    val since: Long? = null,
) {
    val quote: String get() = PortEx.quote(ex)
    /**
     * For example "upbit:BTC", so two holdings of one coin on one exchange share a key.
     */
    val key: String get() = "$ex:$coin"

    /**
     * since is written only when set, and from reads it only when present, so null survives a
     * round trip.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("ex", ex).put("coin", coin)
        .put("buy", buy).put("qty", qty)
        .apply { if (since != null) put("since", since) }

    companion object {
        fun from(o: JSONObject): Holding = Holding(
            id = o.getString("id"),
            ex = o.getString("ex"),
            coin = o.getString("coin"),
            buy = o.getDouble("buy"),
            qty = o.getDouble("qty"),
            since = if (o.has("since")) o.optLong("since") else null,
        )
    }
}
