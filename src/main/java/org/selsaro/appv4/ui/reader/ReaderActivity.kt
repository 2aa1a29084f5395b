/*
 * Shows one chapter of images, loads it through ReaderPresenter and keeps each chapter's reading
 * position in the sejarahData record. onCreate wires the menus, observers and a first interstitial
 * request. The presenter answers through the ReaderView.MainView callbacks, and onReaderResponded
 * hands mReaderResponse to adaptViewContent, which builds the item list for a WebtoonViewer or a
 * WebViewViewer. mFooterData marks the chapter counted as current; share, download, comment and
 * chapter-list actions read it and fall back to readerLink and sejarahData until it is set.
 * Choosing another chapter restarts the activity through moveChapter, and ads rotate between
 * networks through steps kept in PreferencesManager.
 */
package org.selsaro.appv4.ui.reader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.updateLayoutParams
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.androidnetworking.AndroidNetworking
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.mbridge.msdk.interstitialvideo.out.InterstitialVideoListener
import com.mbridge.msdk.interstitialvideo.out.MBInterstitialVideoHandler
import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBBannerView
import com.unity3d.ads.IUnityAdsListener
import com.unity3d.ads.UnityAds
import kotlinx.android.synthetic.main.activity_reader.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.zhanghai.android.systemuihelper.SystemUiHelper
import org.json.JSONObject
import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.ReaderChaptersAdapter
import org.selsaro.appv4.database.ads.AdBanner
import org.selsaro.appv4.database.ads.AdInterstitial
import org.selsaro.appv4.database.ads.AdNativeStatic
import org.selsaro.appv4.database.download.DownloadViewModel
import org.selsaro.appv4.database.favorit.FavoritData
import org.selsaro.appv4.database.favorit.FavoritViewModel
import org.selsaro.appv4.database.member.MemberData
import org.selsaro.appv4.database.member.MemberViewModel
import org.selsaro.appv4.database.model.Chapter
import org.selsaro.appv4.database.model.ChapterRead
import org.selsaro.appv4.database.model.ChapterReadData
import org.selsaro.appv4.database.model.ComicsData
import org.selsaro.appv4.database.model.DataResponse
import org.selsaro.appv4.database.model.Favorit
import org.selsaro.appv4.database.model.TextLink
import org.selsaro.appv4.database.sejarah.SejarahData
import org.selsaro.appv4.database.sejarah.SejarahViewModel
import org.selsaro.appv4.ui.detail.komik.DetailKomikResponse
import org.selsaro.appv4.ui.detail.unduhan.UnduhanChooserActivity
import org.selsaro.appv4.ui.komentar.KomentarActivity
import org.selsaro.appv4.ui.login.LoginActivity
import org.selsaro.appv4.ui.reader.viewer.BaseViewer
import org.selsaro.appv4.ui.reader.viewer.webtoon.FooterData
import org.selsaro.appv4.ui.reader.viewer.webtoon.HeaderData
import org.selsaro.appv4.ui.reader.viewer.webtoon.InformationData
import org.selsaro.appv4.ui.reader.viewer.webtoon.TransitionData
import org.selsaro.appv4.ui.reader.viewer.webtoon.WebtoonViewer
import org.selsaro.appv4.ui.reader.viewer.webview.WebViewViewer
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility
import org.selsaro.appv4.utils.booleanLiveData
import org.selsaro.appv4.widget.ReaderMenuSheet
import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView
import java.net.URL

/**
 * The activity is itself the presenter's view. ReaderPresenter is built with this as its listener,
 * and every request result comes back through one of the override callbacks below, which update
 * the menu, the badge and the viewer.
 */
class ReaderActivity : AppCompatActivity(), ReaderView.MainView {

    /**
     * Created in onCreate after the layout is set. Every network call goes through it: reader
     * source, overview, chapter list, favorites and comic actions.
     */
    lateinit var presenter: ReaderPresenter
    lateinit var sejarahViewModel: SejarahViewModel
    lateinit var downloadViewModel: DownloadViewModel
    /**
     * Comes from the KEY_SEJARAH extra, or is an empty SejarahData when that extra is missing. The
     * save routines change its chapterText, readerLink, pagePosition and chapterRead in place
     * before inserting it, so this one object carries the latest position of the screen.
     */
    lateinit var sejarahData: SejarahData

    /**
     * Read from the intent once, on first use; an absent extra gives an empty string. It is the
     * fallback link wherever mFooterData has no current link yet.
     */
    val readerLink by lazy { intent.getStringExtra(KEY_READER_LINK) ?: "" }
    /**
     * Null until the first chapter is adapted, and adaptViewContent treats null as the first
     * chapter of this screen: it adds the information item and restores the saved page. Later it
     * is set by switchLoadMode, and by invalidateTransition when the reader scrolls into an
     * appended chapter.
     */
    var mFooterData: FooterData? = null
    /**
     * Holds the latest reader response. onSaveInstanceState saves it as a Parcelable and
     * onRestoreInstanceState brings it back.
     */
    var mReaderResponse: ReaderResponse? = null
    var mChapterOverviewResponse: ChapterOverviewResponse? = null
    var mbbBannerView: MBBannerView? = null
    private var fanBannerAd: com.facebook.ads.AdView? = null
    private var ambBannerAd: AdView? = null
    private var fanInterstitialAd: com.facebook.ads.InterstitialAd? = null
    var ambInterstitialAd: InterstitialAd? = null
    /**
     * Ties an interstitial load to the request that started it. In the UNITY and MINTEGRAL paths,
     * a ready ad is shown only while this still equals that request's flagId, and the flag is then
     * cleared to null. resolveAdCount(true) sets it to -1, which skips the next countdown
     * decrement.
     */
    var interstitialFlag: Int? = null
    var viewer: BaseViewer? = null

    private lateinit var loading: AlertDialog
    private lateinit var favoritViewModel: FavoritViewModel
    var textLinkNext: TextLink? = null

    /**
     * 0 is LOAD_MODE_LAZY (webtoon viewer) and 1 is LOAD_MODE_TURBO (web view viewer). onCreate
     * replaces this default with pref.loadChapterMode.
     */
    var loadMode: Int = 1
    var countdown: Int = 5
    /**
     * Limits for the banner chain of one activity. limitRequestBanner counts the refreshes
     * scheduled 4 s after a banner loads, and limitRetryBanner counts the retries scheduled 5 s
     * after a failure. Each one counts down only when its delayed callback runs.
     */
    var limitRequestBanner = 2
    var limitRetryBanner = 2

    var config: ReaderConfig? = null

    private var systemUi: SystemUiHelper? = null

    /**
     * True from the start until onReaderResponded accepts a response. fetchChapterInside sets it
     * again while the next chapter is being requested, and only this class writes it.
     */
    var isLoadingChapter = true
        private set

    /**
     * Network of the banner last requested here, starting at the first AdBanner value. refreshAd
     * advances pref.stepAdBanner from it.
     */
    private var stepAdBanner: AdBanner = AdBanner.values()[0]
    /**
     * Stays null until requestAdInterstitial matches a network. toggleAd advances the rotation
     * only once it is set.
     */
    private var stepAdInters: AdInterstitial? = null

    /**
     * Tells whether the toolbar and bottom menu are shown. Only setMenuVisibility writes it.
     */
    var menuVisible = false
        private set
    private var isKomikFavorit = false

    private var mMemberData: MemberData? = null
    private var mFavoritData: FavoritData? = null
    private var mHandler: Handler? = null
    var mHandlerBanner: Handler? = null

    /**
     * Copied from the response in onReaderResponded. Once both exist, any change in member data
     * requests the chapter overview again for that member.
     */
    private var idSeries: Int? = null
    private var idChapter: Int? = null

    /**
     * Holds loaded native ads from both networks. Their types differ, so onDestroy destroys each
     * one by its own type.
     */
    private val listNativeAd = mutableListOf<Any>()

    private lateinit var memberVM: MemberViewModel

    private lateinit var commentBadge: Badge

