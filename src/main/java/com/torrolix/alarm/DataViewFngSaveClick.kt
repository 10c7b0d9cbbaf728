package com.torrolix.alarm

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.slider.Slider
import org.json.JSONObject

/**
 * Forwards to DataView.saveFngAlert with one slider between the two map and toggle pairs. Swapping the
 * same-typed pairs would still compile, so keep the order matched to saveFngAlert.
 */
class DataViewFngSaveClick(private val condIds: Map<Int, String>, private val gCond: MaterialButtonToggleGroup, private val slider: Slider, private val repIds: Map<Int, String>, private val gRep: MaterialButtonToggleGroup, private val style: AlarmStyle.Picker, private val existing: JSONObject?, private val view: DataView, private val dlg: AlertDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        DataView.saveFngAlert(condIds, gCond, slider, repIds, gRep, style, existing, this.view, dlg, view)
    }
}
