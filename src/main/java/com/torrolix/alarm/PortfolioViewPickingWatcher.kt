package com.torrolix.alarm

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

/**
 * TextWatcher on the coin field that schedules suggest on portfolio.handler after typing pauses.
 */
class PortfolioViewPickingWatcher(
    internal val picking: Ref.BooleanRef,
    internal val portfolio: PortfolioView,
    internal val suggest: Runnable
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // Text set while picking a suggestion does not trigger a new lookup; typing is debounced.
        if (picking.element) {
            return
        }
        // Dropping the pending run first means only the last keystroke's lookup fires. For
        // example, keys typed at 0, 100 and 200 ms produce a single lookup at 500 ms.
        portfolio.handler.removeCallbacks(suggest)
        // This is a delay of 300 milliseconds.
        portfolio.handler.postDelayed(suggest, 300)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
