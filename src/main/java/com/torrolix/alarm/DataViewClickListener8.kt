package com.torrolix.alarm

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.slider.Slider
import org.json.JSONObject

/**
 * Forwards to DataView.onClick8 with one slider between the two map and toggle pairs. Swapping the
 * same-typed pairs would still compile, so keep the order matched to onClick8.
 */
class DataViewClickListener8(private val float1: Map<*, *>, private val toggle1: MaterialButtonToggleGroup, private val slider: Slider, private val float2: Map<*, *>, private val toggle2: MaterialButtonToggleGroup, private val picker: AlarmStyle.Picker, private val `object`: JSONObject?, private val view: DataView, private val alertDialog: AlertDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        DataView.onClick8(float1, toggle1, slider, float2, toggle2, picker, `object`, this.view, alertDialog, view)
    }
}
