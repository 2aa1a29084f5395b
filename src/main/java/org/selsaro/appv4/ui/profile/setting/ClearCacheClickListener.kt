/*
 * Clears the image caches, a cache preference store and the WebView cache when clicked, then has
 * the settings screen recompute its disk cache size. Memory is cleared on the calling thread, and
 * the rest runs in a global coroutine.
 */
package org.selsaro.appv4.ui.profile.setting

import android.view.View
import android.webkit.WebView
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility

internal class ClearCacheClickListener(private val activity: SettingActivity, private val pref: PreferencesManager) : View.OnClickListener {
    override fun onClick(view: View) {
        Glide.get(activity.applicationContext).clearMemory()
        pref.shouldClearCache = false
        GlobalScope.launch {
            Glide.get(activity.applicationContext).clearDiskCache()
            Utility.clearAll(PreferencesManager.initCache(activity.applicationContext))
            withContext(Dispatchers.Main) {
                // A WebView has to be created on the main thread, so this step switches to
                // Dispatchers.Main.
                WebView(activity.applicationContext).clearCache(true)
            }
            activity.runOnUiThread {
                activity.calculateDiskCache()
            }
        }
    }
}
