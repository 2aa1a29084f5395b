/*
 * Lets the user pick which chapters of a comic to download, then queues the picked ones. It loads
 * the comic detail from the URL extra through DetailKomikPresenter, marks chapters that already
 * have download records, and limits selections for users who have not purchased. Tapping the
 * action button may first show an interstitial from the network held in preferences. The dismiss
 * or failure callback of each network then calls resolveStartDownload, which inserts DownloadData
 * rows and schedules them through DownloadProvider. Ad callbacks read mComicsData, which stays
 * null until onDetailLoaded runs, and btnStartClicked, which is set only when the user's tap shows
 * an ad.
 */
package org.selsaro.appv4.ui.detail.unduhan

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.google.android.gms.ads.AdError as AmbAdError
import com.google.android.gms.ads.AdRequest as AmbAdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError as AmbLoadAdError
import com.google.android.gms.ads.MobileAds as AmbService
import com.google.android.gms.ads.interstitial.InterstitialAd as AmbInterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback as AmbInterstitialAdLoadCallback
import com.google.android.material.snackbar.Snackbar
import com.mbridge.msdk.interstitialvideo.out.InterstitialVideoListener
import com.mbridge.msdk.interstitialvideo.out.MBInterstitialVideoHandler
import com.unity3d.ads.IUnityAdsListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import kotlinx.android.synthetic.main.activity_unduhan_chooser.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.UnduhanChooserAdapter
import org.selsaro.appv4.database.ads.AdInterstitial
import org.selsaro.appv4.database.download.DownloadData
import org.selsaro.appv4.database.download.DownloadViewModel
import org.selsaro.appv4.database.model.ComicsData
import org.selsaro.appv4.database.model.Favorit
import org.selsaro.appv4.service.download.DownloadProvider
import org.selsaro.appv4.ui.detail.komik.DetailKomikPresenter
import org.selsaro.appv4.ui.detail.komik.DetailKomikResponse
import org.selsaro.appv4.ui.detail.komik.DetailKomikView
import org.selsaro.appv4.ui.home.MainActivity
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility

class UnduhanChooserActivity : AppCompatActivity(), DetailKomikView.MainView {

    /**
     * Read lazily from the intent. It is the request URL for every getDetail call and is also
     * stored as the link of every queued DownloadData.
     */
    private val url: String by lazy {
        intent.getStringExtra(EXTRA_URL) ?: ""
    }

    /**
     * An optional comic passed by the caller. Only the idchapter of its first chapter is used, to
     * preselect and scroll to that chapter once the list loads; the downloads themselves use
     * mComicsData.
     */
    private val comicsData: ComicsData? by lazy {
        intent.getParcelableExtra<ComicsData>(EXTRA_COMICS_DATA)
    }

    private lateinit var detailKomikPresenter: DetailKomikPresenter
    private lateinit var downloadVM: DownloadViewModel
    private lateinit var unduhanChooserAdapter: UnduhanChooserAdapter
    /**
     * Shown just before resolveStartDownload runs. resolveStartDownload later checks that it is
     * still showing before it dismisses it and opens the confirmation dialog.
     */
    private lateinit var loading: androidx.appcompat.app.AlertDialog

    /**
     * Flipped on each tv_sort tap. When true, resolveStartDownload reverses the task list before
     * it updates the rows and passes their ids to DownloadProvider.setWorker.
     */
    private var isReversed = false

    /**
     * onCreate creates at most one of these three ad objects, the one that matches stepAdReward;
     * the other two stay null.
     */
    var mInterstitialVideoHandler: MBInterstitialVideoHandler? = null
    var fanInterstitialAd: InterstitialAd? = null
    var ambInterstitialAd: AmbInterstitialAd? = null

    /**
     * Set to true only when a tap on tv_action actually shows an ad, and reset by every callback
     * that starts a download. Load-failure callbacks check it, so a failure before any tap does
     * not start a download on its own.
     */
    var btnStartClicked = false
    /**
     * Stays null when preferences hold no network; tv_action then starts downloads with no ad.
     * Otherwise it holds the network chosen for this visit, even after toggleAd moves the stored
     * preference on.
     */
    var stepAdReward: AdInterstitial? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate and setContentView so that the inflated
        // layout uses it.
        val mPreferencesManager = PreferencesManager.init(this)
        if (mPreferencesManager.isDayNightMode){
            setTheme(R.style.AppThemeDayNight)
        }
        else{
            setTheme(R.style.AppTheme)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unduhan_chooser)

