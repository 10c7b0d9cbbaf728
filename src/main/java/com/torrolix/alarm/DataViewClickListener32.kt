package com.torrolix.alarm

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.slider.Slider
import org.json.JSONObject

/**
 * Same fields and order as DataViewClickListener13, but routes to DataView.onClick32. Keep the
 * argument order aligned with that method's parameters, because the two Map and toggle pairs share
 * types.
 */
class DataViewClickListener32(private val float1: Map<*, *>, private val toggle1: MaterialButtonToggleGroup, private val float2: Map<*, *>, private val toggle2: MaterialButtonToggleGroup, private val slider: Slider, private val float3: Map<*, *>, private val toggle3: MaterialButtonToggleGroup, private val picker: AlarmStyle.Picker, private val `object`: JSONObject?, private val view: DataView, private val alertDialog: AlertDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        DataView.onClick32(float1, toggle1, float2, toggle2, slider, float3, toggle3, picker, `object`, this.view, alertDialog, view)
    }
}
