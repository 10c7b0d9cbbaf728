/*
 * Defines the alert signal catalogue: the categories, every signal with its id, label, category,
 * timeframe and note, and the up/down pairs that are merged into single selectable rows. ALL is
 * the source list. GROUPS walks it once, on first access, and uses PAIRS to fold each up/down pair
 * into one Group. Style lookups then go through groupOf and effectiveKey: a per-group key stored
 * in Prefs wins, and otherwise the category key is used. Both paired signals share one Group key,
 * so they always resolve to the same style.
 */
package com.torrolix.alarm

import android.content.Context

object Signals {
    /**
     * The id is the value that Signal entries carry as their category and that styleKey turns into
     * "cat:<id>".
     */
    data class Cat(val id: String, val label: String, val note: String)

    /**
     * The ids here are the same strings used as the third Signal argument in ALL.
     */
    val CATS = listOf(
        Cat("lv2", "괴리율", "기준선을 과도하게 벗어남 · 반발적 변동성 주의"),
        Cat("vol", "거래량", "거래량 급증·소강·경직·위험"),
        Cat("div", "다이버전스", "상승·하락 다이버전스 유효 구간 진입"),
        Cat("trend", "추세 · 하이킨아시", "장기 추세전환, 하이킨 전환, 일봉 마감, 단기 추세"),
        Cat("break", "돌파 · 이탈", "전고점 돌파 · 전저점 이탈 시도 (실시간)"),
        Cat("engulf", "장악", "4시간 상승·하락 장악 마감 · 무효"),
        Cat("fut", "OI · 펀딩비 (BTC)", "미결제약정·펀딩비 쏠림 · 주의 = 배너, 경고 = 큰 화면 (참고용)")
    )

    /**
     * Short aliases so the Signal rows below stay readable.
     */
    private val H1 = Timeframe.H1
    private val H4 = Timeframe.H4
    private val D1 = Timeframe.D1
    private val M15 = Timeframe.M15
    private val M5 = Timeframe.M5