        detailKomikPresenter = DetailKomikPresenter(this, this)
        downloadVM = ViewModelProvider(this).get(DownloadViewModel::class.java)
        loading = Utility.setProgressDialog(this)

        // Each branch records the network for this visit and starts loading its ad right away, so
        // the ad may be ready by the time the user taps tv_action.
        if (mPreferencesManager.stepAdReward != null){
            when(mPreferencesManager.stepAdReward){
                null -> {}
                AdInterstitial.FAN ->{
                    stepAdReward = mPreferencesManager.stepAdReward

                    // Load configuration for the FAN network. Its listener runs
                    // resolveStartDownload with mComicsData after the ad closes, and again after a
                    // load or show error if the user has already tapped.
                    fanInterstitialAd = InterstitialAd(this, "YOUR_FAN_PLACEMENT_ID")
                    fanInterstitialAd?.run {
                        loadAd(
                            buildLoadAdConfig()
                                .withAdListener(object : InterstitialAdListener {
                                    // Closing the ad always starts the download of the current
                                    // selection. If mComicsData is still null, nothing happens;
                                    // any exception from the download call is swallowed.
                                    override fun onInterstitialDismissed(p0: Ad?) {
                                        btnStartClicked = false
                                        mComicsData?.let {
                                            try {
                                                loading.show()
                                                resolveStartDownload(it)
                                            }
                                            catch (e:Exception){}
                                        }
                                    }

                                    override fun onLoggingImpression(p0: Ad?) {
                                    }

                                    override fun onInterstitialDisplayed(p0: Ad?) {
                                    }

                                    override fun onAdLoaded(p0: Ad?) {
                                    }

                                    override fun onAdClicked(p0: Ad?) {
                                    }

                                    // An error before the tap leaves isAdLoaded false, so the
                                    // later tap skips the ad and downloads directly. Only an error
                                    // after the tap needs to start the download here.
                                    override fun onError(p0: Ad?, p1: AdError?) {
                                        if (btnStartClicked){
                                            btnStartClicked = false
                                            mComicsData?.let {
                                                try {
                                                    loading.show()
                                                    resolveStartDownload(it)
                                                }
                                                catch (e:Exception){}
                                            }
                                        }
                                    }

                                })
                                .build()
                        )
                    }
                }
                // FAN2 uses the same setup and callbacks as FAN; only the stored network differs.
                AdInterstitial.FAN2 ->{
                    stepAdReward = mPreferencesManager.stepAdReward
                    fanInterstitialAd = InterstitialAd(this, "YOUR_FAN_PLACEMENT_ID")
                    fanInterstitialAd?.run {
                        loadAd(
                            buildLoadAdConfig()
                                .withAdListener(object : InterstitialAdListener {
                                    override fun onInterstitialDismissed(p0: Ad?) {
                                        btnStartClicked = false
                                        mComicsData?.let {
                                            try {
                                                loading.show()
                                                resolveStartDownload(it)
                                            }
                                            catch (e:Exception){}
                                        }
                                    }

                                    override fun onLoggingImpression(p0: Ad?) {
                                    }

                                    override fun onInterstitialDisplayed(p0: Ad?) {
                                    }

                                    override fun onAdLoaded(p0: Ad?) {
                                    }

                                    override fun onAdClicked(p0: Ad?) {
                                    }

                                    override fun onError(p0: Ad?, p1: AdError?) {
                                        if (btnStartClicked){
                                            btnStartClicked = false
                                            mComicsData?.let {
                                                try {
                                                    loading.show()
                                                    resolveStartDownload(it)
                                                }
                                                catch (e:Exception){}
                                            }
                                        }
                                    }

                                })
                                .build()
                        )
                    }
                }
                AdInterstitial.MINTEGRAL ->{
                    stepAdReward = mPreferencesManager.stepAdReward
                    // The MINTEGRAL handler reports readiness through isReady, which the tv_action
                    // handler checks before it calls show().
                    mInterstitialVideoHandler  = MBInterstitialVideoHandler(this, "YOUR_MINTEGRAL_PLACEMENT_ID", "YOUR_MINTEGRAL_UNIT_ID")
                    mInterstitialVideoHandler?.run {
                        playVideoMute(1)
                        setInterstitialVideoListener(object : InterstitialVideoListener{
                            override fun onAdShow() {
                            }

                            override fun onEndcardShow(mbridgeIds: String?, unitId: String?) {
                            }

                            override fun onVideoAdClicked(mbridgeIds: String?, unitId: String?) {
                            }

                            override fun onVideoComplete(mbridgeIds: String?, unitId: String?) {
                            }

                            // Only onAdClose starts the download. This reward variant does
                            // nothing, so a close reported only through it would start no
                            // download.
                            override fun onAdCloseWithIVReward(isComplete: Boolean, isReward: Int) {
                            }

                            override fun onLoadSuccess(mbridgeIds: String?, unitId: String?) {
                            }

                            override fun onVideoLoadSuccess(mbridgeIds: String?, unitId: String?) {
                            }

                            override fun onVideoLoadFail(mbridgeIds: String?) {
                                if (btnStartClicked){
                                    btnStartClicked = false
                                    mComicsData?.let {
                                        try {
                                            loading.show()
                                            resolveStartDownload(it)
                                        }
                                        catch (e:Exception){}
                                    }
                                }
                            }

                            override fun onAdClose(isReward: Boolean) {
                                btnStartClicked = false
                                mComicsData?.let {
                                    try {
                                        loading.show()
                                        resolveStartDownload(it)
                                    }
                                    catch (e:Exception){}
                                }
                            }

                            // Unlike the load failure above, a show failure starts the download
                            // without checking btnStartClicked, because show is only called from
                            // the tap.
                            override fun onShowFail(mbridgeIds: String?) {
                                btnStartClicked = false
                                mComicsData?.let {
                                    try {
                                        loading.show()
                                        resolveStartDownload(it)
                                    }
                                    catch (e:Exception){}
                                }
                            }

                        })
                        // Called after the listener is attached, so the load callbacks above are
                        // received.
                        load()
                    }
                }
                AdInterstitial.ADMOB ->{
                    // ambInterstitialAd is assigned only in onAdLoaded. While it is null, the tap
                    // path downloads without an ad.
                    stepAdReward = AdInterstitial.ADMOB
                    AmbService.initialize(this)
                    AmbInterstitialAd.load(this, "", AmbAdRequest.Builder().build(), object : AmbInterstitialAdLoadCallback(){
                        override fun onAdLoaded(interstitialAd: AmbInterstitialAd) {
                            ambInterstitialAd = interstitialAd
                            ambInterstitialAd?.run {
                                // Attached on load, so dismissing or failing to show the ad leads
                                // into the same download path as the other networks.
                                fullScreenContentCallback = object: FullScreenContentCallback(){
                                    override fun onAdDismissedFullScreenContent() {
                                        btnStartClicked = false
                                        mComicsData?.let {
                                            try {
                                                loading.show()
                                                resolveStartDownload(it)
                                            }
                                            catch (e:Exception){}
                                        }
                                    }

                                    override fun onAdFailedToShowFullScreenContent(p0: AmbAdError?) {
                                        if (btnStartClicked){
                                            btnStartClicked = false
                                            mComicsData?.let {
                                                try {
                                                    loading.show()
                                                    resolveStartDownload(it)
                                                }
                                                catch (e:Exception){}
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        override fun onAdFailedToLoad(p0: AmbLoadAdError) {
                            if (btnStartClicked){
                                btnStartClicked = false
                                mComicsData?.let {
                                    try {
                                        loading.show()
                                        resolveStartDownload(it)
                                    }
                                    catch (e:Exception){}
                                }
                            }
                        }
                    })
                }
                AdInterstitial.UNITY ->{
                    stepAdReward = AdInterstitial.UNITY
                    // The added listener's finish callback starts the download for any finish
                    // state. Its error callback, like the load-failure callback below, acts only
                    // after a tap.
                    UnityAds.initialize(applicationContext, "", true)
                    UnityAds.addListener(object : IUnityAdsListener {
                        override fun onUnityAdsReady(p0: String?) {
                        }

                        override fun onUnityAdsStart(p0: String?) {
                        }

                        override fun onUnityAdsFinish(p0: String?, p1: UnityAds.FinishState?) {
                            btnStartClicked = false
                            mComicsData?.let {
                                try {
                                    loading.show()
                                    resolveStartDownload(it)
                                }
                                catch (e:Exception){}
                            }
                        }

                        override fun onUnityAdsError(p0: UnityAds.UnityAdsError?, p1: String?) {
                            if (btnStartClicked){
                                btnStartClicked = false
                                mComicsData?.let {
                                    try {
                                        loading.show()
                                        resolveStartDownload(it)
                                    }
                                    catch (e:Exception){}
                                }
                            }
                        }

                    })

                    // A successful load needs no action, because the tap path always calls
                    // UnityAds.show and relies on its callbacks.
                    UnityAds.load("", object : IUnityAdsLoadListener{
                        override fun onUnityAdsAdLoaded(p0: String?) {
                        }

                        override fun onUnityAdsFailedToLoad(
                            p0: String?,
                            p1: UnityAds.UnityAdsLoadError?,
                            p2: String?
                        ) {
                            if (btnStartClicked){
                                btnStartClicked = false
                                mComicsData?.let {
                                    try {
                                        loading.show()
                                        resolveStartDownload(it)
                                    }
                                    catch (e:Exception){}
                                }
                            }
                        }

                    })
                }
            }
        }
        // Runs after the branch above, so this visit keeps the network it already set up while the
        // next visit gets the following one.
        toggleAd()

        toolbar.setNavigationOnClickListener { finish() }

        // Deselecting is always allowed. Selecting is blocked with a toast when the user has not
        // purchased and selectedData already has SELECTION_LIMIT items. For example, with 10
        // selected, tapping an eleventh chapter shows the toast and changes nothing.
        unduhanChooserAdapter = UnduhanChooserAdapter { item, position ->
            if (item.enable){
                item.switchEnable()
                unduhanChooserAdapter.notifyItemChanged(position)
                updateSelectedCounter()
            }
            else if (!mPreferencesManager.purchased && unduhanChooserAdapter.selectedData.size >= SELECTION_LIMIT){
                Toast.makeText(this, "Upgrade ke Premium untuk pemilihan $SELECTION_LIMIT chapter lebih", Toast.LENGTH_LONG).show()
            }
            else{
                item.switchEnable()
                unduhanChooserAdapter.notifyItemChanged(position)
                updateSelectedCounter()
            }
        }

        rv_unduhan_chooser.run {
            // The column count comes from Utility.calculateNoOfColumns with a 120f item width, so
            // it depends on the screen width.
            layoutManager = GridLayoutManager(this@UnduhanChooserActivity, Utility.calculateNoOfColumns(this@UnduhanChooserActivity, 120f))
            adapter = unduhanChooserAdapter
        }

        // Retries the same detail request. On success onDetailLoaded rebuilds the list; on failure
        // the reload row is shown again.
        ll_reload.setOnClickListener {
            onStartProgress()
            detailKomikPresenter.getDetail(url)
        }

        // Reverses only the displayed order; the selection flags travel with their items.
        // isReversed records the order for resolveStartDownload.
        tv_sort.setOnClickListener {
            tv_sort.isEnabled = false
            unduhanChooserAdapter.data = unduhanChooserAdapter.data.reversed()
            isReversed = !isReversed
            tv_sort.isEnabled = true
        }

        // Clears every selection, then selects the first SELECTION_LIMIT chapters that are not yet
        // downloaded, in the current order. For example, with 25 chapters of which 3 are
        // downloaded, 22 remain and the first 10 of them are enabled. Matching uses idchapter, so
        // chapters with a null idchapter are never enabled here.
        tv_select_chapter_20.setOnClickListener {
            loading.show()
            GlobalScope.launch {
                val resultList = unduhanChooserAdapter.data.map { it.copy(enable = false) }
                val filterList = resultList.filter { !it.downloaded }
                val getFirst20ChapterList = filterList
                    .subList(0, if (filterList.size > SELECTION_LIMIT) SELECTION_LIMIT else filterList.size)
                    .mapNotNull { it.element.idchapter }
                val listFinal = resultList.map {
                    it.copy(enable = getFirst20ChapterList.contains(it.element.idchapter))
                }

                // The list is built on a background coroutine. The adapter and views are updated
                // only on the UI thread.
                runOnUiThread {
                    unduhanChooserAdapter.data = listFinal
                    updateSelectedCounter()
                    loading.dismiss()
                }
            }
        }

        // The button text serves as the toggle state. Select-all enables every chapter that is not
        // downloaded and is offered only to purchased users. Any other text clears all selections
        // and switches the text back.
        tv_select_chapter.setOnClickListener {
            if (tv_select_chapter.text == getString(R.string.pilih_semua)){
                if (mPreferencesManager.purchased){
                    GlobalScope.launch {
                        val resultList = unduhanChooserAdapter.data.map { it.copy(enable = !it.downloaded) }

                        runOnUiThread {
                            unduhanChooserAdapter.data = resultList
                            updateSelectedCounter()
                            tv_select_chapter.text = getString(R.string.pilih_tidak_ada)
                        }
                    }
                }
                else{
                    // Anchored to rl_action so the snackbar appears above the action bar instead
                    // of covering it.
                    Snackbar.make(parent_layout, getString(R.string.only_premium_notice), Snackbar.LENGTH_LONG).apply {
                        setAnchorView(rl_action)
                        show()
                    }
                }
            }
            else{
                loading.show()
                GlobalScope.launch {
                    val resultList = unduhanChooserAdapter.data.map { it.copy(enable = false) }

                    runOnUiThread {
                        unduhanChooserAdapter.data = resultList
                        updateSelectedCounter()
                        tv_select_chapter.text = getString(R.string.pilih_semua)
                        loading.dismiss()
                    }
                }
            }
        }

        // The first detail request. Its response arrives through onDetailLoaded, onFailedLoaded or
        // onOffline.
        onStartProgress()
        detailKomikPresenter.getDetail(url)

        // After 5000 ms the progress button is hidden, and tv_action is shown if the detail has
        // loaded. runOnDownloadReady shows tv_action only once progress_btn is hidden, so the
        // action appears at whichever comes later: the detail loading or the 5 seconds passing.
        mHandler = Handler(Looper.getMainLooper()).apply {
            postDelayed({
                progress_btn.visibility = View.GONE
                mComicsData?.let { tv_action.visibility = View.VISIBLE }
            }, 5000)
        }
    }

    // Rotates the stored ad network so the next visit uses the following one
    private fun toggleAd() {
        stepAdReward?.let {
            val mPreferencesManager = PreferencesManager.init(this)
            // If the next ordinal is out of range, because the current value is the last one, the
            // first value is stored, so the rotation wraps around.
            val indexAd = it.ordinal
            mPreferencesManager.stepAdReward = if (indexAd+1 in AdInterstitial.values().indices) AdInterstitial.values()[indexAd+1] else AdInterstitial.values()[0]
        }
    }

    /**
     * With no selection the label is cleared and tv_action is disabled. With, say, 3 selected, the
     * label starts with 3 and the button is enabled.
     */
    fun updateSelectedCounter(){
        val selected = unduhanChooserAdapter.selectedData
        if (selected.isNotEmpty()){
            tv_pilih.text =  "${selected.size} dipilih"
            tv_action.isEnabled = true
        }
        else{
            tv_pilih.text =  ""
            tv_action.isEnabled = false
        }
    }

    /**
     * The dialog cannot be cancelled, so OKE is the only way out. It brings up MainActivity with
     * CLEAR_TOP and SINGLE_TOP plus the download extra, then finishes this screen.
     */
    internal fun showDialogEnqueueDownload(){
        androidx.appcompat.app.AlertDialog.Builder(this@UnduhanChooserActivity)
            .setTitle("Download sudah ditambah")
            .setMessage("Cek Rakbuku > Unduhan untuk melihat progress, memulai dan menghentikan tugas.")
            .setPositiveButton("OKE") { _, _ ->
                val intent = Intent(this@UnduhanChooserActivity, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                intent.putExtra("selsaro.intent.extra.EXTRA_NOTIFIKASI_DOWNLOAD", "helper")
                startActivity(intent)
                finish()
            }
            .setCancelable(false)
            .create()
            .show()
    }

    /**
     * Builds one DownloadData per selected chapter, taking the comic fields from
     * downloadComicsData and the reader link and title from the chapter. Each ad callback wraps
     * its call in try/catch.
     */
    internal fun resolveStartDownload(downloadComicsData: ComicsData){
        val selectedData = unduhanChooserAdapter.selectedData
        val allTask = selectedData.map {
            DownloadData(
                link = url,
                readerLink = it.element.reader_link,
                name = downloadComicsData.name!!.trim(),
                img = downloadComicsData.img,
                tipeGenre = downloadComicsData.tipe_genre,
                chapterText = it.element.judul,
                state = 1
            )
        }

        // The database work runs off the main thread. Each task is inserted in turn, its returned
        // id is stored on it, and its chapter is marked downloaded in the adapter. Only then is
        // the UI refreshed.
        GlobalScope.launch {
            allTask.forEachIndexed { index, downloadData ->
                downloadData.id = downloadVM.insert(downloadData)
                unduhanChooserAdapter.setDownloaded(selectedData[index])
            }

            runOnUiThread {
                unduhanChooserAdapter.notifyDataSetChanged()
                updateSelectedCounter()
            }

            // The rows inserted with state 1 are rewritten with state 4 in one update. Their ids
            // then go to DownloadProvider.setWorker, in reversed order when isReversed is set.
            var sortedTask = allTask.map { it.copy(state = 4) }
            if (isReversed){
                sortedTask = sortedTask.reversed()
            }

            if (sortedTask.isNotEmpty()) {
                downloadVM.update(*sortedTask.toTypedArray())
                DownloadProvider.setWorker(sortedTask.map { it.id }, this@UnduhanChooserActivity)
            }

            runOnUiThread {
                // The dialog is shown only if the activity is not finishing and the loading dialog
                // is still up. Otherwise loading is left as it is and no dialog is opened.
                if (loading.isShowing && !isFinishing){
                    loading.dismiss()
                    showDialogEnqueueDownload()
                }
            }
        }
    }

    /**
     * Observes the stored download records for this comic name once. It rebuilds the chapter list,
     * marking a chapter as downloaded when its judul equals any stored chapterText, so matching is
     * by title, not by id. The list is then reversed and the tv_action handler is installed.
     */
    private fun runOnDownloadReady(downloadComicsData: ComicsData){
        if (progress_btn.visibility != View.VISIBLE){
            tv_action.visibility = View.VISIBLE
        }
        Utility.observeOnce(downloadVM.getByName(downloadComicsData.name), this@UnduhanChooserActivity, Observer {
            if (it != null && it.isNotEmpty()){
                val itJudul = it.map { x -> x.chapterText }
                val dataSwitcher = downloadComicsData.chapter.map {x ->
                    UnduhanChooserAdapter.Switcher(x, false, itJudul.contains(x.judul))
                }
                // Both branches give the adapter reversed, unselected switchers. The branches
                // differ only in whether a chapter can be marked downloaded.
                unduhanChooserAdapter.data = dataSwitcher.reversed()
            }
            else{
                val dataSwitcher = downloadComicsData.chapter.map {x ->
                    UnduhanChooserAdapter.Switcher(x, false, false)
                }
                unduhanChooserAdapter.data = dataSwitcher.reversed()
            }

            // Preselects the caller's first chapter if it appears in the new list and scrolls to
            // it. If it is absent, nothing is selected.
            val idChapterComics = comicsData?.chapter?.getOrNull(0)?.idchapter
            if (idChapterComics != null){
                val index = unduhanChooserAdapter.data.indexOfFirst { x -> x.element.idchapter == idChapterComics }
                if (index >= 0){
                    unduhanChooserAdapter.data.getOrNull(index)?.switchEnable()
                    rv_unduhan_chooser.scrollToPosition(index)
                }
            }
            updateSelectedCounter()

            rl_action.visibility = View.VISIBLE
            tv_total_chapter.text = "Total ${unduhanChooserAdapter.itemCount} chapter"

            // When no network is stored, the download starts at once. Otherwise the ad is shown
            // only if that network reports it ready; if not, the download starts directly so the
            // tap is never lost.
            tv_action.setOnClickListener {
                if (stepAdReward == null){
                    loading.show()
                    resolveStartDownload(downloadComicsData)
                }
                else {
                    when(stepAdReward){
                        null -> {}
                        AdInterstitial.FAN, AdInterstitial.FAN2->{
                            if (fanInterstitialAd?.isAdLoaded == true){
                                btnStartClicked = true
                                fanInterstitialAd?.show()
                            }
                            else{
                                loading.show()
                                resolveStartDownload(downloadComicsData)
                            }
                        }
                        AdInterstitial.MINTEGRAL->{
                            if (mInterstitialVideoHandler?.isReady == true){
                                btnStartClicked = true
                                mInterstitialVideoHandler?.show()
                            }
                            else{
                                loading.show()
                                resolveStartDownload(downloadComicsData)
                            }
                        }
                        AdInterstitial.ADMOB->{
                            if (ambInterstitialAd != null){
                                btnStartClicked = true
                                ambInterstitialAd?.show(this@UnduhanChooserActivity)
                            }
                            else{
                                loading.show()
                                resolveStartDownload(downloadComicsData)
                            }
                        }
                        // UnityAds.show is always tried. A show failure starts the download here;
                        // otherwise the finish callback of the listener added in onCreate starts
                        // it.
                        AdInterstitial.UNITY ->{
                            UnityAds.show(this@UnduhanChooserActivity, "", object : IUnityAdsShowListener{
                                override fun onUnityAdsShowFailure(
                                    p0: String?,
                                    p1: UnityAds.UnityAdsShowError?,
                                    p2: String?
                                ) {
                                    loading.show()
                                    resolveStartDownload(downloadComicsData)
                                }

                                override fun onUnityAdsShowStart(p0: String?) {
                                    btnStartClicked = true
                                }

                                override fun onUnityAdsShowClick(p0: String?) {
                                }

                                override fun onUnityAdsShowComplete(
                                    p0: String?,
                                    p1: UnityAds.UnityAdsShowCompletionState?
                                ) {
                                }

                            })
                        }
                    }
                }
            }
        })
    }

    /**
     * Hiding the reload row here keeps only the spinner visible during a retry.
     */
    override fun onStartProgress() {
        progress_bar.visibility = View.VISIBLE
        ll_reload.visibility = View.GONE
    }

    override fun onStopProgress() {
        progress_bar.visibility = View.GONE
    }

    /**
     * If the response or its chapter list is null, only the spinner stops. mComicsData stays null,
     * so ad callbacks and the delayed task never start a download or show tv_action.
     */
    override fun onDetailLoaded(detailKomikResponse: DetailKomikResponse?) {
        detailKomikResponse?.chapter?.let {
            val cover = detailKomikResponse.komik?.img ?: ""
            val judul = detailKomikResponse.komik?.name ?: ""
            // Plain concatenation of two nullable values, so a missing type or genre appears as
            // the text null. For example, a null tipe with genre Action gives null Action.
            val genre = detailKomikResponse.komik?.tipe + " " + detailKomikResponse.komik?.genre

            mComicsData = ComicsData(judul, cover, genre, it)
            runOnDownloadReady(mComicsData!!)
        }

        onStopProgress()
    }

    /**
     * Shows the reload row with the retry text followed by the error message; tapping the row
     * calls getDetail again.
     */
    override fun onFailedLoaded(message: String) {
        onStopProgress()
        ll_reload.visibility = View.VISIBLE
        tv_reload.text = getString(R.string.retry_again) + "\nError: $message"
    }

    /**
     * Same recovery path as onFailedLoaded, with a fixed offline message.
     */
    override fun onOffline() {
        onStopProgress()
        ll_reload.visibility = View.VISIBLE
        tv_reload.text = getString(R.string.retry_again) + "\nError: Internet Offline"
    }

    /**
     * These favorite callbacks come with the presenter's view interface and do nothing on this
     * screen.
     */
    override fun onSuccessAddFavorit(favorit: Favorit) {
    }

    override fun onSuccessRemoveFavorit() {
    }

    override fun onFailedAdd(message: String) {
    }

    override fun onFailedRemove(message: String) {
    }

    /**
     * Assigned at the end of onCreate. onDestroy removes its pending task so that the delayed view
     * update does not run after the activity is gone.
     */
    private lateinit var mHandler: Handler
    /**
     * Set only by onDetailLoaded. Every ad callback reads it, so an ad closed before the detail
     * arrives starts no download.
     */
    var mComicsData: ComicsData?=null

    /**
     * Only the FAN interstitial is destroyed explicitly here; the other ad objects are just
     * released with the activity.
     */
    override fun onDestroy() {
        mHandler.removeCallbacksAndMessages(null)
        fanInterstitialAd?.destroy()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_URL = "selsaro.intent.extra.EXTRA_URL"
        private const val EXTRA_COMICS_DATA = "selsaro.intent.extra.EXTRA_COMICS_DATA"
        /**
         * The largest number of chapters a non-purchased user can select one at a time. It is also
         * the size of the quick-select batch for every user.
         */
        const val SELECTION_LIMIT = 10

        /**
         * comicsData is optional. When given, only its first chapter is used, to preselect that
         * chapter in the list.
         */
        fun createIntent(context: Context, url: String, comicsData: ComicsData? = null): Intent {
            return Intent(context, UnduhanChooserActivity::class.java).apply {
                putExtra(EXTRA_URL, url)
                putExtra(EXTRA_COMICS_DATA, comicsData)
            }
        }
    }
}
