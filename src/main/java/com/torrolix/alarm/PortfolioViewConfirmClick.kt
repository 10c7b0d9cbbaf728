/*
 * Forwards a click on the alarm dialog's confirm button to PortfolioView.confirmClick, together
 * with the value field, the kind, condition and repeat toggle groups, and their id maps. The maps
 * translate the checked button of each group into a value, and picker and dialog are handed over
 * for the called method to use.
 */
package com.torrolix.alarm

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject

class PortfolioViewConfirmClick(
    val etValue: TextInputEditText,
    val portfolio: PortfolioView,
    val kindIds: Map<Int, String>,
    val gKind: MaterialButtonToggleGroup,
    val price: Double?,
    val exId: String,
    val coin: String,
    val condIds: Map<Int, Int>,
    val gCond: MaterialButtonToggleGroup,
    val repIds: Map<Int, String>,
    val gRep: MaterialButtonToggleGroup,
    val picker: AlarmStyle.Picker,
    val json: JSONObject,
    val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(view: View?) {
        PortfolioView.confirmClick(
            etValue,
            portfolio,
            kindIds,
            gKind,
            price,
            exId,
            coin,
            condIds,
            gCond,
            repIds,
            gRep,
            picker,
            json,
            dialog,
            view
        )
    }
}
