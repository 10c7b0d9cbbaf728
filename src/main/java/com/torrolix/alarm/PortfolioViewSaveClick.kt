package com.torrolix.alarm

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject

/**
 * Click listener for saving that hands every captured group, id map and list to
 * PortfolioView.saveClick. The id maps relate toggle button ids to values, so they must match the
 * buttons the groups actually contain.
 */
class PortfolioViewSaveClick(
    val etQty: TextInputEditText,
    val portfolio: PortfolioView,
    val exIds: Map<Int, String>,
    val gSide: MaterialButtonToggleGroup,
    val json: JSONObject,
    val typeIds: Map<Int, Int>,
    val gType: MaterialButtonToggleGroup,
    val coinIds: Map<Int, String>,
    val gEx: MaterialButtonToggleGroup,
    val picker: AlarmStyle.Picker,
    val exchanges: List<String>,
    val sideIds: Map<Int, String>,
    val gMode: MaterialButtonToggleGroup,
    val coins: List<String>,
    val dialog: AlertDialog
) : View.OnClickListener {
    /**
     * The dialog is passed along, so closing it on success or leaving it open is saveClick's
     * decision.
     */
    override fun onClick(view: View?) {
        PortfolioView.saveClick(
            etQty,
            portfolio,
            exIds,
            gSide,
            json,
            typeIds,
            gType,
            coinIds,
            gEx,
            picker,
            exchanges,
            sideIds,
            gMode,
            coins,
            dialog,
            view
        )
    }
}
