/*
 * Handles a click on a suggestion in the coin dropdown by passing the captured state, together
 * with the click's parent, view, position and id, to PortfolioView.coinPicked. The picking box is
 * a BooleanRef. While it holds true, a PortfolioViewPickingWatcher that shares the same box skips
 * its debounced lookup, so text set from a pick does not start a new search.
 */
package com.torrolix.alarm

import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import kotlin.jvm.internal.Ref

class PortfolioViewCoinPicked(
    val picking: Ref.BooleanRef,
    val exId: String,
    val portfolio: PortfolioView,
    val coins: List<String>,
    val exchanges: List<String>,
    val autoPick: Boolean,
    val coinRef: Ref.ObjectRef<String?>,
    val exButtonIds: List<Int>,
    val lastPrice: Ref.ObjectRef<Double?>,
    val coinEx: Ref.ObjectRef<String?>,
    val actCoin: MaterialAutoCompleteTextView,
    val tvPrice: TextView,
    val exIds: Map<Int, String>,
    val gEx: MaterialButtonToggleGroup,
    val selectedEx: Ref.ObjectRef<String?>,
    val etBuy: TextInputEditText,
    val etQty: TextInputEditText,
    val tvPreview: TextView
) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Arguments follow coinPicked's signature, and several neighbours share a type (coinRef,
        // coinEx and selectedEx), so their order must be kept exactly.
        PortfolioView.coinPicked(
            picking,
            exId,
            portfolio,
            coins,
            exchanges,
            autoPick,
            coinRef,
            exButtonIds,
            lastPrice,
            coinEx,
            actCoin,
            tvPrice,
            exIds,
            gEx,
            selectedEx,
            etBuy,
            etQty,
            tvPreview,
            parent,
            view,
            position,
            id
        )
    }
}
