/*
 * Stands in for the back end's /d data API (DataApi, PriceAlertApi, Updater): every call in the JSON
 * shape the app parses. What the app sends is kept in memory and read back; kimchi premium, quotes,
 * look-ups, searches and mock trading are computed from Market's table; the market feeds come from
 * stubs/feeds.json. X-Inder-Secret must equal StandIns.SECRET (else 401); X-Inder-Device keys the
 * nickname, mock account, watch list and live-detection coins. Errors: 4xx {"error": "..."}.
 */
package com.torrolix.alarm.stubs

import com.torrolix.alarm.MockStore
import java.util.Calendar
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

object Data {
    /** every /{kind}/alerts collection (kimchi, shorts, fng, top, liq, movers, portfolio, ...) */
    val alerts = HashMap<String, MutableList<JSONObject>>()
    val kimchiCoins = mutableListOf<String>()
    /** POST /devices bodies by device */
    val devices = LinkedHashMap<String, JSONObject>()
    val manual = mutableListOf<JSONObject>()
    val devs = HashMap<String, Dev>()
    private var seq = 0

    class Dev {
        val stars = mutableListOf<JSONObject>(); var holds = listOf<JSONObject>()
        val lite = linkedSetOf<String>(); var nick: String? = null; var code: String? = null
        var cash = MockStore.START; var realized = 0.0; var month = 0.0; var monthKey = ""
        /** "ex:COIN" → [qty, avg, cost in KRW] */
        val pos = LinkedHashMap<String, DoubleArray>()
        fun thisMonth(): Boolean = monthKey == monthNow()
    }

    fun reset() {
        alerts.clear(); devices.clear(); manual.clear(); devs.clear(); seq = 0
        kimchiCoins.clear(); kimchiCoins += listOf("BTC", "ETH", "XRP", "SOL")
    }

    private fun monthNow() = Calendar.getInstance().let { "${it.get(Calendar.YEAR)}-${it.get(Calendar.MONTH) + 1}" }
    private fun ok() = JSONObject().put("ok", true)

    fun handle(q: Req): MockResponse {
        if (q.h("X-Inder-Secret") != StandIns.SECRET) fail(401, "인증 실패")
        val d = devs.getOrPut(q.h("X-Inder-Device").orEmpty()) { Dev() }
        val s = q.seg; val b by lazy { q.body }
        val o: Any = when {
            s.size in 2..3 && s[1] == "alerts" -> alert(q, s[0], s.getOrNull(2))
            s.size == 3 && s[0] == "kimchi" && s[1] == "coins" && q.method == "DELETE" ->
                if (kimchiCoins.remove(s[2].uppercase())) ok() else fail(404, "목록에 없는 코인이에요")
            s.size == 3 && s[0] == "news" && s[1] == "manual" && q.method == "DELETE" ->
                if (manual.removeIf { it.optString("id") == s[2] }) ok() else fail(404, "없는 소식이에요")
            else -> when ("${q.method} ${q.path}") {
                "GET /kimchi" -> kimchi(q.q("krw") ?: "upbit", q.q("usd") ?: "bybit")
                "POST /kimchi/coins" -> addCoin(b.getString("coin").trim().uppercase())
                "GET /news" -> (StandIns.feed("/news?mode=${q.q("mode")}") ?: (StandIns.feed("/news") ?: JSONObject()).also {
                    if (q.q("mode") == "watch") onlyWatched(it, watch(d).map { w -> w.optString("sym") })
                }).apply { if (manual.isNotEmpty()) put("manual", manual.arr()) }
                "POST /news/manual" -> JSONObject(b.toString()).put("id", "m${++seq}")
                    .put("ts", b.optLong("ts", System.currentTimeMillis() / 1000)).also { manual += it }
                "GET /market/mini", "GET /pub/movers", "GET /pub/futstat", "GET /pub/futsig", "GET /pub/macro",
                "GET /news/breaking", "GET /ai/status" -> StandIns.feed(q.path) ?: fail(503, "준비 중")
                "POST /ai/eval" -> if ((b.optJSONArray("holdings")?.length() ?: 0) == 0) fail(400, "보유 종목이 없어요")
                    else StandIns.feed("/ai/eval") ?: fail(503, "준비 중")
                "GET /data" -> (StandIns.feed("/data") ?: JSONObject()).apply {
                    listOf("shorts", "fng", "top", "liq").forEach { put("${it}_alerts", list(it).arr()) }
                }
                "GET /app/latest" -> (StandIns.feed("/app/latest") ?: fail(404, "릴리스가 없어요")).apply {
                    if (optString("url").startsWith("/")) put("url", StandIns.root + getString("url"))
                }
                "GET /news/watch" -> JSONObject().put("items", watch(d).arr())
                "POST /news/watch/star" -> star(d, b)
                "POST /news/watch/holdings" -> {
                    d.holds = (b.optJSONArray("items") ?: b.optJSONArray("holdings") ?: JSONArray()).list().map {
                        val sym = it.optString("sym").ifBlank { it.optString("coin") }
                        item(it.optString("market").ifBlank { Market.market(it.optString("ex")) }, sym, it.optString("name"))
                    }
                    ok().put("items", watch(d).arr())
                }
                "GET /news/search" -> search(q.q("market") ?: "coin", q.q("q").orEmpty(), null, d)
                "GET /portfolio/search" -> search(q.q("market") ?: "coin", q.q("q").orEmpty(), q.q("ex"), d)
                "GET /portfolio/resolve" -> resolve(q.q("q").orEmpty().trim())
                "GET /portfolio/price" -> {
                    val c = q.q("coin").orEmpty(); val a = Market.get(q.q("ex").orEmpty(), c) ?: fail(404, "시세가 없어요: $c")
                    JSONObject().put("price", a[0]).put("name", Market.names[c.uppercase()] ?: JSONObject.NULL)
                }
                "POST /portfolio/quotes" -> quotes(b.getJSONArray("items").list(), b.optBoolean("with_change"))
                "GET /lite/info" -> lite(d)
                "POST /lite/toggle" -> liteToggle(d, b.getString("coin").uppercase(), b.getBoolean("on"))
                "POST /devices" -> { devices[b.getString("device")] = b; ok() }
                "GET /me/nick" -> JSONObject().put("nick", d.nick ?: JSONObject.NULL).put("code", d.code ?: JSONObject.NULL)
                "POST /me/nick" -> setNick(d, b.getString("nick").trim())
                "POST /me/recover" -> recover(q.h("X-Inder-Device").orEmpty(), b.getString("code").trim())
                "GET /mock/state" -> mock(d)
                "POST /mock/order" -> order(d, b.getString("ex"), b.getString("coin").uppercase(), b.getString("side"), b.getDouble("qty"))
                "POST /mock/reset" -> { d.cash = MockStore.START; d.realized = 0.0; d.month = 0.0; d.monthKey = ""; d.pos.clear(); mock(d) }
                "GET /mock/rank" -> rank(d)
                else -> fail(404, "없는 경로: ${q.method} ${q.path}")
            }
        }
        return json(200, o)
    }

