/*
 * Holds a price and the day's opening price, formats both for display, and derives the percentage
 * change from them.
 */
package com.torrolix.alarm

import java.util.Locale

/** 현재가와 당일 시가. */
data class Quote(val price: Double, val dayOpen: Double) {

    /**
     * Price 110 with dayOpen 100 gives 10.0. A dayOpen of 0 or below gives 0.
     */
    val changePct: Double
        get() = if (dayOpen > 0) 100.0 * ((price - dayOpen) / dayOpen) else 0.0

    fun priceText(): String = when {
        price >= 1000 -> "%,.1f".format(Locale.US, price)
        price >= 1 -> "%.2f".format(Locale.US, price)
        else -> "%.4f".format(Locale.US, price)
    }

    fun changeText(): String {
        val sign = if (changePct >= 0) "▲ +" else "▼ " // ▼ 뒤는 숫자 자체의 '-' 부호 사용
        return sign + "%.2f%%".format(Locale.US, changePct)
    }
}
