/*
 * Shows, sorts, pages and posts comments for a series or one chapter, along with that target's
 * reaction summary and share button. onCreate reads the target from the intent extras and wires
 * the views. Each member emission from MemberViewModel reloads the list. KomentarPresenter and
 * StickerPresenter do the network work and answer through the KomentarView and StickerView
 * callbacks, which fill the adapter, the counters and the sticker popup. Shared state such as
 * mOrder, textSticker, komentarEditedId and the running totals links the click handlers to those
 * callbacks, and finish hands the totals back to the caller.
 */
package org.selsaro.appv4.ui.komentar

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout

import java.net.URL

import kotlinx.android.synthetic.main.activity_komentar.*
import kotlinx.android.synthetic.main.sheet_sticker.view.*

import org.json.JSONObject
import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.KomentarAdapter
import org.selsaro.appv4.adapter.StickerAdapter
import org.selsaro.appv4.database.member.MemberData
import org.selsaro.appv4.database.member.MemberViewModel
import org.selsaro.appv4.database.model.Komentar
import org.selsaro.appv4.database.model.StickerDrive
import org.selsaro.appv4.ui.detail.komentar.DetailKomentarActivity
import org.selsaro.appv4.ui.login.LoginActivity
import org.selsaro.appv4.ui.reader.ChapterInfoResponse
import org.selsaro.appv4.ui.sticker.StickerPresenter
import org.selsaro.appv4.ui.sticker.StickerResponse
import org.selsaro.appv4.ui.sticker.StickerView
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility

/**
 * Implements both presenters' view interfaces, so every presenter result lands on one of the
 * override methods below and updates these views.
 */
class KomentarActivity: AppCompatActivity(), KomentarView.MainView, StickerView.MainView {