    /**
     * The order here sets the order of GROUPS, because each group is placed where its first member
     * appears; ids are matched by exact string, so a renamed id also has to be renamed in PAIRS.
     */
    val ALL = listOf(
        // 괴리율 (lv2) — 5m, 15m, 1h, 4h
        Signal("lv2_u_5", "상승 괴리율 발생", "lv2", M5, "기준선을 과도하게 넘어섬 · 초단기 반발적 변동성 주의"),
        Signal("lv2_d_5", "하락 괴리율 발생", "lv2", M5, "기준선을 과도하게 넘어섬 · 초단기 반발적 변동성 주의"),
        Signal("lv2_u_15", "상승 괴리율 발생", "lv2", M15, "기준선을 과도하게 넘어섬 · 단기 반발적 변동성 주의"),
        Signal("lv2_d_15", "하락 괴리율 발생", "lv2", M15, "기준선을 과도하게 넘어섬 · 단기 반발적 변동성 주의"),
        Signal("lv2_u_1", "상승 괴리율 발생", "lv2", H1, "기준선을 과도하게 넘어섬 · 단기 반발적 변동성 주의"),
        Signal("lv2_d_1", "하락 괴리율 발생", "lv2", H1, "기준선을 과도하게 넘어섬 · 단기 반발적 변동성 주의"),
        Signal("lv2_u", "상승 괴리율 발생", "lv2", H4, "기준선을 과도하게 넘어섬 · 반발적 변동성 주의"),
        Signal("lv2_d", "하락 괴리율 발생", "lv2", H4, "기준선을 과도하게 넘어섬 · 반발적 변동성 주의"),
        // 거래량 (vol) — 5m, 15m, 1h, 4h
        Signal("A_1_5", "상승 거래량 발생", "vol", M5, "거래량 급증 중 · 시장을 확인하세요"),
        Signal("A_2_5", "하락 거래량 발생", "vol", M5, "거래량 급증 중 · 시장을 확인하세요"),
        Signal("B_5", "거래량 소강", "vol", M5, "단기 반전 가능성 참고"),
        Signal("C_5", "경직상태 지속", "vol", M5, "급변동 후 압축 · 갑작스런 반전 가능 · 분할 매매 준비 (보통 3회까지 유효)"),
        Signal("X_5", "위험 · stop 고려", "vol", M5, "반대 포지션이면 위험 대비 · 짧은 탈출전략 준비"),
        Signal("A_1_15", "상승 거래량 발생", "vol", M15, "거래량 급증 중 · 시장을 확인하세요"),
        Signal("A_2_15", "하락 거래량 발생", "vol", M15, "거래량 급증 중 · 시장을 확인하세요"),
        Signal("B_15", "거래량 소강", "vol", M15, "단기 반전 가능성 참고"),
        Signal("C_15", "경직상태 지속", "vol", M15, "급변동 후 압축 · 갑작스런 반전 가능 · 분할 매매 준비 (보통 3회까지 유효)"),
        Signal("X_15", "위험 · stop 고려", "vol", M15, "반대 포지션이면 위험 대비 · 짧은 탈출전략 준비"),
        Signal("A_1_1", "상승 거래량 발생", "vol", H1, "거래량 급증 중 · 시장을 확인하세요"),
        Signal("A_2_1", "하락 거래량 발생", "vol", H1, "거래량 급증 중 · 시장을 확인하세요"),
        Signal("B_1", "거래량 소강", "vol", H1, "단기 반전 가능성 참고"),
        Signal("C_1", "경직상태 지속", "vol", H1, "급변동 후 압축 · 갑작스런 반전 가능 · 분할 매매 준비 (보통 3회까지 유효)"),
        Signal("X_1", "위험 · stop 고려", "vol", H1, "반대 포지션이면 위험 대비 · 짧은 탈출전략 준비"),
        Signal("A_1", "상승 거래량 발생", "vol", H4, "거래량 급증 중 · 시장을 확인하세요", true),
        Signal("A_2", "하락 거래량 발생", "vol", H4, "거래량 급증 중 · 시장을 확인하세요", true),
        Signal("B", "거래량 소강", "vol", H4, "단기 반전 가능성 참고", true),
        Signal("C", "경직상태 지속", "vol", H4, "급변동 후 압축 · 갑작스런 반전 가능 · 분할 매매 준비 (보통 3회까지 유효)"),
        Signal("X", "위험 · stop 고려", "vol", H4, "반대 포지션이면 위험 대비 · 짧은 탈출전략 준비"),
        // 다이버전스 (div) — 1h, 4h, 1d
        Signal("D1_1", "하락 다이버전스", "div", H1, "하락 다이버전스 유효 구간 진입"),
        Signal("D2_1", "상승 다이버전스", "div", H1, "상승 다이버전스 유효 구간 진입"),
        Signal("D1_4", "하락 다이버전스", "div", H4, "하락 다이버전스 유효 구간 진입"),
        Signal("D2_4", "상승 다이버전스", "div", H4, "상승 다이버전스 유효 구간 진입"),
        Signal("D1", "하락 다이버전스", "div", D1, "하락 다이버전스 유효 구간 진입"),
        Signal("D2", "상승 다이버전스", "div", D1, "상승 다이버전스 유효 구간 진입"),
        // 추세 · 하이킨아시 (trend)
        Signal("BUY_ALERT", "장기 상승 추세전환 예상", "trend", D1, "전 저점보다 높은 곳에서 상승반전 · 손익비 좋은 구간", true),
        Signal("SELL_ALERT", "장기 하락 추세전환 예상", "trend", D1, "전 저점보다 낮은 곳에서 하락반전 · 리스크 대비", true),
        Signal("12", "하이킨 양봉 전환", "trend", D1, "하락추세에서 상승반전 · 단기 방향성 참고", true),
        Signal("22", "하이킨 음봉 전환", "trend", D1, "상승추세에서 하락반전 · 단기 방향성 참고", true),
        Signal("1", "일봉 상승추세 마감", "trend", D1, "상승추세 지속 중 · 단기매매 참고", true),
        Signal("2", "일봉 하락추세 마감", "trend", D1, "하락추세 지속 중 · 단기매매 참고", true),
        Signal("4_1_u", "단기 상승 추세반전", "trend", H4, "단기 추세가 상승으로 반전"),
        Signal("4_2_d", "단기 하락 추세반전", "trend", H4, "단기 추세가 하락으로 반전"),
        Signal("4_1", "단기 상승추세 진행중", "trend", H4, "단기 상승추세 진행 중", true),
        Signal("4_2", "단기 하락추세 진행중", "trend", H4, "단기 하락추세 진행 중", true),
        // 돌파 · 이탈 (break)
        Signal("3", "전고점 상승돌파 시도", "break", null, "돌파 시점 변동성 확대 주의", true),
        Signal("4", "전저점 하락이탈 시도", "break", null, "이탈 시점 변동성 확대 주의", true),
        // 장악 (engulf)
        Signal("j_1", "상승장악 마감", "engulf", H4, "추가 상승 고려 · 단기성 시그널"),
        Signal("j_2", "하락장악 마감", "engulf", H4, "추가 하락 고려 · 단기성 시그널"),
        Signal("j_3", "장악 시그널 무효", "engulf", null, "장악 마감의 유효가 소멸됨"),
        // OI · 펀딩비 (fut) — BTC · 참고용
        Signal("fs_sq_prep", "숏 스퀴즈 준비", "fut", null,
            "숏이 비용을 내면서도 계속 쌓이는 중 · 위로 돌파하면 숏 청산 연쇄 가능"),
        Signal("fs_sq_go", "숏 스퀴즈 시작", "fut", null,
            "쌓인 숏이 터지기 시작 · 급등 가능성"),
        Signal("fs_lq_prep", "롱 과열", "fut", null,
            "롱이 비싼 비용을 내며 쌓임 · 아래로 깨지면 롱 청산 폭포 위험"),
        Signal("fs_lq_go", "롱 청산 시작", "fut", null,
            "쌓인 롱이 터지기 시작 · 급락 가능성"),
        Signal("fs_tr_up", "추세 상승", "fut", null,
            "새 돈이 들어온 상승 · 추세 지속 쪽"),
        Signal("fs_tr_dn", "추세 하락", "fut", null,
            "새 숏이 들어온 하락 · 하락 지속 쪽"),
        Signal("fs_flush", "청산 이벤트 끝", "fut", null,
            "레버리지가 씻겨 나감 · 반등·추세 재개 자리 확인")
    )

