package com.torrolix.alarm

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.materialswitch.MaterialSwitch
import com.torrolix.alarm.stubs.Data
import com.torrolix.alarm.stubs.Host
import com.torrolix.alarm.stubs.StandIns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** 알람 탭의 서버 가격 알람: 추가(빈 가격 거절)·수정·끄기·삭제, 그리고 fromJson 의 두 모양. */
@RunWith(RobolectricTestRunner::class)
class PriceAlertTest {
    private lateinit var a: MainActivity

    /**
     * Looks up a view in the newest window, which is the dialog opened by the last click.
     */
    private fun <T : View> d(id: Int): T = Host.windows().last().findViewById(id)
    private fun type(id: Int, s: String) = d<TextView>(id).setText(s)
    private fun save() { d<View>(android.R.id.button1).performClick(); Host.settle() }
    /**
     * Reads the server's portfolio alarms, or an empty list before any exist.
     */
    private fun server() = Data.alerts["portfolio"].orEmpty()
    /**
     * The first row of the first price group.
     */
    private fun row(): View = a.findViewById<LinearLayout>(R.id.priceGroups).getChildAt(0)
        .findViewById<LinearLayout>(R.id.rows).getChildAt(0)

    @Test fun addEditToggleDelete() {
        Host.up(); Host.skipIntro()
        // The price is fixed before the activity starts, so the quote shown in the dialog is
        // predictable.
        StandIns.price("upbit", "BTC", 150_000_000.0)
        a = Host.main()
        a.findViewById<View>(R.id.btnAddPrice).performClick(); Host.settle()
        type(R.id.etCoin, "btc")
        // A lowercase code resolves to BTC, and the dialog shows its price and name.
        assertTrue(Host.waitFor { d<TextView>(R.id.tvNow).text == "현재가 : 150,000,000 KRW · 비트코인" })
        // 빈 가격은 거절, 창은 그대로
        save()
        assertEquals("목표 가격을 숫자로 입력하세요", ShadowToast.getTextOfLatestToast())
        // A refused save sends nothing and keeps the add dialog open.
        assertTrue(server().isEmpty() && Host.view("가격 알람 추가") != null)
        // Grouping commas in the price are accepted, and the memo is stored as typed.
        type(R.id.etPrice, "160,000,000"); type(R.id.etMemo, "돌파"); save()
        val s = server().single()
        assertEquals(listOf("upbit", "BTC", "above", "once", "phone", "돌파", "true"),
            listOf("ex", "coin", "cond", "repeat", "mode", "memo", "enabled").map { s.optString(it) })
        // 160,000,000 is stored as the number 1.6e8.
        assertEquals(1.6e8, s.getDouble("value"), 0.0)
        assertTrue(Host.waitFor { a.findViewById<LinearLayout>(R.id.priceGroups).childCount == 1 })
        // The row shows the price with grouping, the currency and the condition, and the group
        // header shows the current quote.
        assertEquals("160,000,000 KRW 이상 도달 시", row().findViewById<TextView>(R.id.tvCond).text.toString())
        assertEquals("150,000,000 KRW", a.findViewById<LinearLayout>(R.id.priceGroups).getChildAt(0)
            .findViewById<TextView>(R.id.tvNow).text.toString())

        // 수정: 본문 탭 → 채워진 값에서 이하·매번으로
        row().findViewById<View>(R.id.body).performClick(); Host.settle()
        // The edit dialog is prefilled with the bare digits, without grouping.
        assertEquals("160000000", d<TextView>(R.id.etPrice).text.toString())
        type(R.id.etPrice, "140000000"); Host.click("이하 도달 시"); Host.click("매번"); save()
        // The edit updates the same single record rather than adding a second one.
        assertEquals(listOf("140000000", "below", "every"), listOf("value", "cond", "repeat").map { server().single().optString(it) })
        assertTrue(Host.waitFor { row().findViewById<TextView>(R.id.tvCond).text == "140,000,000 KRW 이하 도달 시" })

        // 끄기, 삭제
        val old = row()
        old.findViewById<MaterialSwitch>(R.id.swEnabled).performClick()
        // Turning the switch off must reach the server as enabled=false.
        assertTrue(Host.waitFor { server().single().optBoolean("enabled") == false })
        // the reload redraws the row; deleting before it lands would race two reloads
        assertTrue(Host.waitFor { row() !== old && !row().findViewById<MaterialSwitch>(R.id.swEnabled).isChecked })
        // 서버가 거절하면 스위치만 되돌리고 다시 보내지 않는다
        System.setProperty("inder.data", StandIns.root + "/binance")
        val toasts = ShadowToast.shownToastCount()
        row().findViewById<MaterialSwitch>(R.id.swEnabled).performClick(); Host.settle(500)
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        // After the failure there is one toast, and the switch is back to off.
        assertFalse(row().findViewById<MaterialSwitch>(R.id.swEnabled).isChecked)
        StandIns.start()
        row().findViewById<View>(R.id.btnDelete).performClick()
        assertTrue(Host.waitFor { server().isEmpty() && a.findViewById<LinearLayout>(R.id.priceGroups).childCount == 0 })
        // With no alarms left, the status line shows the empty message.
        assertEquals("등록된 가격 알람이 없어요", a.findViewById<TextView>(R.id.tvPriceStatus).text.toString())
    }

    /**
     * Parses a short-key and a long-key record and checks the defaults of each.
     */
    @Test fun fromJsonShortAndLongShapes() {
        val short = PriceAlert.fromJson(JSONObject("""{"id":"1","ex":"bybit_f","coin":"ETH","value":3500,
            "cond":"below","repeat":"every","mode":"silent:banner","memo":null,"price_now":3400.5,"name":null}"""))
        // The short shape uses ex, value and cond. "bybit_f" maps to BYBIT, the mode is taken from
        // the part before ":" while style keeps the whole string, and a null memo becomes "".
        assertEquals(listOf(Exchange.BYBIT, 3500.0, Condition.BELOW, AlertRepeat.EVERY, AlarmMode.SILENT, "silent:banner", "", 3400.5),
            listOf(short.exchange, short.price, short.condition, short.repeat, short.mode, short.style, short.memo, short.priceNow))
        assertNull(short.name)
        // When name is null, the coin code is the display name.
        assertEquals("ETH", short.displayCoin)
        val long = PriceAlert.fromJson(JSONObject("""{"id":"2","exchange":"kr","coin":"005930","price":71000,
            "condition":"above","enabled":false,"name":"삼성전자"}"""))
        // The long shape uses exchange, price and condition. Missing fields default to ONCE and
        // FOLLOW_PHONE with style "phone", and a missing price_now gives null.
        assertEquals(listOf(Exchange.KR, 71000.0, Condition.ABOVE, AlertRepeat.ONCE, AlarmMode.FOLLOW_PHONE, "phone", false, null),
            listOf(long.exchange, long.price, long.condition, long.repeat, long.mode, long.style, long.enabled, long.priceNow))
        assertEquals("삼성전자", long.displayCoin)
        // KRW prices are grouped with commas, and the condition wording follows.
        assertEquals("71,000 KRW 이상 도달 시", long.conditionText())
    }
}
