package com.torrolix.alarm

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.slider.Slider
import org.json.JSONObject

/**
 * Forwards the click to DataView.saveTopAlert with the captured widgets. Constructor order differs
 * from the call order: the outer DataView comes before dlg, and the clicked view is
 * appended last.
 */
class DataViewTopSaveClick(private val basisIds: Map<Int, String>, private val gBasis: MaterialButtonToggleGroup, private val condIds: Map<Int, String>, private val gCond: MaterialButtonToggleGroup, private val slider: Slider, private val repIds: Map<Int, String>, private val gRep: MaterialButtonToggleGroup, private val style: AlarmStyle.Picker, private val existing: JSONObject?, private val view: DataView, private val dlg: AlertDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        DataView.saveTopAlert(basisIds, gBasis, condIds, gCond, slider, repIds, gRep, style, existing, this.view, dlg, view)
    }
}
