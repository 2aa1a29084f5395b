/*
 * Builds the reader settings bottom sheet. It fills each control from the values kept by
 * PreferencesManager. It then wires listeners so each change is saved back to those preferences
 * and, when the activity's config is not null, applied through it. Each row click only toggles its
 * switch, and that switch's checked-change listener does the saving, so a row and its switch share
 * one path. The auto-scroll row instead swaps this sheet for AutoScrollSheet.
 */
package org.selsaro.appv4.widget

import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.switchmaterial.SwitchMaterial
import org.selsaro.appv4.R
import org.selsaro.appv4.ui.reader.ReaderActivity
import org.selsaro.appv4.utils.PreferencesManager

class ReaderMenuSheet(activity: ReaderActivity) : BottomSheetDialog(activity) {

    /**
     * Behavior of the container holding the inflated layout; set once in init and read in onStart
     * to force the expanded state.
     */
    private var mBehavior: BottomSheetBehavior<*>? = null

    init {
        val view1 = activity.layoutInflater.inflate(R.layout.sheet_reader_menu, null)
        setContentView(view1)
        // Must come after setContentView, since only then does the inflated view have the dialog's
        // sheet container as its parent; BottomSheetBehavior.from throws if the view it is given
        // carries no BottomSheetBehavior.
        mBehavior = BottomSheetBehavior.from(view1.parent as ViewGroup)
        val pref = PreferencesManager.init(activity)
        //initialize
        val switchNightShield = findViewById<SwitchMaterial>(R.id.switch_set_night_shield)
        // Initial values are set before any listener is attached below, so filling the controls
        // here writes nothing back to preferences or config.
        switchNightShield!!.isChecked = pref.useNightShield
        val switchSetBrightness = findViewById<SwitchMaterial>(R.id.switch_set_brightness)
        switchSetBrightness!!.isChecked = pref.useBrightness
        val seek = findViewById<AppCompatSeekBar>(R.id.seek_brightness)
        seek!!.progress = pref.brightnessValue
        val tvBrightness = findViewById<TextView>(R.id.tv_progress_brightness)
        tvBrightness!!.text = pref.brightnessValue.toString()
        val seekBrightness = findViewById<AppCompatSeekBar>(R.id.seek_brightness)
        seekBrightness!!.isEnabled = pref.useBrightness
        val switchReadFullScreen = findViewById<SwitchMaterial>(R.id.switch_read_fullscreen)
        switchReadFullScreen!!.isChecked = pref.isFullscreenMode
        // 0 = off, 1 = side, 2 = play
        when (pref.scrollAutoState) {
            0 -> {
                val tvAutoScrollValue =
                    findViewById<AppCompatTextView>(R.id.tv_read_auto_scroll_value)
                tvAutoScrollValue!!.text = context.getString(R.string.text_auto_scroll_off)
            }
            1 -> {
                val tvAutoScrollValue =
                    findViewById<AppCompatTextView>(R.id.tv_read_auto_scroll_value)
                tvAutoScrollValue!!.text = context.getString(R.string.text_auto_scroll_side)
            }
            2 -> {
                val tvAutoScrollValue =
                    findViewById<AppCompatTextView>(R.id.tv_read_auto_scroll_value)
                tvAutoScrollValue!!.text = context.getString(R.string.text_auto_scroll_play)
            }
        }
        /**NIGHT SHIELD**/
        val rlSetNightShield = findViewById<RelativeLayout>(R.id.rl_set_night_shield)
        // A row click only toggles the switch; the switch listener is the one place that saves and
        // applies. When config is null the preference is still saved.
        rlSetNightShield!!.setOnClickListener {
            findViewById<SwitchMaterial>(R.id.switch_set_night_shield)?.toggle()
        }
        switchNightShield.setOnCheckedChangeListener { buttonView, isChecked ->
            pref.useNightShield = isChecked
            activity.config?.setNightShield(isChecked)
        }
        /**BRIGHTNESS**/
        val rlSetBrightness = findViewById<RelativeLayout>(R.id.rl_set_brightness)
        rlSetBrightness!!.setOnClickListener {
            findViewById<SwitchMaterial>(R.id.switch_set_brightness)?.toggle()
        }
        switchSetBrightness.setOnCheckedChangeListener { buttonView, isChecked ->
            pref.useBrightness = isChecked
            // Turning the switch off sends 0 to config but leaves the stored brightness untouched,
            // so turning it on again restores it: with brightnessValue 40, off applies 0 and on
            // applies 40 again.
            activity.config?.setBrightnessValue(if (isChecked) pref.brightnessValue else 0)
            findViewById<AppCompatSeekBar>(R.id.seek_brightness)!!.isEnabled = isChecked
        }
        findViewById<AppCompatSeekBar>(R.id.seek_brightness)!!
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(p: SeekBar, progress: Int, fromUser: Boolean) {
                    // Only changes made by the user save and apply the value, so progress set from
                    // code never rewrites the preference.
                    if (fromUser) {
                        pref.brightnessValue = progress
                        activity.config?.setBrightnessValue(progress)
                        findViewById<TextView>(R.id.tv_progress_brightness)!!.setText(
                            progress.toString()
                        )
                    }
                }

                override fun onStartTrackingTouch(p: SeekBar) {}
                override fun onStopTrackingTouch(p: SeekBar) {}
            })

        /**FULL SCREEN**/
        val rlReadFullScreen = findViewById<RelativeLayout>(R.id.rl_read_fullscreen)
        rlReadFullScreen!!.setOnClickListener {
            findViewById<SwitchMaterial>(R.id.switch_read_fullscreen)?.toggle()
        }
        switchReadFullScreen.setOnCheckedChangeListener { buttonView, isChecked ->
            pref.isFullscreenMode = isChecked
            activity.config?.setFullScreen(isChecked)
        }

        /**AUTO SCROLL**/
        val rlReadAutoScroll = findViewById<RelativeLayout>(R.id.rl_read_auto_scroll)
        rlReadAutoScroll!!.setOnClickListener {
            // Dismissed first so the two sheets are not shown at once; a new AutoScrollSheet is
            // built on each click.
            dismiss()
            AutoScrollSheet(activity).show()
        }
    }

    override fun onStart() {
        super.onStart()
        // Skipping the collapsed state means dragging the sheet down hides it instead of leaving
        // it half open.
        mBehavior?.skipCollapsed = true
        mBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }
}
