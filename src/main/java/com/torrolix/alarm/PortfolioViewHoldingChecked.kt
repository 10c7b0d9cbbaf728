package com.torrolix.alarm

import android.widget.TextView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject

/**
 * Listener for the holding toggle group that forwards each check change to
 * PortfolioView.holdingChecked. Both the captured json and the captured groups are handed on as
 * they are, so the holding choice can be read together with the kind group and value field.
 */
class PortfolioViewHoldingChecked(
    val portfolio: PortfolioView,
    val json: JSONObject,
    val tvInfo: TextView,
    val kindIds: Map<Int, String>,
    val gCond: MaterialButtonToggleGroup,
    val tilValue: TextInputLayout,
    val etValue: TextInputEditText,
    val tvTarget: TextView,
    val condValues: List<Int>,
    val condIds: Map<Int, Int>,
    val gHold: MaterialButtonToggleGroup,
    val holdingKeys: List<String>
) : MaterialButtonToggleGroup.OnButtonCheckedListener {
    /**
     * This runs for both checks and unchecks. isChecked is passed through untouched, so
     * holdingChecked must decide whether an uncheck matters.
     */
    override fun onButtonChecked(group: MaterialButtonToggleGroup?, checkedId: Int, isChecked: Boolean) {
        PortfolioView.holdingChecked(
            portfolio,
            json,
            tvInfo,
            kindIds,
            gCond,
            tilValue,
            etValue,
            tvTarget,
            condValues,
            condIds,
            gHold,
            holdingKeys,
            group,
            checkedId,
            isChecked
        )
    }
}