    fun list(kind: String) = alerts.getOrPut(kind) { mutableListOf() }

    private fun alert(q: Req, kind: String, id: String?): JSONObject {
        val l = list(kind)
        fun out(a: JSONObject) = if (kind == "portfolio") now(a) else a
        val a = id?.let { i -> l.firstOrNull { it.optString("id") == i } ?: fail(404, "없는 알람이에요") }
        return when (q.method) {
            "GET" -> if (id == null) JSONObject().put("alerts", l.map { out(it) }.arr()) else out(a!!)
            "POST" -> out(JSONObject(q.body.toString()).put("id", "${kind}${++seq}")
                .put("enabled", q.body.optBoolean("enabled", true)).also { l += it })
            "PUT" -> { q.body.keys().forEach { a!!.put(it, q.body.get(it)) }; out(a!!) }
            "DELETE" -> { l.remove(a); ok() }
            else -> fail(405, "지원하지 않는 메서드")
        }
    }

    /** a portfolio alert as the server answers it: with the current price and name of its coin, where known */
    private fun now(a: JSONObject): JSONObject {
        val c = JSONObject(a.toString()); val ex = a.optString("ex", a.optString("exchange")); val coin = a.optString("coin")
        Market.get(ex, coin)?.let { c.put("price_now", it[0]) }
        Market.names[coin.uppercase()]?.let { if (!c.has("name")) c.put("name", it) }
        return c
    }

    private fun kimchi(krw: String, usd: String): JSONObject {
        if (krw !in Market.KRW || Market.ex(usd) !in Market.USDT) fail(400, "지원하지 않는 거래소예요")
        val rows = kimchiCoins.map { c ->
            val k = Market.get(krw, c); val u = Market.get(usd, c)
            JSONObject().put("coin", c).put("krw", k?.get(0) ?: JSONObject.NULL).put("usd", u?.get(0) ?: JSONObject.NULL)
                .put("premium", if (k == null || u == null) JSONObject.NULL else (k[0] / (u[0] * Market.usdtKrw) - 1) * 100)
        }
        return JSONObject().put("usdt_krw", Market.usdtKrw).put("coins", JSONArray(kimchiCoins))
            .put("rows", rows.arr()).put("alerts", list("kimchi").arr())
    }

