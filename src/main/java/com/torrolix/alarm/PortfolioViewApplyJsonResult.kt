/*
 * Adapts a callback that receives a JSON object and an error string into a call to
 * PortfolioView.applyJsonResult, handing over the dialog views and shared holders captured at
 * construction. The Ref fields are mutable boxes, so anything the called method stores in coinRef,
 * lastPrice or coinEx is seen by every other holder of the same box.
 */
package com.torrolix.alarm

import android.widget.TextView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class PortfolioViewApplyJsonResult(
    val coinRef: Ref.ObjectRef<String?>,
    val tvPrice: TextView,
    val exId: String,
    val actCoin: MaterialAutoCompleteTextView,
    val etBuy: TextInputEditText,
    val etQty: TextInputEditText,
    val tvPreview: TextView,
    val portfolio: PortfolioView,
    val lastPrice: Ref.ObjectRef<Double?>,
    val exIds: Map<Int, String>,
    val gEx: MaterialButtonToggleGroup,
    val coinEx: Ref.ObjectRef<String?>
) : Function2<JSONObject?, String?, Unit> {
    override fun invoke(o: JSONObject?, err: String?) {
        // Arguments follow the static method's order, not the constructor's, and same-typed pairs
        // such as etBuy/etQty or coinRef/coinEx would still compile if swapped.
        PortfolioView.applyJsonResult(
            coinRef,
            tvPrice,
            exId,
            actCoin,
            etBuy,
            etQty,
            tvPreview,
            portfolio,
            lastPrice,
            exIds,
            gEx,
            coinEx,
            o,
            err
        )
    }
}
