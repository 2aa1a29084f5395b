/*
 * Runs the launch screen. On creation it shows a configured splash image or the logo, subscribes
 * to push topics, stores the push token, clears old preferences, copies the purchase flag and
 * resets background download work. It then compares the stored wording timestamp with the
 * configured one: if they differ it asks SplashPresenter to fetch wording, otherwise it waits 3.5
 * s. Each presenter callback (loaded, failed, offline) ends in launchNextPage, which reads the
 * member record once, picks the next screen and finishes. When openEcchi is true, a deep link with
 * host series or the share host can open a comic detail screen first.
 */
package org.selsaro.appv4.ui.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.work.WorkManager
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.firebase.messaging.FirebaseMessaging
import org.selsaro.appv4.R
import org.selsaro.appv4.database.download.DownloadViewModel
import org.selsaro.appv4.database.member.MemberData
import org.selsaro.appv4.database.member.MemberViewModel
import org.selsaro.appv4.glide.GlideApp
import org.selsaro.appv4.service.download.DownloadProvider
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity
import org.selsaro.appv4.ui.home.MainActivity
import org.selsaro.appv4.ui.login.LoginActivity
import org.selsaro.appv4.ui.maintenance.MaintenanceActivity
import org.selsaro.appv4.ui.profile.privacy.PrivacyActivity
import org.selsaro.appv4.utils.EncryptedPreferencesManager
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility

class SplashActivity : AppCompatActivity(), SplashView.MainView {

    private lateinit var presenter: SplashPresenter
    private lateinit var memberVM: MemberViewModel
    private lateinit var downloadVM: DownloadViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // The presenter reports back through this activity's SplashView.MainView callbacks, so
        // those callbacks drive the rest of the startup flow.
        presenter = SplashPresenter(this@SplashActivity, this)

        memberVM = ViewModelProvider(this).get(MemberViewModel::class.java)
        downloadVM = ViewModelProvider(this).get(DownloadViewModel::class.java)

        val pref = PreferencesManager.init(this@SplashActivity)

        val konfig = pref.konfiguration

        // A missing config or an empty splash_image falls back to showing the bundled logo view
        // instead.
        val splash = konfig?.splash_image.orEmpty()
        if (splash.isNotEmpty()) {
            GlideApp.with(applicationContext).load(splash).transition(DrawableTransitionOptions.withCrossFade()).into(findViewById<ImageView>(R.id.iv_splash_drop))
        } else {
            val show = findViewById<ImageView>(R.id.iv_logo)
            show.visibility = View.VISIBLE
        }

        //set FCM Subscription
        val pusherPublic = FirebaseMessaging.getInstance()
        pusherPublic.subscribeToTopic("selsaro_public")
        pusherPublic.subscribeToTopic("selsaro_update")
        pusherPublic.subscribeToTopic("selsaro_config")

