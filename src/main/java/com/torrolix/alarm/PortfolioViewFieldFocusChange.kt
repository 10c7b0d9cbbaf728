/*
 * Relays focus changes on a dialog field to PortfolioView.fieldFocusChange, with the coin input,
 * price and preview views and the shared coin, price and exchange boxes. The exIds map and the gEx
 * toggle group are passed together so the called method can relate a checked button id to its
 * exchange string.
 */
package com.torrolix.alarm

import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import kotlin.jvm.internal.Ref

class PortfolioViewFieldFocusChange(
    val actCoin: MaterialAutoCompleteTextView,
    val tvPrice: TextView,
    val coinRef: Ref.ObjectRef<String?>,
    val lastPrice: Ref.ObjectRef<Double?>,
    val exIds: Map<Int, String>,
    val gEx: MaterialButtonToggleGroup,
    val coinEx: Ref.ObjectRef<String?>,
    val portfolio: PortfolioView,
    val etBuy: TextInputEditText,
    val etQty: TextInputEditText,
    val tvPreview: TextView
) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        // view and hasFocus come last, after the captured state, matching the static method's
        // parameter list.
        PortfolioView.fieldFocusChange(
            actCoin,
            tvPrice,
            coinRef,
            lastPrice,
            exIds,
            gEx,
            coinEx,
            portfolio,
            etBuy,
            etQty,
            tvPreview,
            view,
            hasFocus
        )
    }
}