    private lateinit var readerChaptersAdapter: ReaderChaptersAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is chosen before super.onCreate and setContentView, so the inflated views pick
        // it up.
        val pref = PreferencesManager.init(this)
        if (pref.isDayNightMode) {
            setTheme(R.style.AppThemeDayNight)
        } else {
            setTheme(R.style.AppTheme)
        }
        Utility.clearLightStatusBar(this)
        Utility.setStatusBarColor(this, ContextCompat.getColor(this, R.color.black_day))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reader)
        // Both chapter buttons start disabled. They turn on only when a response or footer
        // supplies a link containing "http".
        iv_prev_chapter.isEnabled = false
        iv_next_chapter.isEnabled = false
        // Flag 1 marks the start-up request. It loads nothing unless pref.adReaderCount has
        // counted down to 0 (see resolveAdCount).
        requestAdInterstitial(1)
        loading = Utility.setProgressDialog(this)
        sejarahData = intent.getParcelableExtra(KEY_SEJARAH) ?: SejarahData()
        presenter = ReaderPresenter(this, this)
        sejarahViewModel = ViewModelProvider(this).get(SejarahViewModel::class.java)
        downloadViewModel = ViewModelProvider(this).get(DownloadViewModel::class.java)
        favoritViewModel = ViewModelProvider(this).get(FavoritViewModel::class.java)
        // ReaderConfig must run before setMenuVisibility below. setFullScreen sets systemUi, and
        // setMenuVisibility uses it to show or hide the system bars.
        config = ReaderConfig().apply {
            setFullScreen(pref.isFullscreenMode)
            setNightShield(pref.useNightShield)
            // When the brightness preference is off, 0 is passed; setBrightnessValue turns that
            // into -1f, so the window keeps the system brightness.
            setBrightnessValue(if (pref.useBrightness) pref.brightnessValue else 0)
        }
        setMenuVisibility(true)

        loadMode = pref.loadChapterMode
        tv_load_mode.text = if (loadMode == LOAD_MODE_LAZY) "Cepat" else "Turbo"
        // Lazy mode has no reload action. The quality label shows the stored preference when it
        // equals the HD or irit string, and the normal label for anything else, null included.
        if (loadMode == LOAD_MODE_LAZY) {
            iv_reload.visibility = View.INVISIBLE
            when (pref.imageQuality) {
                getString(R.string.image_quality_hd) -> {
                    tv_img_quality.text = getString(R.string.image_quality_hd)
                }
                getString(R.string.image_quality_irit) -> {
                    tv_img_quality.text = getString(R.string.image_quality_irit)
                }
                else -> {
                    tv_img_quality.text = getString(R.string.image_quality_normal)
                }
            }
        } else {
            // Turbo mode reloads the viewer on tap and always labels the quality as normal,
            // because adaptViewContent applies the quality setting only to lazy-mode images.
            iv_reload.visibility = View.VISIBLE
            iv_reload.setOnClickListener { viewer?.refreshViewer() }
            tv_img_quality.text = getString(R.string.image_quality_normal)
        }

        // An accent tint marks marathon on and a white tint marks it off; the marathon click
        // handler below uses the same pair.
        if (pref.isMarathon) {
            iv_marathon.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_IN)
        } else {
            iv_marathon.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN)
        }

        customToolbar.title = sejarahData.chapterText
        customToolbar.setNavigationOnClickListener { onBackPressed() }

        iv_share.setOnClickListener {
            // Takes the current chapter's link, or else readerLink cut before "?json". Only the
            // path of that URL is kept and placed after the fixed share host, so the source host
            // and query never reach the shared text.
            val postLink = mFooterData?.current?.link ?: readerLink.split("?json")[0]
            val postUrl = URL(postLink)
            val uriText = "https://share.mangareader.example${postUrl.path}"
            ShareCompat.IntentBuilder.from(this)
                .setType("text/plain")
                .setChooserTitle("Bagikan Chapter Ke")
                .setText(uriText)
                .startChooser()
        }

        // The badge is attached to the comment icon. Overview results, action results and comment
        // results give it its text later.
        commentBadge = QBadgeView(this).bindTarget(iv_komentar)
            .setBadgeGravity(Gravity.TOP or Gravity.END)
            .setBadgeTextSize(10f, true)

        // Rows without reader_link are ignored. Any other row restarts the reader on that chapter
        // through moveChapter, with an empty title when judul is null.
        readerChaptersAdapter = ReaderChaptersAdapter {
            val chapterLink = it.reader_link ?: return@ReaderChaptersAdapter
            moveChapter(it.judul ?: "", chapterLink)
        }
        rv_chapters.layoutManager = LinearLayoutManager(this)
        rv_chapters.adapter = readerChaptersAdapter
        // This row is visible only after a failed or offline chapter-list load; tapping it
        // retries.
        ll_reload.setOnClickListener { fetchChapters() }

        drawer_layout.addDrawerListener(object : DrawerLayout.DrawerListener {
            // The first opening loads the chapter list, unless a load is already running. Later
            // openings find the row whose link equals the current chapter (footer link, else
            // readerLink), mark it, and scroll the menu so that row sits 80 px below the top.
            // getChildAt returns null for rows not yet laid out, and the try swallows the
            // exception that follows.
            override fun onDrawerOpened(drawerView: View) {
                if (readerChaptersAdapter.itemCount < 1 && progress_bar.visibility != View.VISIBLE) {
                    fetchChapters()
                    return
                }
                for ((index, chapter) in readerChaptersAdapter.getData().withIndex()) {
                    val chapterLink = chapter.reader_link
                    if (chapterLink.equals(mFooterData?.current?.link ?: readerLink)) {
                        readerChaptersAdapter.setIndicator(mFooterData?.current?.link ?: readerLink)
                        try {
                            val y = ll_menu.y + rv_chapters.getChildAt(index).y
                            ns_menu.smoothScrollTo(0, y.toInt() - 80)
                        } catch (e: Exception) {
                        }
                        break
                    }
                }
            }

            override fun onDrawerStateChanged(newState: Int) {}
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
            override fun onDrawerClosed(drawerView: View) {}
        })

        // One button both opens and closes the start drawer.
        iv_menu_chapters.setOnClickListener {
            if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
                drawer_layout.closeDrawer(GravityCompat.START)
            } else {
                drawer_layout.openDrawer(GravityCompat.START)
            }
        }

        /*Komentar Event Handler*/
        iv_komentar.setOnClickListener {
            // gotoKomentar returns without opening anything until the response carries both the
            // series id and the chapter id.
            gotoKomentar(mFooterData?.chapterId)
        }

        // The saved response has not been restored at this point, because onRestoreInstanceState
        // runs after onStart. So the loading indicator shows on every creation.
        if (mReaderResponse == null) {
            onStartProgress()
        }

        // Looks up the stored record for this comic by name and passes the first emitted value to
        // SejarahObserver.
        Utility.observeOnce(sejarahViewModel.getByName(sejarahData.name ?: ""), this@ReaderActivity, SejarahObserver(this, pref))

        memberVM = ViewModelProvider(this).get(MemberViewModel::class.java)
        // Runs on every member change, logout (null) included. The overview is requested again
        // with the new member id only after a response has filled idSeries and idChapter.
        memberVM.memberData.observe(this, { data ->
            mMemberData = data
            if (idSeries != null && idChapter != null) presenter.getChapterOverview(idSeries.toString(), idChapter.toString(), data?.id)
        })

        // The favorite is matched by name and by the link path wrapped in % wildcards, so any
        // stored link that contains this path matches, whatever its host or query. For example, a
        // path of "/a/b/" gives the pattern "%/a/b/%".
        val linkFilter = URL((sejarahData.link ?: "").split("?json")[0]).path
        favoritViewModel.getByLink(sejarahData.name ?: "", "%$linkFilter%").observe(this, { favoritData ->
            mFavoritData = favoritData
            // Each emission refreshes the heart icon; a null result shows it empty.
            if (favoritData != null) {
                iv_subscribe.isEnabled = true
                resolveFavorit(true)
            } else {
                resolveFavorit(false)
            }
        })

        tv_img_quality.setOnClickListener(ImageQualityClickListener(this, pref))
        iv_night_shield.setOnClickListener { ReaderMenuSheet(this).show() }

        // Logged-in users change favorites on the server, and the button stays unclickable until a
        // success or failure callback enables it again. Adding needs idseries from the response.
        // Logged-out users can only remove a local favorite; otherwise they are sent to the login
        // screen.
        iv_subscribe.setOnClickListener {
            if (mMemberData != null) {
                if (isKomikFavorit) {
                    mFavoritData?.favoritId?.let {
                        iv_subscribe.isClickable = false
                        presenter.doRemoveFavorit(it)
                    }
                } else {
                    if (mReaderResponse?.idseries != null) {
                        val favorit = Favorit(
                            idseries = mReaderResponse?.idseries,
                            link = sejarahData.link,
                            name = sejarahData.name,
                            img = sejarahData.img,
                            tipe_genre = sejarahData.tipeGenre
                        )
                        iv_subscribe.isClickable = false
                        // Gson turns the Favorit into JSON, which is then wrapped in a JSONObject
                        // for the presenter.
                        presenter.doAddFavorit(JSONObject(Gson().toJson(favorit)))
                    }
                }
            } else {
                if (isKomikFavorit) mFavoritData?.let { favoritViewModel.delete(it) }
                else startActivity(Intent(this@ReaderActivity, LoginActivity::class.java))
            }
        }

        /*Marathon event handler*/
        iv_marathon.setOnClickListener {
            // The button is disabled while the preference flips and enabled again at the end. Only
            // a WebViewViewer is told about the new state.
            iv_marathon.isEnabled = false
            pref.isMarathon = !pref.isMarathon
            if (pref.isMarathon.not()) {
                iv_marathon.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN)
                (viewer as? WebViewViewer)?.invokeMarathon(false)
            } else {
                iv_marathon.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_IN)
                (viewer as? WebViewViewer)?.invokeMarathon(true)
                Snackbar.make(readerContainer, "Maraton diaktifkan", Snackbar.LENGTH_SHORT).apply {
                    anchorView = rl_menu_atop
                    show()
                }
            }
            iv_marathon.isEnabled = true
        }

        /*download event handler*/
        iv_download.setOnClickListener {
            // Builds a one-chapter ComicsData for the chapter on screen, preferring footer values
            // and falling back to the values from the starting intent, then opens the download
            // chooser.
            val chapter = Chapter(
                judul = mFooterData?.current?.text ?: sejarahData.chapterText,
                idchapter = mFooterData?.chapterId ?: mReaderResponse?.idchapter,
                reader_link = mFooterData?.current?.link ?: readerLink,
                tanggal = null,
                download = null
            )
            val comic = ComicsData(
                name = sejarahData.name ?: "",
                img = sejarahData.img ?: "",
                tipe_genre = sejarahData.tipeGenre ?: "",
                chapter = listOf(chapter)
            )
            val intent = UnduhanChooserActivity.createIntent(this@ReaderActivity, Utility.selsaroToJson(sejarahData.link ?: ""), comic)
            startActivity(intent)
        }

        // Each tap moves the webtoon viewer through a cycle: stopped (any speed other than 8f or
        // 4.5f) starts at 8f, 8f moves to 4.5f, and 4.5f stops. Taps do nothing in the web view
        // viewer.
        tv_play_auto_scroll.setOnClickListener {
            (viewer as? WebtoonViewer)?.run {
                if (getScrollerSpeed() == 8f) {
                    startAutoScroll(4.5f)
                } else if (getScrollerSpeed() == 4.5f) {
                    stopAutoScroll()
                } else {
                    startAutoScroll(8f)
                }
            }
        }
    }

    /**
     * Moves pref.stepAdInters to the next AdInterstitial value and wraps to the first one after
     * the last, so the last ordinal leads to index 0. Nothing moves until a network has been
     * chosen.
     */
    private fun toggleAd() {
        if (stepAdInters != null) {
            val pref = PreferencesManager.init(this)
            pref.stepAdInters = AdInterstitial.values().getOrElse(stepAdInters!!.ordinal + 1, { AdInterstitial.values()[0] })
        }
    }

    /**
     * Labels the auto-scroll button for the current speed. 8f shows the standard text with a
     * fast-forward icon, 4.5f shows the fast text with a stop icon, and null or any other value
     * shows the idle text with a play icon. The float comparison is exact, so only those two
     * constants match.
     */
    fun setOnScrollerSpeedChanged(speed: Float?) {
        if (speed == 8f) {
            tv_play_auto_scroll.text = getString(R.string.scroll_auto_speed_standard)
            tv_play_auto_scroll.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.ic_round_fast_forward), null, null, null)
        } else if (speed == 4.5f) {
            tv_play_auto_scroll.text = getString(R.string.scroll_auto_speed_fast)
            tv_play_auto_scroll.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.ic_round_stop), null, null, null)
        } else {
            tv_play_auto_scroll.text = getString(R.string.scroll_auto_speed_no)
            tv_play_auto_scroll.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.ic_round_play_arrow), null, null, null)
        }
    }

    /**
     * A filled icon with an accent tint marks the shield as on; an outline icon with a white tint
     * marks it as off.
     */
    private fun resolveNightShield(enabled: Boolean) {
        if (enabled) {
            iv_night_shield.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sleep_mode_filled))
            iv_night_shield.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_IN)
        } else {
            iv_night_shield.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sleep_mode))
            iv_night_shield.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * Besides setting the icon, stores the state that the subscribe click handler reads to choose
     * between adding and removing.
     */
    private fun resolveFavorit(isFavorit: Boolean) {
        if (isFavorit) {
            iv_subscribe.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_heart_fully))
            iv_subscribe.setColorFilter(ContextCompat.getColor(this, R.color.red_heart), PorterDuff.Mode.SRC_IN)
        } else {
            iv_subscribe.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_heart_empty))
            iv_subscribe.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN)
        }
        isKomikFavorit = isFavorit
    }

    /**
     * Records flagId first, even when it returns early, so a pending ad from an earlier request no
     * longer matches. It loads only when the reader countdown is 0, picks the network from
     * pref.stepAdInters, and finally calls toggleAd so the next request uses the next network. A
     * step that matches no branch loads nothing and leaves stepAdInters as it was.
     */
    private fun requestAdInterstitial(flagId: Int) {
        this.interstitialFlag = flagId
        val pref = PreferencesManager.init(this)
        if (pref.adReaderCount != 0) {
            return
        }

        when (pref.stepAdInters) {
            // Both FAN steps load the same placement. stepAdInters remembers which of the two was
            // used, so the rotation continues from it.
            AdInterstitial.FAN, AdInterstitial.FAN2 -> {
                stepAdInters = pref.stepAdInters
                fanInterstitialAd = com.facebook.ads.InterstitialAd(this, "FAN_INTERSTITIAL_PLACEMENT_ID")
                // Set listeners for the Interstitial Ad
                val interstitialListener = ReaderInterstitialAdListener(fanInterstitialAd!!, this, flagId)
                // Load a new interstitial ad
                fanInterstitialAd!!.loadAd(fanInterstitialAd!!.buildLoadAdConfig().withAdListener(interstitialListener).build())
            }
            AdInterstitial.ADMOB -> {
                stepAdInters = AdInterstitial.ADMOB
                MobileAds.initialize(this)
                AdRequest.Builder().build()
                    .run {
                        InterstitialAd.load(
                            this@ReaderActivity,
                            "", this,
                            InterstitialLoadCallback(this@ReaderActivity, flagId)
                        )
                    }
            }
            AdInterstitial.UNITY -> {
                stepAdInters = AdInterstitial.UNITY
                UnityAds.initialize(applicationContext, "", true)
                // A finished ad, skipped or completed, resets the countdown through
                // resolveAdCount(true). This listener is added again on every request that lands
                // on UNITY.
                UnityAds.addListener(object : IUnityAdsListener {
                    override fun onUnityAdsReady(p0: String?) {
                    }

                    override fun onUnityAdsStart(p0: String?) {}
                    override fun onUnityAdsFinish(p0: String?, p1: UnityAds.FinishState?) {
                        if (p1 == UnityAds.FinishState.SKIPPED || p1 == UnityAds.FinishState.COMPLETED) {
                            resolveAdCount(true)
                        }
                    }

                    override fun onUnityAdsError(p0: UnityAds.UnityAdsError?, p1: String?) {
                    }
                })
                setupUtyAd(flagId)
            }
            AdInterstitial.MINTEGRAL -> {
                stepAdInters = AdInterstitial.MINTEGRAL
                val mbInterstitialVideoHandler = MBInterstitialVideoHandler(this, "MINTEGRAL_INTERSTITIAL_PLACEMENT_ID", "MINTEGRAL_INTERSTITIAL_UNIT_ID")
                // The video plays muted. It is shown as soon as it loads, but only if no newer
                // request has changed interstitialFlag; closing it resets the countdown.
                mbInterstitialVideoHandler.playVideoMute(1)
                mbInterstitialVideoHandler.setInterstitialVideoListener(object : InterstitialVideoListener {
                    override fun onAdShow() {
                    }

                    override fun onAdClose(p0: Boolean) {
                        resolveAdCount(true)
                    }

                    override fun onShowFail(p0: String?) {
                    }

                    override fun onVideoAdClicked(p0: String?, p1: String?) {
                    }

                    override fun onVideoComplete(p0: String?, p1: String?) {
                    }

                    override fun onEndcardShow(p0: String?, p1: String?) {
                    }

                    override fun onLoadSuccess(p0: String?, p1: String?) {
                    }

                    override fun onVideoLoadSuccess(p0: String?, p1: String?) {
                        if (interstitialFlag != null && interstitialFlag == flagId) {
                            mbInterstitialVideoHandler.show()
                            interstitialFlag = null
                        }
                    }

                    override fun onVideoLoadFail(p0: String?) {
                    }

                    override fun onAdCloseWithIVReward(p0: Boolean, p1: Int) {
                    }
                })
                mbInterstitialVideoHandler.load()
            }
            else -> {
            }
        }
        toggleAd()
    }

    /**
     * Requests a 320×50 dp banner, aligned top-centre, from the network named in
     * pref.stepAdBanner, and does nothing when that preference is null. The rotation pointer moves
     * to the next AdBanner value right after the request, not on success, so the next refresh or
     * retry asks the next network either way.
     */
    fun refreshAd() {
        val pref = PreferencesManager.init(this)
        val currentBanner = pref.stepAdBanner ?: return
        val params = RelativeLayout.LayoutParams(Utility.dpToPx(320, this), Utility.dpToPx(50, this))
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        when (currentBanner) {
            AdBanner.FAN -> {
                stepAdBanner = AdBanner.FAN
                val adView = com.facebook.ads.AdView(this, "FAN_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50)
                adView.layoutParams = params
                adView.loadAd(
                    adView.buildLoadAdConfig().withAdListener(object : AdListener {
                        // Before the new view is kept, the banners of the other networks and this
                        // network's previous banner are released. The frame is then cleared so
                        // only one banner is shown.
                        override fun onAdLoaded(p0: Ad?) {
                            ambBannerAd?.destroy()
                            mbbBannerView?.release()
                            fanBannerAd?.destroy()
                            fanBannerAd = adView
                            frame_ads.removeAllViews()
                            frame_ads.addView(adView)
                            setupBannerReady()
                        }

                        override fun onError(p0: Ad?, p1: AdError?) {
                            setupBannerFailed()
                        }

                        override fun onAdClicked(p0: Ad?) {}
                        override fun onLoggingImpression(p0: Ad?) {}
                    }).build()
                )
            }
            AdBanner.ADMOB -> {
                stepAdBanner = AdBanner.ADMOB
                MobileAds.initialize(this)
                val adView = AdView(this)
                adView.adSize = com.google.android.gms.ads.AdSize.BANNER
                adView.adUnitId = ""
                adView.layoutParams = params
                adView.adListener = object : com.google.android.gms.ads.AdListener() {
                    override fun onAdLoaded() {
                        fanBannerAd?.destroy()
                        mbbBannerView?.release()
                        ambBannerAd?.destroy()
                        ambBannerAd = adView
                        frame_ads.removeAllViews()
                        frame_ads.addView(adView)
                        setupBannerReady()
                    }

                    override fun onAdFailedToLoad(p0: LoadAdError) {
                        setupBannerFailed()
                    }
                }
                adView.loadAd(AdRequest.Builder().build())
            }
            AdBanner.MINTEGRAL -> {
                stepAdBanner = AdBanner.MINTEGRAL
                mbbBannerView = MBBannerView(this).apply {
                    layoutParams = params
                    init(BannerSize(4, 320, 50), "MINTEGRAL_BANNER_PLACEMENT_ID", "MINTEGRAL_BANNER_UNIT_ID")
                    setAllowShowCloseBtn(false)
                    setRefreshTime(25)
                    setBannerAdListener(object : BannerAdListener {
                        override fun onLogImpression() {}
                        override fun onLoadFailed(p0: String?) {
                            setupBannerFailed()
                        }

                        // The new view is already held in mbbBannerView here, so only the other
                        // networks' banners are destroyed before it is shown.
                        override fun onLoadSuccessed() {
                            fanBannerAd?.destroy()
                            ambBannerAd?.destroy()
                            frame_ads.removeAllViews()
                            mbbBannerView?.let { frame_ads.addView(it) }
                            setupBannerReady()
                        }

                        override fun onCloseBanner() {}
                        override fun onClick() {}
                        override fun onLeaveApp() {}
                        override fun showFullScreen() {}
                        override fun closeFullScreen() {}
                    })
                }
                mbbBannerView?.load()
            }
        }
        pref.stepAdBanner = AdBanner.values().getOrElse(stepAdBanner.ordinal + 1, { AdBanner.values()[0] })
    }

    /**
     * Loads one native ad from the network in pref.stepAdNativeStatic and inserts it into the
     * webtoon list at itemPosition. The viewer is checked again when the ad arrives, because a
     * mode switch may have replaced it. Loaded ads are kept in listNativeAd for onDestroy. The
     * step then advances from adNext and wraps to the first value; a null step loads nothing.
     */
    private fun requestAdNative(itemPosition: Int) {
        val pref = PreferencesManager.init(this)
        val adBefore = pref.stepAdNativeStatic ?: return
        var adNext = AdNativeStatic.values()[0]
        when (adBefore) {
            AdNativeStatic.FAN -> {
                adNext = AdNativeStatic.FAN
                val nativeAd = NativeAd(this, "FAN_NATIVE_PLACEMENT_ID")
                nativeAd.loadAd(
                    nativeAd.buildLoadAdConfig().withAdListener(object : NativeAdListener {
                        override fun onAdLoaded(p0: Ad?) {
                            p0?.let {
                                if (it.isAdInvalidated) return
                                if (viewer !is WebtoonViewer) return
                                listNativeAd.add(nativeAd)
                                (viewer as WebtoonViewer).addItem(p0, itemPosition)
                            }
                        }

                        override fun onMediaDownloaded(p0: Ad?) {}
                        override fun onError(p0: Ad?, p1: AdError?) {}
                        override fun onAdClicked(p0: Ad?) {}
                        override fun onLoggingImpression(p0: Ad?) {}
                    }).build()
                )
            }
            AdNativeStatic.ADMOB -> {
                adNext = AdNativeStatic.ADMOB
                MobileAds.initialize(this)
                var adLoader = AdLoader.Builder(this, "")
                adLoader.forNativeAd {
                    if (viewer !is WebtoonViewer) return@forNativeAd
                    listNativeAd.add(it)
                    (viewer as WebtoonViewer).addItem(it, itemPosition)
                }
                // Native video ads start muted.
                val videoOptions = VideoOptions.Builder().setStartMuted(true).build()
                adLoader = adLoader.withNativeAdOptions(NativeAdOptions.Builder().setVideoOptions(videoOptions).build())
                adLoader.build().loadAd(AdRequest.Builder().build())
            }
        }
        pref.stepAdNativeStatic = AdNativeStatic.values().getOrElse(adNext.ordinal + 1, { AdNativeStatic.values()[0] })
    }

    /**
     * Creates the main-thread handler on first use, posts BannerSetupRunnable at once, and
     * schedules another refreshAd 4 s later while limitRequestBanner is above 0. Starting from 2,
     * a chain of successful loads gives the first banner plus at most two refreshes.
     */
    private fun setupBannerReady() {
        if (mHandlerBanner == null) {
            mHandlerBanner = Handler(Looper.getMainLooper())
        }
        mHandlerBanner?.post(BannerSetupRunnable(this))
        mHandlerBanner?.postDelayed({
            if (limitRequestBanner > 0) {
                refreshAd()
                limitRequestBanner--
            }
        }, 4000L)
    }

    /**
     * Retries 5 s after a failure while limitRetryBanner is above 0. The count drops inside the
     * delayed callback.
     */
    private fun setupBannerFailed() {
        if (limitRetryBanner > 0) {
            if (mHandlerBanner == null) {
                mHandlerBanner = Handler(Looper.getMainLooper())
            }
            mHandlerBanner?.postDelayed({
                refreshAd()
                limitRetryBanner--
            }, 5000L)
        }
    }

    /**
     * Replaces mHandler on each call, loads the ad, and tries to show it 5 s later only if
     * interstitialFlag still equals flagId. The flag is then cleared so the same request cannot
     * show twice.
     */
    private fun setupUtyAd(flagId: Int) {
        mHandler = Handler(Looper.getMainLooper())
        UnityAds.load("", UnityAdsLoadListener())
        mHandler?.postDelayed({
            if (interstitialFlag != null && interstitialFlag == flagId) {
                UnityAds.show(this, "", UnityAdsShowListener())
                interstitialFlag = null
            }
        }, 5000)
    }

    /**
     * Once a response exists, joins type, title and chapter text with spaces; before that, uses
     * the comic name and chapter text from the intent. A null part prints as "null" in the string
     * template.
     */
    fun getTitleChapter(): String {
        return if (mReaderResponse != null) {
            "${mReaderResponse?.tipe} ${mReaderResponse?.judul} ${mReaderResponse?.current?.text}"
        } else {
            "${sejarahData.name} ${sejarahData.chapterText}"
        }
    }

    /**
     * Sends the request only when the next link contains "http", and marks loading so callers can
     * tell a request is in flight.
     */
    fun fetchChapterInside() {
        if (mReaderResponse?.next?.link?.contains("http") == true) {
            isLoadingChapter = true
            presenter.getReaderSourceInside(mReaderResponse?.next?.link!!)
        }
    }

    /**
     * Asks for the overview when both ids are known; otherwise reloads the reader source for
     * readerLink.
     */
    fun fetchOverview() {
        if (idSeries != null && idChapter != null) {
            presenter.getChapterOverview(idSeries.toString(), idChapter.toString(), mMemberData?.id)
        } else {
            presenter.getReaderSource(readerLink)
        }
    }

    /**
     * Sends idseries, idchapter (the given one, else the current one) and action as JSON. Without
     * a logged-in member or a response, it opens the login screen instead.
     */
    fun doActionKomik(action: String, idchapter: Int? = null) {
        if (mMemberData != null && mReaderResponse != null) {
            val jsonObject = JSONObject()
            jsonObject.put("idseries", mReaderResponse?.idseries)
            jsonObject.put("idchapter", idchapter ?: mReaderResponse?.idchapter)
            jsonObject.put("action", action)
            presenter.doActionKomik(jsonObject)
        } else {
            startActivity(Intent(this, LoginActivity::class.java))
        }
    }

    /**
     * Needs both ids in the response. Opens the comments screen for a result, so
     * startForResultComment can update the badge. Each argument prefers the passed value, then the
     * current footer, then the starting intent data.
     */
    fun gotoKomentar(idchapter: Int? = null, chapterText: String? = null, chapterLink: String? = null) {
        if (mReaderResponse?.idseries == null || mReaderResponse?.idchapter == null) return
        startForResultComment.launch(
            KomentarActivity.createIntent(
                this,
                "path.chapter",
                sejarahData.link,
                chapterLink ?: mFooterData?.current?.link ?: readerLink,
                "${sejarahData.name} ${chapterText ?: mFooterData?.current?.text ?: sejarahData.chapterText}",
                mReaderResponse?.idseries.toString(),
                idchapter?.toString() ?: mReaderResponse?.idchapter.toString()
            )
        )
    }

    /**
     * Does nothing without a comic link. Otherwise the reload row hides and the progress bar shows
     * until onChaptersLoaded or a failure callback.
     */
    private fun fetchChapters() {
        if (sejarahData.link != null) {
            ll_reload.visibility = View.GONE
            progress_bar.visibility = View.VISIBLE
            presenter.getChapters(Utility.selsaroToJson(sejarahData.link!!))
        }
    }

    /**
     * Updates menuVisible first, then the views. Showing lifts the auto-scroll button above the
     * navigation bar and bottom menu plus 12 dp; hiding puts it 12 dp from the bottom. With
     * animation, the menu views become GONE only when the top exit animation ends. With animate
     * false, only the system bars and the margin change.
     */
    private fun setMenuVisibility(visible: Boolean, animate: Boolean = true) {
        menuVisible = visible
        if (visible) {
            systemUi?.show()
            tv_play_auto_scroll.updateLayoutParams<RelativeLayout.LayoutParams> {
                bottomMargin = Utility.getNavigationBarHeight(this@ReaderActivity) + (readerMenuBottom.height + with(Utility) { 12.dpToPx })
            }
            readerMenu.visibility = View.VISIBLE
            customToolbar.visibility = View.VISIBLE
            readerMenuBottom.visibility = View.VISIBLE
            if (animate) {
                customToolbar?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.enter_from_top).apply {
                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(p0: Animation?) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                // The flag is added as the toolbar starts entering on API 21 and
                                // above, so the window draws the system bar backgrounds while the
                                // menu is shown.
                                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        }

                        override fun onAnimationRepeat(p0: Animation?) {}
                        override fun onAnimationEnd(p0: Animation?) {}
                    })
                })
                readerMenuBottom.startAnimation(AnimationUtils.loadAnimation(this, R.anim.enter_from_bottom))
            }
        } else {
            systemUi?.hide()
            tv_play_auto_scroll.updateLayoutParams<RelativeLayout.LayoutParams> { bottomMargin = with(Utility) { 12.dpToPx } }
            if (animate) {
                customToolbar?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.exit_to_top).apply {
                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationEnd(p0: Animation?) {
                            readerMenu.visibility = View.GONE
                            customToolbar.visibility = View.GONE
                            readerMenuBottom.visibility = View.GONE
                        }

                        override fun onAnimationRepeat(p0: Animation?) {}
                        override fun onAnimationStart(p0: Animation?) {}
                    })
                })
                readerMenuBottom.startAnimation(AnimationUtils.loadAnimation(this, R.anim.exit_to_bottom))
            }
        }
    }

    /**
     * Keeps the chapter countdown in pref.adReaderCount that gates requestAdInterstitial. With
     * direct (an ad was seen), it resets the count to ads_chapter_repeat, or 3, and sets the flag
     * to -1. Otherwise a positive count drops by one unless the flag is -1, a negative count is
     * reset, and 0 stays 0 so the next request loads an ad. Example with repeat 3 and flag 1 from
     * onCreate: the count goes 3→2→1→0 over three chapter starts.
     */
    fun resolveAdCount(direct: Boolean = false) {
        val pref = PreferencesManager.init(this)
        if (direct) {
            pref.adReaderCount = pref.adConfig.ads_chapter_repeat ?: 3
            interstitialFlag = -1
            return
        }
        if (pref.adReaderCount > 0) {
            if (interstitialFlag == null || interstitialFlag != -1) {
                pref.adReaderCount -= 1
            }
        } else if (pref.adReaderCount < 0) {
            pref.adReaderCount = pref.adConfig.ads_chapter_repeat ?: 3
        }
    }

    /**
     * Runs when the viewer reports a footer, and ignores a footer carrying the current chapter id.
     * Otherwise that footer becomes the current chapter, and the title, badge and both chapter
     * buttons follow it. A link without "http" disables its button; a null link leaves the button
     * as it was.
     */
    fun invalidateTransition(footerData: FooterData) {
        if (footerData.chapterId == mFooterData?.chapterId) return
        mFooterData = footerData
        customToolbar.title = footerData.current?.text
        commentBadge.setBadgeText(footerData.data?.total_komentar?.toString())
        footerData.prev?.link?.let {
            if (it.contains("http")) {
                iv_prev_chapter.isEnabled = true
                iv_prev_chapter.setOnClickListener(PrevFooterClickListener(it, this@ReaderActivity, footerData))
            } else {
                iv_prev_chapter.isEnabled = false
            }
        }
        footerData.next?.link?.let {
            if (it.contains("http")) {
                iv_next_chapter.isEnabled = true
                iv_next_chapter.setOnClickListener(NextFooterClickListener(it, this@ReaderActivity, footerData))
            } else {
                iv_next_chapter.isEnabled = false
            }
        }
    }

    /**
     * Flips the menu with animation.
     */
    fun toggleMenu() {
        setMenuVisibility(!menuVisible)
    }

    fun showMenu() {
        // setMenuVisibility runs only on a real change, so a menu already shown is not animated
        // again.
        if (menuVisible.not()) {
            setMenuVisibility(true)
        }
    }

    fun hideMenu() {
        // setMenuVisibility runs only on a real change, so a menu already hidden is not animated
        // again.
        if (menuVisible) {
            setMenuVisibility(false)
        }
    }

    /*ketika berganti chapter konten lama direset*/
    fun moveChapter(newChapterText: String, newReaderLink: String) {
        // Saves the position of the chapter being left first. Then it looks up a saved page for
        // the target chapter by its text (0 when none) and restarts the activity with a copy of
        // sejarahData. Example: if chapterRead holds ("Chapter 7", 12, 30), moving to "Chapter 7"
        // reopens it at page 12.
        resolveSaveSejarah()

        val newChapterRead = sejarahData.chapterRead?.run {
            Utility.penandaBacaHelperToObject(this).data
                .firstOrNull { chapterRead -> chapterRead.chapterText == newChapterText }
        }
        val newSejarahData = sejarahData.copy(
            readerLink = newReaderLink,
            chapterText = newChapterText,
            pagePosition = newChapterRead?.pagePosition ?: 0
        )

        startActivity(createIntent(this, newReaderLink, newSejarahData))
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }

    /*simpan penanda baca chapter sebelum dan sesudah transisi*/
    fun resolveSaveSejarahOnTransition(transitionData: TransitionData) {
        // At a chapter boundary, the chapter just left is saved as read to its last page
        // (pagePosition = pageCount - 1, so 30 pages give 29). The chapter entered starts at page
        // 1. An entry missing on either side is appended. Entries match by chapterText, so every
        // entry with that text is updated.
        GlobalScope.launch {
            // The stored list is rebuilt into a new list, so matching entries can be replaced by
            // updated copies while all others keep their order.
            val listStepChapterRead =
                Utility.penandaBacaHelperToObject(sejarahData.chapterRead.orEmpty()).data
            val listStepChapterRead2 = mutableListOf<ChapterRead>()
            var updatedBefore = false
            var insertedAfter = false
            listStepChapterRead.forEach {
                if (it.chapterText == transitionData.beforeText) {
                    listStepChapterRead2.add(
                        it.copy(
                            pagePosition = transitionData.beforePageCount - 1,
                            pageCount = transitionData.beforePageCount
                        )
                    )
                    updatedBefore = true
                } else if (it.chapterText == transitionData.afterText) {
                    listStepChapterRead2.add(
                        it.copy(
                            pagePosition = 1,
                            pageCount = transitionData.afterPageCount
                        )
                    )
                    insertedAfter = true
                } else {
                    listStepChapterRead2.add(it)
                }
            }
            if (!updatedBefore) {
                listStepChapterRead2.add(
                    ChapterRead(
                        chapterText = transitionData.beforeText,
                        pagePosition = transitionData.beforePageCount - 1,
                        pageCount = transitionData.beforePageCount
                    )
                )
            }
            if (!insertedAfter) {
                listStepChapterRead2.add(
                    ChapterRead(
                        chapterText = transitionData.afterText,
                        pagePosition = 1,
                        pageCount = transitionData.afterPageCount
                    )
                )
            }
            // The new list replaces the serialized string on the shared sejarahData before the
            // insert, so later saves start from these entries.
            sejarahData.chapterRead =
                Utility.penandaBacaHelperToString(ChapterReadData(listStepChapterRead2))
            sejarahViewModel.insert(sejarahData)
        }
    }

    /*simpan penanda baca chapter yang sedang dibaca*/
    private fun resolveSaveSejarah() {
        // Does nothing without a viewer. On a background coroutine it reads the viewer's last page
        // and page count, copies the current footer's text and link into sejarahData, and updates
        // chapterRead. The first save creates a one-entry list. Later saves change only the
        // pagePosition of entries with the same text, keeping pageCount, or append a new entry.
        // Example: [("Ch 2", 4, 20)] with "Ch 2" read to page 10 becomes [("Ch 2", 10, 20)].
        viewer?.run {
            GlobalScope.launch {
                val pagePosition = getPageLastPosition()
                val chapterText = mFooterData?.current?.text ?: sejarahData.chapterText!!
                val pageCount = getPageCount()
                val newStepChapterRead = ChapterRead(chapterText, pagePosition, pageCount)
                mFooterData?.current?.text?.let { sejarahData.chapterText = it }
                mFooterData?.current?.link?.let { sejarahData.readerLink = it }
                sejarahData.pagePosition = pagePosition
                if (sejarahData.chapterRead == null || sejarahData.chapterRead?.isEmpty() == true) {
                    /*initialize pertama*/
                    sejarahData.chapterRead =
                        Utility.penandaBacaHelperToString(ChapterReadData(listOf(newStepChapterRead)))
                } else {
                    val listStepChapterRead =
                        Utility.penandaBacaHelperToObject(sejarahData.chapterRead ?: "").data
                    val listStepChapterRead2 = mutableListOf<ChapterRead>()
                    var isUpdated = false
                    listStepChapterRead.forEach {
                        if (it.chapterText == chapterText) {
                            listStepChapterRead2.add(it.copy(pagePosition = pagePosition))
                            isUpdated = true
                        } else {
                            listStepChapterRead2.add(it)
                        }
                    }
                    if (!isUpdated) {
                        listStepChapterRead2.add(newStepChapterRead)
                    }
                    sejarahData.chapterRead =
                        Utility.penandaBacaHelperToString(ChapterReadData(listStepChapterRead2))
                }
                sejarahViewModel.insert(sejarahData)
            }
        }
    }

    /**
     * Registered as a property initializer because the activity result API requires registration
     * before the activity is started. A returned comment count updates the badge only when its
     * chapter id equals the current chapter (footer id, else idChapter). Returned chapter info is
     * passed on to the viewer.
     */
    private val startForResultComment = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
        if (activityResult.resultCode == Activity.RESULT_OK) {
            val extraKomentarCount: Int? = activityResult.data?.getStringExtra("selsaro.intent.extra.EXTRA_KOMENTAR_COUNT")?.toIntOrNull()
            val extraChapterInfo: ChapterInfoResponse? = activityResult.data?.getParcelableExtra("selsaro.intent.extra.EXTRA_CHAPTER_INFO")
            val extraChapterId: Int? = activityResult.data?.getStringExtra("selsaro.intent.extra.EXTRA_IDCHAPTER")?.toIntOrNull()

            if (extraKomentarCount != null && extraKomentarCount >= 0 && (mFooterData?.chapterId ?: idChapter) == extraChapterId) {
                commentBadge.setBadgeText(extraKomentarCount.toString())
            }
            if (extraChapterInfo != null) {
                when (viewer) {
                    is WebtoonViewer -> (viewer as? WebtoonViewer)?.invokeInfo(extraChapterInfo, extraChapterId ?: 0)
                    is WebViewViewer -> (viewer as? WebViewViewer)?.invokeInfo(extraChapterInfo)
                }
            }
        }
    }

    /**
     * The play button shows only in the PLAY state and in lazy mode. NONE and SIDE hide it; SIDE
     * is passed to the viewer constructors as a flag instead.
     */
    fun setAutoScrollingState(state: Int) {
        if (state == SCROLL_AUTO_NONE) {
            tv_play_auto_scroll.visibility = View.GONE
        } else if (state == SCROLL_AUTO_SIDE) {
            tv_play_auto_scroll.visibility = View.GONE
        } else if (state == SCROLL_AUTO_PLAY) {
            tv_play_auto_scroll.visibility = if (loadMode == LOAD_MODE_LAZY) View.VISIBLE else View.GONE
        }
    }

    /*viewer initialize*/
    private fun adaptViewContent() {
        // Turns mReaderResponse into the item list for the viewer and creates the viewer for the
        // current mode on first use. For the first chapter of this screen it adds the information
        // item, stores sejarahData and finds the saved page. When a webtoon viewer already holds
        // items, the new chapter is appended after a TransitionData divider instead of replacing
        // the list.
        val pref = PreferencesManager.init(this)
        if (viewer == null) {
            if (loadMode == LOAD_MODE_LAZY) {
                viewer = WebtoonViewer(this, (pref.scrollAutoState == SCROLL_AUTO_SIDE))
                iv_reload.visibility = View.INVISIBLE
                tv_load_mode.text = "Cepat"
            } else {
                viewer = WebViewViewer(this, (pref.scrollAutoState == SCROLL_AUTO_SIDE))
                iv_reload.visibility = View.VISIBLE
                tv_load_mode.text = "Turbo"
            }
        }
        viewer?.run {
            var stepChapterRead: ChapterRead? = null
            val chapters = mutableListOf<Any>()
            if (mFooterData == null) {
                chapters.add(InformationData(pref.wording?.pusat_informasi_chapter))
                GlobalScope.launch {
                    sejarahViewModel.insert(sejarahData)
                }
                stepChapterRead = sejarahData.chapterRead?.let { chapterRead ->
                    Utility.penandaBacaHelperToObject(chapterRead).data
                        .firstOrNull { it.chapterText == sejarahData.chapterText }
                }
            }
            chapters.add(HeaderData(mReaderResponse?.cara_baca ?: "-"))
            if (loadMode == LOAD_MODE_TURBO) {
                // Turbo mode takes dataimg as it is.
                chapters.addAll(mReaderResponse?.dataimg.orEmpty())
            } else {
                // Lazy mode rewrites each gambar URL for the chosen quality, turning every "x" in
                // it into "hd", "low" or "nor". An empty gambar list falls back to dataimg.
                val chapterImageListLazy = mReaderResponse?.gambar.orEmpty()
                if (chapterImageListLazy.isNotEmpty()) {
                    when (pref.imageQuality) {
                        getString(R.string.image_quality_hd) -> {
                            chapters.addAll(chapterImageListLazy.map { url -> url.replace("x", "hd") })
                        }
                        getString(R.string.image_quality_irit) -> {
                            chapters.addAll(chapterImageListLazy.map { url -> url.replace("x", "low") })
                        }
                        else -> {
                            chapters.addAll(chapterImageListLazy.map { url -> url.replace("x", "nor") })
                        }
                    }
                } else {
                    chapters.addAll(mReaderResponse?.dataimg.orEmpty())
                }
            }
            var footerData = FooterData(
                sejarahData.name,
                sejarahData.tipeGenre,
                mReaderResponse?.prev,
                mReaderResponse?.current,
                mReaderResponse?.next,
                mChapterOverviewResponse,
                mReaderResponse?.idchapter,
                mReaderResponse?.dataimg?.size
            )
            var lastFooterIndex = -1
            // Appending a chapter requests an interstitial with the chapter id as its flag and
            // drops the footer's overview data. It also puts a divider at the front of the new
            // items, giving the previous and new chapter texts and their page counts.
            if (this is WebtoonViewer && this.allItemCount > 0) {
                requestAdInterstitial(mReaderResponse?.idchapter ?: 0)
                confirmNextChapter()
                lastFooterIndex = indexLastFooterData
                footerData = footerData.copy(data = null)
                /*pembatas antara chapter sebelumnya dan chapter baru*/
                chapters.add(
                    0,
                    TransitionData(
                        "Berikut ini adalah ${footerData.tipe} ${footerData.judul} ${mReaderResponse?.current?.text}",
                        mReaderResponse?.prev?.text ?: "",
                        lastFooterData?.pageCount ?: 0,
                        mReaderResponse?.current?.text ?: "",
                        mReaderResponse?.dataimg?.size ?: 0
                    )
                )
            }
            // An appended chapter becomes current only when its divider is crossed.
            if (lastFooterIndex < 0) mFooterData = footerData
            chapters.add(footerData)
            setChapters(chapters)
            viewerContainer.removeAllViews()
            viewerContainer.addView(getView())
            // The saved page is restored only for the first chapter, because stepChapterRead is
            // set only while mFooterData is null.
            stepChapterRead?.let { moveToPage(it.pagePosition) }
            // Once the view is shown, the adapted chapter is saved in the background and this
            // chapter's own overview is requested; that result reaches the viewer through
            // onChapterOverviewLoaded.
            GlobalScope.launch { saveAdaptedChapterRead(this@run, pref) }
            /*request api comment count*/
            presenter.getChapterOverview(mReaderResponse?.idseries.toString(), mReaderResponse?.idchapter.toString(), mMemberData?.id)
            when (loadMode) {
                LOAD_MODE_LAZY -> {
                    // Native ads go near the middle and at the end of the new items, shifted by
                    // the previous footer index. Example: 20 items in a first chapter (index -1)
                    // give positions 10 and 19; the same 20 appended after a footer at 22 give 33
                    // and 42.
                    requestAdNative(chapters.size / 2 + 1 + lastFooterIndex)
                    requestAdNative(chapters.size + lastFooterIndex)
                }
                LOAD_MODE_TURBO -> {
                    // Turbo mode shows a banner instead of native ads.
                    this@ReaderActivity.refreshAd()
                }
            }
            setAutoScrollingState(pref.scrollAutoState)
            setOnScrollerSpeedChanged(null)
        }
    }

    /**
     * Stores the new mode and rebuilds a fresh viewer for the current response from scratch,
     * information item included, instead of appending as adaptViewContent does. The saved page for
     * the current chapter text is restored. The overview is requested only when none is cached.
     * Native ads go at half the list size and at the last index, so 20 items give 10 and 19.
     */
    fun switchLoadMode(mode: Int) {
        loadMode = mode
        val pref = PreferencesManager.init(this)
        pref.loadChapterMode = mode
        setAutoScrollingState(pref.scrollAutoState)
        setOnScrollerSpeedChanged(null)
        viewerContainer.removeAllViews()
        when (loadMode) {
            LOAD_MODE_LAZY -> {
                viewer = WebtoonViewer(this, (pref.scrollAutoState == SCROLL_AUTO_SIDE))
                iv_reload.visibility = View.INVISIBLE
                tv_load_mode.text = "Cepat"
            }
            LOAD_MODE_TURBO -> {
                viewer = WebViewViewer(this, (pref.scrollAutoState == SCROLL_AUTO_SIDE))
                iv_reload.visibility = View.VISIBLE
                tv_load_mode.text = "Turbo"
            }
        }

        viewer?.run {
            val chapters = mutableListOf<Any>()
            val stepChapterRead = sejarahData.chapterRead?.let { chapterRead ->
                Utility.penandaBacaHelperToObject(chapterRead).data.firstOrNull { it.chapterText == sejarahData.chapterText }
            }
            GlobalScope.launch {
                sejarahViewModel.insert(sejarahData)
            }
            chapters.add(InformationData(pref.wording?.pusat_informasi_chapter))
            chapters.add(HeaderData(mReaderResponse?.cara_baca ?: "-"))
            when (loadMode) {
                LOAD_MODE_TURBO -> chapters.addAll(mReaderResponse?.dataimg ?: emptyList())
                else -> {
                    val chapterImageListLazy = mReaderResponse?.gambar.orEmpty()
                    if (chapterImageListLazy.isNotEmpty()) {
                        when (pref.imageQuality) {
                            getString(R.string.image_quality_hd) -> {
                                chapters.addAll(chapterImageListLazy.map { url -> url.replace("x", "hd") })
                            }
                            getString(R.string.image_quality_irit) -> {
                                chapters.addAll(chapterImageListLazy.map { url -> url.replace("x", "low") })
                            }
                            else -> {
                                chapters.addAll(chapterImageListLazy.map { url -> url.replace("x", "nor") })
                            }
                        }
                    } else {
                        chapters.addAll(mReaderResponse?.dataimg.orEmpty())
                    }
                }
            }
            val footerData = FooterData(
                sejarahData.name,
                sejarahData.tipeGenre,
                mReaderResponse?.prev,
                mReaderResponse?.current,
                mReaderResponse?.next,
                mChapterOverviewResponse,
                mReaderResponse?.idchapter,
                mReaderResponse?.dataimg?.size
            )
            mFooterData = footerData
            chapters.add(footerData)
            setChapters(chapters)
            viewerContainer.removeAllViews()
            viewerContainer.addView(getView())
            invalidateTransition(footerData)
            stepChapterRead?.let { moveToPage(it.pagePosition) }
            GlobalScope.launch { saveChapterRead(this@run, this@ReaderActivity, pref, mode) }
            when {(mChapterOverviewResponse == null) -> {
                /*request api komentar count*/
                presenter.getChapterOverview(mReaderResponse?.idseries.toString(), mReaderResponse?.idchapter.toString(), mMemberData?.id)
            }}
            when (loadMode) {
                LOAD_MODE_LAZY -> {
                    requestAdNative(chapters.size / 2)
                    requestAdNative(chapters.size - 1)
                }
                LOAD_MODE_TURBO -> {
                    this@ReaderActivity.refreshAd()
                }
            }
        }
    }

    /*change image load mode*/
    fun showDialogChooserReaderMode() {
        // The chosen index is used directly as the mode, so the entries must stay in the order of
        // LOAD_MODE_LAZY (0) and LOAD_MODE_TURBO (1).
        val readerMode = arrayOf("Cepat (Webtoon)", "Turbo (Load at Once)")
        val dialog = AlertDialog.Builder(this)
            .setTitle("Pilih cara memuat gambar")
            .setSingleChoiceItems(readerMode, loadMode, null)
            .setPositiveButton("YA, BERALIH") { it, _ ->
                it.dismiss()
                val selectedPosition = (it as AlertDialog).listView.checkedItemPosition
                loadMode = selectedPosition
                if (loadMode == Companion.LOAD_MODE_TURBO) {
                    tv_img_quality.text = getString(R.string.image_quality_normal)
                } else {
                    // Back in lazy mode, the stored quality is shown, or the normal label when
                    // none is stored.
                    PreferencesManager.init(this).run { tv_img_quality.text = (if (imageQuality.isNullOrEmpty()) getString(R.string.image_quality_normal) else imageQuality) }
                }
                switchLoadMode(loadMode)
            }
            .setCancelable(true)
            .setNegativeButton("BATAL", null)
            .create()
        dialog.show()
    }

    fun showDialogRates() {
        // The dialog cannot be dismissed. Confirming stores the age flag as true; refusing stores
        // false and closes the reader.
        AlertDialog.Builder(this)
            .setTitle("Peringatan")
            .setMessage(getString(R.string.age_notice))
            .setPositiveButton("YA") { it, _ ->
                it.dismiss()
                PreferencesManager.init(this).is17Age = true
            }
            .setCancelable(false)
            .setNegativeButton("TIDAK") { _, _ ->
                PreferencesManager.init(this).is17Age = false
                finish()
            }
            .create().show()
    }

    fun onReaderResponded() {
        // Called once mReaderResponse has been set; a null response shows an error instead. The
        // chapter buttons are wired from the response only before the first footer exists, and
        // later chapters go through invalidateTransition. When the mode label reads Offline, the
        // content is not adapted here and only the overview is requested.
        if (mReaderResponse != null) {
            isLoadingChapter = false
            idSeries = mReaderResponse?.idseries
            idChapter = mReaderResponse?.idchapter
            iv_subscribe.isEnabled = true
            if (mFooterData == null) {
                mReaderResponse?.prev?.link?.let {
                    if (it.contains("http")) {
                        iv_prev_chapter.isEnabled = true
                        iv_prev_chapter.setOnClickListener(PrevChapterClickListener(it, this))
                    } else {
                        iv_prev_chapter.isEnabled = false
                    }
                }
                mReaderResponse?.next?.link?.let {
                    if (it.contains("http")) {
                        iv_next_chapter.isEnabled = true
                        iv_next_chapter.setOnClickListener(NextChapterClickListener(it, this))
                    } else {
                        iv_next_chapter.isEnabled = false
                    }
                }
            }
            /*mulai load konten chapter*/
            if (tv_load_mode.text != "Offline") {
                adaptViewContent()
                resolveAdCount()
                tv_load_mode.setOnClickListener(ReaderModeClickListener(this))
            } else {
                /*request api komentar count*/
                presenter.getChapterOverview(mReaderResponse?.idseries.toString(), mReaderResponse?.idchapter.toString(), mMemberData?.id)
            }

            /*check age restriction*/
            if ((mReaderResponse?.rate?.toIntOrNull() ?: 0) >= 17) {
                // Reached for ratings of 17 or above, where a missing or non-numeric rate counts
                // as 0. The stored age flag is read once through RatesObserver.
                Utility.observeOnce(
                    booleanLiveData(PreferencesManager.init(this).prefs, "pref_is_17_age", false), this,
                    RatesObserver(this)
                )
            }
            /*inject comment info*/
            when (viewer) {
                is WebtoonViewer -> (viewer as? WebtoonViewer)?.invokeOverview(mChapterOverviewResponse ?: return, mReaderResponse?.idchapter ?: 0)
                is WebViewViewer -> (viewer as? WebViewViewer)?.invokeOverview(mChapterOverviewResponse ?: return)
            }
        } else {
            onFailedLoaded("Kesalahan")
        }
    }

    /**
     * Runs on the IO dispatcher. The first komoot entry is converted to a ReaderResponse. When an
     * offline list is also present, its first entry's komoot replaces that result.
     */
    suspend fun obtainReaderResponse(dataResponse: DataResponse) = withContext(Dispatchers.IO) {
        var readerResponse: ReaderResponse? = null
        dataResponse.komoot?.run { readerResponse = Utility.jsonToSelsaro(dataResponse.komoot.firstOrNull()!!, ReaderResponse::class.java) }
        dataResponse.offline?.run { readerResponse = dataResponse.offline.firstOrNull()!!.komoot }
        readerResponse
    }

    /**
     * Applies the current menu state again, without animation, whenever focus returns, so the
     * system bars match menuVisible.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            setMenuVisibility(menuVisible, false)
        }
    }

    override fun onStartProgress() {
        tv_memuat.visibility = View.VISIBLE
        waitProgressBar.visibility = View.VISIBLE
    }

    override fun onStopProgress() {
        tv_memuat.visibility = View.GONE
        waitProgressBar.visibility = View.GONE
    }

    override fun onStartAction() {
        // The blocking progress dialog is skipped for the web view viewer.
        if (viewer !is WebViewViewer) {
            loading.show()
        }
    }

    override fun onStopAction() {
        loading.dismiss()
    }

    override fun onReaderLoaded(dataResponse: DataResponse) {
        // The response is processed in a GlobalScope coroutine by loadReaderResponse, not inside
        // this callback.
        GlobalScope.launch { loadReaderResponse(dataResponse) }
    }

    override fun onFailedLoaded(message: String) {
        onStopProgress()
        // A cancelled request, such as one stopped by forceCancel in onBackPressed, reports this
        // message and shows no toast.
        if (message != "requestCancelledError") {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    /*total komentar handler*/
    override fun onChapterOverviewLoaded(chapterOverviewResponse: ChapterOverviewResponse, idchapter: Int) {
        // Cached so that onReaderResponded can inject it into the viewer later. The chapter id
        // lets the webtoon viewer target the right chapter when several are appended.
        mChapterOverviewResponse = chapterOverviewResponse
        chapterOverviewResponse.total_komentar?.let { commentBadge.setBadgeText(it.toString()) }
        when (viewer) {
            is WebtoonViewer -> (viewer as? WebtoonViewer)?.invokeOverview(chapterOverviewResponse, idchapter)
            is WebViewViewer -> (viewer as? WebViewViewer)?.invokeOverview(chapterOverviewResponse)
        }
    }

    override fun onFailedLoadChapterOverview(message: String) {
        // This server message means the chapter has no comments, so the badge shows 0. Any other
        // failure leaves the badge unchanged.
        if (message == "data komentar tidak ada.") commentBadge.setBadgeText("0")
    }

    override fun onSuccessActionKomik(chapterInfoResponse: ChapterInfoResponse, idchapter: Int) {
        chapterInfoResponse.total_komentar?.let { count -> commentBadge.setBadgeText(count.toString()) }
        when (viewer) {
            is WebtoonViewer -> (viewer as? WebtoonViewer)?.invokeInfo(chapterInfoResponse, idchapter)
            is WebViewViewer -> (viewer as? WebViewViewer)?.invokeInfo(chapterInfoResponse)
        }
    }

    override fun onFailedActionKomik(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onChaptersLoaded(detailKomikResponse: DetailKomikResponse) {
        progress_bar.visibility = View.GONE
        // The list is reversed before display and the current chapter is marked. After 300 ms,
        // once the rows have been laid out, the menu scrolls to the current row the same way the
        // drawer handler does.
        detailKomikResponse?.chapter?.run {
            readerChaptersAdapter.setData(detailKomikResponse.chapter?.reversed().orEmpty())
            readerChaptersAdapter.setIndicator(mFooterData?.current?.link ?: readerLink)
            Handler(Looper.getMainLooper()).postDelayed({
                rv_chapters.run {
                    for ((index, chapter) in readerChaptersAdapter.getData().withIndex()) {
                        val chapterLink = chapter.reader_link
                        if (chapterLink.equals(mFooterData?.current?.link ?: readerLink)) {
                            try {
                                ns_menu.smoothScrollTo(0, (ll_menu.y + rv_chapters.getChildAt(index).y).toInt() - 80)
                            } catch (e: Exception) {
                            }
                            break
                        }
                    }
                }
            }, 300)
        }
    }

    override fun onFailedChaptersLoaded(message: String) {
        // A failure hides the progress bar and shows the reload row so the user can retry.
        progress_bar.visibility = View.GONE
        ll_reload.visibility = View.VISIBLE
    }

    override fun onOfflineChapters() {
        // Offline is handled like a failure: the reload row appears for a later retry.
        progress_bar.visibility = View.GONE
        ll_reload.visibility = View.VISIBLE
    }

    override fun onSuccessAddFavorit(favorit: Favorit) {
        // Enables the button again and copies the server favorite, with its server id as
        // favoritId, into the local table. The favorite observer set up in onCreate then turns the
        // heart on.
        iv_subscribe.isClickable = true
        val favoritData = FavoritData(
            idseries = favorit.idseries,
            favoritId = favorit.id,
            link = favorit.link,
            name = favorit.name,
            img = favorit.img,
            tipeGenre = favorit.tipe_genre
        )
        favoritViewModel.insert(favoritData)
        Snackbar.make(readerContainer, "Favorit ditambahkan", Snackbar.LENGTH_SHORT).apply {
            anchorView = rl_menu_atop
            show()
        }
    }

    override fun onSuccessRemoveFavorit() {
        // Deleting the local copy makes the favorite observer turn the heart off.
        iv_subscribe.isClickable = true
        mFavoritData?.let { favoritViewModel.delete(it) }
        Snackbar.make(readerContainer, "Favorit ${sejarahData.name} telah dibatalkan", Snackbar.LENGTH_SHORT).apply {
            anchorView = rl_menu_atop
            show()
        }
    }

    override fun onFailedAdd(message: String) {
        // A cancelled request shows no toast and does not enable the button again.
        if (message != "requestCancelledError") {
            iv_subscribe.isClickable = true
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFailedRemove(message: String) {
        if (message != "requestCancelledError") {
            iv_subscribe.isClickable = true
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onOffline() {
        onStopProgress()
        Toast.makeText(this, "Anda Sedang Offline", Toast.LENGTH_SHORT).show()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The response and the overview are saved as Parcelables. A web view viewer also saves its
        // WebView state into the same bundle.
        super.onSaveInstanceState(outState)
        mReaderResponse?.let { outState.putParcelable("readerResponse", it) }
        mChapterOverviewResponse?.let { outState.putParcelable("chapterOverviewResponse", it) }
        if (viewer != null) {
            if (viewer is WebViewViewer) {
                (viewer as? WebViewViewer)?.getWebView()?.saveState(outState)
            }
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Brings back both responses. The WebView state is restored only if a web view viewer
        // already exists at this point.
        super.onRestoreInstanceState(savedInstanceState)
        mReaderResponse = savedInstanceState.getParcelable("readerResponse")
        mChapterOverviewResponse = savedInstanceState.getParcelable("chapterOverviewResponse")
        if (viewer != null) {
            if (viewer is WebViewViewer) {
                (viewer as? WebViewViewer)?.getWebView()?.restoreState(savedInstanceState)
            }
        }
    }

    override fun onBackPressed() {
        // An open drawer is closed first. Otherwise the reading position is saved and pending
        // favorite requests are cancelled by tag before the activity finishes; their failure
        // callbacks then get the cancelled message that those handlers skip.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            resolveSaveSejarah()
            AndroidNetworking.forceCancel("fan.post.insert.favorit")
            AndroidNetworking.forceCancel("fan.post.delete.favorit")
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Removes pending delayed ad work from both handlers, so no refresh or show runs after
        // destruction, then releases the ads this activity holds.
        mHandler?.removeCallbacksAndMessages(null)
        mHandlerBanner?.removeCallbacksAndMessages(null)
        fanInterstitialAd?.destroy()
        listNativeAd.forEach {
            if (it is NativeAd) {
                it.destroy()
            } else if (it is com.google.android.gms.ads.nativead.NativeAd) {
                it.destroy()
            }
        }
        fanBannerAd?.destroy()
        ambBannerAd?.destroy()
        super.onDestroy()
    }

    /*config to reader*/
    inner class ReaderConfig {
        /*fullscreen consditioned*/
        fun setFullScreen(enable: Boolean) {
            // ReaderConfig applies the fullscreen, night shield and brightness preferences, and is
            // inner so it can reach systemUi, the views and the window. A SystemUiHelper exists
            // only in fullscreen mode; when it is null, setMenuVisibility leaves the system bars
            // alone.
            systemUi = if (enable) {
                SystemUiHelper(this@ReaderActivity, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 3 else 1, 3)
            } else {
                null
            }
        }

        /*night shield consditioned*/
        fun setNightShield(enable: Boolean) {
            // Passes the state to the overlay view and updates the menu icon to match.
            color_overlay.setNightShield(enable)
            resolveNightShield(enable)
        }

        /*brightness control consditioned*/
        fun setBrightnessValue(value: Int) {
            // The value is a percentage, so 40 gives 0.4f. Zero or less gives -1f, the window
            // value for no brightness override.
            val brightnessPct = if (value > 0) (value / 100f) else -1f
            window.attributes = window.attributes.apply { screenBrightness = brightnessPct }
        }
    }

    companion object {
        /**
         * Auto-scroll states as stored in pref.scrollAutoState.
         */
        const val SCROLL_AUTO_NONE = 0
        const val SCROLL_AUTO_SIDE = 1
        const val SCROLL_AUTO_PLAY = 2

        /*constant value key intent extra*/
        private const val KEY_READER_LINK = "selsaro.intent.extra.EXTRA_READER_LINK"
        private const val KEY_SEJARAH = "selsaro.intent.extra.EXTRA_SEJARAH"

        /*constant value lazy or instant content loader*/
        const val LOAD_MODE_LAZY = 0
        /**
         * Together with LOAD_MODE_LAZY, these values are stored in pref.loadChapterMode and also
         * serve as the indexes in the mode chooser dialog.
         */
        const val LOAD_MODE_TURBO = 1
        const val MILLIS_NEXT_REQUEST_AD = 60000L

        /**
         * Builds the intent that moveChapter uses to reopen the reader on another chapter.
         */
        fun createIntent(context: Context, readerLink: String, sejarahData: SejarahData): Intent {
            return Intent(context, ReaderActivity::class.java).apply {
                putExtra(KEY_READER_LINK, readerLink)
                putExtra(KEY_SEJARAH, sejarahData)
            }
        }
    }
}
