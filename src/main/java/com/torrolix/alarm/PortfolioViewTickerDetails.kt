/*
 * Converts a callback receiving a JSON object and an error string into a call to
 * PortfolioView.tickerDetails with the captured views and shared boxes. coinRef, lastPrice and
 * coinEx are Ref boxes, so values written by the called method become visible to the preview, save
 * and focus listeners that hold the same boxes.
 */
package com.torrolix.alarm

import android.widget.TextView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class PortfolioViewTickerDetails(
    val coinRef: Ref.ObjectRef<String?>,
    val tvPrice: TextView,
    val exId: String,
    val lastPrice: Ref.ObjectRef<Double?>,
    val coinEx: Ref.ObjectRef<String?>,
    val portfolio: PortfolioView,
    val actCoin: MaterialAutoCompleteTextView,
    val etBuy: TextInputEditText,
    val etQty: TextInputEditText,
    val tvPreview: TextView,
    val exIds: Map<Int, String>,
    val gEx: MaterialButtonToggleGroup
) : Function2<JSONObject?, String?, Unit> {
    override fun invoke(o: JSONObject?, err: String?) {
        // coinRef and coinEx have the same type, so the compiler cannot catch a swap in this
        // order.
        PortfolioView.tickerDetails(
            coinRef,
            tvPrice,
            exId,
            lastPrice,
            coinEx,
            portfolio,
            actCoin,
            etBuy,
            etQty,
            tvPreview,
            exIds,
            gEx,
            o,
            err
        )
    }
}
