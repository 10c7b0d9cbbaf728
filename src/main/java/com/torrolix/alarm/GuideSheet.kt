/*
 * Shows help sheets for dashboard indicators: a fixed map from a key to a title and an HTML body,
 * rendered in a scrollable Material dialog. attach searches a view tree for the first TextView
 * whose text equals a given title, appends a muted ⓘ marker, and makes a tap call show with that
 * key. show looks up the key, optionally puts a header above the body that copies the current
 * label's colour and value, and appends a fixed disclaimer line. An unknown key or an unmatched
 * title does nothing.
 */
package com.torrolix.alarm

import android.app.Activity
import android.content.Context
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * 각 지표 타이틀옆 ⓘ버튼에 부착되는 시트형 설명
 */
internal object GuideSheet {

    /**
     * These hex strings are placed into font tags by the colour helpers and by attach.
     */
    private const val greenColor = "#2ECC71"
    private const val mutedColor = "#8A91A0"
    private const val redColor = "#FF5252"

    /**
     * Each entry pairs a dialog title with an HTML body. The string templates call the font
     * helpers once, when the object initializes. Keys are the strings passed to show and attach.
     */
    val TEXT: Map<String, Pair<String, String>> = mapOf(

        // ── OI + 펀딩비
        "oi" to ("미결제약정(OI) · 펀딩비" to """
<b>미결제약정(OI)</b>은 아직 청산되지 않고 남아 있는 선물 계약 규모예요. 늘면 새 돈이 들어오는 중, 줄면 포지션이 정리되는 중이에요. 가장 큰 두 거래소 <b>바이낸스 + 바이비트</b> BTC 무기한 선물을 합산해요.<br><br>
<b>펀딩비</b>는 무기한 선물 가격을 현물에 맞추려고 롱·숏이 8시간마다 주고받는 비용이에요. <b>+면 롱이 숏에게, −면 숏이 롱에게</b> 내요. 시장이 조용할 때 기본값은 <b>+0.01%</b>예요. 두 거래소를 OI 비중으로 가중 평균해요.<br><br>
<b>맨 위 문장 · 시그널</b><br>
${greenFont("숏 스퀴즈 준비")} · 주의 — 숏이 비용을 내면서도 계속 쌓이는데 가격은 제자리 · 위로 돌파하면 숏 청산 연쇄 가능<br>
${greenFont("숏 스퀴즈 시작")} · 경고 — 준비 상태에서 가격이 위로 힘 있게 움직이거나 숏 청산 구간에 가까워짐 · 급등 가능성<br>
${redFont("롱 과열")} · 주의 — 롱이 비싼 비용을 내며 쌓였는데 가격은 제자리 · 아래로 깨지면 롱 청산 위험<br>
${redFont("롱 청산 시작")} · 경고 — 과열 상태에서 가격이 아래로 힘 있게 움직이거나 롱 청산 구간에 가까워짐 · 급락 가능성<br>
${greenFont("추세 상승")} · 주의 — 가격과 미결제약정이 함께 크게 늘어남 · 새 돈이 들어온 상승<br>
${redFont("추세 하락")} · 주의 — 가격은 크게 내리고 미결제약정은 늘어남 · 새 숏이 들어온 하락<br>
${greenFont("청산 이벤트 끝")} · 주의 — 짧은 시간에 미결제약정이 크게 줄며 가격 급변 · 레버리지가 씻겨 나감<br>
${greenFont("숏 커버링 반등")} · 정보 — 가격은 오르는데 미결제약정은 줄어듦 · 반짝 상승일 수 있음<br>
${redFont("롱 정리 하락")} · 정보 — 가격과 미결제약정이 함께 줄어듦 · 정리가 끝나면 바닥이 가까워질 수 있음<br>
펀딩비 극단 · 정보 — 펀딩비가 평소보다 크게 한쪽으로 치우침 · 반대 방향 움직임 대비<br>
${redFont("상승 동력 약화")} · 정보 — 가격은 최근 고점 근처인데 새 돈이 안 들어옴 (다이버전스)<br>
${greenFont("약한 추세 상승")} — 뚜렷한 시그널 없이 가격과 미결제약정이 조금씩 함께 느는 중<br>
${redFont("약한 추세 하락")} — 뚜렷한 시그널 없이 가격은 조금 내리고 미결제약정은 조금 느는 중<br>
${greenFont("약한 숏 커버링")} — 뚜렷한 시그널 없이 숏 정리로 조금 오르는 중<br>
${redFont("약한 롱 정리")} — 뚜렷한 시그널 없이 롱 정리로 조금 내리는 중<br>
${mutedFont("'약한' 시그널은 화면에만 나오고 알람은 보내지 않아요")}<br><br>
참고·주의는 4시간 봉 기준으로, 경고는 그보다 자주 확인해요. 알람은 주의 = 배너, 경고 = 큰 화면이에요. 알람 탭 시그널 설정의 'OI · 펀딩비'에서 켜고 끌 수 있어요."""),

        // ── BTC.D + AltSeason
        "dom" to ("비트코인 도미넌스 · 알트 시즌" to """
<b>비트코인 도미넌스</b>는 전체 암호화폐 시가총액에서 비트코인이 차지하는 비중이에요.<br>${mutedFont("도미넌스 = 비트코인 시가총액 ÷ 전체 시가총액 × 100")}<br><br>
<b>① 맨 위 문장 (11가지)</b> ${mutedFont("· 하루 동안 비트코인 가격과 도미넌스의 방향을 함께 보고 정해요 · 움직임이 아주 작으면 횡보·보합")}<br>
${greenFont("비트코인 중심 상승")} — 비트코인↑ 도미넌스↑ · 알트가 뒤처질 수 있음<br>
${greenFont("알트 동반 강세")} — 비트코인↑ 도미넌스↓ · 알트 시총이 더 빠르게 증가<br>
${redFont("방어적 시장")} — 비트코인↓ 도미넌스↑ · 알트가 더 크게 빠짐<br>
${redFont("비트코인 상대 약세")} — 비트코인↓ 도미넌스↓ · 알트장인지는 별도 확인<br>
${greenFont("알트 강세 관찰 구간")} — 비트코인 횡보 도미넌스↓<br>
${greenFont("비트코인 상승")} — 비트코인↑ 도미넌스 보합<br>
${redFont("비트코인 하락")} — 비트코인↓ 도미넌스 보합<br>
${greenFont("비트코인 비중 확대")} — 비트코인 횡보 도미넌스↑<br>
${greenFont("비트코인 소폭 상승")} / ${redFont("소폭 하락")} — 비트코인 횡보 도미넌스 보합 · 알람 없음<br>
자료 준비 중 — 자료를 받는 중<br><br>
<b>② 보조 설명</b> (두 지표가 엇갈릴 때만)<br>
도미넌스↓ + 시즌 지수가 낮은 구간 — 일부 대형 알트만 강하거나 아직 90일 지수에 반영 전<br>
도미넌스↑ + 시즌 지수가 높은 구간 — 최근 비트코인 강세로 전환 가능성<br><br>
<b>③ 알트 시즌 지수</b> = 시총 상위 알트 50개 중 90일 동안 비트코인보다 수익률이 좋았던 비율. 50 이상 초록, 50 미만 빨강. 지수 80은 "알트가 80% 올랐다"가 아니라 "알트 80%가 비트코인보다 잘했다"는 뜻이에요.<br><br>
<b>④ 알트 5단계</b><br>
${redFont("●○○○○ 매우 약세")} 비트코인 시즌 · ${redFont("●●○○○ 약세")} 비트코인 우세 · ●●●○○ 중립 · ${greenFont("●●●●○ 강세")} 알트 우세 · ${greenFont("●●●●● 매우 강세")} 알트코인 시즌<br>
알트 시즌 지수로 기본 단계를 정하고, 최근 도미넌스 흐름이 뚜렷하면 한 단계 올리거나 내려요."""),

        // ── BTC ETF 순유입
        "etf" to ("암호화폐 ETF 순유입" to """
미국 현물 비트코인 ETF(블랙록 IBIT 등)에 <b>하루 동안 들어온 돈 − 빠져나간 돈</b>이에요.<br><br>
${greenFont("+ 순유입")} — 기관·장기 자금이 비트코인을 사들이는 중 · 중장기 수요 강세<br>
${redFont("− 순유출")} — ETF에서 자금이 빠지는 중 · 매도 압력<br><br>
미국 장 마감 뒤 집계돼서 <b>하루 늦게</b> 나와요. 오른쪽 위 날짜가 기준일이에요. 하루치보다 며칠 연속 흐름을 보는 게 좋아요."""),

        // ── Fear & Greed
        "fng" to ("공포 · 탐욕 지수" to """
가격 변동성, 거래량, SNS, 비트코인 도미넌스 등을 합쳐 시장 심리를 0~100으로 나타낸 지수예요 (alternative.me, 하루 1회).<br><br>
${redFont("0~24 극단적 공포")} · ${redFont("25~44 공포")} · 45~55 중립 · ${greenFont("56~74 탐욕")} · ${greenFont("75~100 극단적 탐욕")}<br><br>
많이 쓰는 해석은 <b>역발상</b>이에요. 극단적 공포는 바닥권 매수 기회, 극단적 탐욕은 과열·조정 경계 신호로 봐요. 다만 추세장에서는 극단 구간이 오래 이어질 수 있어요."""),

        // ── 톱트레이더 롱/숏
        "top" to ("고액 트레이더 롱/숏" to """
바이낸스 BTC 선물에서 <b>잔고 상위 20% 트레이더</b>의 롱·숏 비율이에요 (5분마다 갱신).<br><br>
<b>포지션 기준</b> — 들고 있는 금액으로 계산 · 큰손의 실제 베팅 방향<br>
<b>계정 기준</b> — 롱·숏인 사람 수로 계산 · 고수들 사이의 분위기<br><br>
두 기준이 반대로 갈리면(사람은 롱이 많은데 금액은 숏이 많음 등) 소수 큰손의 베팅을 주의해서 봐요. 한쪽으로 극단(70% 이상)이면 반대 방향 청산 위험도 커요."""),

        // ── 비트코인 숏 잔량 (Bitfinex)
        "shorts" to ("비트코인 숏 잔량 (Bitfinex)" to """
비트파이넥스 거래소에서 빌려서 판(숏) 비트코인 수량이에요. 큰손들의 숏 베팅을 보여 주는 지표로 많이 봐요.<br><br>
${greenFont("숏이 갑자기 크게 늘면")} — 가격이 오를 때 숏들이 되사면서 <b>숏 스퀴즈</b>(연쇄 청산 반등)가 나올 가능성이 커져요.<br>
${redFont("숏이 크게 줄면")} — 숏이 이익을 챙겨 나갔거나 정리된 상태예요.<br><br>
1시간·4시간·1일 변화율과 30일 그래프로 흐름을 보고, '숏 급증 알람'으로 갑자기 늘 때 알림을 받을 수 있어요."""),
    )

