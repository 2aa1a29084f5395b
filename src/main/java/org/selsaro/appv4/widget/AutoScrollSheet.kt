/*
 * Builds the sheet's radio group in code, one button per mode, and checks the stored mode. A new
 * choice is written to preferences and passed to ReaderActivity when that is the host activity,
 * and then the sheet closes.
 */
package org.selsaro.appv4.widget

import android.app.Activity
import android.widget.RadioButton
import android.widget.RadioGroup
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.selsaro.appv4.R
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility

/**
 * Picks the reader's auto-scroll mode: 0 off, 1 "side" (side taps scroll), 2 "play"; a choice is
 * stored at once and closes the sheet.
 */
class AutoScrollSheet(activity: Activity) : BottomSheetDialog(activity) {

    init {
        val pref = PreferencesManager.init(activity)
        val padding = Utility.dpToPx(16, activity)
        val group = RadioGroup(activity).apply { setPadding(padding, padding, padding, padding) }
        listOf(R.string.text_auto_scroll_off, R.string.text_auto_scroll_side, R.string.text_auto_scroll_play)
            .forEachIndexed { state, label ->
                group.addView(RadioButton(activity).apply {
                    // The id is the state plus one, so the listener gets the state back as
                    // checkedId - 1. For example, "play" has id 3 and state 2.
                    id = state + 1
                    text = activity.getString(label)
                    // The change listener is attached only after all buttons exist, so this
                    // initial check neither stores a mode nor dismisses the sheet.
                    isChecked = pref.scrollAutoState == state
                })
            }
        group.setOnCheckedChangeListener { _, checkedId ->
            pref.scrollAutoState = checkedId - 1
            (activity as? org.selsaro.appv4.ui.reader.ReaderActivity)?.setAutoScrollingState(checkedId - 1)
            dismiss()
        }
        setContentView(group)
    }
}
