/*
 * Shows the first-run notice and the discussion rules as dialogs, records acceptance in its own
 * preferences file so each is skipped once accepted, and opens the full policy page in a browser.
 */
package com.torrolix.alarm

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri

import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * 법적 고지(첫 실행 안내, 토론장 이용 규칙) 공용 유틸.
 * 전체 문서는 URL의 웹 페이지로 연다.
 */
object Legal {
    const val URL = "https://legal.example/privacy"
    /**
     * The notice shows while the stored "notice" value is below this number, so raising it makes
     * every user see it again.
     */
    private const val NOTICE_VER = 1 // 고지 내용 바뀌면 올려서 재표시

    private fun sp(ctx: Context) = ctx.getSharedPreferences("inder_legal", Context.MODE_PRIVATE)

    fun open(act: Activity, anchor: String = "") {
        // The anchor is appended directly to URL, so it must carry its own "#"; a failed launch,
        // such as no app handling the link, is swallowed by runCatching.
        runCatching { act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$URL$anchor"))) }
    }

    /** 첫 실행 안내(버전당 1회). 이미 봤거나 '확인했어요'를 누르면 onDone. */
    fun showFirstRunNotice(act: Activity, onDone: () -> Unit = {}) {
        if (sp(act).getInt("notice", 0) >= NOTICE_VER) { onDone(); return }
        MaterialAlertDialogBuilder(act)
            .setTitle("${act.getString(R.string.app_name)} 이용 안내")
            .setMessage(
                "• 앱의 시그널·가격·김프·청산 구간·지표·일정·뉴스는 참고용 정보이며 투자 권유나 자문이 아닙니다.\n" +
                "• 정보는 지연·오류가 있을 수 있고, 휴대폰 설정에 따라 알람이 늦거나 오지 않을 수 있습니다.\n" +
                "• 투자 판단과 그 결과의 책임은 본인에게 있습니다.\n\n" +
                "• 회원가입이 없고 이름·전화번호·거래소 계정은 받지 않습니다. 알람을 보내기 위한 기기 정보와 알람 설정만 서버에 저장합니다."
            )
            .setCancelable(false)
            .setNeutralButton("자세히 보기") { _, _ ->
                sp(act).edit().putInt("notice", NOTICE_VER).apply()
                // Choosing details also marks the notice as seen, but it opens the page instead of
                // calling onDone.
                open(act)
            }
            .setPositiveButton("확인했어요") { _, _ ->
                sp(act).edit().putInt("notice", NOTICE_VER).apply()
                onDone()
            }
            .show()
    }

    /** 토론장에서 글 쓰기 전 이용 규칙 안내. 한 번 동의하면 이후엔 바로 onOk. */
    fun requireChatRules(act: Activity, onOk: () -> Unit) {
        // Agreement is a plain boolean, unlike the versioned notice, so changed rules text does
        // not prompt again; cancelling or opening the full rules leaves it unset and does not call
        // onOk.
        if (sp(act).getBoolean("chat_rules", false)) { onOk(); return }
        MaterialAlertDialogBuilder(act)
            .setTitle("토론장 이용 규칙")
            .setMessage(
                "다음 글은 금지되며 예고 없이 삭제되고, 반복하면 토론장 이용이 제한됩니다.\n\n" +
                "• 욕설·비방·혐오 표현\n" +
                "• 광고·홍보, 다른 방·메신저 유도, 리딩방·유료 회원 모집\n" +
                "• 사기·피싱 링크, 개인정보 노출\n" +
                "• 특정 종목 매수·매도를 강하게 권하는 글\n\n" +
                "글을 길게 누르면 신고하거나 그 사람 글을 안 보이게 할 수 있어요."
            )
            .setNeutralButton("전체 규칙") { _, _ -> open(act, "#chat") }
            .setNegativeButton("취소", null)
            .setPositiveButton("동의하고 글쓰기") { _, _ ->
                sp(act).edit().putBoolean("chat_rules", true).apply()
                onOk()
            }
            .show()
    }
}
