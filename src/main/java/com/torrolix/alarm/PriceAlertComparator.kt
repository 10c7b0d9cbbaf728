/*
 * Orders price alerts by price descending, by comparing b against a.
 */
package com.torrolix.alarm

/** 가격 높은 순 */
class PriceAlertComparator : Comparator<PriceAlert> {
    override fun compare(a: PriceAlert, b: PriceAlert): Int = b.price.compareTo(a.price)
}