        //set FCM Token
        pusherPublic.token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@addOnCompleteListener
            }
            val token = task.result
            pref.fcmToken = token
        }

        // clear cached preferences left by older app versions
        if (25 > pref.lastVersionCode) {
            val editor = pref.prefs.edit()
            editor.remove("pref_tooltip")
            editor.remove("pref_genres")
            editor.remove("pref_konfiguration")
            editor.commit()
            pref.lastVersionCode = 25
        }

        //set purchased
        val prefEnc = EncryptedPreferencesManager.init(this@SplashActivity)
        // Copies the flag from encrypted storage into plain preferences on every launch.
        pref.purchased = prefEnc.purchased

        //STOP AND CANCEL ALL WORK FIRST
        pref.downloadWorkers = emptyList()
        WorkManager.getInstance(this@SplashActivity).cancelAllWork()

        //restart download works
        Utility.observeOnce(downloadVM.allDownload, this@SplashActivity, Observer { list ->
            if (!list.isNullOrEmpty()) {
                val downloads = list.filter { !it.isFinish() }
                if (downloads.isNotEmpty()) {
                    downloadVM.update(*downloads.map { it.copy(state = 1) }.toTypedArray())
                }
            }
        })

        // Failures here are only printed, so startup continues.
        try {
            DownloadProvider.setCurrentlyListWorker(this@SplashActivity, emptyList())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        //open from ecchi?
        val host = intent?.data?.host
        //open from share app?
        if (host != null) {
            val ecchi = pref.openEcchi
            if (ecchi == true) {
                when (host) {
                    "series" -> {
                        // A missing or empty url query parameter leaves this activity open.
                        val url = intent?.data?.getQueryParameter("url")
                        if (!url.isNullOrEmpty()) {
                            startActivity(DetailKomikActivity.createIntent(this@SplashActivity, url))
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                            finish()
                        }
                    }
                    "share.mangareader.example" -> {
                        // The link needs manga as its first path segment and a non-empty second
                        // segment. Both segments are rebuilt into the detail URL.
                        val p1 = intent?.data?.pathSegments?.getOrNull(0)
                        val p2 = intent?.data?.pathSegments?.getOrNull(1)
                        if (p1 == "manga") {
                            if (!p2.isNullOrEmpty()) {
                                val url = "https://mangareader.example/$p1/$p2"
                                startActivity(DetailKomikActivity.createIntent(this@SplashActivity, url))
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                                finish()
                            }
                        }
                    }
                }
            }
        }

        // With no stored wording and no config the two values are an empty string and 1, so they
        // differ and wording is fetched. Equal timestamps mean the cached wording is current, so
        // only the fixed 3.5 s delay runs.
        val strings_timestamp = pref.wording?.timestamp ?: ""
        val strings_timestamp_api = pref.konfiguration?.strings_timestamp ?: "1"
        if (strings_timestamp != strings_timestamp_api) {
            presenter.getWording()
        } else {
            Handler(Looper.getMainLooper()).postDelayed({
                launchNextPage()
            }, 3500L)
        }
    }

    /**
     * Observes the member record only once, so each call routes a single time and then finishes
     * the activity.
     */
    private fun launchNextPage() {
        Utility.observeOnce(memberVM.getMemberData(), this@SplashActivity, Observer { data: MemberData? ->
            val pref = PreferencesManager.init(this@SplashActivity)

            //set ALT Token
            data?.social_id?.takeIf { it.isNotEmpty() }?.trim()?.let {
                val altToken = "ALT:$it"
                if (pref.altToken != altToken) {
                    pref.altToken = altToken
                }
            }

            // Without a member: the terms screen with last argument 2 if terms were not yet asked,
            // else login. With a member: the terms screen with last argument 1 if not yet asked,
            // else MainActivity when openEcchi is true and MaintenanceActivity otherwise.
            if (data == null) {
                if (!pref.askTermsOfUsage) {
                    val intent = PrivacyActivity.createIntent(this@SplashActivity, getString(R.string.title_terms_of_usage), "https://man.mangareader.example/tos", true, 2)
                    startActivity(intent)
                } else {
                    val intent = LoginActivity.createIntent(this@SplashActivity, true)
                    startActivity(intent)
                }
            } else {
                if (!pref.askTermsOfUsage) {
                    val intent = PrivacyActivity.createIntent(this@SplashActivity, getString(R.string.title_terms_of_usage), "https://man.mangareader.example/tos", true, 1)
                    startActivity(intent)
                } else {
                    if (pref.openEcchi == true) {
                        startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                    } else {
                        startActivity(Intent(this@SplashActivity, MaintenanceActivity::class.java))
                    }
                }
            }
            // Finishing removes the splash from the back stack, whichever screen was started.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            finish()
        })
    }

    /**
     * Fades in the status text while the wording request runs.
     */
    override fun onStartProgress() {
        val show = findViewById<TextView>(R.id.tv_status)
        show.visibility = View.VISIBLE
        val show_anim = AnimationUtils.loadAnimation(this@SplashActivity, android.R.anim.fade_in)
        show.startAnimation(show_anim)
    }

    override fun onStopProgress() {
        val hide = findViewById<TextView>(R.id.tv_status)
        hide.visibility = View.GONE
        val hide_anim = AnimationUtils.loadAnimation(this@SplashActivity, android.R.anim.fade_out)
        hide.startAnimation(hide_anim)
    }

    override fun onWordingLoaded(response: SplashResponse) {
        onStopProgress()

        val pref = PreferencesManager.init(this@SplashActivity)
        // Stamps the wording with the current config timestamp, so the next launch finds the two
        // equal and skips the fetch.
        val wording = response.data.copy(timestamp = pref.konfiguration?.strings_timestamp)
        pref.wording = wording
        pref.hostCoverLocal = response.data.host_cover_local
        launchNextPage()
    }

    /**
     * A failed fetch leaves any stored wording as it was and routes at once, with no extra delay.
     */
    override fun onFailed(message: String) {
        onStopProgress()
        launchNextPage()
    }

    /**
     * When offline, the activity waits 3 s before routing, close to the 3.5 s used when no fetch
     * is needed.
     */
    override fun onOffline() {
        onStopProgress()
        Handler(Looper.getMainLooper()).postDelayed({
            launchNextPage()
        }, 3000L)
    }
}
