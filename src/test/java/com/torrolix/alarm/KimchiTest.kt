package com.torrolix.alarm

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.materialswitch.MaterialSwitch
import com.torrolix.alarm.stubs.Data
import com.torrolix.alarm.stubs.Host
import com.torrolix.alarm.stubs.Market
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** 김프 화면: 시세판, 코인 추가·삭제, 김프 알람 저장과 목록. */
@RunWith(RobolectricTestRunner::class)
class KimchiTest {
    /**
     * Reads the coin label of each row in child order, so comparing with a list checks both
     * membership and board order.
     */
    private fun coins(rows: LinearLayout) =
        (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.tvCoin).text.toString() }

    /**
     * Treats the newest window as the open dialog, so a call only finds the dialog after
     * Host.settle() has let it attach.
     */
    private fun dialog(): View = Host.windows().last()

    @Test fun boardCoinsAndAlert() {
        Host.up(); Host.skipIntro()
        val main = Host.main()
        main.findViewById<View>(R.id.btnOpenKimchi).performClick()
        val k = Host.launch(KimchiActivity::class.java, shadowOf(main).nextStartedActivity)
        val rows = k.findViewById<LinearLayout>(R.id.kimchiRows)

        // 시세판: 업비트 ↔ 바이비트 기준 김프, 테더 환율
        assertTrue(Host.waitFor { rows.childCount == 4 })
        // The four default coins must appear in this exact order, because later steps address rows
        // by index.
        assertEquals(listOf("BTC", "ETH", "XRP", "SOL"), coins(rows))
        val prem = (Market.get("upbit", "BTC")!![0] / (Market.get("bybit", "BTC")!![0] * Market.usdtKrw) - 1) * 100
        assertEquals(String.format(Locale.US, "%+.2f%%", prem), rows.getChildAt(0).findViewById<TextView>(R.id.tvPrem).text.toString())
        assertEquals("테더 ₩1,450", k.findViewById<TextView>(R.id.tvKimchiUsdt).text.toString())

        // 코인 추가 (소문자로 쳐도 대문자로)
        k.findViewById<View>(R.id.btnAddCoin).performClick(); Host.settle()
        // The coin is typed in lowercase on purpose, since the saved list is expected to hold
        // "DOGE".
        find<EditText>(dialog()).setText("doge")
        dialog().findViewById<View>(android.R.id.button1).performClick()
        assertTrue(Host.waitFor { coins(rows).lastOrNull() == "DOGE" })
        assertEquals(listOf("BTC", "ETH", "XRP", "SOL", "DOGE"), Data.kimchiCoins)

        // 길게 눌러 삭제
        rows.getChildAt(2).performLongClick(); Host.settle()
        // The long press opens a list dialog, and entry 1 must be the delete item, or the click
        // below would run some other action.
        val menu = find<ListView>(dialog())
        assertEquals("목록에서 삭제", menu.adapter.getItem(1).toString())
        // Row 2 is XRP in the list BTC, ETH, XRP, SOL, DOGE, which is why XRP is the coin expected
        // to vanish.
        menu.performItemClick(menu.getChildAt(1), 1, 1L); Host.settle()
        assertTrue(Host.waitFor { "XRP" !in coins(rows) })
        assertEquals(listOf("BTC", "ETH", "SOL", "DOGE"), Data.kimchiCoins)

        // 행을 눌러 BTC 김프 알람: 1.5% 이하, 한번만
        rows.getChildAt(0).performClick(); Host.settle()
        // The alarm dialog shows the same premium as the board row, formatted with a sign and two
        // decimals.
        assertEquals(String.format(Locale.US, "현재 김프 : %+.2f%%", prem), dialog().findViewById<TextView>(R.id.tvNow).text.toString())
        dialog().findViewById<EditText>(R.id.etPct).setText("1.5")
        Host.click("이하 도달 시")
        dialog().findViewById<View>(android.R.id.button1).performClick()
        // The saved record must hold the coin, the threshold, "below", both exchange keys and
        // "once".
        assertTrue(Host.waitFor { Data.list("kimchi").size == 1 })
        val a = Data.list("kimchi")[0]
        assertEquals(listOf("BTC", 1.5, "below", "upbit", "bybit", "once"),
            listOf(a.getString("coin"), a.getDouble("premium"), a.getString("condition"), a.getString("krw_ex"),
                a.getString("usd_ex"), a.getString("repeat")))
        val alerts = k.findViewById<LinearLayout>(R.id.kimchiAlertRows)
        assertTrue(Host.waitFor { alerts.childCount == 1 })
        assertEquals("BTC 김프 +1.5% 이하", alerts.getChildAt(0).findViewById<TextView>(R.id.tvCond).text.toString())
        assertEquals(View.GONE, k.findViewById<View>(R.id.tvNoKimchiAlert).visibility)

        // 서버가 거절하면 스위치만 되돌리고 다시 보내지 않는다
        System.setProperty("inder.secret", "wrong")
        val toasts = ShadowToast.shownToastCount()
        val sw = alerts.getChildAt(0).findViewById<MaterialSwitch>(R.id.swEnabled)
        sw.performClick(); Host.settle(500)
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        assertTrue(sw.isChecked)
    }

    /**
     * Returns the first view of type T in a depth-first walk from v, and throws if none matches.
     */
    private inline fun <reified T : View> find(v: View): T = all(v).filterIsInstance<T>().first()
    private fun all(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
}
