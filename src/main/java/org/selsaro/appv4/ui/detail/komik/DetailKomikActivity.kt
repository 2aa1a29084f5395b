/*
 * Shows the detail screen for one comic series: it takes a series URL from the intent extra or
 * from a deep link's "url" query parameter, asks DetailKomikPresenter for the detail, and fills
 * the header and the two tabs (overview and chapters) through the overviewListener and
 * chaptersListener fields. After the detail arrives, it observes the favorite, playlist, download
 * and reading-history view models and redraws the buttons, chapter markers and floating action
 * button whenever their data changes. Favorite changes go through the presenter while a member is
 * logged in, and its success callbacks then insert or delete the local favorite row. The
 * read-marker helpers rewrite the chapterRead string of the current history row, and going back
 * cancels the tagged network requests first.
 */
package org.selsaro.appv4.ui.detail.komik

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.androidnetworking.AndroidNetworking
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import jp.wasabeef.blurry.Blurry

import kotlinx.android.synthetic.main.activity_detail_komik.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject
import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.ViewPagerAdapter
import org.selsaro.appv4.database.download.DownloadViewModel
import org.selsaro.appv4.database.favorit.FavoritData
import org.selsaro.appv4.database.favorit.FavoritViewModel
import org.selsaro.appv4.database.member.MemberData
import org.selsaro.appv4.database.member.MemberViewModel
import org.selsaro.appv4.database.model.Chapter
import org.selsaro.appv4.database.model.ChapterRead
import org.selsaro.appv4.database.model.ChapterReadData
import org.selsaro.appv4.database.model.Favorit
import org.selsaro.appv4.database.playlist.PlaylistViewModel
import org.selsaro.appv4.database.sejarah.SejarahData
import org.selsaro.appv4.database.sejarah.SejarahViewModel
import org.selsaro.appv4.ui.detail.komik.chapters.ChaptersFragment
import org.selsaro.appv4.ui.detail.komik.overview.OverviewFragment
import org.selsaro.appv4.ui.detail.unduhan.UnduhanChooserActivity
import org.selsaro.appv4.ui.home.MainActivity
import org.selsaro.appv4.ui.login.LoginActivity
import org.selsaro.appv4.ui.reader.ReaderActivity
import org.selsaro.appv4.utils.ImageUtil
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility
import org.selsaro.appv4.widget.PlaylistMenuSheet
import org.selsaro.appv4.widget.SeriesMenuSheet

/**
 * Acts as the presenter's MainView and as the tab fragments' TabListener, so the presenter and the
 * fragments call back into this screen.
 */
