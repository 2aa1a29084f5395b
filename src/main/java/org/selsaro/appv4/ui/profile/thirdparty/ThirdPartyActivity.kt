/*
 * Shows a screen of third-party licenses. After applying the theme and setting up two lists, a
 * background coroutine reads a JSON asset, parses it with Gson into SelsaroLicences, then posts
 * the intro text and both lists to the UI thread and hides the progress bar. If parsing fails,
 * nothing is shown.
 */
package org.selsaro.appv4.ui.profile.thirdparty

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.LicenseAdapter
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility

class ThirdPartyActivity : AppCompatActivity() {

    /**
     * Both adapters are assigned in onCreate before the coroutine starts, so the UI-thread
     * callback can use them.
     */
    private lateinit var titleLicenseAdapter: LicenseAdapter
    private lateinit var licenseAdapter: LicenseAdapter


    override fun onCreate(savedInstanceState: Bundle?) {

        // setTheme has to run before super.onCreate and setContentView so that the inflated views
        // take the chosen theme.
        if (PreferencesManager.init(this).isDayNightMode) {
            setTheme(R.style.AppThemeDayNight)
        } else {
            setTheme(R.style.AppTheme)
            // Only in the non-day-night branch, devices below API 23 get the status bar colored
            // with colorPrimary explicitly.
            if (Build.VERSION.SDK_INT < 23)
                Utility.setStatusBarColor(this, ContextCompat.getColor(this, R.color.colorPrimary))
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_third_party)

        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }

        titleLicenseAdapter = LicenseAdapter()
        findViewById<RecyclerView>(R.id.rv_title_licenses).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_title_licenses).adapter = titleLicenseAdapter

        licenseAdapter = LicenseAdapter()
        findViewById<RecyclerView>(R.id.rv_licenses).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_licenses).adapter = licenseAdapter

        // The progress bar is hidden only after a successful parse, so on a JsonSyntaxException or
        // a null result it keeps spinning.
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        GlobalScope.launch {
            // Without a dispatcher, GlobalScope.launch runs on Dispatchers.Default; the asset read
            // is moved to IO, while parsing stays on Default.
            val jsonFileString = withContext(Dispatchers.IO) {
                Utility.loadJSONFromAssets(this@ThirdPartyActivity, "selsaro-android-licenses")
            }
            var licenses : SelsaroLicences? = null
            try {
                val gson = Gson()
                // Gson matches JSON keys to the field names as written, so the asset's keys must
                // be main_info, title_licenses and licenses.
                licenses = gson.fromJson<SelsaroLicences>(jsonFileString, SelsaroLicences::class.java)
            } catch (e: JsonSyntaxException){
                // malformed data: nothing is shown
            }
            licenses?.let {
                // Views and adapters may only be touched on the main thread, so the parsed results
                // are posted there.
                runOnUiThread {
                    findViewById<AppCompatTextView>(R.id.tv_main_info).text = it.main_info
                    titleLicenseAdapter.setData(it.title_licenses)
                    licenseAdapter.setData(it.licenses)
                    findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                }
            }
        }


    }
}