    /**
     * Extras are read lazily, on first use. The keys must match the ones written in createIntent.
     * A missing path becomes "", which matches neither PATH_SERIES nor PATH_CHAPTER.
     */
    val path: String by lazy { intent.getStringExtra("selsaro.intent.extra.EXTRA_PATH") ?: "" }
    private val url: String by lazy { intent.getStringExtra("selsaro.intent.extra.EXTRA_URL") ?: "" }
    private val readerLink: String? by lazy { intent.getStringExtra("selsaro.intent.extra.EXTRA_READER_LINK") }
    private val chapterText: String? by lazy { intent.getStringExtra("selsaro.intent.extra.EXTRA_CHAPTER_TEXT") }
    private val idSeries: String by lazy { intent.getStringExtra("selsaro.intent.extra.EXTRA_IDSERIES") ?: "" }
    /**
     * A null idChapter selects the series-level requests (getFilterKomentarKomik,
     * doAddKomentarKomik). A non-null one selects the chapter-level requests.
     */
    private val idChapter: String? by lazy { intent.getStringExtra("selsaro.intent.extra.EXTRA_IDCHAPTER") }
    lateinit var presenter: KomentarView.MainPresenter
    lateinit var loading: AlertDialog
    private lateinit var komentarAdapter: KomentarAdapter
    private lateinit var layoutPopUp: View
    private lateinit var stickerPresenter: StickerPresenter
    private var popupSticker: PopupWindow? = null
    var mMember: MemberData? = null
    /**
     * While this is non-null and tv_cancel_edit is visible, the send button edits this comment
     * instead of posting a new one. Cancelling or finishing an edit resets it to null.
     */
    var komentarEditedId: Int? = null
    private var reactionsDialog: AlertDialog? = null
    private lateinit var memberVM: MemberViewModel
    private var mChapterInfoResponse: ChapterInfoResponse? = null
    /**
     * Both totals stay at -1 until a server response supplies them. finish returns them as
     * strings, so a screen closed before any load reports "-1".
     */
    private var thisTotalKomentar = -1
    private var thisTotalKomikAction = -1
    /**
     * Holds the current sort: "best", "new" or "old". The load-more handlers reuse it, and
     * addKomentar uses it to pick the posting route.
     */
    var mOrder = "best"
    /**
     * Holds the value the sticker adapter handed back for the chosen sticker. It is also the Glide
     * load source for the preview. Empty means no sticker, and addKomentar and editKomentar then
     * omit the "sticker" key.
     */
    var textSticker = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so the inflated layout picks
        // up that theme's attributes.
        if (PreferencesManager.init(this).isDayNightMode) setTheme(R.style.AppThemeDayNight)
        else {
            setTheme(R.style.AppTheme)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Utility.setStatusBarColor(this, ContextCompat.getColor(this, R.color.colorPrimary))
            }
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_komentar)

        // Both presenters receive this activity as their view, so their results come back through
        // the override callbacks further down.
        loading = Utility.setProgressDialog(this)
        presenter = KomentarPresenter(this, this)
        stickerPresenter = StickerPresenter(this, this)

        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The sticker sheet is inflated once with no parent and reused for every showing of the
        // popup.
        layoutPopUp = inflater.inflate(R.layout.sheet_sticker, null)
        // The starting height of 400 pixels only holds until the window-insets listener below
        // resizes the popup to the keyboard's height.
        popupSticker = PopupWindow(layoutPopUp, ViewGroup.LayoutParams.MATCH_PARENT, 400).apply {
            animationStyle = R.style.popup_window_animation
            // Closing the popup, by any route, puts the send button back to its idle "Stiker"
            // label and grey colour.
            setOnDismissListener {
                tv_send.text = "Stiker"
                tv_send.setTextColor(Utility.getColorFromAttr(this@KomentarActivity, R.attr.greyMedDarkColor))
            }
        }

        // The grey tint applies to the outline like icon. updateChapter later clears it when the
        // member has reacted.
        iv_like.setColorFilter(Utility.getColorFromAttr(this, R.attr.greyDarkColor), PorterDuff.Mode.SRC_IN)
        // On the series path the like icon is filled and the button takes no taps. On the chapter
        // path a long press opens the reactions. Any other path, including the "" default, leaves it as is.
        if (path == PATH_SERIES) {
            iv_like.setImageResource(R.drawable.selsaro_like_filled)
            ll_action_like.isClickable = false
        }
        else if (path == PATH_CHAPTER) {
            iv_like.setImageResource(R.drawable.selsaro_like)
            ll_action_like.isClickable = true
            ll_action_like.setOnLongClickListener { showDialogReactions(); true }
        }

        // The callbacks are built here and passed to the adapter, so rows never call the presenter
        // or start activities themselves.
        rv_komentar.layoutManager = LinearLayoutManager(this)
        // The like flag is the row's current state. An unliked comment sends doActionKomentar with
        // action "like", and a liked one sends delActionKomentar to undo it. Guests are sent to
        // LoginActivity.
        val onVoteClick = { komentarId: Int, like: Boolean, llLike: LinearLayout ->
            if (mMember != null) {
                val jsonBody = JSONObject().apply {
                    put("komentar_id", komentarId)
                    put("action", "like")
                }
                if (!like) presenter.doActionKomentar(jsonBody, llLike)
                else presenter.delActionKomentar(jsonBody, llLike)
            }
            else startActivity(Intent(this, LoginActivity::class.java))
        }

        // Opens the reply thread through startForResultReply, so the returned comment can refresh
        // its row.
        val onReplyClick = { komentar: Komentar ->
            val intent = DetailKomentarActivity.createIntent(this, komentar.id, komentar)
            startForResultReply.launch(intent)
        }

        // Only the series path allows the per-row options. onItemLongClick opens that options
        // dialog.
        val allowOption = path == PATH_SERIES
        val onItemLongClick = { komentar: Komentar, llLike: LinearLayout ->
            showDialogOptionsKomentar(komentar, llLike)
        }

        komentarAdapter = KomentarAdapter(onVoteClick, onReplyClick, allowOption, onItemLongClick)
        rv_komentar.adapter = komentarAdapter

        memberVM = ViewModelProvider(this).get(MemberViewModel::class.java)
        // Every emission, including the first one and any later login change, reloads page one in
        // "best" order with the new member id. In chapter mode the app bar collapses first, and
        // the request is posted 510 ms later.
        memberVM.memberData.observe(this, Observer{
            mMember = it
            if (idChapter != null) {
                app_bar_layout.setExpanded(false)
                Handler(Looper.getMainLooper()).postDelayed({ getKomentarList("best") }, 510)
            }
            else getKomentarList("best")
        })

        toolbar.setNavigationOnClickListener { onBackPressed() }
        tv_title.text = chapterText

        // Cancelling an edit clears the text, the sticker choice and komentarEditedId, so the next
        // send posts a new comment.
        tv_cancel_edit.setOnClickListener {
            Utility.slideDown(tv_cancel_edit)
            tv_cancel_edit.visibility = View.GONE
            ed_comment.setText("")
            ed_comment.clearFocus()
            textSticker = ""
            ll_text_sticker.visibility = View.GONE
            komentarEditedId = null
        }
        // Tapping the text field closes the sticker popup so the keyboard alone takes the bottom
        // of the screen.
        ed_comment.setOnClickListener {
            if (popupSticker?.isShowing == true) popupSticker?.dismiss()
        }
        ed_comment.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
            }
            override fun beforeTextChanged(
                charSequence: CharSequence?, start: Int, count: Int,
                after: Int
            ) {
            }
            // The send button has two roles. Any non-blank text turns it into "Kirim" in the
            // primary colour. Blank or whitespace-only text turns it back into the "Stiker"
            // toggle.
            override fun onTextChanged(
                charSequence: CharSequence?, start: Int, before: Int,
                count: Int
            ) {
                val text = ed_comment.text.toString()
                if (text.trim().isNotEmpty()) {
                    tv_send.text = "Kirim"
                    tv_send.setTextColor(ContextCompat.getColor(this@KomentarActivity, R.color.colorPrimary))
                }
                else {
                    tv_send.text = "Stiker"
                    tv_send.setTextColor(Utility.getColorFromAttr(this@KomentarActivity, R.attr.greyMedDarkColor))
                }
            }
        })
        // For members, non-blank text is sent as an edit or a new comment. Blank text opens the
        // sticker popup when it is closed, and closes it when it is open. Guests go to login.
        tv_send.setOnClickListener {
            if (mMember != null) {
                val text = ed_comment.text.toString()
                if (text.trim().isNotEmpty()) {
                    // An edit needs both a stored id and a visible cancel label. If either is
                    // missing, the text is posted as a new comment.
                    if (komentarEditedId != null && tv_cancel_edit.visibility == View.VISIBLE) editKomentar(komentarEditedId!!) else addKomentar()
                }
                else if (popupSticker?.isShowing == false) {
                    showCommentBox(true)
                    tv_send.text = "Stiker"
                    tv_send.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                }
                else popupSticker?.dismiss()
            }
            else startActivity(Intent(this, LoginActivity::class.java))
        }

        iv_close_sticker.setOnClickListener {
            textSticker = ""
            ll_text_sticker.visibility = View.GONE
        }

        // Retries the last failed load with the current order.
        ll_reload.setOnClickListener {
            onStartProgress()
            getKomentarList(mOrder)
        }

        ll_action_comment.setOnClickListener { showCommentBox() }

        // Each order tab is ignored while a load is running or when it is already the active
        // order. mOrder itself only changes once the response arrives in onKomentarFilterLoaded.
        tv_order_best.setOnClickListener {
            if (progress_bar.visibility != View.VISIBLE && mOrder != "best") {
                onStartProgress()
                getKomentarList("best")
            }
        }
        tv_order_new.setOnClickListener {
            if (progress_bar.visibility != View.VISIBLE && mOrder != "new") {
                onStartProgress()
                getKomentarList("new")
            }
        }
        tv_order_old.setOnClickListener {
            if (progress_bar.visibility != View.VISIBLE && mOrder != "old") {
                onStartProgress()
                getKomentarList("old")
            }
        }

        ll_action_share.setOnClickListener {
            // The series path shares url, and every other path shares readerLink. Everything from
            // "?json" onward is dropped, and only the URL's path is kept and placed after the
            // fixed share host. For example, a link ending "/komik/abc?json=1" shares "/komik/abc"
            // under that host.
            var preUrl = if (path == PATH_SERIES) url else readerLink ?: ""
            preUrl = "https://share.comicreader.example${URL(preUrl.split("?json")[0]).path}"
            ShareCompat.IntentBuilder.from(this)
                .setType("text/plain")
                .setChooserTitle("Bagikan Komik Ke")
                .setText(preUrl)
                .startChooser()
        }
        // A bottom inset that differs from the navigation bar height means the keyboard is open.
        // The popup is then sized to the keyboard's part of the inset, for example an inset of 900
        // with a bar of 120 gives 780. When the two are equal, the keyboard is closed, and an open
        // popup is dismissed.
        window.decorView.setOnApplyWindowInsetsListener{ view, insets ->
            if (Utility.getNavigationBarHeight(this) != insets.systemWindowInsetBottom) {
                val keyboardOnScreen = insets.systemWindowInsetBottom - Utility.getNavigationBarHeight(this)
                popupSticker?.height = keyboardOnScreen
            }
            else if (popupSticker?.isShowing == true) popupSticker?.dismiss()

            //pass the insets down to descendant views.
            view.onApplyWindowInsets(insets)
        }
    }

    /**
     * Focuses the field and asks for the soft keyboard. With showStickers set, the popup is shown
     * 210 ms later, and only if it is not already open.
     */
    private fun showCommentBox(showStickers: Boolean = false) {
        ed_comment.requestFocus()
        val mgr = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        mgr.showSoftInput(ed_comment, InputMethodManager.SHOW_IMPLICIT)
        if (showStickers) {
            Handler(Looper.getMainLooper()).postDelayed({
                if (popupSticker?.isShowing == false) {
                    popupSticker?.showAtLocation(parent_layout, Gravity.BOTTOM, 0, 0)
                    // Stickers load only once per sheet: when no tabs exist yet and no sticker
                    // load is running. The saved set is reused only when its timestamp equals the
                    // configuration's sticker_timestamp. A missing saved timestamp ("") never
                    // equals the "1" fallback, so a fetch follows.
                    layoutPopUp.tab_sticker?.let { tab ->
                        layoutPopUp.progress_bar_stickers?.let { progressBar ->
                            if (tab.tabCount <= 0 && progressBar.visibility != View.VISIBLE) {
                                val preferences = PreferencesManager.init(this)
                                val data = preferences.stickerDrive?.data
                                val timestamp = preferences.stickerDrive?.timestamp ?: ""
                                val timestampKonfiguration = preferences.konfiguration?.sticker_timestamp ?: "1"
                                if (timestamp == timestampKonfiguration && data != null) onAllStickerLoaded(StickerResponse(true, "", null, data))
                                else stickerPresenter.getAllSticker()
                            }
                        }
                    }
                }
            }, 210)
        }
    }

    /**
     * Always asks for page one, passing the literal 15 and "1" in the slots that the load-more
     * handlers later fill with 15 and the response's next value.
     */
    fun getKomentarList(order: String) {
        if (idChapter != null) presenter.getFilterKomentarChapter(idSeries, idChapter!!, 15, "1", mMember?.id, order)
        else presenter.getFilterKomentarKomik(idSeries, 15, "1", mMember?.id, order)
    }

    /**
     * The reactions dialog is built on first use and then reused, so each button's listener is
     * attached only once.
     */
    fun showDialogReactions() {
        if (reactionsDialog == null) {
            val builder = AlertDialog.Builder(this)
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val dialogView = inflater.inflate(R.layout.dialog_reactions, null)
            dialogView.apply {
                setListenerReaction(findViewById<AppCompatImageButton>(R.id.ibtn_like))
                setListenerReaction(findViewById<AppCompatImageButton>(R.id.ibtn_love))
                setListenerReaction(findViewById<AppCompatImageButton>(R.id.ibtn_haha))
                setListenerReaction(findViewById<AppCompatImageButton>(R.id.ibtn_wow))
                setListenerReaction(findViewById<AppCompatImageButton>(R.id.ibtn_sad))
                setListenerReaction(findViewById<AppCompatImageButton>(R.id.ibtn_angry))
            }
            builder.setView(dialogView)
            reactionsDialog = builder.create().apply {
                window?.let{
                    it.setBackgroundDrawableResource(R.drawable.shape_dialog_reactions)
                    // setLayout is called after create so it applies to the dialog's own window,
                    // stretching it to full width.
                    it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                }
            }
        }
        reactionsDialog?.show()
    }

    /**
     * Maps the button id to an action name, with "like" for any id not listed, and sends it
     * together with idseries and idchapter. Guests go to login. The dialog closes in both cases.
     */
    private fun setListenerReaction(ibtn: AppCompatImageButton) {
        Utility.setOnClickTrampoline(ibtn) {
            if (mMember != null) {
                val action = when (ibtn.id) {
                    R.id.ibtn_angry -> "angry"
                    R.id.ibtn_haha -> "haha"
                    R.id.ibtn_love -> "love"
                    R.id.ibtn_sad -> "sad"
                    R.id.ibtn_wow -> "wow"
                    else -> "like"
                }
                val jsonBody = JSONObject().apply {
                    put("idseries", idSeries)
                    // org.json's put removes the key when the value is null, so a series-level
                    // request carries no "idchapter" field.
                    put("idchapter", idChapter)
                    put("action", action)
                }
                presenter.doActionKomik(jsonBody, ll_action_like)
            }
            else startActivity(Intent(this, LoginActivity::class.java))
            reactionsDialog?.dismiss()
        }
    }

    /**
     * The comment's author gets edit and delete entries. Everyone else, guests included, gets a
     * report entry instead. The list is handed to the listener too, so the listener can tell which
     * text was tapped.
     */
    private fun showDialogOptionsKomentar(komentar: Komentar, llLike: LinearLayout) {
        val options = mutableListOf<String>()
        if (mMember?.id != null) {
            if (komentar.member_id == mMember?.id) {
                options.addAll(listOf("Edit Komentar", if (!komentar.isLiked) "Suka" else "Batal Suka", "Balas", "Hapus Komentar", "Salin"))
            }
            else {
                options.addAll(listOf(if (!komentar.isLiked) "Suka" else "Batal Suka", "Balas", "Laporkan Komentar", "Salin"))
            }
        }
        else options.addAll(listOf(if (!komentar.isLiked) "Suka" else "Batal Suka", "Balas", "Laporkan Komentar", "Salin"))
        val builder = AlertDialog.Builder(this)
        builder.setItems(options.toTypedArray(), ShowDialogOptionsKomentarListener(this, options, komentar, llLike))
            .setCancelable(true)
            .create()
            .show()
    }

    /**
     * Posts the typed text (trimmed) and any chosen sticker. "new" order shows the sending label,
     * scrolls it into view and calls doAddKomentar. "best" and "old" show the main progress and
     * call the chapter or series add. Input stays disabled until a success or failure callback
     * turns it back on.
     */
    private fun addKomentar() {
        val jsonBody = JSONObject().apply {
            put("idseries", idSeries)
            put("idchapter", idChapter)
            put("link", url)
            put("reader_link", readerLink)
            put("title", chapterText)
            if (textSticker.isNotEmpty()) put("sticker", textSticker)
            put("text", ed_comment.text.toString().trim())
        }
        // Hidden up front so the empty-state text does not sit beside the comment being sent.
        tv_empty.visibility = View.GONE
        if (mOrder == "new") {
            tv_mengirim.visibility = View.VISIBLE
            scroll_view.invalidate()
            presenter.doAddKomentar(jsonBody)
            tv_mengirim.parent.requestChildFocus(tv_mengirim, tv_mengirim)
        }
        else if (mOrder == "old" || mOrder == "best") {
            onStartProgress()
            if (idChapter != null) presenter.doAddKomentarChapter(jsonBody)
            else presenter.doAddKomentarKomik(jsonBody)
        }
        ed_comment.isEnabled = false
        tv_send.isEnabled = false
    }

    /**
     * Sends only the id, the trimmed text and any sticker. The blocking loading dialog stays up
     * until onKomentarEdited or onFailedActionKomentar dismisses it.
     */
    private fun editKomentar(komentarId: Int) {
        val jsonBody = JSONObject().apply {
            put("id", komentarId)
            if (textSticker.isNotEmpty()) put("sticker", textSticker)
            put("text", ed_comment.text.toString().trim())
        }
        loading.show()
        presenter.doEditKomentar(jsonBody)
    }

    /**
     * Keeps the latest info for finish. A null total_komentar or total_action leaves the current
     * counter and its text unchanged.
     */
    private fun updateChapter(data: ChapterInfoResponse) {
        mChapterInfoResponse = data
        data.total_komentar?.let {
            thisTotalKomentar = it
            tv_comment.text = thisTotalKomentar.toString()
        }
        val imgReactions = listOf(react_like, react_love, react_haha, react_wow, react_sad, react_angry)
        // Zero and missing counts are skipped. Non-numeric strings still count, with the value 0.
        // For example, like "5", love "0" and haha "12" give [("like",5),("haha",12)].
        val reactions = mutableListOf<Pair<String, Int>>()
        if (data.action_like != null && data.action_like != "0") reactions.add(Pair("like", data.action_like?.toIntOrNull() ?: 0))
        if (data.action_love != null && data.action_love != "0") reactions.add(Pair("love", data.action_love?.toIntOrNull() ?: 0))
        if (data.action_haha != null && data.action_haha != "0") reactions.add(Pair("haha", data.action_haha?.toIntOrNull() ?: 0))
        if (data.action_wow != null && data.action_wow != "0") reactions.add(Pair("wow", data.action_wow?.toIntOrNull() ?: 0))
        if (data.action_sad != null && data.action_sad != "0") reactions.add(Pair("sad", data.action_sad?.toIntOrNull() ?: 0))
        if (data.action_angry != null && data.action_angry != "0") reactions.add(Pair("angry", data.action_angry?.toIntOrNull() ?: 0))
        imgReactions.forEach {
            it.visibility = View.GONE
        }
        // Sorts by count, highest first, so the example becomes haha then like. The first two icon
        // slots show those faces, and the other four stay hidden.
        if (reactions.size > 1) reactions.sortWith(Comparator { o1, o2 -> o2.second.compareTo(o1.second) })
        reactions.forEachIndexed { index, reaction ->
            when(reaction.first) {
                "angry" -> imgReactions.getOrNull(index)?.run {
                    setImageResource(R.drawable.reaction_angry)
                    visibility = View.VISIBLE
                }
                "haha" -> imgReactions.getOrNull(index)?.run {
                    setImageResource(R.drawable.reaction_haha)
                    visibility = View.VISIBLE
                }
                "love" -> imgReactions.getOrNull(index)?.run {
                    setImageResource(R.drawable.reaction_love)
                    visibility = View.VISIBLE
                }
                "like" -> imgReactions.getOrNull(index)?.run {
                    setImageResource(R.drawable.reaction_like)
                    visibility = View.VISIBLE
                }
                "wow" -> imgReactions.getOrNull(index)?.run {
                    setImageResource(R.drawable.reaction_wow)
                    visibility = View.VISIBLE
                }
                "sad" -> imgReactions.getOrNull(index)?.run {
                    setImageResource(R.drawable.reaction_sad)
                    visibility = View.VISIBLE
                }
            }
        }
        // When the member has reacted, total 3 reads "Anda dan 2 lainnya" and total 1 reads
        // "Anda". Otherwise the count is shown, or a hint when it is 0. The long-press hint
        // appears only on the chapter path.
        data.total_action?.let {
            thisTotalKomikAction = it
            tv_reaction_info.text = if ((data.komik_liked ?: 0) > 0) {
                if (it > 1) "Anda dan ${it-1} lainnya" else "Anda"
            } else {
                if (it > 0) "${it}x ditanggapi" else {
                    if (path == PATH_CHAPTER) "Tekan lama untuk memunculkan pilihan reaksi"
                    else "Belum ada tanggapan pada Komik ini"
                }
            }
        }
        // A positive komik_liked shows the member's own reaction icon and label, untinted, and
        // gives the button an empty click listener. Zero puts back the grey outline icon and a
        // clickable button. A null komik_liked leaves the button as it was.
        data.komik_liked?.let {
            if (it > 0) {
                iv_like.clearColorFilter()
                data.komik_action?.let { action ->
                    when(action) {
                        "angry" -> {
                            iv_like.setImageResource(R.drawable.reaction_angry)
                            tv_like.text = "marah"
                        }
                        "haha" -> {
                            iv_like.setImageResource(R.drawable.reaction_haha)
                            tv_like.text = "haha"
                        }
                        "love" -> {
                            iv_like.setImageResource(R.drawable.reaction_love)
                            tv_like.text = "super"
                        }
                        "like" -> {
                            iv_like.setImageResource(R.drawable.reaction_like)
                            tv_like.text = "suka"
                        }
                        "wow" -> {
                            iv_like.setImageResource(R.drawable.reaction_wow)
                            tv_like.text = "wow"
                        }
                        "sad" -> {
                            iv_like.setImageResource(R.drawable.reaction_sad)
                            tv_like.text = "sedih"
                        }
                    }
                }
                ll_action_like.setOnClickListener { }
            }
            else {
                iv_like.setColorFilter(Utility.getColorFromAttr(this, R.attr.greyDarkColor), PorterDuff.Mode.SRC_IN)
                iv_like.setImageResource(R.drawable.selsaro_like)
                tv_like.text = ""
                ll_action_like.isClickable = true
            }
        }
    }

    /**
     * Handles both "best" and "old". Any order other than "best" highlights the "old" tab. Later
     * pages come from the bottom load-more button, whose handler reuses this response's next value
     * and the current mOrder.
     */
    private fun setupKomentarBestOrOld(chapterCommentsResponse: ChapterCommentsResponse) {
        tv_loadmore.visibility = View.GONE
        if (mOrder == "best") {
            tv_order_old.setTextColor(Utility.getColorFromAttr(this, R.attr.greyMedDarkColor))
            tv_order_new.setTextColor(Utility.getColorFromAttr(this, R.attr.greyMedDarkColor))
            tv_order_best.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
        }
        else {
            tv_order_best.setTextColor(Utility.getColorFromAttr(this, R.attr.greyMedDarkColor))
            tv_order_new.setTextColor(Utility.getColorFromAttr(this, R.attr.greyMedDarkColor))
            tv_order_old.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
        }
        // An empty or missing next value means this was the last page, so the bottom button is
        // hidden.
        if (!chapterCommentsResponse.next.isNullOrEmpty()) {
            tv_loadmore_bottom.isClickable = true
            tv_loadmore_bottom.text = "Muat komentar lainnya..."
            tv_loadmore_bottom.visibility = View.VISIBLE
            tv_loadmore_bottom.setOnClickListener {
                tv_loadmore_bottom.isClickable = false
                tv_loadmore_bottom.text = "Sedang memuat..."
                if (idChapter != null)
                    presenter.getFilterKomentarChapter(idSeries, idChapter!!, 15, chapterCommentsResponse.next, mMember?.id, mOrder)
                else
                    presenter.getFilterKomentarKomik(idSeries, 15, chapterCommentsResponse.next, mMember?.id, mOrder)
            }
        }
        else tv_loadmore_bottom.visibility = View.GONE
        // A missing prev marks the first page, which replaces the list. Later pages go through
        // addRangeDataFromBottom. An empty later page changes nothing, and an empty first page
        // clears the list and shows the empty state.
        if (!chapterCommentsResponse.data.isNullOrEmpty()) {
            if (chapterCommentsResponse.prev.isNullOrEmpty()) {
                ll_filter_comment.visibility = View.VISIBLE
                komentarAdapter.setData(chapterCommentsResponse.data)
            }
            else komentarAdapter.addRangeDataFromBottom(chapterCommentsResponse.data)
        }
        else {
            if (chapterCommentsResponse.prev.isNullOrEmpty()) {
                komentarAdapter.setData(listOf())
                ll_filter_comment.visibility = View.GONE
                tv_empty.visibility = View.VISIBLE
            }
        }
        // The comments response carries the same counters as ChapterInfoResponse, so it is copied
        // field by field to refresh the header.
        updateChapter(ChapterInfoResponse(
            chapterCommentsResponse.status, chapterCommentsResponse.message, chapterCommentsResponse.total_komentar, chapterCommentsResponse.total_komik_action,
            chapterCommentsResponse.komik_liked, chapterCommentsResponse.komik_action, chapterCommentsResponse.action_like, chapterCommentsResponse.action_love,
            chapterCommentsResponse.action_haha, chapterCommentsResponse.action_wow, chapterCommentsResponse.action_sad, chapterCommentsResponse.action_angry))
    }

    /**
     * In "new" order each page is reversed before display, so [c3,c2,c1] shows as c1,c2,c3. More
     * pages are fetched with the top "previous" button and go through addRangeData, while the
     * bottom button stays hidden.
     */
    private fun setupKomentarNew(chapterCommentsResponse: ChapterCommentsResponse) {
        tv_loadmore_bottom.visibility = View.GONE
        tv_order_old.setTextColor(Utility.getColorFromAttr(this, R.attr.greyMedDarkColor))
        tv_order_best.setTextColor(Utility.getColorFromAttr(this, R.attr.greyMedDarkColor))
        tv_order_new.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
        if (!chapterCommentsResponse.next.isNullOrEmpty()) {
            tv_loadmore.isClickable = true
            tv_loadmore.text = "Muat komentar sebelumnya..."
            tv_loadmore.visibility = View.VISIBLE
            tv_loadmore.setOnClickListener {
                tv_loadmore.isClickable = false
                tv_loadmore.text = "Sedang memuat..."
                if (idChapter != null)
                    presenter.getFilterKomentarChapter(idSeries, idChapter!!, 15, chapterCommentsResponse.next, mMember?.id, mOrder)
                else
                    presenter.getFilterKomentarKomik(idSeries, 15, chapterCommentsResponse.next, mMember?.id, mOrder)
            }
        }
        else tv_loadmore.visibility = View.GONE
        if (!chapterCommentsResponse.data.isNullOrEmpty()) {
            if (chapterCommentsResponse.prev.isNullOrEmpty()) {
                ll_filter_comment.visibility = View.VISIBLE
                komentarAdapter.setData(chapterCommentsResponse.data.reversed())
            }
            else komentarAdapter.addRangeData(chapterCommentsResponse.data.reversed())
        }
        else {
            if (chapterCommentsResponse.prev.isNullOrEmpty()) {
                komentarAdapter.setData(listOf())
                ll_filter_comment.visibility = View.GONE
                tv_empty.visibility = View.VISIBLE
            }
        }
        updateChapter(ChapterInfoResponse(
            chapterCommentsResponse.status, chapterCommentsResponse.message, chapterCommentsResponse.total_komentar, chapterCommentsResponse.total_komik_action,
            chapterCommentsResponse.komik_liked, chapterCommentsResponse.komik_action, chapterCommentsResponse.action_like, chapterCommentsResponse.action_love,
            chapterCommentsResponse.action_haha, chapterCommentsResponse.action_wow, chapterCommentsResponse.action_sad, chapterCommentsResponse.action_angry))
    }

    /**
     * Disables input and hides the empty and reload views for as long as a list load or an add
     * runs.
     */
    override fun onStartProgress() {
        ed_comment.isEnabled = false
        tv_send.isEnabled = false
        tv_empty.visibility = View.GONE
        ll_reload.visibility = View.GONE
        progress_bar.visibility = View.VISIBLE
    }

    /**
     * Input is turned back on only if the reload panel is hidden. The spinner is hidden in either
     * case.
     */
    override fun onStopProgress() {
        if (ll_reload.visibility != View.VISIBLE) {
            ed_comment.isEnabled = true
            tv_send.isEnabled = true
        }
        progress_bar.visibility = View.GONE
    }

    /**
     * mOrder is set only here, from the order the result reports, so the order tabs and load-more
     * handlers follow the last loaded list.
     */
    override fun onKomentarFilterLoaded(chapterCommentsResponse: ChapterCommentsResponse, order: String) {
        onStopProgress()
        rv_komentar.visibility = View.VISIBLE
        tv_empty.visibility = View.GONE
        ll_reload.visibility = View.GONE
        when (order) {
            "best" -> {
                mOrder = order
                setupKomentarBestOrOld(chapterCommentsResponse)
            }
            "old" -> {
                mOrder = order
                setupKomentarBestOrOld(chapterCommentsResponse)
            }
            "new" -> {
                mOrder = order
                setupKomentarNew(chapterCommentsResponse)
            }
            "add" -> {
                mOrder = "new"
                rv_komentar.visibility = View.VISIBLE
                tv_empty.visibility = View.GONE
                ll_reload.visibility = View.GONE
                tv_mengirim.visibility = View.GONE
                ed_comment.isEnabled = true
                tv_send.isEnabled = true
                ed_comment.setText("")
                ed_comment.clearFocus()
                textSticker = ""
                ll_text_sticker.visibility = View.GONE
                setupKomentarNew(chapterCommentsResponse)
                scroll_view.post {
                    scroll_view.fullScroll(NestedScrollView.FOCUS_DOWN)
                }
            }
        }
    }

    /**
     * With rows already shown, the load-more button of the current order becomes a retry button,
     * and its existing listener repeats the same request. With no rows, the full reload panel
     * appears instead.
     */
    override fun onFailedLoadKomentarFilter(message: String?) {
        onStopProgress()
        if (komentarAdapter.itemCount > 0) {
            if (mOrder == "new") {
                tv_loadmore.isClickable = true
                tv_loadmore.text = "Gagal memuat. Tap untuk ulangi"
            }
            else {
                tv_loadmore_bottom.isClickable = true
                tv_loadmore_bottom.text = "Gagal memuat. Tap untuk ulangi"
            }
        }
        else ll_reload.visibility = View.VISIBLE
        val snackbar = Snackbar.make(rl_content_comment, message ?: "", Snackbar.LENGTH_LONG)
        snackbar.anchorView = ll_comment_box
        snackbar.show()
    }

    /**
     * A posted comment is added to the adapter, and the total is updated when the server sends
     * one. The scroll is posted so it runs after the new row is laid out.
     */
    override fun onKomentarAdded(komentar: Komentar?, totalKomentar: Int?) {
        rv_komentar.visibility = View.VISIBLE
        tv_empty.visibility = View.GONE
        ll_reload.visibility = View.GONE
        tv_mengirim.visibility = View.GONE
        ed_comment.isEnabled = true
        tv_send.isEnabled = true
        ed_comment.setText("")
        ed_comment.clearFocus()
        textSticker = ""
        ll_text_sticker.visibility = View.GONE
        komentar?.let {
            komentarAdapter.addData(it)
        }
        totalKomentar?.let {
            thisTotalKomentar = it
            tv_comment.text = thisTotalKomentar.toString()
        }
        scroll_view.post {
            scroll_view.fullScroll(NestedScrollView.FOCUS_DOWN)
        }
    }

    /**
     * Turns the input back on without clearing it, so the text can be sent again.
     */
    override fun onFailedAddKomentar(message: String?) {
        onStopProgress()
        tv_mengirim.visibility = View.GONE
        ed_comment.isEnabled = true
        tv_send.isEnabled = true
        if (komentarAdapter.itemCount < 1) tv_empty.visibility = View.VISIBLE
        val snackbar = Snackbar.make(rl_content_comment, message ?: "", Snackbar.LENGTH_LONG)
        snackbar.anchorView = ll_comment_box
        snackbar.show()
    }

    /**
     * Replaces the changed comment in the adapter, as returned after a vote.
     */
    override fun onSuccessActionKomentar(komentar: Komentar?) {
        komentar?.let {
            komentarAdapter.updateData(it)
        }
    }

    override fun onFailedActionKomentar(message: String?) {
        if (loading.isShowing) loading.dismiss()
        val snackbar = Snackbar.make(rl_content_comment, message ?: "", Snackbar.LENGTH_LONG)
        snackbar.anchorView = ll_comment_box
        snackbar.show()
    }

    /**
     * Reactions on the series or chapter come back as a full info object that redraws the whole
     * header.
     */
    override fun onSuccessActionKomik(chapterInfoResponse: ChapterInfoResponse) {
        updateChapter(chapterInfoResponse)
    }

    override fun onFailedActionKomik(message: String?) {
        if (loading.isShowing) loading.dismiss()
        val snackbar = Snackbar.make(rl_content_comment, message ?: "", Snackbar.LENGTH_LONG)
        snackbar.anchorView = ll_comment_box
        snackbar.show()
    }

    /**
     * The total drops only when the adapter reports that it removed a row, so an unknown id leaves
     * the count unchanged.
     */
    override fun onKomentarDeleted(komentarId: Int) {
        loading.hide()
        if (komentarAdapter.deleteData(komentarId)) {
            thisTotalKomentar--
            tv_comment.text = thisTotalKomentar.toString()
        }
        if (komentarAdapter.itemCount < 1) {
            rv_komentar.visibility = View.GONE
            tv_empty.visibility = View.VISIBLE
        }
    }

    /**
     * Ends edit mode. It hides the keyboard, clears the text and sticker, updates the row and
     * total, and resets komentarEditedId.
     */
    override fun onKomentarEdited(komentar: Komentar?, totalKomentar: Int?) {
        loading.dismiss()
        Utility.slideDown(tv_cancel_edit)
        tv_cancel_edit.visibility = View.GONE
        ed_comment.setText("")
        val mgr = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        mgr.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
        ed_comment.clearFocus()
        textSticker = ""
        ll_text_sticker.visibility = View.GONE
        komentar?.let {
            komentarAdapter.updateData(it)
        }
        totalKomentar?.let {
            thisTotalKomentar = it
            tv_comment.text = thisTotalKomentar.toString()
        }
        komentarEditedId = null
    }

    /**
     * Also hides the top load-more button and shows the reload panel, so the user can retry once
     * back online.
     */
    override fun onOffline() {
        tv_empty.visibility = View.GONE
        tv_loadmore.visibility = View.GONE
        onStopProgress()
        ll_reload.visibility = View.VISIBLE
        val snackbar = Snackbar.make(rl_content_comment, "Koneksi Internet Offline", Snackbar.LENGTH_LONG)
        snackbar.anchorView = ll_comment_box
        snackbar.show()
    }

    override fun onStartGetSticker() {
        layoutPopUp.progress_bar_stickers?.visibility = View.VISIBLE
    }

    override fun onStopGetSticker() {
        layoutPopUp.progress_bar_stickers?.visibility = View.GONE
    }

    /**
     * Saves the response together with the configuration's sticker_timestamp, so showCommentBox
     * can reuse it until that timestamp changes. Each sticker group becomes one hidden four-column
     * grid, and the first grid is then made visible.
     */
    override fun onAllStickerLoaded(response: StickerResponse) {
        onStopGetSticker()
        PreferencesManager.init(this).apply {
            stickerDrive = StickerDrive(konfiguration?.sticker_timestamp, response.data)
        }
        layoutPopUp.frame_sticker?.let {
            it.removeAllViews()
            response.data?.forEach { data ->
                val adapter = StickerAdapter { textSt ->
                    ll_text_sticker.visibility = View.VISIBLE
                    Glide.with(this@KomentarActivity).load(textSt).into(iv_sticker)
                    popupSticker?.dismiss()
                    textSticker = textSt
                }
                RecyclerView(this).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)
                    layoutManager = GridLayoutManager(this@KomentarActivity, 4)
                    this.adapter = adapter
                    visibility = View.GONE
                    adapter.setData(data.sticker ?: listOf())
                    it.addView(this)
                }
            }
            it.getChildAt(0)?.isVisible = true
        }
        // Adds one tab per group in the same order as the grids, so tab position i matches grid
        // child i. Tab icons are preloaded with Glide and set once ready. Returning true means
        // Glide does not also deliver the image to the preload target.
        layoutPopUp.tab_sticker?.let { tab ->
            for (i in 0 until (response.data?.size ?: 0)) {
                tab.addTab(tab.newTab().setText(null))
                Glide.with(applicationContext).load(response.data?.getOrNull(i)?.logo)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                    .listener(object : RequestListener<Drawable> {
                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        tab.getTabAt(i)?.icon = resource
                        return true
                    }

                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean = false
                }).preload()
            }
            tab.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab?) {
                }
                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // Only the sticker grid of the selected tab is shown
                    layoutPopUp.frame_sticker?.let {
                        for (index in 0 until it.childCount) {
                            it.getChildAt(index)?.isVisible = index == tab?.position
                        }
                    }
                }
            })
        }

    }

    override fun onStickerLoaded() {
        onStopGetSticker()
    }

    override fun onFailedGetSticker(message: String?) {
        onStopGetSticker()
        message?.let { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
    }

    /**
     * Back closes the sticker popup first. Only a second press leaves the screen.
     */
    override fun onBackPressed() {
        if (popupSticker?.isShowing == true) popupSticker?.dismiss()
        else super.onBackPressed()
    }

    /**
     * Every exit through finish returns RESULT_OK with both totals as strings, the latest chapter
     * info and the chapter id, so the caller can refresh its own counters.
     */
    override fun finish() {
        val intent = Intent()
        intent.putExtra("selsaro.intent.extra.EXTRA_KOMENTAR_COUNT", thisTotalKomentar.toString())
        intent.putExtra("selsaro.intent.extra.EXTRA_KOMENTAR_ACTION_COUNT", thisTotalKomikAction.toString())
        intent.putExtra("selsaro.intent.extra.EXTRA_CHAPTER_INFO", mChapterInfoResponse)
        intent.putExtra("selsaro.intent.extra.EXTRA_IDCHAPTER", idChapter)
        setResult(Activity.RESULT_OK, intent)
        super.finish()
    }

    /**
     * Registered while the activity is being constructed, which satisfies the rule that
     * registration must happen before the activity starts. An OK result carrying a reply comment
     * updates that row.
     */
    val startForResultReply =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                val intent = result.data
                intent?.getParcelableExtra<Komentar>("selsaro.intent.extra.EXTRA_REPLY")?.let {
                    komentarAdapter.updateData(it)
                }
            }
        }

    companion object {
        const val PATH_SERIES = "path.series"
        const val PATH_CHAPTER = "path.chapter"

        /**
         * Writes the same extra keys that the lazy properties at the top read. Pass PATH_SERIES or
         * PATH_CHAPTER as path to choose the like-button mode, and pass a null idChapter for
         * series-level comments.
         */
        fun createIntent(context: Context, path: String?, url: String?, readerLink: String?, chapterText: String?, idSeries: String?, idChapter: String?): Intent {
            return Intent(context, KomentarActivity::class.java).also {
                it.putExtra("selsaro.intent.extra.EXTRA_PATH", path)
                it.putExtra("selsaro.intent.extra.EXTRA_URL", url)
                it.putExtra("selsaro.intent.extra.EXTRA_READER_LINK", readerLink)
                it.putExtra("selsaro.intent.extra.EXTRA_CHAPTER_TEXT", chapterText)
                it.putExtra("selsaro.intent.extra.EXTRA_IDSERIES", idSeries)
                it.putExtra("selsaro.intent.extra.EXTRA_IDCHAPTER", idChapter)
            }
        }
    }
}