    /**
     * Base text colour for the sheet. Inline font tags in the body override it for their spans.
     */
    private val textColorRes = R.color.text

    /**
     * Wraps text in a font tag. Callers must escape any user-visible text first, because the
     * result is parsed as HTML.
     */
    private fun greenFont(s: String) = "<font color='$greenColor'>$s</font>"
    private fun redFont(s: String)   = "<font color='$redColor'>$s</font>"
    private fun mutedFont(s: String) = "<font color='$mutedColor'>$s</font>"

    /** 키에 해당하는 설명을 시트로 띄움. now가 있으면 지금 표시된 값을 맨 위에 함께 보여줌. */
    fun show(
        act: Activity,
        key: String,
        now: Pair<TextView, TextView?>? = null
    ) {
        // If the key is missing from TEXT, this returns without showing a dialog.
        val (title, raw) = TEXT[key] ?: return
        // trim drops the newline after the opening triple quote, so the body starts directly below
        // the header.
        val body = raw.trim()
        // The header is built only when now is supplied; otherwise it is an empty string.
        val header = now?.let { (kvLabel, kvValue) ->
            val col = String.format("#%06X", 0xFFFFFF and kvLabel.currentTextColor)
            // Escaping keeps characters such as < or & in the label from being parsed as markup.
            val shown = Html.escapeHtml(kvLabel.text)
            // The value line is added only when the second view exists and its text is not blank.
            val v = kvValue?.text?.takeIf { it.isNotBlank() }
                ?.let { "<br>${mutedFont(Html.escapeHtml(it).toString())}" }.orEmpty()
            "<b>지금 표시:</b> <font color='$col'><b>$shown</b></font>$v<br><br>"
        }.orEmpty()

        val tv = TextView(act).apply {
            // Joins the header, the body and the disclaimer into one HTML string. The legacy mode
            // parses the b, br and font tags used throughout.
            text = Html.fromHtml(
                header + body + "<br><br>" + mutedFont("참고용 정보이며 매매 신호가 아닙니다."),
                Html.FROM_HTML_MODE_LEGACY
            )
            textSize = 13f
            setLineSpacing(0f, 1.25f)
            setTextColor(ContextCompat.getColor(act, textColorRes))
            // Converts 20dp to pixels. For example, density 2.0 gives 40px of horizontal padding
            // and 20px of vertical padding.
            val p = (20 * act.resources.displayMetrics.density).toInt()
            setPadding(p, p / 2, p, p / 2)
        }
        // The ScrollView lets long bodies, such as the OI guide, scroll inside the dialog.
        val content = ScrollView(act).apply { addView(tv) }
        // The close button has a null listener, so tapping it only dismisses the dialog.
        MaterialAlertDialogBuilder(act)
            .setTitle(title)
            .setView(content)
            .setPositiveButton("닫기", null)
            .show()
    }

