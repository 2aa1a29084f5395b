/*
 * Handles taps on the reader's image-quality label. When the reader is offline it shows a short
 * notice instead. Otherwise it opens a themed popup menu whose choices go to the inner
 * MenuListener. That listener saves a changed quality, shows it in the label and calls
 * switchLoadMode with the unchanged loadMode.
 */
package org.selsaro.appv4.ui.reader

import android.view.ContextThemeWrapper
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView

import com.google.android.material.snackbar.Snackbar

import org.selsaro.appv4.R
import org.selsaro.appv4.utils.PreferencesManager

class ImageQualityClickListener(private val activity: ReaderActivity, private val pref: PreferencesManager) : View.OnClickListener {
    override fun onClick(view: View) {
        // Offline is detected either by loadMode 1, which SejarahObserver sets when it opens a
        // finished download, or by the load-mode label reading "Offline"; either case blocks the
        // menu.
        if (activity.loadMode == 1 || activity.findViewById<AppCompatTextView>(R.id.tv_load_mode).text == "Offline") {
            val snack = Snackbar.make(activity.findViewById<RelativeLayout>(R.id.readerContainer), activity.getString(R.string.image_quality_notice), Snackbar.LENGTH_SHORT)
            // Anchoring to the top menu layout makes the snackbar appear above that view.
            snack.anchorView = activity.findViewById<RelativeLayout>(R.id.rl_menu_atop)
            snack.show()
        } else {
            // PopupMenu takes its look from its context, so the wrapper applies the PopupNight
            // style.
            val contextThemesWrapper = ContextThemeWrapper(activity, R.style.PopupNight)
            val popupMenu = PopupMenu(contextThemesWrapper, activity.findViewById<AppCompatTextView>(R.id.tv_img_quality))
            popupMenu.inflate(R.menu.image_quality)
            popupMenu.setOnMenuItemClickListener(MenuListener())
            popupMenu.show()
        }
    }

    inner class MenuListener : PopupMenu.OnMenuItemClickListener {
        override fun onMenuItemClick(menuItem: MenuItem): Boolean {
            when (menuItem.itemId) {
                R.id.img_quality_high -> {
                    // Picking the quality that is already stored does nothing, so no reload
                    // happens; the check compares the tapped item's title with the saved string.
                    if (menuItem.title.toString() != pref.imageQuality) {
                        pref.imageQuality = activity.getString(R.string.image_quality_hd)
                        activity.findViewById<AppCompatTextView>(R.id.tv_img_quality).text = activity.getString(R.string.image_quality_hd)
                        // Called after the preference and label change, with the same loadMode, so
                        // the switch runs with the new quality.
                        activity.switchLoadMode(activity.loadMode)
                    }
                }
                R.id.img_quality_low -> {
                    if (menuItem.title.toString() != pref.imageQuality) {
                        pref.imageQuality = activity.getString(R.string.image_quality_irit)
                        activity.findViewById<AppCompatTextView>(R.id.tv_img_quality).text = activity.getString(R.string.image_quality_irit)
                        activity.switchLoadMode(activity.loadMode)
                    }
                }
                R.id.img_quality_normal -> {
                    if (menuItem.title.toString() != pref.imageQuality) {
                        pref.imageQuality = activity.getString(R.string.image_quality_normal)
                        activity.findViewById<AppCompatTextView>(R.id.tv_img_quality).text = activity.getString(R.string.image_quality_normal)
                        activity.switchLoadMode(activity.loadMode)
                    }
                }
            }
            // Returns true for every item, matched or not.
            return true
        }
    }
}
