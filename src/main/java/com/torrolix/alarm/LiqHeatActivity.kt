/*
 * Shows the liquidation heatmap page in a full-screen WebView, and after the first load writes the
 * configured value into the page's localStorage and reloads when it differs, so the page opens
 * without a prompt.
 */
package com.torrolix.alarm

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

/** 청산 히트맵 페이지를 그대로 임베드. 첫 로드 후 localStorage에 liqmap_pw를
 *  넣고 새로고침해 자동 입장. */
class LiqHeatActivity : AppCompatActivity() {
    /**
     * Limits the script to the first onPageFinished, because the reload it triggers finishes again
     * and would otherwise run the script again.
     */
    private var injected = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "청산 히트맵"
        val web = WebView(this)
        setContentView(web)
        web.settings.javaScriptEnabled = true
        // DOM storage has to be enabled for the localStorage read and write in the injected
        // script.
        web.settings.domStorageEnabled = true
        web.settings.useWideViewPort = true
        web.settings.loadWithOverviewMode = true
        web.settings.builtInZoomControls = true
        web.settings.displayZoomControls = false
        web.setBackgroundColor(0xFF0E0B16.toInt())
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                if (!injected) {
                    injected = true
                    view.evaluateJavascript(
                        "(function(){try{if(localStorage.getItem('liqmap_pw')!=='${ServerConfig.LIQ_PW}'){localStorage.setItem('liqmap_pw','${ServerConfig.LIQ_PW}');location.reload();}}catch(e){}})()",
                        null
                    )
                }
            }
        }
        web.loadUrl(ServerConfig.LIQ + "/")
    }
}
