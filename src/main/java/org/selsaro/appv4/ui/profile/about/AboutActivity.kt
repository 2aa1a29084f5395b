/*
 * Shows the app's about screen. It applies the theme chosen in stored preferences, fills in the
 * installed version, and connects each row to an outside action: an email chooser, the Instagram
 * profile, the store rating page, a feedback link, the third-party licence screen and the privacy
 * screen. The click handlers call two helpers. composeEmail opens the chooser only when some app
 * handles mailto. isIntentAvailable checks whether an intent resolves, so the Instagram row can
 * fall back to a browser.
 */
package org.selsaro.appv4.ui.profile.about

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import android.content.pm.PackageManager

import kotlinx.android.synthetic.main.activity_about.*

import org.selsaro.appv4.R
import org.selsaro.appv4.ui.profile.privacy.PrivacyActivity
import org.selsaro.appv4.ui.profile.thirdparty.ThirdPartyActivity
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        // The same pref object is read again later to decide whether the feedback row is shown and
        // where it links.
        val pref = PreferencesManager.init(this)

        // setTheme has to run before super.onCreate and setContentView, or the views are inflated
        // without this theme.
        if (pref.isDayNightMode) {
            setTheme(R.style.AppThemeDayNight)
        } else {
            setTheme(R.style.AppTheme)
            // Below API 23 the status bar is tinted to the primary colour here; on API 23 and
            // above no call is made.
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
        setContentView(R.layout.activity_about)

        toolbar.setNavigationOnClickListener { finish() }

        // The version name comes from this app's own installed package info, so it matches the
        // build that is running.
        tv_app_version.text = "Versi terinstal v" + packageManager.getPackageInfo(packageName, 0).versionName

        ll_sendmail.setOnClickListener {
            composeEmail(
                    arrayOf(
                            "support@app.example"
                    )
            )
        }

        ll_instagram.setOnClickListener {
            val uri = Uri.parse("http://instagram.com/_u/exampleapp")
            val intent = Intent(Intent.ACTION_VIEW, uri)

            // Pinning the package makes the intent resolve only when the Instagram app is
            // installed; otherwise the else branch opens the web profile in any https handler.
            intent.setPackage("com.instagram.android")

            if (isIntentAvailable(this, intent)) {
                startActivity(intent)
            } else {
                startActivity(
                        Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://instagram.com/exampleapp")
                        )
                )
            }
        }

        ll_cek_update.setOnClickListener {
            Utility.openAppRating(this)
        }

        ll_give_rate.setOnClickListener {
            Utility.openAppRating(this)
        }

        // isNullOrEmpty covers a missing wording object, a null link and an empty link, and hides
        // the row in each case.
        ll_feedback.visibility = if (pref.wording?.feedback_link.isNullOrEmpty()) {
            View.GONE
        } else {
            View.VISIBLE
        }

        ll_feedback.setOnClickListener {
            // When the link is null the click does nothing, which matches the row being hidden.
            pref.wording?.feedback_link?.let { feedbackUrl ->
                val openLink = Intent(Intent.ACTION_VIEW)
                openLink.data = Uri.parse(feedbackUrl)
                startActivity(openLink)
            }
        }

        tv_lisensi.setOnClickListener {
            val intent = Intent(this, ThirdPartyActivity::class.java)
            startActivity(intent)
        }

        tv_privacy.setOnClickListener {
            val intent = PrivacyActivity.createIntent(
                    this,
                    "",
                    "",
                    false,
                    0
            )
            startActivity(intent)
        }

    }

    /**
     * ACTION_SENDTO with a bare mailto URI matches only email apps. Recipients go in EXTRA_EMAIL
     * as an array, and the subject falls back to its default when the caller leaves it out.
     */
    private fun composeEmail(
            addresses: Array<String>,
            subject: String = "Umpan Balik"
    ) {
        val intent =
            Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:")
                putExtra(Intent.EXTRA_EMAIL, addresses)
                putExtra(Intent.EXTRA_SUBJECT, subject)
            }
        // When no activity resolves the intent, nothing happens: no chooser appears and no error
        // is shown.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(Intent.createChooser(intent, "Kirim umpan balik"))
        }
    }

    /**
     * MATCH_DEFAULT_ONLY keeps only activities that accept implicit starts, the same set
     * startActivity would use. The method returns true when at least one matches.
     */
    private fun isIntentAvailable(ctx: Context, intent: Intent): Boolean {
        val packageManager = ctx.packageManager
        val list = packageManager.queryIntentActivities(
            intent,
            PackageManager.MATCH_DEFAULT_ONLY
        )
        return list.size > 0
    }


}
