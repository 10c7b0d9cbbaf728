/*
 * Re-runs watchAlertDialogSync each time the watched text finishes changing, passing the dialog
 * views and values fixed at construction.
 */
package com.torrolix.alarm

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/** 입력 중 TextWatcher - 입력이 바뀔 때마다 다이얼로그 표시를 동기화 */
internal class AlertTextWatcher(
    private val tvInfo: TextView,
    private val base: Double?,
    private val cur: Double?,
    private val kindIds: Map<Int, String>,
    private val gKind: MaterialButtonToggleGroup,
    private val til: TextInputLayout,
    private val q: String,
    private val etValue: TextInputEditText,
    private val tvTarget: TextView,
    private val portfolioView: PortfolioView
) : TextWatcher {

    /**
     * Both earlier hooks stay empty, so work happens only after an edit is applied.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // Arguments go through unchanged, so base and cur may be null; the Editable itself is not
        // passed on.
        watchAlertDialogSync(tvInfo, base, cur, kindIds, gKind, til, q, etValue, tvTarget, portfolioView)
    }
}