    /**
     * 타이틀 뒤에 ⓘ 부착.
     * root 아래에서 text가 titleText와 같은 TextView를 찾아 끝에 ⓘ를 붙이고, 탭하면 시트를 띄운다.
     * now는 시트 상단에 함께 보여줄 현재 표시값(기본 없음).
     */
    fun attach(
        act: Activity,
        root: View,
        titleText: String,
        key: String,
        now: (() -> Pair<TextView, TextView?>)? = null
    ) {
        // The match needs the exact current text. Once attached, the title contains ⓘ, so a second
        // attach on the same view finds nothing and returns.
        val tv = find(root) { it.text?.toString() == titleText } ?: return
        tv.text = Html.fromHtml(
            Html.escapeHtml(titleText) + " <font color='$mutedColor'>ⓘ</font>",
            Html.FROM_HTML_MODE_LEGACY
        )
        // The now supplier runs on each tap, so the header shows the values displayed at that
        // moment.
        tv.setOnClickListener { show(act, key, now?.invoke()) }
    }

    /**
     * Depth-first search that checks each node before its children, visiting children in index
     * order.
     */
    private fun find(v: View, ok: (TextView) -> Boolean): TextView? {
        if (v is TextView && ok(v)) return v
        // Returns as soon as any child subtree yields a match, so later siblings are not searched.
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), ok)?.let { return it }
        return null
    }
}
