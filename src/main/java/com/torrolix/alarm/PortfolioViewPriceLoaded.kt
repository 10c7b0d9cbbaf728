/*
 * Bridges a callback with a JSON object and an error string to PortfolioView.priceLoaded,
 * supplying the captured views and shared boxes. lastPrice is the first argument and a Ref, so a
 * price stored by the called method is what PortfolioViewPreviewWatcher and the other listeners
 * later read from the same box.
 */
package com.torrolix.alarm

import android.widget.TextView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class PortfolioViewPriceLoaded(
    val lastPrice: Ref.ObjectRef<Double?>,
    val exId: String,
    val tvPrice: TextView,
    val portfolio: PortfolioView,
    val coinRef: Ref.ObjectRef<String?>,
    val exIds: Map<Int, String>,
    val gEx: MaterialButtonToggleGroup,
    val actCoin: MaterialAutoCompleteTextView,
    val coinEx: Ref.ObjectRef<String?>,
    val etBuy: TextInputEditText,
    val etQty: TextInputEditText,
    val tvPreview: TextView
) : Function2<JSONObject?, String?, Unit> {
    override fun invoke(o: JSONObject?, err: String?) {
        // The callback's o and err are appended last, after all captured values, in the order
        // priceLoaded declares.
        PortfolioView.priceLoaded(
            lastPrice,
            exId,
            tvPrice,
            portfolio,
            coinRef,
            exIds,
            gEx,
            actCoin,
            coinEx,
            etBuy,
            etQty,
            tvPreview,
            o,
            err
        )
    }
}
