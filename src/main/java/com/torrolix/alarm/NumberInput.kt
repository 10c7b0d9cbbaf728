package com.torrolix.alarm

import android.text.InputType
import android.widget.EditText

/** 숫자 입력칸 — 소수·음수 허용 숫자 키패드. */
object NumberInput {
    fun attach(et: EditText) {
        et.inputType = InputType.TYPE_CLASS_NUMBER or
            InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
    }
}

/** 입력값을 숫자로 (천 단위 콤마 무시). 숫자가 아니거나 비었으면 null. */
fun EditText.numberValue(): Double? =
    text?.toString()?.replace(",", "")?.trim()?.toDoubleOrNull()
