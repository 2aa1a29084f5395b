/*
 * Hosts the five-tab home screen, keeping a ViewPager and a bottom navigation bar in step, and
 * handles app-wide startup work. onCreate applies the stored theme, watches member data, and asks
 * the presenter for the main config each time that data emits. Results come back through
 * onMainConfigLoaded, which writes them into preferences. Preference-backed live data then drives
 * the update dialog and a recreate after a purchase change. A premium or campaign overlay, storage
 * permission request, cache clearing and a package-name check also run once per creation, and
 * notification intents route to tabs in the bookshelf fragment.
 */
package org.selsaro.appv4.ui.home

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Annotation
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.animation.AnimationUtils
import android.webkit.WebView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager

import com.androidnetworking.AndroidNetworking
import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson

import kotlin.random.Random

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.ViewPagerAdapter
import org.selsaro.appv4.database.member.MemberData
import org.selsaro.appv4.database.member.MemberViewModel
import org.selsaro.appv4.database.model.AdConfig
import org.selsaro.appv4.database.model.AdPremiumInfo
import org.selsaro.appv4.database.model.KonfigData
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity
import org.selsaro.appv4.ui.genre.GenreFragment
import org.selsaro.appv4.ui.login.LoginActivity
import org.selsaro.appv4.ui.mangaku.MangakuFragment
import org.selsaro.appv4.ui.profile.ProfileFragment
import org.selsaro.appv4.ui.profile.notification.NotificationActivity
import org.selsaro.appv4.ui.profile.privacy.PrivacyActivity
import org.selsaro.appv4.ui.profile.setting.SettingActivity
import org.selsaro.appv4.ui.purchase.tutorial.PurchaseTutorialActivity
import org.selsaro.appv4.ui.rakbuku.RakbukuFragment
import org.selsaro.appv4.utils.EncryptedPreferencesManager
import org.selsaro.appv4.utils.FragmentStateHelper
import org.selsaro.appv4.utils.ImageUtil
import org.selsaro.appv4.utils.PreferencesLiveData
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.SecurityUtil
import org.selsaro.appv4.utils.Utility
import org.selsaro.appv4.utils.stringLiveData
import org.selsaro.appv4.widget.ViewPagerSliderDisable
import org.selsaro.appv4.widget.roundedbg.RoundedBgTextView

/**
 * Implements the presenter's AppView callbacks and TabListener so fragments and MainPresenter can
 * reach the member data, the notification and download tabs, and this activity.
 */
class MainActivity : AppCompatActivity(), HomeView.TabListener, HomeView.AppView {
    private lateinit var mainPresenter: MainPresenter
    /**
     * Built once and then reused, so later calls only show or dismiss the same dialog.
     */
    private var mDialogAppUpdate: AlertDialog? = null
    /**
     * Set from outside through setHomeListener; the home tab's reselect calls it and does nothing
     * while it is null.
     */
    private var homeListener: HomeView.HomeListener? = null
    /**
     * Receives tab switches inside the bookshelf page; each call through it is skipped while it is
     * null.
     */
    private var activityListener: HomeView.ActivityListener? = null
    private lateinit var stateHelper: FragmentStateHelper
    /**
     * Holds the theme mode applied at creation so onResume can tell when the stored preference has
     * changed.
     */
    private var isDayNightMode = false
    /**
     * Stays true for 2000 ms after the first back press; a second press in that window finishes
     * the activity.
     */
    private var doubleBackToExitPressedOnce = false
    private lateinit var memberVM: MemberViewModel
    /**
     * Latest value emitted by memberVM, or null when no member is signed in.
     */
    private var mMemberData: MemberData? = null
    /**
     * Kept in a field so its own observer can remove itself once the update dialog has been shown.
     */
    private var livePrefConfig: PreferencesLiveData<String>? = null
    /**
     * Purchase timestamp seen at creation; a later change to the stored value triggers recreate.
     */
    private var lastPurchasedTimestamp: String? = null

