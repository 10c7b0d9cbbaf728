/*
 * Forwards the alarm dialog's save button to PortfolioView.saveClick with the value field and four
 * toggle groups: kind, condition, holding and repeat. Each group comes with the id map that turns
 * its checked button into a value. The coin and exchange lists, the picker, the JSONObject and the
 * dialog are also passed on.
 */
package com.torrolix.alarm

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject

class PortfolioViewSaveClick(
    val etValue: TextInputEditText,
    val portfolio: PortfolioView,
    val kindIds: Map<Int, String>,
    val gKind: MaterialButtonToggleGroup,
    val json: JSONObject,
    val condIds: Map<Int, Int>,
    val gCond: MaterialButtonToggleGroup,
    val holdIds: Map<Int, String>,
    val gHold: MaterialButtonToggleGroup,
    val picker: AlarmStyle.Picker,
    val exchanges: List<String>,
    val repIds: Map<Int, String>,
    val gRep: MaterialButtonToggleGroup,
    val coins: List<String>,
    val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Argument order matches saveClick; exchanges and coins are both List<String> and must not
        // be swapped.
        PortfolioView.saveClick(
            etValue,
            portfolio,
            kindIds,
            gKind,
            json,
            condIds,
            gCond,
            holdIds,
            gHold,
            picker,
            exchanges,
            repIds,
            gRep,
            coins,
            dialog,
            view
        )
    }
}
