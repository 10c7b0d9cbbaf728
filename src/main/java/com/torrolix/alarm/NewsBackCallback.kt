package com.torrolix.alarm

import androidx.activity.OnBackPressedCallback

/** 뒤로가기를 가로채 열린 소식 페이지를 닫는다 */
class NewsBackCallback(private val activity: MainActivity) : OnBackPressedCallback(false) {
    /**
     * The callback starts disabled; when enabled, back closes the open news page instead of
     * leaving the screen.
     */
    override fun handleOnBackPressed() { activity.news.closePage() }
}
