/*
 * Shows the app's release notes from a bundled JSON asset. It first applies the theme stored in
 * preferences, then sets up the list and shows a progress bar. A background coroutine reads the
 * asset on the IO dispatcher and parses it with Gson. If parsing succeeds, it fills the version
 * label and list on the UI thread and hides the spinner.
 */
package org.selsaro.appv4.ui.profile.releasenotes

import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import kotlinx.android.synthetic.main.activity_release_notes.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.ReleaseNotesAdapter
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility

class ReleaseNotesActivity : AppCompatActivity() {

    private lateinit var releaseNotesAdapter: ReleaseNotesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so the inflated layout uses
        // it.
        if (PreferencesManager.init(this).isDayNightMode) {
            setTheme(R.style.AppThemeDayNight)
        } else {
            setTheme(R.style.AppTheme)
            // Only the non-day-night theme on API levels below 23 sets the status bar colour by
            // hand.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Utility.setStatusBarColor(this, ContextCompat.getColor(this, R.color.colorPrimary))
            }
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_release_notes)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        releaseNotesAdapter = ReleaseNotesAdapter()
        rv_development.layoutManager = LinearLayoutManager(this)
        rv_development.adapter = releaseNotesAdapter
        progress_bar.visibility = View.VISIBLE

        GlobalScope.launch {
            val json = withContext(Dispatchers.IO) {
                Utility.loadJSONFromAssets(this@ReleaseNotesActivity, "selsaro-android-release-notes")
            }
            val gson = Gson()
            var dataset: SelsaroReleaseNotes? = null
            // On a JsonSyntaxException, dataset stays null, so no view is updated and the progress
            // bar stays visible.
            try {
                dataset = gson.fromJson(json, SelsaroReleaseNotes::class.java)
            } catch (e: JsonSyntaxException) {
                // no-op
            }
            dataset?.let {
                // The coroutine runs off the main thread, so view updates are posted back with
                // runOnUiThread.
                runOnUiThread {
                    tv_current_app_version.text = "Versi terinstall v${it.current_version}"
                    releaseNotesAdapter.setData(it.releases)
                    progress_bar.visibility = View.GONE
                }
            }
        }
    }
}
