/*
 * Shows a Material dialog that creates a new Reminder or edits a given one, with the title, date,
 * time, repeat rule, weekdays and alarm style all in one view. A single Calendar holds the chosen
 * moment: the date and time pickers change it in place and refreshButtons copies it back into the
 * button labels. The repeat toggle buttons are built at run time, and a map from their generated
 * view ids to Repeat values is how the checked button is read back. Pressing save checks the
 * input, builds a Reminder, passes it to ReminderStore.upsert and then calls onSaved.
 */
package com.torrolix.alarm

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID

object ReminderDialog {

    /** existing 가 null 이면 추가, 아니면 수정. */
    fun show(ctx: Context, existing: Reminder? = null, onSaved: () -> Unit) {
        val v = LayoutInflater.from(ctx).inflate(R.layout.dialog_reminder, null)
        val etTitle = v.findViewById<TextInputEditText>(R.id.etTitle)
        val btnDate = v.findViewById<MaterialButton>(R.id.btnDate)
        val btnTime = v.findViewById<MaterialButton>(R.id.btnTime)
        val repeatGroup = v.findViewById<MaterialButtonToggleGroup>(R.id.repeatGroup)
        val weekdayRow = v.findViewById<LinearLayout>(R.id.weekdayRow)
        val modeGroup = v.findViewById<MaterialButtonToggleGroup>(R.id.modeGroup)
        val tvModeName = v.findViewById<TextView>(R.id.tvModeName)

        val cal = Calendar.getInstance().apply {
            // A new reminder starts one hour from now and an edited one at its stored firstAt,
            // with seconds and milliseconds zeroed so the stored time falls on a whole minute.
            timeInMillis = existing?.firstAt ?: (System.currentTimeMillis() + 60 * 60 * 1000)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }

        // 기존값 채우기
        if (existing != null) etTitle.setText(existing.title)

        fun refreshButtons() {
            // The formatters are built again on each refresh, and both read the shared cal, so the
            // labels always match whatever the pickers last set.
            val df = SimpleDateFormat("yyyy.M.d (E)", Locale.KOREA)
            val tf = SimpleDateFormat("a h:mm", Locale.KOREA)
            btnDate.text = df.format(cal.time)
            btnTime.text = tf.format(cal.time)
        }
        refreshButtons()

        btnDate.setOnClickListener {
            // The picker's month is zero-based, like Calendar.MONTH, so it passes straight into
            // cal.set; the hour and minute already in cal stay as they were.
            DatePickerDialog(ctx, { _, y, m, d ->
                cal.set(y, m, d); refreshButtons()
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
        }
        btnTime.setOnClickListener {
            // The final false shows a 12-hour clock, matching the "a h:mm" label format.
            TimePickerDialog(ctx, { _, h, min ->
                cal.set(Calendar.HOUR_OF_DAY, h); cal.set(Calendar.MINUTE, min); refreshButtons()
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false).show()
        }

        // 반복 버튼 구성
        val repeatIds = linkedMapOf<Int, Repeat>()
        // Each Repeat entry gets one button with a fresh view id, so the initial check below
        // always finds a match and first does not throw.
        Repeat.entries.forEach { r ->
            val b = LayoutInflater.from(ctx).inflate(R.layout.item_mode_button, repeatGroup, false) as MaterialButton
            b.id = View.generateViewId()
            b.text = r.label
            repeatIds[b.id] = r
            repeatGroup.addView(b)
        }
        // 초기 체크 = 기존 반복(없으면 ONCE)
        repeatIds.entries.first { it.value == (existing?.repeat ?: Repeat.ONCE) }
            .let { repeatGroup.check(it.key) }

        // 요일 칩 (일~토 = Calendar.SUNDAY..SATURDAY)
        val days = listOf("일", "월", "화", "수", "목", "금", "토") // index: Calendar.SUNDAY(1)..SATURDAY(7)
        // The seven weekday buttons are kept in Sunday-to-Saturday order, so a button's list index
        // plus Calendar.SUNDAY gives back its weekday.
        val dayButtons = (Calendar.SUNDAY..Calendar.SATURDAY).map { dow ->
            MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                text = days[dow - 1]; isCheckable = true; textSize = 12f
                insetTop = 0; insetBottom = 0; minWidth = 0; minimumWidth = 0
                setPadding(0, 0, 0, 0)
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                // Only days found in the edited reminder's weekdays start checked; a new reminder
                // starts with none.
                isChecked = existing?.weekdays?.contains(dow) == true
                weekdayRow.addView(this)
            }
        }
        fun syncWeekdayVisibility() {
            // When no repeat button is checked, checkedButtonId matches no map key, the lookup
            // gives null and the row is hidden.
            weekdayRow.visibility = if (repeatIds[repeatGroup.checkedButtonId] == Repeat.WEEKLY) View.VISIBLE else View.GONE
        }
        syncWeekdayVisibility()
        repeatGroup.addOnButtonCheckedListener { _, _, _ -> syncWeekdayVisibility() }

        // 방식/표시 선택 (AlarmStyle)
        val style = AlarmStyle.attach(
            ctx, modeGroup, tvModeName,
            AlarmStyle.encode(existing?.mode ?: AlarmMode.FOLLOW_PHONE, existing?.display ?: AlarmDisplay.FULL)
        )

        MaterialAlertDialogBuilder(ctx)
            .setTitle(if (existing == null) "예약 알람 추가" else "예약 알람 수정")
            .setView(v)
            .setNegativeButton("취소", null)
            .setPositiveButton("저장", null)
            // The save button is wired after show(), so a refused input keeps the dialog and its
            // entries open; only a saved reminder closes it.
            .show().apply { getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val title = etTitle.text?.toString()?.trim().orEmpty()
                if (title.isEmpty()) { Toast.makeText(ctx, "제목을 입력하세요", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
                // If no repeat button is checked, the reminder is saved as ONCE.
                val repeat = repeatIds[repeatGroup.checkedButtonId] ?: Repeat.ONCE
                // For example, the third button (i = 2) gives 1 + 2 = 3, which is
                // Calendar.TUESDAY.
                val weekdays = dayButtons.mapIndexedNotNull { i, b -> if (b.isChecked) Calendar.SUNDAY + i else null }.toSet()
                if (repeat == Repeat.WEEKLY && weekdays.isEmpty()) {
                    Toast.makeText(ctx, "요일을 하나 이상 고르세요", Toast.LENGTH_SHORT).show(); return@setOnClickListener
                }
                // Only one-shot reminders must lie in the future. A repeating reminder may keep a
                // past firstAt.
                if (repeat == Repeat.ONCE && cal.timeInMillis <= System.currentTimeMillis()) {
                    Toast.makeText(ctx, "이미 지난 시각이에요", Toast.LENGTH_SHORT).show(); return@setOnClickListener
                }
                // Reusing the existing id makes an edit replace the stored reminder rather than
                // add a second one. Saving always sets enabled back to true.
                val r = Reminder(
                    id = existing?.id ?: UUID.randomUUID().toString(),
                    title = title,
                    firstAt = cal.timeInMillis,
                    repeat = repeat,
                    weekdays = weekdays,
                    mode = style.mode,
                    enabled = true,
                    display = style.display
                )
                ReminderStore.upsert(ctx, r)
                onSaved()
                dismiss()
            } }
    }
}
