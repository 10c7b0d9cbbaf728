package com.torrolix.alarm

import com.torrolix.alarm.stubs.Host
import com.torrolix.alarm.stubs.StandIns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** DataApi·PriceAlertApi 가 서버 오류를 사용자 문구로 바꾸는 규칙: 서버의 error 문구, 없으면 "서버 오류 코드". */
@RunWith(RobolectricTestRunner::class)
class ApiErrorTest {
    /** 콜백이 값 없이 오류만 받는지 보고, 그 오류 문구를 돌려준다. */
    private fun <T> err(call: ((T?, String?) -> Unit) -> Unit): String? {
        var res: Pair<T?, String?>? = null
        call { v, e -> res = v to e }
        assertTrue(Host.waitFor { res != null })
        assertEquals(null, res!!.first)
        return res!!.second
    }

    @Test fun serverErrorMessages() {
        Host.up()
        // 서버가 준 error 문구 그대로
        assertEquals("목록에 없는 코인이에요", err<JSONObject> { DataApi.removeCoin("DOGE", it) })
        assertEquals("없는 알람이에요", err<PriceAlert> { PriceAlertApi.setEnabled("nope", false, it) })
        assertEquals("시세가 없어요: NOPE", err<Pair<Double, String?>> { PriceAlertApi.price(Exchange.UPBIT, "NOPE", it) })
        System.setProperty("inder.secret", "wrong")
        assertEquals("인증 실패", err<JSONObject> { DataApi.data(it) })
        assertEquals("인증 실패", err<List<PriceAlert>> { PriceAlertApi.list(it) })
        // error 가 없는 오류 응답(다른 서버의 JSON) → 상태 코드
        System.setProperty("inder.data", StandIns.root + "/binance")
        assertEquals("서버 오류 400", err<JSONObject> { DataApi.data(it) })
        assertEquals("서버 오류 400", err<List<PriceAlert>> { PriceAlertApi.list(it) })
        StandIns.start()
    }
}