class DetailKomikActivity: AppCompatActivity(), DetailKomikView.MainView,
    DetailKomikView.TabListener {

    companion object {
        /**
         * Stores the URL under the same extra key that the lazy url property reads back.
         */
        fun createIntent(context: Context, url: String): Intent {
            return Intent(context, DetailKomikActivity::class.java).apply {
                putExtra("selsaro.intent.extra.EXTRA_URL",url)
            }
        }
    }

    /**
     * Uses the extra URL first, then the deep-link URL, and gives an empty string when neither
     * exists; favorites, downloads and history rows all store this value.
     */
    override val getLink: String
        get() = if (url.isNotEmpty()) { url } else { seriesUrlShare ?: "" }

    /**
     * Lazy, so the intent is read on first use rather than at construction; it is empty when the
     * extra is missing, which sends onCreate down the deep-link path.
     */
    val url by lazy {
        intent.getStringExtra("selsaro.intent.extra.EXTRA_URL") ?: ""
    }

    /**
     * Both listeners are called null-safely, so any call made before a listener is assigned is
     * simply dropped.
     */
    var overviewListener : DetailKomikView.OverviewListener? = null
    var chaptersListener : DetailKomikView.ChaptersListener? = null

    /**
     * Mirrors the last state drawn by resolveFavorit; the favorite click handler branches on it
     * and the failure callbacks redraw from it.
     */
    private var isKomikFavorit = false

    //Presenter
    private lateinit var presenter : DetailKomikPresenter

    //Data
    var mMemberData: MemberData? = null

    /**
     * Stays null until memberVM emits a member, and the favorite button treats null as not logged
     * in.
     */
    override val memberData: MemberData?
        get() = mMemberData

    //ViewModel
    private lateinit var memberVM : MemberViewModel
    private lateinit var favoritVM: FavoritViewModel
    private lateinit var downloadVM: DownloadViewModel
    private lateinit var sejarahVM: SejarahViewModel
    private lateinit var playlistViewModel: PlaylistViewModel

    // RoomData
    private var sejarahData: SejarahData? = null
    /**
     * Latest row from the favorite observer; its favoritId is the id sent to doRemoveFavorit.
     */
    private var favoritData: FavoritData? = null

    //Intent Data
    private var seriesUrlShare: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be chosen before super.onCreate and setContentView so that the inflated
        // views use it.
        val pm = PreferencesManager.init(this)
        if (pm.isDayNightMode) {
            setTheme(R.style.AppThemeDayNight)
        } else {
            setTheme(R.style.AppTheme)
            // Only the non-day-night theme gets an explicit status bar color, and only below API
            // 23.
            if (Build.VERSION.SDK_INT < 23) {
                Utility.setStatusBarColor(this, ContextCompat.getColor(this, R.color.colorPrimary))
            }
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_komik)

        //Setup Presenter
        presenter = DetailKomikPresenter(this, this)

        // Setup Viewmodel
        memberVM = ViewModelProvider(this).get(MemberViewModel::class.java)
        sejarahVM = ViewModelProvider(this).get(SejarahViewModel::class.java)
        favoritVM = ViewModelProvider(this).get(FavoritViewModel::class.java)
        downloadVM = ViewModelProvider(this).get(DownloadViewModel::class.java)
        playlistViewModel = ViewModelProvider(this).get(PlaylistViewModel::class.java)

        // Setup Member
        memberVM.memberData.observe(this, Observer { data ->
            mMemberData = data
        })

        // Goes through onBackPressed so that the pending network requests are cancelled here as
        // well.
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        //set initial view invisible
        tab_detail.visibility = View.INVISIBLE
        // Tabs, pager and fab stay hidden until onDetailLoaded shows them.
        vp_detail.visibility = View.INVISIBLE
        fab.hide()

        val adapter = ViewPagerAdapter(supportFragmentManager)
        adapter.addFrag(OverviewFragment() , "informasi")
        adapter.addFrag(ChaptersFragment(), "chapters")
        vp_detail.adapter = adapter
        // A limit equal to the page count keeps both tab pages alive at the same time.
        vp_detail.offscreenPageLimit = adapter.count
        tab_detail.setupWithViewPager(vp_detail)
        // Opens on the chapters tab, index 1, without animation.
        vp_detail.setCurrentItem(1, false)
        // Runs after setupWithViewPager because the tab views it rewrites exist only from that
        // point.
        changeTabsFirstCaps()

        //Hide Info
        tv_information.setOnClickListener {
            // Tapping the information banner hides it until resolveFavorit shows it again.
            it.visibility = View.GONE
        }


        //Get Url
        if (url.isEmpty()) {

            // Deep-link path: the URL comes from the "url" query parameter of the intent data and
            // is kept in seriesUrlShare for getLink.
            val appIntent: Intent? = intent
            val appData: Uri? = appIntent?.data
            appData?.getQueryParameter("url")?.let { seriesUrlShare = it }

            val link: String? = appData?.getQueryParameter("url") ?: seriesUrlShare
            // When neither source gives a link, no request is sent.
            if (link != null) {
                onStartProgress()
                // The link is converted with Utility.selsaroToJson before it is passed to the
                // presenter; the extra-URL branch below does the same.
                presenter.getDetail(Utility.selsaroToJson(link))
            }
        } else {
            onStartProgress()
            presenter.getDetail(Utility.selsaroToJson(url))
        }
    }

    /**
     * Walks the tab strip's first child and each tab's TextView children, upper-casing only the
     * first character, so "informasi" becomes "Informasi".
     */
    fun changeTabsFirstCaps() {
        val vg = tab_detail.getChildAt(0) as ViewGroup
        val tabsCount = vg.childCount
        for (j in 0 until tabsCount) {
            val vgTab = vg.getChildAt(j) as ViewGroup
            val tabChildsCount = vgTab.childCount
            for (i in 0 until tabChildsCount) {
                val tabViewChild = vgTab.getChildAt(i)
                if (tabViewChild is TextView) {
                    tabViewChild.text = tabViewChild.text[0].uppercaseChar().toString() + tabViewChild.text
                        .subSequence(1, tabViewChild.text.length).toString()
                }
            }
        }
    }

    /**
     * Also stores the state in isKomikFavorit. The information banner is shown only while the
     * series is not a favorite.
     */
    private fun resolveFavorit(isFavorit: Boolean) {
        if (isFavorit) {
            iv_love.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_heart_fully))
            iv_love.setColorFilter(ContextCompat.getColor(this, R.color.red_heart), android.graphics.PorterDuff.Mode.SRC_IN)
            tv_favorit.text = getString(R.string.batal_favorit)
            tv_information.visibility = View.GONE
        } else {
            iv_love.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_heart_empty))
            iv_love.setColorFilter(Utility.getColorFromAttr(this, R.attr.greyMedAlternateColor), android.graphics.PorterDuff.Mode.SRC_IN)
            tv_favorit.text = getString(R.string.favorit)
            tv_information.visibility = View.VISIBLE
        }
        isKomikFavorit = isFavorit
    }

    /**
     * Redraws only the playlist icon, tint and label; the saved state itself comes from the
     * playlist observer.
     */
    private fun resolvePlaylist(isPlaylist: Boolean) {
        if (isPlaylist) {
            iv_playlist.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_round_library_add_check))
            iv_playlist.setColorFilter(ContextCompat.getColor(this, R.color.like_blue), PorterDuff.Mode.SRC_IN)
            tv_playlist.text = getString(R.string.batal_simpan)
        } else {
            iv_playlist.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_round_library_add))
            iv_playlist.setColorFilter(Utility.getColorFromAttr(this, R.attr.greyMedAlternateColor), PorterDuff.Mode.SRC_IN)
            tv_playlist.text = getString(R.string.simpan)
        }
    }

    /**
     * Hides the content while loading; onDetailLoaded makes it visible again.
     */
    override fun onStartProgress() {
        progress_bar.visibility = View.VISIBLE
        ll_content.visibility = View.GONE
    }

    /**
     * Leaves ll_content as it is, so a failed load still shows no content.
     */
    override fun onStopProgress() {
        progress_bar.visibility = View.GONE
    }

    /**
     * First clears any upcomic entry for this idseries from preferences. The response and its
     * komik must be non-null, otherwise a NullPointerException is thrown.
     */
    override fun onDetailLoaded(detailKomikResponse: DetailKomikResponse?) {
        onStopProgress()

        detailKomikResponse?.apply {
            idseries?.let { PreferencesManager.init(this@DetailKomikActivity).removeUpcomic(it) }
        }

        v_gradient.visibility = View.VISIBLE
        ll_content.visibility = View.VISIBLE

        // Setup Information
        if (detailKomikResponse == null) throw NullPointerException()
        val detail = detailKomikResponse.komik ?: throw NullPointerException()

        //Setup All View
        ImageUtil.fromUrlWithFallbackCache(
            applicationContext,
            url = detailKomikResponse.backdrop ?: "",
            imageView = iv_backdrop,
            sourceDimen = Pair(450 ,200)
        ) { drawable ->
            if (drawable == null) return@fromUrlWithFallbackCache
            // Blurs the loaded backdrop at 450x200, the same size as sourceDimen, into the second
            // image view; nothing is blurred when no drawable loads.
            Blurry.with(this)
                .radius(25)
                .sampling(2)
                .async()
                .from(drawable.toBitmap(450,200))
                .into(iv_backdrop_blur)
        }
        tv_name.text = detail.name
        tv_subname.text = detail.subname
        tv_rate.text = detail.rate
        tv_tipe_genre.text = "${detail.tipe} ${detail.genre}"

        tab_detail.visibility = View.VISIBLE
        vp_detail.visibility = View.VISIBLE
        ll_favorit.visibility = View.VISIBLE
        ll_playlist.visibility = View.VISIBLE
        ll_download.visibility = View.VISIBLE
        fab.show()

        //Show All View and Init Some First
        resolvePlaylist(false)
        // A null idseries is looked up as 0. Any row found counts as a favorite, and the row is
        // kept for later removal.
        favoritVM.getByIdSeriesLive(detailKomikResponse.idseries ?: 0).observe(this, Observer { data ->
            favoritData = data
            if (data != null) {
                resolveFavorit(true)
            } else {
                resolveFavorit(false)
            }
        })

        // The series counts as saved when any playlist entry has checked above 0, so checked
        // values [0, 2] give true and [0, 0] give false.
        playlistViewModel.getAllTitleBySeries(detail.name ?: "").observe(this, Observer {
            if (!it.isNullOrEmpty()) {
                resolvePlaylist(it.any { data -> (data.checked ?: 0) > 0 })
            } else {
                resolvePlaylist(false)
            }
        })

        //Favorite Button
        ll_favorit.setOnClickListener {
            // While logged in, the label shows three dots until the presenter answers; onFailedAdd
            // and onFailedRemove redraw it from isKomikFavorit.
            if (mMemberData != null) {
                if (isKomikFavorit) {
                    // Without a local row there is no id to send, so the click does nothing.
                    val id = favoritData?.favoritId ?: return@setOnClickListener
                    tv_favorit.text = "\u00B7 \u00B7 \u00B7"
                    presenter.doRemoveFavorit(id)
                } else {
                    val favoriteAnticipate = Favorit(
                        null,
                        null,
                        detailKomikResponse.idseries,
                        getLink,
                        detail.name,
                        detail.img,
                        "${detail.tipe} ${detail.genre}"
                    )
                    tv_favorit.text = "\u00B7 \u00B7 \u00B7"
                    // The Favorit is serialized with Gson and wrapped in a JSONObject to form the
                    // request body.
                    presenter.doAddFavorit(JSONObject(Gson().toJson(favoriteAnticipate)))
                }
            } else {
                //Not logged in: remove local favorite or ask to log in
                if (isKomikFavorit) {
                    // Logged out: an existing local favorite is deleted straight from the
                    // database, while a non-favorite click opens the login screen.
                    favoritVM.delete(favoritData ?: throw NullPointerException())
                } else {
                    startActivity(Intent(this@DetailKomikActivity, LoginActivity::class.java))
                }
            }
        }

        //Setup Simpan
        ll_playlist.setOnClickListener {
            // The playlist sheet receives the same name, image and "tipe genre" text that are used
            // elsewhere to match this series.
            PlaylistMenuSheet(
                this@DetailKomikActivity,
                detail.name ?: "",
                detail.img ?: "",
                "${detail.tipe} ${detail.genre}"
            ).show()
        }

        //Download Action
        ll_download.setOnClickListener {
            // The chooser gets the converted form of getLink, in the same way as the detail
            // request.
            startActivity(UnduhanChooserActivity.createIntent(this, Utility.selsaroToJson(getLink)))
        }

        //Start Download Markers
        downloadVM.getByName(detail.name ?: "").observe(this, Observer { downloadDataList ->
            chaptersListener?.downloadMarker(downloadDataList ?: listOf())
        })

        //Load From Last Progress or get first-chapter
        sejarahVM.getByName(detail.name ?: "").observe(this, Observer { sejarahData ->
            this.sejarahData = sejarahData

            if (!sejarahData?.readerLink.isNullOrEmpty() && sejarahData != null) {
                chaptersListener?.apply {
                    // The chapter view is rebuilt only when getStateSort() returns 0.
                    if (getStateSort() == 0) {
                        setupView(detailKomikResponse, mMemberData?.id)
                    }
                }
                chaptersListener?.setPenanda(sejarahData.chapterRead)
                // Takes the text after "Chapter", so "Chapter 12" splits into ["", " 12"] and is
                // trimmed to "12"; text without "Chapter" gives an empty number.
                var chapterText = (sejarahData.chapterText ?: "").split("Chapter").getOrElse(1) { "" }
                chapterText = chapterText.trim()
                fab.text = "Lanjutkan Chp. $chapterText"
                fab.setOnClickListener {
                    startActivity(
                        ReaderActivity.createIntent(
                            this@DetailKomikActivity,
                            sejarahData.readerLink ?: "",
                            sejarahData
                        )
                    )
                }
                // Read markers are drawn only when the row holds a non-empty chapterRead string.
                if (!sejarahData.chapterRead.isNullOrEmpty()) {
                    chaptersListener?.chapterMarker(Utility.penandaBacaHelperToObject(sejarahData.chapterRead ?: "").data)
                }
            } else {
                //Setup Chapter View
                chaptersListener?.setupView(detailKomikResponse, mMemberData?.id)
                // The reversed list's first element, which is the last element of the chapter
                // list, is taken as the first chapter and wrapped in a fresh SejarahData for the
                // reader.
                val chapterList = detailKomikResponse.chapter
                if (!chapterList.isNullOrEmpty()) {
                    val firstChapter = SejarahData(
                        null, getLink, chapterList.reversed()[0].reader_link, detail.name, detail.img,
                        "${detail.tipe} ${detail.genre}", chapterList.reversed()[0].judul, 0, null)
                    fab.text = "Mulai Baca"
                    fab.setOnClickListener {
                        startActivity(ReaderActivity.createIntent(this@DetailKomikActivity,
                            chapterList.reversed().getOrNull(0)?.reader_link ?: "", firstChapter))
                    }
                } else {
                    // With no chapters there is nothing to open, so the fab is hidden.
                    fab.hide()
                }
            }
        })

        //Show FAB
        fab.show()

        //Setup Overview
        overviewListener?.setupView(detailKomikResponse)
    }

    /**
     * The local row keeps the server's favourite id, so a later remove can send it.
     */
    override fun onSuccessAddFavorit(favorit: Favorit) {
        favoritVM.insert(
            FavoritData(
                favoritId = favorit.id,
                idseries = favorit.idseries,
                link = favorit.link,
                name = favorit.name,
                img = favorit.img,
                tipeGenre = favorit.tipe_genre
            )
        )
    }

    /**
     * Deletes the row held from the favorite observer; nothing happens when there is none.
     */
    override fun onSuccessRemoveFavorit() {
        favoritVM.delete(favoritData ?: return)
    }

    /**
     * A message equal to "requestCancelledError" shows no toast, which keeps the cancellations
     * made in onBackPressed silent.
     */
    override fun onFailedLoaded(message: String) {
        onStopProgress()
        if (message != "requestCancelledError") {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Redraws from isKomikFavorit to replace the three-dot placeholder, because the favorite state
     * did not change.
     */
    override fun onFailedAdd(message: String) {
        resolveFavorit(isKomikFavorit)
        if (message != "requestCancelledError") {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFailedRemove(message: String) {
        resolveFavorit(isKomikFavorit)
        if (message != "requestCancelledError") {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only stops the progress bar, so the content stays hidden.
     */
    override fun onOffline() {
        onStopProgress()
        Toast.makeText(this, "Anda Sedang Offline", Toast.LENGTH_SHORT).show()
    }

    /**
     * Bookmark / Read Marker
     */
    fun addMarkChapter(chapterText: String) {
        // Works only when a history row exists; the row's marker string is parsed, one
        // ChapterRead(chapterText, -2, 0) is appended without a duplicate check, and the copy is
        // written back on GlobalScope.
        sejarahData?.let { sejarah ->
            GlobalScope.launch {
                try {
                    val readMarkers: MutableList<ChapterRead> =
                        Utility.penandaBacaHelperToObject(sejarah.chapterRead ?: "").data.toMutableList()
                    readMarkers.add(ChapterRead(chapterText, -2, 0))
                    // The snackbar waits for the insert job to finish and is posted to the UI
                    // thread, because the completion handler may run on another thread.
                    sejarahVM.insert(sejarah.copy(chapterRead = Utility.penandaBacaHelperToString(ChapterReadData(readMarkers)))).invokeOnCompletion {
                        runOnUiThread {
                            Snackbar.make(coordinator, "Riwayat baca ditambahkan", Snackbar.LENGTH_SHORT).show()
                        }
                    }
                } catch (e: Exception) {
                    // Parse or insert failures are only printed, and no snackbar is shown.
                    e.printStackTrace()
                }
            }
        } ?: kotlin.run {
            // Without a history row nothing is stored, and the user is told that no chapter has
            // been read.
            Snackbar.make(coordinator, "Belum ada chapter yang dibaca", Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * Removes every marker whose text equals chapterText and writes the row back; with no history
     * row it does nothing and shows no message.
     */
    fun cancelMarkChapter(chapterText: String) {
        sejarahData?.let { sejarah ->
            GlobalScope.launch {
                try {
                    val readMarkers: MutableList<ChapterRead> =
                        Utility.penandaBacaHelperToObject(sejarah.chapterRead ?: "").data.toMutableList()
                    readMarkers.removeAll { chapterRead ->
                        chapterRead.chapterText == chapterText
                    }
                    sejarahVM.insert(sejarah.copy(chapterRead = Utility.penandaBacaHelperToString(ChapterReadData(readMarkers)))).invokeOnCompletion {
                        runOnUiThread {
                            Snackbar.make(coordinator, "Riwayat baca telah dihapus", Snackbar.LENGTH_SHORT).show()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Opens the per-chapter options sheet; isMarked is passed on unchanged.
     */
    override fun showOptionsMenu(idseries: String, seriesName: String, chapter: Chapter, isMarked: Boolean) {
        SeriesMenuSheet(
            this,
            idseries,
            seriesName,
            chapter,
            isMarked
        ).show()
    }

    override fun onBackPressed() {
        //Cancel All Network Activity
        AndroidNetworking.forceCancel("fan.get.detail")
        // Cancels the detail, favorite add and remove, and overview comment requests by tag before
        // leaving the screen.
        AndroidNetworking.forceCancel("fan.post.insert.favorit")
        AndroidNetworking.forceCancel("fan.post.delete.favorit")
        AndroidNetworking.forceCancel("fan.get.komentar.overview")
        // When this screen is the task root, as when it is opened straight from a link, going back
        // opens MainActivity instead of closing the task.
        if (!isTaskRoot) {
            super.onBackPressed()
        } else {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    /**
     * Lets the presenter and the fragments reach this activity through the view interface.
     */
    override val getActivity: DetailKomikActivity
        get() = this

}
