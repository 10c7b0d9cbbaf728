package com.torrolix.alarm

import android.widget.TextView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject

/**
 * Listener for the exchange toggle group that forwards each check change to
 * PortfolioView.exchangeChecked. Both the captured json and the captured groups are handed on as
 * they are, so the exchange choice can be read together with the type group and quantity field.
 */
class PortfolioViewExchangeChecked(
    val portfolio: PortfolioView,
    val json: JSONObject,
    val tvPreview: TextView,
    val exIds: Map<Int, String>,
    val gType: MaterialButtonToggleGroup,
    val tilQty: TextInputLayout,
    val etQty: TextInputEditText,
    val tvTotal: TextView,
    val types: List<Int>,
    val typeIds: Map<Int, Int>,
    val gEx: MaterialButtonToggleGroup,
    val exchanges: List<String>
) : MaterialButtonToggleGroup.OnButtonCheckedListener {
    /**
     * This runs for both checks and unchecks. isChecked is passed through untouched, so
     * exchangeChecked must decide whether an uncheck matters.
     */
    override fun onButtonChecked(group: MaterialButtonToggleGroup?, checkedId: Int, isChecked: Boolean) {
        PortfolioView.exchangeChecked(
            portfolio,
            json,
            tvPreview,
            exIds,
            gType,
            tilQty,
            etQty,
            tvTotal,
            types,
            typeIds,
            gEx,
            exchanges,
            group,
            checkedId,
            isChecked
        )
    }
}
