/*
 * Recomputes the holding dialog's preview on every edit by calling
 * PortfolioView.holdingDialogPreview with the buy and quantity fields, the shared lastPrice and
 * coinEx boxes, and the exchange toggle state. Only afterTextChanged does any work, and the other
 * two TextWatcher callbacks are left empty.
 */
package com.torrolix.alarm

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputEditText
import kotlin.jvm.internal.Ref

class PortfolioViewPreviewWatcher(
    internal val etBuy: TextInputEditText,
    internal val etQty: TextInputEditText,
    internal val lastPrice: Ref.ObjectRef<Double?>,
    internal val tvPreview: TextView,
    internal val portfolio: PortfolioView,
    internal val coinEx: Ref.ObjectRef<String?>,
    internal val exIds: Map<Int, String>,
    internal val gEx: MaterialButtonToggleGroup
) : TextWatcher {
    /**
     * Runs after each edit, and the Editable itself is ignored, since the called method reads the
     * fields directly.
     */
    override fun afterTextChanged(s: Editable?) {
        PortfolioView.holdingDialogPreview(
            etBuy,
            etQty,
            lastPrice,
            tvPreview,
            portfolio,
            coinEx,
            exIds,
            gEx
        )
    }

    /**
     * Required by TextWatcher; the preview depends only on the text after the change.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