    /** 상/하 신호 쌍 (상승 id, 하락 id, 이름) — '(상/하)' 한 항목으로 묶어 선택받음 */
    private val PAIRS = listOf(
        Triple("lv2_u_5", "lv2_d_5", "괴리율"),
        Triple("lv2_u_15", "lv2_d_15", "괴리율"),
        Triple("lv2_u_1", "lv2_d_1", "괴리율"),
        Triple("lv2_u", "lv2_d", "괴리율"),
        Triple("A_1_5", "A_2_5", "거래량 발생"),
        Triple("A_1_15", "A_2_15", "거래량 발생"),
        Triple("A_1_1", "A_2_1", "거래량 발생"),
        Triple("A_1", "A_2", "거래량 발생"),
        Triple("D2_1", "D1_1", "다이버전스"),
        Triple("D2_4", "D1_4", "다이버전스"),
        Triple("D2", "D1", "다이버전스"),
        Triple("BUY_ALERT", "SELL_ALERT", "장기 추세전환 예상"),
        Triple("12", "22", "하이킨 전환"),
        Triple("1", "2", "일봉 추세 마감"),
        Triple("4_1_u", "4_2_d", "단기 추세반전"),
        Triple("4_1", "4_2", "단기 추세 진행중"),
        Triple("3", "4", "전고점 돌파 · 전저점 이탈 시도"),
        Triple("j_1", "j_2", "장악 마감"),
        Triple("fs_tr_up", "fs_tr_dn", "추세")
    )