    fun setActivityListener(listener: HomeView.ActivityListener) {
        activityListener = listener
    }

    fun setHomeListener(listener: HomeView.HomeListener) {
        homeListener = listener
    }

    /**
     * Maps page index to fragment in the same order the adapter receives them, so
     * vp_main.currentItem can look up the visible fragment.
     */
    private val fragments = mutableMapOf<Int, Fragment>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // setTheme has to run before super.onCreate and setContentView so the inflated views pick
        // up the chosen theme.
        val pref = PreferencesManager.init(this)
        isDayNightMode = pref.isDayNightMode
        if (isDayNightMode) {
            setTheme(R.style.AppThemeDayNight)
        } else {
            setTheme(R.style.AppTheme)
            // The primary colour is applied to the status bar by hand only below API 23, and only
            // for the non-day-night theme.
            if (Build.VERSION.SDK_INT < 23) {
                Utility.setStatusBarColor(
                    this, ContextCompat.getColor(this, R.color.colorPrimary)
                )
            }
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        mainPresenter = MainPresenter(this, this)
        memberVM = ViewModelProvider(this)[MemberViewModel::class.java]
        // Runs on every emission, so each change to the member re-sends the install-source check
        // and the config request; with no member the id sent is -1.
        memberVM.getMemberData().observe(this) { memberData ->
            mMemberData = memberData
            checkInstallReferrer()
            mainPresenter.getMainConfig(memberData?.id ?: -1, pref.fcmToken)
        }

        // Helper state is restored before the fragments are created, so saved per-page state is
        // ready when they attach.
        stateHelper = FragmentStateHelper(supportFragmentManager)
        if (savedInstanceState != null) {
            val helperState = savedInstanceState.getBundle(STATE_HELPER)
            if (helperState != null) stateHelper.restoreHelperState(helperState)
        }

        // buat instance Fragment yang akan ditampilkan
        val viewPagerAdapter = ViewPagerAdapter(supportFragmentManager)
        val homeFragment = HomeFragment()
        val discoverFragment = MangakuFragment()
        val updateFragment = GenreFragment()
        val libraryFragment = RakbukuFragment()
        val profileFragment = ProfileFragment()
        // A favourites notification passes its key into the bookshelf fragment's arguments; the
        // tab itself is selected at the end of onCreate.
        if (this.intent?.extras?.containsKey("selsaro.intent.extra.EXTRA_NOTIFIKASI_FAVORIT") == true) {
            libraryFragment.arguments = bundleOf("selsaro.intent.extra.EXTRA_NOTIFIKASI_FAVORIT" to STATE_HELPER)
        }
        fragments.putAll(
            mapOf(
                0 to homeFragment,
                1 to discoverFragment,
                2 to updateFragment,
                3 to libraryFragment,
                4 to profileFragment
            )
        )
        viewPagerAdapter.addFrag(homeFragment, "home")
        viewPagerAdapter.addFrag(discoverFragment, "terbaru")
        viewPagerAdapter.addFrag(updateFragment, "genre")
        viewPagerAdapter.addFrag(libraryFragment, "rak buku")
        viewPagerAdapter.addFrag(profileFragment, "profil")

        val viewPager = vp_main
        viewPager.adapter = viewPagerAdapter
        // Setting the limit to the page count keeps all five pages alive, so switching tabs does
        // not rebuild fragments.
        vp_main.offscreenPageLimit = viewPagerAdapter.count
        vp_main.addOnPageChangeListener(pages)
        // A null tint list keeps the drawables' own colours, which the selected-state icons depend
        // on.
        navigation.itemIconTintList = null
        navigation.setOnNavigationItemSelectedListener(itemSelectedListener)

        navigation.isSelected = true
        // Setting selectedItemId runs itemSelectedListener, which resets every icon before
        // colouring the chosen one.
        navigation.selectedItemId = R.id.nav_home
        navigation.menu.getItem(0).setIcon(R.drawable.ui_home_colored)

        // Request code 0 is passed through; the request is only made when write access is missing.
        requestStoragePermission(this, 0)
        setupDialogPremium()

        // Watches the stored config JSON, with an empty default so nothing happens until a config
        // has been saved.
        livePrefConfig = stringLiveData(pref.prefs, "pref_konfiguration", "")
        livePrefConfig?.observe(this) { konfigRaw ->
            if (!konfigRaw.isNullOrEmpty()) {
                // Malformed JSON becomes null and is ignored, not thrown.
                val konfig: KonfigData? = try {
                    Gson().fromJson(konfigRaw, KonfigData::class.java)
                } catch (e: Exception) {
                    null
                }
                if (konfig != null && konfig.app_version_code != null) {
                    // A version code above 25 shows the update dialog and stops watching, so later
                    // config changes are ignored; for example 30 shows it and 25 dismisses any
                    // open dialog.
                    if (25 < konfig.app_version_code) {
                        dialogApplicationUpdate(konfig)
                        livePrefConfig?.removeObservers(this)
                    } else {
                        mDialogAppUpdate?.dismiss()
                    }
                }
            }
        }

        // The flag is cleared before the work starts, so the clear runs once per request even if
        // it fails.
        if (pref.isAutoClearCache && pref.shouldClearCache) {
            pref.shouldClearCache = false
            // Glide's disk cache has to be cleared off the main thread, while a WebView has to be
            // created on the main thread, hence the switch with withContext.
            GlobalScope.launch {
                try {
                    Glide.get(applicationContext).clearDiskCache()
                    Utility.clearAll(PreferencesManager.initCache(applicationContext))
                    withContext(Dispatchers.Main) {
                        WebView(applicationContext).clearCache(true)
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }

        lastPurchasedTimestamp = pref.lastPurchasedTimestamp
        // Recreates only when a non-empty timestamp was known at creation and the stored value
        // differs; if it started empty, changes are ignored and the field stays empty.
        stringLiveData(pref.prefs, "pref_last_purchased_timestamp", "").observe(this) {
            if (!lastPurchasedTimestamp.isNullOrEmpty() && lastPurchasedTimestamp != it) {
                lastPurchasedTimestamp = it
                recreate()
            }
        }

        // Runs after the initial nav_home selection so the bookshelf tab wins for favourites
        // notifications.
        if (this.intent?.extras?.containsKey("selsaro.intent.extra.EXTRA_NOTIFIKASI_FAVORIT") == true) {
            navigation.selectedItemId = R.id.nav_rakbuku
        }

        // Any package name other than the expected one shows a blocking dialog whose only button
        // finishes the activity.
        if (packageName != "org.selsaro.appv4") {
            showDialogBlockedInfo()
        }
    }

    /**
     * Mirrors swipes onto the bottom bar; the page indices match the keys in fragments.
     */
    private val pages = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
        }

        override fun onPageScrollStateChanged(state: Int) {
        }

        // Setting selectedItemId here runs itemSelectedListener, which updates the icons for the
        // swiped-to page.
        override fun onPageSelected(position: Int) {
            when (position) {
                0 -> navigation.selectedItemId = R.id.nav_home
                1 -> navigation.selectedItemId = R.id.nav_mangaku
                2 -> navigation.selectedItemId = R.id.nav_genre
                3 -> navigation.selectedItemId = R.id.nav_rakbuku
                4 -> navigation.selectedItemId = R.id.nav_profile
            }
        }
    }

    /**
     * Returning false leaves the selection unchanged. Inside the listener, selectedItemId still
     * holds the previous tab, so comparing against it detects a reselect.
     */
    private val itemSelectedListener =
        BottomNavigationView.OnNavigationItemSelectedListener { item ->
            navigation.menu.getItem(0).setIcon(R.drawable.ui_home)
            // Every icon is reset to its plain drawable first; each branch then colours only the
            // chosen item.
            navigation.menu.getItem(1).setIcon(R.drawable.ui_discover)
            navigation.menu.getItem(2).setIcon(R.drawable.ui_openbook)
            navigation.menu.getItem(3).setIcon(R.drawable.ui_bookmark)
            navigation.menu.getItem(4).setIcon(R.drawable.ui_profile)
            when (item.itemId) {
                R.id.nav_home -> {
                    item.setIcon(R.drawable.ui_home_colored)
                    // Reselecting home scrolls it to the top and still returns true; reselecting
                    // any other tab returns false.
                    if (item.itemId != navigation.selectedItemId) vp_main.setCurrentItem(0, false)
                    else homeListener?.scrollHomeToTop()
                    true
                }
                R.id.nav_mangaku -> {
                    item.setIcon(R.drawable.ui_discover_colored)
                    if (item.itemId != navigation.selectedItemId) {
                        // smoothScroll is false so tapping a tab jumps straight to the page
                        // without animating through the pages between.
                        vp_main.setCurrentItem(1, false)
                        true
                    } else false
                }
                R.id.nav_genre -> {
                    item.setIcon(R.drawable.ui_openbook_colored)
                    if (item.itemId != navigation.selectedItemId) {
                        vp_main.setCurrentItem(2, false)
                        true
                    } else false
                }
                R.id.nav_rakbuku -> {
                    item.setIcon(R.drawable.ui_bookmark_colored)
                    if (item.itemId != navigation.selectedItemId) {
                        vp_main.setCurrentItem(3, false)
                        true
                    } else false
                }
                R.id.nav_profile -> {
                    item.setIcon(R.drawable.ui_profile_colored)
                    if (item.itemId != navigation.selectedItemId) {
                        vp_main.setCurrentItem(4, false)
                        true
                    } else false
                }
                else -> false
            }
        }

    /**
     * Only the visible page's fragment is saved; other pages keep whatever the helper already
     * holds.
     */
    private fun saveCurrentState() {
        fragments[vp_main.currentItem]?.let { fragment ->
            stateHelper.saveState(fragment, vp_main.currentItem)
        }
    }

    private fun checkInstallReferrer() {
        val pref = PreferencesManager.init(this)
        // Tracking repeats on each member emission until onTrackedInstallSource sets the flag;
        // with no member an empty social id is sent.
        if (!pref.isInstallReferrer) {
            mainPresenter.trackInstallSource(mMemberData?.social_id ?: "")
        }
    }

    /**
     * Decides between a campaign card, the premium banner or nothing, fills the shared overlay
     * views, and wires the close and snooze buttons.
     */
    private fun setupDialogPremium() {
        val pref = PreferencesManager.init(this)
        fun animHideDialog() {
            rl_dialog_premium.visibility = View.GONE
            rl_dialog_premium.startAnimation(AnimationUtils.loadAnimation(this, R.anim.menu_fade_out))
        }
        // Three outcomes: a purchased user sees a campaign or nothing (null). A non-purchased user
        // with campaigns and snooze off gets a campaign or the banner with equal odds; otherwise
        // the banner.
        val isShowCampaign = if (pref.purchased) {
            if (pref.shouldShowCampaign) true else null
        } else {
            val hasCampaign = !pref.wording?.main_campaign_list.isNullOrEmpty()
            if (hasCampaign && pref.shouldShowCampaign) Random.nextBoolean() else false
        }
        tv_dialog_close.setOnClickListener {
            animHideDialog()
        }
        // Snoozing clears shouldShowCampaign, which the next creation reads to skip campaigns.
        tv_snooze.setOnClickListener {
            pref.shouldShowCampaign = false
            animHideDialog()
            Toast.makeText(this, "Kampanye disenyapkan 12 jam ", Toast.LENGTH_SHORT).show()
        }
        // Close and snooze are wired before this return, even when no overlay is shown.
        if (isShowCampaign == null) return
        if (isShowCampaign) {
            // A random campaign is picked; with a null or empty list nothing is filled and the
            // overlay stays hidden.
            pref.wording?.main_campaign_list?.randomOrNull()?.let { campaign ->
                val hasBackground = !campaign.background_image.isNullOrEmpty()
                tv_dialog_title.text = (campaign.title ?: "").run {
                    val span = SpannableString(this)
                    // White text and a full-length annotation whose value is rounded are added
                    // only when the text is non-empty and a background image exists.
                    if (span.isNotEmpty() && hasBackground) {
                        span.setSpan(
                            ForegroundColorSpan(Color.WHITE),
                            0,
                            span.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        span.setSpan(
                            Annotation("", "rounded"),
                            0,
                            span.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                    span
                }
                tv_dialog_message.text = (campaign.message ?: "").run {
                    val span = SpannableString(this)
                    if (span.isNotEmpty() && hasBackground) {
                        span.setSpan(
                            ForegroundColorSpan(Color.WHITE),
                            0,
                            span.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        span.setSpan(
                            Annotation("", "rounded"),
                            0,
                            span.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                    span
                }
                if (hasBackground) ImageUtil.fromUrl(this, campaign.background_image, iv_dialog_background)
                tv_dialog_action.text = campaign.action_text
                // The overlay hides before the link is checked, so an empty link just closes it.
                tv_dialog_action.setOnClickListener {
                    rl_dialog_premium.visibility = View.GONE
                    rl_dialog_premium.startAnimation(
                        AnimationUtils.loadAnimation(
                            this,
                            R.anim.menu_fade_out
                        )
                    )
                    if (campaign.action_link.isNullOrEmpty()) return@setOnClickListener
                    // Each action type opens a different target with action_link; an unknown type
                    // only closes the overlay.
                    when (campaign.action_type) {
                        "webview" -> {
                            PrivacyActivity.createIntent(
                                this,
                                campaign.title ?: "",
                                campaign.action_link,
                                false
                            ).run {
                                this@MainActivity.startActivity(this)
                            }
                        }

                        "browser" -> {
                            Intent(
                                Intent.ACTION_VIEW
                            ).setData(
                                Uri.parse(campaign.action_link)
                            ).run {
                                this@MainActivity.startActivity(this)
                            }
                        }

                        "series" -> {
                            DetailKomikActivity.createIntent(this, campaign.action_link).run {
                                this@MainActivity.startActivity(this)
                            }
                        }
                    }
                }
                // Snooze is made visible only for campaigns, never for the premium banner.
                tv_snooze.visibility = View.VISIBLE
                rl_dialog_premium.visibility = View.VISIBLE
            }
        } else {
            // The premium banner falls back to string resources for its title and description when
            // the wording has none.
            val banner = pref.wording?.premium_banner_image
            tv_dialog_title.text = (pref.wording?.premium_banner_title
                ?: getString(R.string.selsaro_premium)).run {
                    val span = SpannableString(this)
                    if (span.isNotEmpty() && !banner.isNullOrEmpty()) {
                        span.setSpan(
                            ForegroundColorSpan(Color.WHITE),
                            0,
                            span.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        span.setSpan(
                            Annotation("", "rounded"),
                            0,
                            span.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                    span
                }
            tv_dialog_message.text = (pref.wording?.premium_banner_desc
                ?: getString(R.string.premium_slogan_description)).run {
                    val span = SpannableString(this)
                    if (span.isNotEmpty() && !banner.isNullOrEmpty()) {
                        span.setSpan(
                            ForegroundColorSpan(Color.WHITE),
                            0,
                            span.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        span.setSpan(
                            Annotation("", "rounded"),
                            0,
                            span.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                    span
                }
            if (!banner.isNullOrEmpty()) ImageUtil.fromUrl(this, banner, iv_dialog_background)
            tv_dialog_action.text = getString(R.string.upgrade_now)
            // Opens the purchase tutorial and then hides the overlay.
            tv_dialog_action.setOnClickListener {
                val intent = Intent(this, PurchaseTutorialActivity::class.java)
                startActivity(intent)
                rl_dialog_premium.visibility = View.GONE
                rl_dialog_premium.startAnimation(
                    AnimationUtils.loadAnimation(
                        this,
                        R.anim.menu_fade_out
                    )
                )
            }
            rl_dialog_premium.visibility = View.VISIBLE
        }
    }

    private fun requestStoragePermission(context: Context, requestCode: Int) {
        // Only write access is checked, but read and write are both requested together.
        if (!checkPermission(context, WRITE_EXTERNAL_STORAGE))
            requestPermission(
                arrayOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE),
                requestCode
            )
    }

    private fun checkPermission(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission(permissions: Array<String>, code: Int) {
        ActivityCompat.requestPermissions(this, permissions, code)
    }

    private fun dialogApplicationUpdate(konfig: KonfigData) {
        // A dialog that is already showing is left alone; otherwise the cached dialog is shown, or
        // built first when there is none.
        if (mDialogAppUpdate?.isShowing != true) {
            if (mDialogAppUpdate == null) {
                val builder = AlertDialog.Builder(this)
                    .setTitle("Tersedia Selsaro ${konfig.app_version}")
                    .setMessage(konfig.app_version_message ?: "")
                // Mode 1 blocks dismissal and offers close, backup and update, where update opens
                // the store link and then finishes. Mode 2 offers only backup and close. Null or
                // any other value gives a dismissible dialog with later and update.
                when (konfig.force_update ?: 0) {
                    1 -> {
                        builder.setCancelable(false)
                        builder.setNegativeButton("Tutup Aplikasi") { _, _ ->
                            finish()
                        }
                        builder.setNeutralButton("Backup") { _, _ ->
                            startActivity(Intent(this, SettingActivity::class.java))
                        }
                        builder.setPositiveButton("Update") { _, _ ->
                            Utility.openAppRating(this, konfig.app_uri)
                            finish()
                        }
                    }

                    2 -> {
                        builder.setCancelable(false)
                        builder.setNeutralButton("Backup") { _, _ ->
                            startActivity(Intent(this, SettingActivity::class.java))
                        }
                        builder.setPositiveButton("Tutup Aplikasi") { _, _ ->
                            finish()
                        }
                    }

                    else -> {
                        builder.setCancelable(true)
                        builder.setNegativeButton("Lain Kali") { _, _ -> }

                        builder.setPositiveButton("Update") { _, _ ->
                            Utility.openAppRating(this, konfig.app_uri)
                        }
                    }
                }
                mDialogAppUpdate = builder.create()
            }
            mDialogAppUpdate?.show()
        }
    }

    private fun showDialogBlockedInfo() {
        val builder = AlertDialog.Builder(this)
            .setTitle("This Application Blocked")
            .setMessage("Anda tidak berhak melakukan Re-Package atau Re-Skin karna melanggar Hak Cipta.")
            .setPositiveButton("EXIT") { _, _ -> finish() }
            .setCancelable(false)
        builder.create().show()
    }

    /**
     * Each extra is checked on its own, so one intent can trigger several actions; if favourites
     * and playlist both appear, the playlist switch runs last.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent?.extras != null) {
            if (intent.extras?.containsKey("selsaro.intent.extra.EXTRA_NOTIFIKASI_DOWNLOAD") == true) {
                visitDownload()
            }
            if (intent.extras?.containsKey("selsaro.intent.extra.EXTRA_NOTIFIKASI_FAVORIT") == true) {
                navigation.selectedItemId = R.id.nav_rakbuku
                activityListener?.switchToFavorit()
            }
            if (intent.extras?.containsKey("selsaro.intent.extra.EXTRA_NOTIFIKASI_PLAYLIST") == true) {
                navigation.selectedItemId = R.id.nav_rakbuku
                activityListener?.switchToPlaylist()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The visible page is saved into the helper before its bundle is taken, so the current
        // tab's state is included.
        saveCurrentState()

        // Simpan state helper
        outState.putBundle(STATE_HELPER, stateHelper.saveHelperState())
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        val pref = PreferencesManager.init(this)
        // A theme toggled in another screen is applied on return by recreating, which runs
        // onCreate's setTheme again.
        if (pref.isDayNightMode != isDayNightMode) {
            isDayNightMode = pref.isDayNightMode
            recreate()
        }
    }

    override fun onDestroy() {
        // forceCancelAll cancels every pending request in the networking library, not only ones
        // started here.
        AndroidNetworking.forceCancelAll()
        super.onDestroy()
    }

    /**
     * Back first closes the overlay if it is visible. Otherwise the first press shows a hint, and
     * a second press within 2000 ms finishes; for example presses at 0 ms and 1500 ms exit, while
     * 0 ms and 2500 ms only show the hint twice.
     */
    override fun onBackPressed() {
        if (rl_dialog_premium != null && rl_dialog_premium.visibility == View.VISIBLE) {
            rl_dialog_premium.visibility = View.GONE
            rl_dialog_premium.startAnimation(
                AnimationUtils.loadAnimation(this, R.anim.menu_fade_out)
            )
            return
        }
        if (doubleBackToExitPressedOnce) {
            finish()
            return
        }
        doubleBackToExitPressedOnce = true
        Toast.makeText(this, "Klik sekali lagi untuk keluar", Toast.LENGTH_SHORT).show()
        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
    }

    override fun getMemberData(): MemberData? {
        return mMemberData
    }

    override fun visitNotification() {
        // A signed-out user is sent to login instead of the notification list.
        if (mMemberData == null) {
            val loginActivity = Intent(this, LoginActivity::class.java)
            startActivity(loginActivity)
        } else {
            startActivity(NotificationActivity.createIntent(this))
        }
    }

    /**
     * Selects the bookshelf tab, then asks its listener to show the download tab.
     */
    override fun visitDownload() {
        navigation.selectedItemId = R.id.nav_rakbuku
        activityListener?.switchToUnduhan()
    }

    override fun onMainConfigLoaded(response: MainResponse) {
        val pref = PreferencesManager.init(this)
        val encPref = EncryptedPreferencesManager.init(this)
        // The count defaults to 0 when the response omits it.
        pref.konfiguration = response.konfig
        pref.totalNotifikasi = response.total_notifikasi ?: 0
        GlobalScope.launch {
            // A missing payload resets the ad config to defaults and leaves the purchase flags as
            // they were.
            if (response.extraText.isNullOrEmpty()) {
                pref.adConfig = AdConfig()
            } else {
                try {
                    val extraText = SecurityUtil().decrypt(response.extraText)
                    val adPremiumInfo = Gson().fromJson(extraText, AdPremiumInfo::class.java)
                    pref.adConfig = adPremiumInfo.adconfig ?: AdConfig()
                    val premium = adPremiumInfo.premium
                    // Purchased only when alive is above 0; alive of 0 or null gives false, and
                    // the same value goes to both preference stores.
                    pref.purchased = (premium?.alive ?: 0) > 0
                    pref.inactive = premium?.inactive
                    encPref.purchased = (premium?.alive ?: 0) > 0
                } catch (e: Exception) {
                    e.printStackTrace()
                    pref.adConfig = AdConfig()
                }
            }
        }
    }

    /**
     * A failed config load is ignored, so earlier stored values stay in use.
     */
    override fun onFailedGetMainConfig(message: String?) = Unit

    override fun onTrackedInstallSource() {
        PreferencesManager.init(this).isInstallReferrer = true
    }

    override fun getGetActivity(): MainActivity {
        return this
    }

    companion object {
        /**
         * Bundle key for the fragment state helper; also passed as the value of the favourites
         * argument to the bookshelf fragment.
         */
        private const val STATE_HELPER = "helper"
    }
}
