package com.torrolix.alarm

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject

/**
 * Holds the dialog's widgets and the JSON object so the click can be forwarded to
 * DataView.saveShortsAlert; the outer DataView is passed as this.view, while the clicked view is passed
 * last.
 */
class DataViewShortsSaveClick(private val etPct: TextInputEditText, private val view: DataView, private val winIds: Map<Int, String>, private val gWin: MaterialButtonToggleGroup, private val repIds: Map<Int, String>, private val gRep: MaterialButtonToggleGroup, private val style: AlarmStyle.Picker, private val existing: JSONObject?, private val dlg: AlertDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        DataView.saveShortsAlert(etPct, this.view, winIds, gWin, repIds, gRep, style, existing, dlg, view)
    }
}