    private fun addCoin(c: String): JSONObject {
        if (c.isEmpty()) fail(400, "코인을 입력하세요")
        if (c in kimchiCoins) fail(409, "이미 있는 코인이에요")
        if (Market.get("upbit", c) == null || Market.get("binance", c) == null) fail(400, "업비트와 바이낸스 양쪽에 상장된 코인만 돼요")
        kimchiCoins += c
        return ok().put("coins", JSONArray(kimchiCoins))
    }

    private fun item(market: String, sym: String, name: String) = JSONObject().put("market", market)
        .put("sym", if (market == "coin") sym.uppercase() else sym).put("name", name.ifBlank { Market.names[sym.uppercase()] ?: sym })

    private fun watch(d: Dev): List<JSONObject> =
        (d.stars.map { JSONObject(it.toString()).put("star", true) } + d.holds.map { JSONObject(it.toString()).put("star", false).put("hold", true) })
            .distinctBy { it.optString("market") + ":" + it.optString("sym") }

    private fun star(d: Dev, b: JSONObject): JSONObject {
        val x = item(b.getString("market"), b.getString("sym"), b.optString("name"))
        d.stars.removeIf { it.optString("market") == x.optString("market") && it.optString("sym") == x.optString("sym") }
        if (b.getBoolean("on")) d.stars += x
        return ok().put("items", watch(d).arr())
    }

    private fun search(market: String, q: String, ex: String?, d: Dev): JSONObject {
        if (q.isBlank()) fail(400, "검색어를 입력하세요")
        val table = when (market) { "us", "kr" -> market; else -> ex ?: "upbit" }
        val stars = d.stars.map { it.optString("sym") }
        val items = (Market.px[Market.ex(table)] ?: fail(400, "지원하지 않는 시장이에요")).keys.sorted()
            .filter { it.contains(q, true) || (Market.names[it] ?: "").contains(q, true) }
            .map { item(market, it, "").put("coin", it).put("ex", table).put("price", Market.get(table, it)!![0]).put("star", it in stars) }
        return JSONObject().put("items", items.arr())
    }

    private fun resolve(q: String): JSONObject {
        val sym = Market.names.keys.firstOrNull { it.equals(q, true) || Market.names[it] == q }
            ?: Market.names.keys.firstOrNull { Market.names[it]!!.contains(q) && q.isNotEmpty() } ?: fail(404, "찾을 수 없어요: $q")
        val ex = if (Market.get("us", sym) != null) "us" else if (Market.get("kr", sym) != null) "kr" else Market.home(sym)!!
        return JSONObject().put("coin", sym).put("sym", sym).put("name", Market.names[sym]).put("market", Market.market(ex)).put("ex", ex)
    }

    private fun quotes(items: List<JSONObject>, withChange: Boolean): JSONObject {
        val p = JSONObject(); val cn = JSONObject(); val kn = JSONObject(); val ch = JSONObject()
        for (it in items) {
            val ex = it.getString("ex"); val c = it.getString("coin"); val key = "$ex:$c"
            val a = Market.get(ex, c) ?: continue
            p.put(key, a[0]); if (withChange) ch.put(key, Market.change(a))
            Market.names[c.uppercase()]?.let { n -> if (Market.ex(ex) == "kr") kn.put(c, n) else cn.put(key, n) }
        }
        return JSONObject().put("prices", p).put("coin_names", cn).put("kr_names", kn).apply { if (withChange) put("changes", ch) }
    }

    private fun lite(d: Dev): JSONObject {
        val coins = (watch(d).filter { it.optString("market") == "coin" }.map { it.optString("sym") } + d.lite).distinct()
        val labels = mapOf("upbit" to "업비트", "bithumb" to "빗썸", "coinone" to "코인원", "binance" to "바이낸스", "bybit" to "바이비트", "okx" to "OKX", "bitget" to "비트겟")
        return JSONObject().put("count", d.lite.size).put("max", 20).put("coins", coins.map { c ->
            // the app's ids: KRW spot as it is, a USDT exchange as its futures market
            val home = Market.home(c).orEmpty(); val ex = if (home in Market.USDT) "${home}_f" else home
            JSONObject().put("coin", c).put("ex", ex).put("ex_label", labels[home] ?: "").put("on", c in d.lite)
        }.arr())
    }

