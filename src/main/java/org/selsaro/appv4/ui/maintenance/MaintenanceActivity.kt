/*
 * Shows a maintenance screen that reflects the signed-in member and premium state, and offers
 * report and retry buttons. onCreate wires two independent observers: memberData switches between
 * setOnMember and setOnGuess, and the purchased preference toggles the premium label. Each
 * observer re-renders only its own views whenever its source changes. A diagnostic block is filled
 * from the first system locale and the VPN and emulator checks, then shown only under the country
 * criteria. The toolbar's navigation icon simply finishes the activity.
 */
package org.selsaro.appv4.ui.maintenance

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.card.MaterialCardView
import org.selsaro.appv4.R
import org.selsaro.appv4.database.member.MemberData
import org.selsaro.appv4.database.member.MemberViewModel
import org.selsaro.appv4.utils.ImageUtil
import org.selsaro.appv4.utils.NetworkUtil
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility
import org.selsaro.appv4.utils.booleanLiveData

class MaintenanceActivity : AppCompatActivity() {
    private lateinit var memberVM: MemberViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maintenance)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        val preferencesManager = PreferencesManager.init(this)
        memberVM = ViewModelProvider(this).get(MemberViewModel::class.java)

        memberVM.memberData.observe(this, { field ->
            if (field != null) {
                setOnMember(field)
            } else {
                setOnGuess()
            }
        })

        // Keyed on pref_purchased with false as the default, so a missing preference renders as
        // not purchased.
        preferencesManager.prefs
            .booleanLiveData("pref_purchased", false)
            .observe(this, { field ->
                if (field) {
                    setOnPurchased()
                } else {
                    setOnNotPurchased()
                }
            })

        // Reads the device-wide configuration through Resources.getSystem() rather than this
        // activity's resources, and takes its first locale; only its country part is used below.
        val languageCode = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]
        findViewById<TextView>(R.id.tv_stack_trace).text = """
            Stack Trace:
            - Device Language Code: ${languageCode.country}
            - Device Language Display: ${languageCode.displayCountry}
            - Device VPN Activated: ${NetworkUtil.getInstance().isVpnConnected(this)}
            - Device Emulator: ${Utility.isEmulator()}
        """.trimIndent()

        // Stack trace is only shown for Indonesian/Malaysian devices with ecchi content not opened
        val criteriaEcchi =
            listOf("ID", "MY", "id", "my").contains(languageCode.country)
                    && preferencesManager.openEcchi != true

        // Because openEcchi != true also treats a null preference as not opened, country MY with
        // openEcchi null shows the block.
        findViewById<TextView>(R.id.tv_stack_trace).also {
            it.visibility = if (criteriaEcchi) View.VISIBLE else View.GONE
        }

        // Tries the profile link in the app fixed by setPackage first; when no activity matches,
        // it opens the web address in whatever app handles it.
        findViewById<Button>(R.id.btn_report).setOnClickListener {
            val uri = Uri.parse("http://instagram.com/_u/comicreader")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.setPackage("com.instagram.android")

            if (isIntentAvailable(this, intent)) {
                startActivity(intent)
            } else {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/comicreader")))
            }
        }

        // Retry swaps the button for the progress bar for 3500 ms on the main looper, then
        // restores the button; further taps are impossible meanwhile because the button is hidden.
        findViewById<Button>(R.id.btn_retry).setOnClickListener {
            findViewById<Button>(R.id.btn_retry).also { it.visibility = View.GONE }
            findViewById<ProgressBar>(R.id.progress_bar).also { it.visibility = View.VISIBLE }
            Handler(mainLooper).postDelayed({
                findViewById<ProgressBar>(R.id.progress_bar).also { it.visibility = View.GONE }
                findViewById<Button>(R.id.btn_retry).also { it.visibility = View.VISIBLE }
            }, 3500)
        }
    }

    /**
     * True when at least one activity with CATEGORY_DEFAULT can handle the intent, which an
     * implicit startActivity requires; checking first avoids ActivityNotFoundException.
     */
    private fun isIntentAvailable(ctx: Context, intent: Intent): Boolean {
        return ctx.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size > 0
    }

    /**
     * Member layout: shows the details block and avatar card, hides the login prompt, and shows
     * the email, or social_id when email is null.
     */
    private fun setOnMember(memberData: MemberData) {
        findViewById<LinearLayout>(R.id.ll_member).also { it.visibility = View.VISIBLE }
        findViewById<MaterialCardView>(R.id.cv_img_profile).also { it.visibility = View.VISIBLE }
        findViewById<TextView>(R.id.tv_login).also { it.visibility = View.GONE }

        findViewById<AppCompatTextView>(R.id.tv_profile_name).text =
            memberData.name

        findViewById<TextView>(R.id.tv_profile_email).text =
            memberData.email ?: memberData.social_id

        // With an image URL, the letter badge is hidden and ImageUtil loads the picture into
        // iv_profile. Otherwise the badge shows the name's first character on img_color, e.g. name
        // Alpha with color #FF5722 shows A on that color.
        if (!memberData.img.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tv_letter).also { it.visibility = View.GONE }
            ImageUtil.fromUrl(
                this,
                memberData.img ?: "",
                findViewById<ImageView>(R.id.iv_profile)
            )
        } else {
            memberData.name?.let {
                findViewById<TextView>(R.id.tv_letter).text =
                    it.subSequence(0, 1)
            }

            findViewById<TextView>(R.id.tv_letter).also {
                it.setBackgroundColor(Color.parseColor(memberData.img_color))
                it.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Guest layout: the avatar card goes INVISIBLE rather than GONE, so it keeps its layout space
     * while hidden, unlike the GONE details block.
     */
    private fun setOnGuess() {
        findViewById<LinearLayout>(R.id.ll_member).also { it.visibility = View.GONE }
        findViewById<MaterialCardView>(R.id.cv_img_profile).also { it.visibility = View.INVISIBLE }
        findViewById<TextView>(R.id.tv_login).also { it.visibility = View.VISIBLE }
    }

    /**
     * The premium label follows the purchased preference, and setOnNotPurchased removes it with
     * GONE.
     */
    private fun setOnPurchased() {
        findViewById<AppCompatTextView>(R.id.tv_premium).also { it.visibility = View.VISIBLE }
    }

    private fun setOnNotPurchased() {
        findViewById<AppCompatTextView>(R.id.tv_premium).also { it.visibility = View.GONE }
    }
}
