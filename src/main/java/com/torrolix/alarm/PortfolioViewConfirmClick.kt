package com.torrolix.alarm

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject

/**
 * Click listener for confirming that forwards to PortfolioView.confirmClick. price, exId and coin
 * are fixed when the listener is built, unlike the Ref boxes held elsewhere. Later price updates
 * are therefore not seen by this instance, and price may be null.
 */
class PortfolioViewConfirmClick(
    val etBuy: TextInputEditText,
    val portfolio: PortfolioView,
    val exIds: Map<Int, String>,
    val gEx: MaterialButtonToggleGroup,
    val price: Double?,
    val exId: String,
    val coin: String,
    val typeIds: Map<Int, Int>,
    val gType: MaterialButtonToggleGroup,
    val sideIds: Map<Int, String>,
    val gSide: MaterialButtonToggleGroup,
    val picker: AlarmStyle.Picker,
    val json: JSONObject,
    val dialog: AlertDialog
) : View.OnClickListener {
    /**
     * The dialog and the picker are passed through, so confirmClick owns both closing the dialog
     * and using the chosen style.
     */
    override fun onClick(view: View?) {
        PortfolioView.confirmClick(
            etBuy,
            portfolio,
            exIds,
            gEx,
            price,
            exId,
            coin,
            typeIds,
            gType,
            sideIds,
            gSide,
            picker,
            json,
            dialog,
            view
        )
    }
}