    private fun liteToggle(d: Dev, c: String, on: Boolean): JSONObject {
        if (on && Market.home(c) == null) fail(400, "지원하지 않는 코인이에요: $c")
        if (on && c !in d.lite && d.lite.size >= 20) fail(400, "실시간감지는 최대 20개까지예요")
        if (on) d.lite += c else d.lite -= c
        return lite(d)
    }

    private fun setNick(d: Dev, n: String): JSONObject {
        if (n.isEmpty() || n.length > 12) fail(400, "닉네임은 1~12자로 정해 주세요")
        if (devs.values.any { it !== d && it.nick == n }) fail(409, "이미 쓰는 닉네임이에요")
        d.nick = n; d.code = d.code ?: (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
        return JSONObject().put("nick", n).put("code", d.code)
    }

    /** moves the account that holds the code (nickname, mock trading, watch list) to this device */
    private fun recover(dev: String, code: String): JSONObject {
        val (old, from) = devs.entries.firstOrNull { it.value.code.equals(code, true) } ?: fail(404, "복구 코드가 맞지 않아요")
        devs.remove(old); devs[dev] = from
        return JSONObject().put("nick", from.nick).put("code", from.code)
    }

    /** the /news feed kept to the events of the watched symbols */
    private fun onlyWatched(o: JSONObject, syms: List<String>) {
        fun keep(k: String, x: JSONObject) = x.optJSONArray(k)?.let { a -> x.put(k, a.list().filter { it.optString("sym") in syms }.arr()) }
        keep("today", o); keep("highlights", o)
        o.optJSONArray("days")?.list()?.forEach { keep("items", it) }
        o.optJSONArray("days")?.let { a -> o.put("days", a.list().filter { it.getJSONArray("items").length() > 0 }.arr()) }
    }

    private fun mock(d: Dev) = JSONObject().put("cash", d.cash).put("realized", d.realized)
        .put("realized_month", if (d.thisMonth()) d.month else 0.0).put("usdt_krw", Market.usdtKrw)
        .put("positions", d.pos.map { (k, v) ->
            JSONObject().put("ex", k.substringBefore(':')).put("coin", k.substringAfter(':')).put("qty", v[0]).put("avg", v[1]).put("cost", v[2])
        }.arr())

    private fun order(d: Dev, ex: String, coin: String, side: String, qty: Double): JSONObject {
        if (qty <= 0) fail(400, "수량을 확인하세요")
        val price = (Market.get(ex, coin) ?: fail(404, "시세가 없어요: $coin"))[0]; val krw = qty * price * Market.fx(ex)
        val p = d.pos.getOrPut("$ex:$coin") { doubleArrayOf(0.0, 0.0, 0.0) }
        when (side) {
            "buy" -> {
                if (krw > d.cash + 1e-6) { if (p[0] == 0.0) d.pos.remove("$ex:$coin"); fail(400, "현금이 부족해요") }
                p[1] = (p[0] * p[1] + qty * price) / (p[0] + qty); p[0] += qty; p[2] += krw; d.cash -= krw
            }
            "sell" -> {
                if (qty > p[0] + 1e-9) { if (p[0] == 0.0) d.pos.remove("$ex:$coin"); fail(400, "보유 수량보다 많아요") }
                val cost = p[2] * qty / p[0]; val pnl = krw - cost
                if (!d.thisMonth()) { d.month = 0.0; d.monthKey = monthNow() }
                d.realized += pnl; d.month += pnl; d.cash += krw; p[0] -= qty; p[2] -= cost
                if (p[0] <= 1e-9) d.pos.remove("$ex:$coin")
            }
            else -> fail(400, "side는 buy 또는 sell")
        }
        return mock(d)
    }

    private fun rank(me: Dev): JSONObject {
        fun nick(d: Dev) = d.nick ?: "익명"
        val o = StandIns.feed("/mock/rank") ?: JSONObject()
        devs.values.filter { it.realized != 0.0 }.maxByOrNull { it.realized }
            ?.let { o.put("alltime", JSONObject().put("nick", nick(it)).put("pnl", it.realized)) }
        val month = devs.values.filter { it.thisMonth() }.sortedByDescending { it.month }
        val i = month.indexOf(me)
        return o.put("month_label", "${Calendar.getInstance().get(Calendar.MONTH) + 1}월").put("players", month.size)
            .put("month_top", month.take(10).map { JSONObject().put("nick", nick(it)).put("pnl", it.month) }.arr())
            .put("me", JSONObject().put("nick", me.nick ?: JSONObject.NULL).put("rank", if (i < 0) JSONObject.NULL else i + 1)
                .put("pnl", if (i < 0) 0.0 else me.month))
    }
}
