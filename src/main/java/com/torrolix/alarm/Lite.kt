package com.torrolix.alarm

import android.content.Context

/** 라이트 요금제 — 네 가지 알람(장기추세 / 일봉추세마감 / 1일 괴리율 / 1일 거래량)
 *  각각 독립 on/off + 알람창 선택(풀페이지/배너). */
object Lite {
    /** 라이트 알람 유형 이름 */
    const val TYPE = "라이트"

    /** signal_code → 표시 제목 */
    val TITLE = mapOf(
        "BUY_ALERT" to "🟢 장기상승 추세전환",
        "SELL_ALERT" to "🔴 장기하락 추세전환",
        "12" to "🔴→🟢 하이킨 양봉 전환",
        "22" to "🟢→🔴 하이킨 음봉 전환",
        "lv2_u_D" to "⛔️ 1일 상승 괴리율",
        "lv2_d_D" to "⛔️ 1일 하락 괴리율",
        "A_1_D" to "🚀 1일 상승 거래량",
        "A_2_D" to "🤮 1일 하락 거래량",
        "LITE_SUMMARY" to "📅 일봉 마감",
    )

    private fun sp(ctx: Context) =
        ctx.getSharedPreferences("inder_prefs", Context.MODE_PRIVATE)

    /**
     * Every kind is on until it is explicitly turned off.
     */
    fun isOn(ctx: Context, k: LiteKind) = sp(ctx).getBoolean("on:${k.key}", true)
    fun setOn(ctx: Context, k: LiteKind, on: Boolean) {
        sp(ctx).edit().putBoolean("on:${k.key}", on).apply()
    }

    /**
     * The default style is vibrate. The display is a banner only for kinds flagged defaultBanner,
     * and full page otherwise.
     */
    fun style(ctx: Context, k: LiteKind): String =
        sp(ctx).getString("style:${k.key}", null)
            ?: AlarmStyle.encode(
                AlarmMode.VIBRATE,
                if (k.defaultBanner) AlarmDisplay.BANNER else AlarmDisplay.FULL,
            )

    fun setStyle(ctx: Context, k: LiteKind, v: String) {
        sp(ctx).edit().putString("style:${k.key}", v).apply()
    }

    /** 수신 데이터 처리. signal 코드로 어떤 묶음인지 판단 후 해당 라이트 스위치 켜져 있을 때만
     *  해당 알람창 스타일로 표시. */
    fun handle(ctx: Context, data: Map<String, String>) {
        val code = data["signal"]?.trim().orEmpty()
        // An unknown or blank signal code is dropped silently.
        val kind = LiteKind.of(code) ?: return
        if (!isOn(ctx, kind)) return
        val st = style(ctx, kind)
        val mode = AlarmStyle.mode(st)
        val coin = data["ticker"].orEmpty()
        val ex = data["exchange"].orEmpty()
        // An unmapped code is shown as its raw code.
        val title = TITLE[code] ?: code
        // The exchange is omitted when blank, which leaves just "1일".
        val tf = listOf("1일", ex).filter { it.isNotBlank() }.joinToString(" · ")
        val price = data["price"] ?: ""; val msg = data["message"] ?: ""
        val (news, newsUrl) = NewsLine.from(data)
        // Any display other than BANNER falls through to the full-page service.
        if (AlarmStyle.display(st) == AlarmDisplay.BANNER)
            Banner.show(ctx, "$title · $tf", coin, price, msg, mode, news, newsUrl)
        else
            AlarmService.start(ctx, title, tf, coin, price, msg, mode, news, newsUrl)
    }
}
