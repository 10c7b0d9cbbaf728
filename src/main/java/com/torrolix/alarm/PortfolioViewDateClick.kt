/*
 * Forwards a click on the date row to PortfolioView.dateClick. dateMillis is a LongRef, so a date
 * chosen there stays readable by other holders of the same box, and holding may be null.
 */
package com.torrolix.alarm

import android.view.View
import android.widget.TextView
import java.text.SimpleDateFormat
import kotlin.jvm.internal.Ref

class PortfolioViewDateClick(
    val portfolio: PortfolioView,
    val dateMillis: Ref.LongRef,
    val tvDate: TextView,
    val format: SimpleDateFormat,
    val holding: Holding?
) : View.OnClickListener {
    override fun onClick(view: View?) {
        PortfolioView.dateClick(portfolio, dateMillis, tvDate, format, holding, view)
    }
}
