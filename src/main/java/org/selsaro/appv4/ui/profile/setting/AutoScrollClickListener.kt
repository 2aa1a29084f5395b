/*
 * Opens the auto-scroll sheet on click and, once it is dismissed, has the settings screen refresh
 * its auto-scroll text.
 */
package org.selsaro.appv4.ui.profile.setting

import android.view.View
import org.selsaro.appv4.widget.AutoScrollSheet

internal class AutoScrollClickListener(private val activity: SettingActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        AutoScrollSheet(activity).apply {
            setOnDismissListener {
                activity.setTextAutoScroll()
            }
        }.show()
    }
}
