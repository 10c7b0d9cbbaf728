package com.torrolix.alarm

import org.junit.Assert.assertEquals
import org.junit.Test

/** 시세 표시 규칙: Quote의 가격·등락 문구, PriceAlert.formatPrice의 통화별 자릿수. */
class PriceFormatTest {
    @Test fun quotePriceDigitsFollowTheSize() {
        assertEquals("97,123.5", Quote(97123.45, 1.0).priceText())
        assertEquals("1,000.0", Quote(1000.0, 1.0).priceText())
        assertEquals("999.50", Quote(999.5, 1.0).priceText())
        assertEquals("1.00", Quote(1.0, 1.0).priceText())
        assertEquals("0.3210", Quote(0.321, 1.0).priceText())
    }

    @Test fun quoteChangeSignAndOpenGuard() {
        assertEquals("▲ +2.50%", Quote(102.5, 100.0).changeText())
        assertEquals("▼ -1.25%", Quote(98.75, 100.0).changeText())
        assertEquals("▲ +0.00%", Quote(100.0, 100.0).changeText())
        // 시가가 없으면(0) 등락 0 — 나누기 0으로 Infinity가 나오지 않음
        assertEquals(0.0, Quote(50.0, 0.0).changePct, 0.0)
        assertEquals("▲ +0.00%", Quote(50.0, 0.0).changeText())
    }

    @Test fun formatPriceByQuoteCurrency() {
        // 원화: 100원 이상은 정수 천단위, 그 아래는 소수 둘째 자리
        assertEquals("97,000,000", PriceAlert.formatPrice(97_000_000.0, "KRW"))
        assertEquals("100", PriceAlert.formatPrice(100.4, "KRW"))
        assertEquals("12.35", PriceAlert.formatPrice(12.345, "KRW"))
        // 그 외: 1000 이상은 소수 한 자리(".0"은 뗌), 1 이상 둘째 자리, 1 미만 넷째 자리
        assertEquals("1,234", PriceAlert.formatPrice(1234.0, "USDT"))
        assertEquals("1,234.6", PriceAlert.formatPrice(1234.56, "USDT"))
        assertEquals("230.00", PriceAlert.formatPrice(230.0, "USD"))
        assertEquals("0.0123", PriceAlert.formatPrice(0.012345, "USDT"))
    }
}
