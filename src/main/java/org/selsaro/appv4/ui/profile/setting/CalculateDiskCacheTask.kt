/*
 * Runnable that hands the clear-cache value TextView and a callback to GlideCalculateSizeDisk,
 * then passes it the image disk cache and WebView folders under cacheDir, with the callback
 * turning the clear-cache row's enabled flag back on.
 */
package org.selsaro.appv4.ui.profile.setting

import android.widget.RelativeLayout
import android.widget.TextView
import java.io.File
import org.selsaro.appv4.R
import org.selsaro.appv4.glide.GlideCalculateSizeDisk

internal class CalculateDiskCacheTask(private val activity: SettingActivity) : Runnable {

    override fun run() {
        // Re-enable the clear cache row once the size has been calculated
        val disk = GlideCalculateSizeDisk(activity.findViewById(R.id.tv_clear_cache_value) as TextView){
            val rl = (activity.findViewById(R.id.rl_clear_cache) as RelativeLayout)
            rl.isEnabled = true
        }
        // Both folders go to one execute call, so a single task covers both of them.
        disk.execute(
                File(activity.cacheDir, "image_manager_disk_cache"), File(activity.cacheDir, "WebView"))
    }
}
