/*
 * Shows a list of FAQ entries read from a JSON asset. createIntent stores a title and a type in
 * the intent extras, and lazy properties read them back on first use; the type picks which asset
 * is loaded. onCreate applies the theme, sets the toolbar title, attaches the adapter and then
 * starts the load. The asset is read on the IO dispatcher and parsed with Gson into SelsaroFaq.
 * When parsing succeeds, the header text and the entries are applied on the UI thread and the
 * progress bar is hidden.
 */
package org.selsaro.appv4.ui.profile.faq

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import kotlinx.android.synthetic.main.activity_faq.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.FaqAdapter
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility

class FAQActivity : AppCompatActivity() {

    /*
        Passing data from another Activity using Intent.
     */
    private val activityTitle: String by lazy {
        // A missing title extra becomes an empty string, so the toolbar never receives null.
        intent.getStringExtra(EXTRA_SELSARO_TITLE_ACTIVITY) ?: ""
    }

    private val faqType: Int by lazy {
        // A missing type extra defaults to FAQ_ORI.
        intent.getIntExtra(EXTRA_SELSARO_FAQ_TYPE, FAQ_ORI)
    }

    companion object {
        const val EXTRA_SELSARO_TITLE_ACTIVITY =
            "selsaro.intent.extra.EXTRA_TITLE_ACTIVITY"
        /**
         * This key is private, so outside callers can set the type only through createIntent.
         */
        private const val EXTRA_SELSARO_FAQ_TYPE =
            "selsaro.intent.extra.EXTRA_FAQ_TYPE"
        const val FAQ_ORI = 0
        const val FAQ_TOS = 1
        fun createIntent(
            context: Context,
            activityTitle: String,
            faqType: Int
        ) =
            Intent(
                context,
                FAQActivity::class.java
            ).apply {
                putExtra(
                    EXTRA_SELSARO_TITLE_ACTIVITY,
                    activityTitle
                )
                putExtra(
                    EXTRA_SELSARO_FAQ_TYPE,
                    faqType
                )
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        if (PreferencesManager.init(this).isDayNightMode) {
            setTheme(R.style.AppThemeDayNight)
        } else {

            setTheme(R.style.AppTheme)
            if (Build.VERSION.SDK_INT < 23) {
                Utility.setStatusBarColor(
                        this, ContextCompat.getColor(
                    this,
                    R.color.colorPrimary
                )
                )
            }
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)

        toolbar.title = this.activityTitle

        toolbar.setNavigationOnClickListener { finish() }

        // The adapter must be attached before loading starts, so that setData reaches the list
        // that is on screen.
        initRecyclerView()

        loadFaqDataFromAssets()

    }

    private fun initRecyclerView() {
        rv_faq.layoutManager = LinearLayoutManager(
            this,
            RecyclerView.VERTICAL, false
        )
        rv_faq.adapter = faqAdapter
    }

    /**
     * lazy gives initRecyclerView and the load callback one shared adapter instance.
     */
    private val faqAdapter: FaqAdapter by lazy {
        FaqAdapter()
    }

    private fun loadFaqDataFromAssets() {

        progress_bar.visibility = View.VISIBLE

        // For example, faqType 1 reads the tos asset, while 0 or any unknown value such as 5 reads
        // the faq asset.
        val sourcePath = when (faqType) {
            FAQ_ORI -> "selsaro-android-faq"
            FAQ_TOS -> "selsaro-android-tos"
            else -> "selsaro-android-faq"
        }

        // The coroutine starts on the default dispatcher. withContext moves only the asset read
        // onto IO and hands the string back.
        GlobalScope.launch {

            val loadJsonString =
                withContext(
                    Dispatchers.IO
                ) {
                    Utility.loadJSONFromAssets(
                        this@FAQActivity,
                        sourcePath
                    )
                }

            val faqData =
                try {
                    Gson().fromJson(
                        loadJsonString,
                        SelsaroFaq::class.java
                    )
                } catch (e: JsonSyntaxException) {
                    null
                }

            if (faqData != null) {
                // Views may be changed only on the main thread, and this code runs in a background
                // coroutine.
                runOnUiThread {
                    tv_main_info.text = faqData.faq_info
                    faqAdapter.setData(faqData.data)
                    progress_bar.visibility = View.GONE
                }
            }

        }

    }

}