    /** 한 항목(신호)을 대표하는 행. pair=true면 상/하를 한 줄로 묶어 보여준다 */
    data class Group(
        val key: String,
        val cat: String,
        val tf: Timeframe?,
        val name: String,
        val sigs: List<Signal>
    ) {
        // A group built from a matched PAIRS entry holds two signals, and any other group holds
        // one.
        val pair: Boolean get() = sigs.size > 1
        // A pair counts as having the flag if either of its two signals has it.
        val free: Boolean get() = sigs.any { it.free }
        val label: String
            get() = if (pair) {
                // Signals with no timeframe, such as the "3"/"4" breakout pair, get no prefix, so
                // the label is only the pair name plus " (상/하)".
                val tfPart = tf?.let { "${it.label} " } ?: ""
                "$tfPart$name (상/하)"
            } else sigs[0].fullLabel
    }

    /**
     * Built lazily, so the scan of ALL and PAIRS runs only on first access and the result is
     * cached for the life of the object.
     */
    val GROUPS: List<Group> by lazy {
        val used = LinkedHashSet<String>()
        val out = ArrayList<Group>()
        // Once a pair is emitted, its partner is added to used, and the loop skips it when it
        // comes up later in ALL.
        for (x in ALL) {
            if (x.id in used) continue
            // The current id may be either side of a triple, so both positions are checked. Only
            // the first matching triple is used.
            val p = PAIRS.firstOrNull { it.first == x.id || it.second == x.id }
            // If the partner id is missing from ALL, other is null and the signal falls through to
            // a single group instead of failing.
            val other = if (p != null) find(if (p.first == x.id) p.second else p.first) else null
            if (p != null && other != null) {
                val up = find(p.first)!!
                val dn = find(p.second)!!
                // The key and timeframe always come from the up (first) side, whichever side was
                // met first. For example, D1_1 comes before D2_1 in ALL, but the group is keyed
                // "D2_1" and sits at D1_1's position.
                out += Group(up.id, x.cat, up.tf, p.third, listOf(up, dn))
                used += up.id; used += dn.id
            } else {
                // A single group uses the signal's own label as its name, but its label getter
                // shows fullLabel.
                out += Group(x.id, x.cat, x.tf, x.label, listOf(x))
                used += x.id
            }
        }
        out
    }

    /**
     * A linear search over ALL that returns null for an unknown id. GROUPS relies on this when it
     * checks whether a partner exists.
     */
    fun find(id: String): Signal? = ALL.find { it.id == id }

    /**
     * Falls back to the raw id, so callers always get a non-null string even for unknown signals.
     */
    fun label(id: String): String = find(id)?.label ?: id

    /**
     * The category-level style key, for example "cat:vol".
     */
    fun styleKey(cat: String) = "cat:$cat"

    /** 신호 하나가 속한 항목 행 (상/하 쌍이면 2개 신호, 아니면 1개) */
    fun groupOf(id: String): Group? = GROUPS.find { g -> g.sigs.any { it.id == id } }

    /**
     * Uses the group key, so both directions of a pair map to one key, for example "sig:A_1" for
     * A_1 and A_2.
     */
    fun sigKey(group: Group) = "sig:${group.key}"

    /** 적용될 스타일의 키 — 개별 스타일이 있으면 그 신호, 없으면 카테고리 스타일 */
    fun effectiveKey(ctx: Context, sig: Signal): String {
        // Any id in ALL finds its group, so this fallback only applies to a signal that is not in
        // the catalogue.
        val g = groupOf(sig.id) ?: return styleKey(sig.cat)
        val k = sigKey(g)
        // For example, D1_4 resolves to "sig:D2_4" if a style is stored under that key, and
        // otherwise to "cat:div".
        return if (Prefs.hasStyle(ctx, k)) k else styleKey(sig.cat)
    }
}
