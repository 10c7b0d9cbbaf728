/*
 * Handles the holding dialog's save button by passing the coin, buy and quantity fields, the
 * shared boxes and the dialog to PortfolioView.holdingSave. holding is nullable. dateMillis is a
 * LongRef read at click time, so a date picked after this listener was built is the one passed on.
 */
package com.torrolix.alarm

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import kotlin.jvm.internal.Ref

class PortfolioViewHoldingSave(
    val actCoin: MaterialAutoCompleteTextView,
    val etBuy: TextInputEditText,
    val etQty: TextInputEditText,
    val portfolio: PortfolioView,
    val coinRef: Ref.ObjectRef<String?>,
    val exIds: Map<Int, String>,
    val gEx: MaterialButtonToggleGroup,
    val tvInfo: TextView,
    val lastPrice: Ref.ObjectRef<Double?>,
    val coinEx: Ref.ObjectRef<String?>,
    val tvPreview: TextView,
    val holding: Holding?,
    val dateMillis: Ref.LongRef,
    val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Keep this order; etBuy/etQty and tvInfo/tvPreview are same-typed pairs that a swap would
        // silently mix up.
        PortfolioView.holdingSave(
            actCoin,
            etBuy,
            etQty,
            portfolio,
            coinRef,
            exIds,
            gEx,
            tvInfo,
            lastPrice,
            coinEx,
            tvPreview,
            holding,
            dateMillis,
            dialog,
            view
        )
    }
}
