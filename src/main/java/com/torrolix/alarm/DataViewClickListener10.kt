package com.torrolix.alarm

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject

/**
 * Holds the dialog's widgets and the JSON object so the click can be forwarded to
 * DataView.onClick10; the outer DataView is passed as this.view, while the clicked view is passed
 * last.
 */
class DataViewClickListener10(private val text: TextInputEditText, private val view: DataView, private val float1: Map<*, *>, private val toggle1: MaterialButtonToggleGroup, private val float2: Map<*, *>, private val toggle2: MaterialButtonToggleGroup, private val picker: AlarmStyle.Picker, private val `object`: JSONObject?, private val alertDialog: AlertDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        DataView.onClick10(text, this.view, float1, toggle1, float2, toggle2, picker, `object`, alertDialog, view)
    }
}
