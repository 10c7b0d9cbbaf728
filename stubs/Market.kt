/*
 * Stands in for the prices the real hosts know and for the hosts that only serve them: Bybit's v5
 * kline (/bybit) and Binance's futures klines (/binance) as PriceFetcher reads them, the
 * liquidation server's /api/map, /api/levels and "/" page (/liq, X-Pass checked), the server chart
 * page (/chart) and the update's APK (/files). Holds the price table the data API computes from:
 * exchange id → symbol → [price, day open], the USDT/KRW rate and the names.
 */
package com.torrolix.alarm.stubs

import java.math.BigDecimal
import java.math.MathContext
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object Market {
    val KRW = listOf("upbit", "bithumb", "coinone")
    val USDT = listOf("binance", "bybit", "okx", "bitget")
    var usdtKrw = 1450.0
    val px = HashMap<String, HashMap<String, DoubleArray>>()
    val names = HashMap<String, String>()
    private const val COINS = "BTC 비트코인 97000 95500,ETH 이더리움 3400 3450,XRP 리플 2.2 2.12,SOL 솔라나 190 184,DOGE 도지코인 0.32 0.33,ADA 에이다 0.9 0.88"
    private const val US = "AAPL 애플 230 228,TSLA 테슬라 410 398,NVDA 엔비디아 135 137"
    private const val KR = "005930 삼성전자 54000 53500,000660 SK하이닉스 175000 171000"

    fun reset() {
        px.clear(); names.clear(); usdtKrw = 1450.0
        // each exchange's price from the USD one: a small spread on USDT markets, a kimchi premium on KRW ones
        val k = mapOf("binance" to 1.0, "bybit" to 1.0003, "okx" to 0.9997, "bitget" to 1.0001,
            "upbit" to usdtKrw * 1.021, "bithumb" to usdtKrw * 1.018, "coinone" to usdtKrw * 1.02)
        fun seed(s: String, f: (String, Double, Double) -> Unit) = s.split(",").forEach {
            val (sym, name, p, o) = it.split(" "); names[sym] = name; f(sym, p.toDouble(), o.toDouble())
        }
        seed(COINS) { s, p, o -> k.forEach { (ex, m) -> set(ex, s, r(p * m), r(o * m)) } }
        seed(US) { s, p, o -> set("us", s, p, o) }
        seed(KR) { s, p, o -> set("kr", s, p, o) }
    }

    private fun r(x: Double) = BigDecimal(x).round(MathContext(6)).toDouble()
    fun ex(id: String) = id.lowercase().removeSuffix("_f")
    fun get(ex: String, sym: String): DoubleArray? = px[ex(ex)]?.get(sym.uppercase())
    fun set(ex: String, sym: String, price: Double, open: Double? = null) {
        px.getOrPut(ex(ex)) { HashMap() }[sym.uppercase()] = doubleArrayOf(price, open ?: get(ex, sym)?.get(1) ?: price)
    }
    fun market(ex: String) = when (ex(ex)) { "us" -> "us"; "kr" -> "kr"; else -> "coin" }
    fun quote(ex: String) = when (ex(ex)) { in KRW, "kr" -> "KRW"; "us" -> "USD"; else -> "USDT" }
    /** KRW per unit of the exchange's quote currency */
    fun fx(ex: String) = if (quote(ex) == "KRW") 1.0 else usdtKrw
    fun change(a: DoubleArray) = (a[0] / a[1] - 1) * 100
    /** the exchange that lists a coin, upbit first */
    fun home(sym: String) = (KRW + USDT).firstOrNull { get(it, sym) != null }

    fun handle(host: String, q: Req): MockResponse = when (host) {
        "bybit" -> {
            val a = get("bybit", q.q("symbol").orEmpty().removeSuffix("USDT"))
            if (a == null) json(200, JSONObject().put("retCode", 10001).put("retMsg", "Not supported symbols")
                .put("result", JSONObject().put("category", "").put("list", JSONArray())))
            else json(200, JSONObject().put("retCode", 0).put("retMsg", "OK")
                .put("result", JSONObject().put("category", "linear").put("symbol", q.q("symbol")).put("list", JSONArray().put(kline(a)))))
        }
        "binance" -> {
            val a = get("binance", q.q("symbol").orEmpty().removeSuffix("USDT"))
            if (a == null) json(400, JSONObject().put("code", -1121).put("msg", "Invalid symbol."))
            else json(200, JSONArray().put(kline(a)))
        }
        "liq" -> liq(q)
        "chart" -> page("서버 차트", "BTC 차트 (${q.q("i")})")
        "files" -> MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
            .setBody(Buffer().write(ByteArray(4096) { if (it < 2) "PK"[it].code.toByte() else 0 }))
        else -> fail(404, "없는 경로: ${q.url.encodedPath}")
    }

    private fun kline(a: DoubleArray): JSONArray {
        val day = System.currentTimeMillis() / 86_400_000 * 86_400_000
        return JSONArray(listOf(day.toString(), "${a[1]}", "${maxOf(a[0], a[1])}", "${minOf(a[0], a[1])}", "${a[0]}", "1234.5", "119000000"))
    }

    private fun liq(q: Req): MockResponse {
        if (q.path == "/") return page("청산 히트맵", "로그인: localStorage.liqmap_pw")
        if (q.h("X-Pass") != StandIns.LIQ_PW) fail(401, "비밀번호가 틀렸어요")
        return when (q.path) {
            "/api/map" -> {
                val m = StandIns.feed("/api/map") ?: fail(503, "준비 중")
                val price = m.optDouble("price", get("binance", "BTC")!![0]); val pct = (q.q("pct") ?: "5").toDouble()
                m.put("asof", System.currentTimeMillis()).put("price", price)
                    .put("start", price * (1 - pct / 100)).put("bucket", price * 2 * pct / 100 / m.getInt("n"))
                json(200, m)
            }
            "/api/levels" -> json(200, StandIns.feed("/api/levels") ?: fail(503, "준비 중"))
            else -> fail(404, "없는 경로: ${q.path}")
        }
    }

    private fun page(title: String, text: String) = MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
        .setBody("<!DOCTYPE html><html><head><title>$title</title></head><body><h3>$title</h3><p>$text</p></body></html>")
}
