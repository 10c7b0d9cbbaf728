package com.torrolix.alarm

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.slider.Slider
import org.json.JSONObject

/**
 * Same fields and order as DataViewTopSaveClick, but routes to DataView.saveLiqAlert. Keep the
 * argument order aligned with that method's parameters, because the two Map and toggle pairs share
 * types.
 */
class DataViewLiqSaveClick(private val sideIds: Map<Int, String>, private val gSide: MaterialButtonToggleGroup, private val rankIds: Map<Int, String>, private val gRank: MaterialButtonToggleGroup, private val slider: Slider, private val repIds: Map<Int, String>, private val gRep: MaterialButtonToggleGroup, private val style: AlarmStyle.Picker, private val existing: JSONObject?, private val view: DataView, private val dlg: AlertDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        DataView.saveLiqAlert(sideIds, gSide, rankIds, gRank, slider, repIds, gRep, style, existing, this.view, dlg, view)
    }
}
