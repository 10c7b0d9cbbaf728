/*
 * Back-press callback, created disabled, that switches the main activity to the portfolio tab.
 */
package com.torrolix.alarm

import androidx.activity.OnBackPressedCallback

/** 뒤로가기를 가로채 포트폴리오 탭으로 전환한다. */
class ChatBackCallback(private val activity: MainActivity) : OnBackPressedCallback(false) {
    override fun handleOnBackPressed() { activity.showTab(R.id.nav_portfolio) }
}
