/*
 * Turns a callback that receives a JSON object and an error string into a call to
 * PortfolioView.coinDetails, passing along the captured views and holders. coinRef, lastPrice and
 * coinEx are Ref boxes rather than plain values, so the called method reads their current contents
 * and can replace them for every holder of the same box.
 */
package com.torrolix.alarm

import android.widget.TextView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class PortfolioViewCoinDetails(
    val tvPrice: TextView,
    val exId: String,
    val actCoin: MaterialAutoCompleteTextView,
    val coinRef: Ref.ObjectRef<String?>,
    val lastPrice: Ref.ObjectRef<Double?>,
    val exIds: Map<Int, String>,
    val gEx: MaterialButtonToggleGroup,
    val coinEx: Ref.ObjectRef<String?>,
    val portfolio: PortfolioView,
    val etBuy: TextInputEditText,
    val etQty: TextInputEditText,
    val tvPreview: TextView
) : Function2<JSONObject?, String?, Unit> {
    override fun invoke(o: JSONObject?, err: String?) {
        // The parameter order differs from the field order, and tvPrice/tvPreview share a type, so
        // a swap there would not be caught by the compiler.
        PortfolioView.coinDetails(
            tvPrice,
            exId,
            actCoin,
            coinRef,
            lastPrice,
            exIds,
            gEx,
            coinEx,
            portfolio,
            etBuy,
            etQty,
            tvPreview,
            o,
            err
        )
    }
}
