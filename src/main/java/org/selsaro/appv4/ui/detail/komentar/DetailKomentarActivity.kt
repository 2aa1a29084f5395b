/*
 * Shows one comment with its replies, lets a signed-in member like, reply to, tag, edit and add
 * stickers to replies, and returns the latest comment to the caller on finish. The activity sends
 * requests through a DetailKomentarView presenter and a StickerPresenter, and both call back into
 * the view methods below, which update the adapter, the compose box and the stored comment.
 * Compose state lives in shared fields: tagId/tagName for tagging, textSticker for an attached
 * sticker, and replyEditedId plus the visible cancel-edit view for edit mode. Replies load
 * whenever member data is emitted, with a cursor-based "load more" after the first page of 15. The
 * sticker popup is sized from window insets and filled from a timestamp-checked cache or the
 * network.
 */
package org.selsaro.appv4.ui.detail.komentar

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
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

import kotlinx.android.synthetic.main.activity_detail_komentar.*

import org.json.JSONObject
import org.selsaro.appv4.R
import org.selsaro.appv4.adapter.ReplyAdapter
import org.selsaro.appv4.adapter.StickerAdapter
import org.selsaro.appv4.database.member.MemberData
import org.selsaro.appv4.database.member.MemberViewModel
import org.selsaro.appv4.database.model.Komentar
import org.selsaro.appv4.database.model.Reply
import org.selsaro.appv4.database.model.StickerDrive
import org.selsaro.appv4.ui.home.MainActivity
import org.selsaro.appv4.ui.login.LoginActivity
import org.selsaro.appv4.ui.sticker.StickerPresenter
import org.selsaro.appv4.ui.sticker.StickerResponse
import org.selsaro.appv4.ui.sticker.StickerView
import org.selsaro.appv4.utils.ImageUtil
import org.selsaro.appv4.utils.PreferencesManager
import org.selsaro.appv4.utils.Utility

/**
 * Each reply or comment action first checks mMember; when it is null the user is sent to
 * LoginActivity instead of calling the presenter.
 */
class DetailKomentarActivity : AppCompatActivity(), DetailKomentarView.MainView, StickerView.MainView {


    /**
     * Read once on first use; 0 when the launching intent carries no id under this key.
     */
    private val komentarId: Int by lazy {
        intent.getIntExtra("selsaro.intent.extra.EXTRA_KOMENTAR_ID", 0)
    }

    /**
     * Modal progress dialog used only while a reply edit is in flight; onReplyEdited or
     * onFailedActionReply dismisses it.
     */
    private lateinit var loading: AlertDialog

    lateinit var presenter : DetailKomentarView.MainPresenter

    /**
     * Current comment; replaced by every server response that carries one, and returned to the
     * caller in finish.
     */
    private var mKomentar: Komentar? = null
    var mMember: MemberData? = null
    private var mNotifikasiId: Int? = null

    private lateinit var memberVM: MemberViewModel
    lateinit var replyAdapter: ReplyAdapter
    /**
     * Member id and name to tag in the next new reply; tv_tag_close and onReplyAdded clear both
     * together.
     */
    var tagId: Int? = null
    var tagName: String? = null
    /**
     * Sticker attached to the reply being composed; any non-empty value is sent as the "sticker"
     * field, and empty means no sticker.
     */
    var textSticker = ""
    /**
     * Non-null together with a visible tv_cancel_edit means the send button edits this reply
     * instead of adding a new one.
     */
    var replyEditedId: Int? = null

    private lateinit var layoutPopUp: View
    var popupSticker: PopupWindow? = null
    private lateinit var stickerPresenter: StickerPresenter


    /**
     * setTheme runs before super.onCreate and setContentView so the chosen theme applies when the
     * layout is inflated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (PreferencesManager.init(this).isDayNightMode) {
            setTheme(R.style.AppThemeDayNight)
        } else {
            setTheme(R.style.AppTheme)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // set status bar color for apk < 23
                Utility.setStatusBarColor(this, ContextCompat.getColor(this, R.color.colorPrimary))
            }
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_komentar)

        // mNotifikasiId comes from getIntExtra with default 0, so it is never null here; a missing
        // extra shows up as 0.
        mKomentar = intent.getParcelableExtra("selsaro.intent.extra.EXTRA_KOMENTAR")
        mNotifikasiId = intent.getIntExtra("selsaro.intent.extra.EXTRA_NOTIFIKASI_ID", 0)

        loading = Utility.setProgressDialog(this)

        presenter = DetailKomentarPresenter(this, this)
        stickerPresenter = StickerPresenter(this, this)

        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutPopUp =  layoutInflater.inflate(R.layout.sheet_sticker, null)

        // Starts at 400 px tall; the insets listener below changes the height to match the space
        // the keyboard takes.
        popupSticker = PopupWindow(layoutPopUp, WindowManager.LayoutParams.MATCH_PARENT, 400)
        popupSticker!!.animationStyle = R.style.popup_window_animation
        // Closing the popup always puts the send button back to its grey "Stiker" state.
        popupSticker!!.setOnDismissListener {
            tv_send.setTextColor(Utility.getColorFromAttr(this,R.attr.greyMedDarkColor))
            tv_send.text = "Stiker"
        }

        rv_reply.layoutManager = LinearLayoutManager(this)
        replyAdapter = ReplyAdapter(
            { replyId, isLiked, llLike ->
                mMember?.let {
                    // Like payload for one reply; isLiked picks between adding the like and
                    // removing it, and llLike is passed on for the presenter to update.
                    val reply = JSONObject()
                    reply.put("komentar_id", komentarId)
                    reply.put("reply_id", replyId)
                    reply.put("action", "like")
                    if (!isLiked) {
                        presenter.doActionReply(reply, llLike)
                    } else {
                        presenter.delActionReply(reply, llLike)
                    }
                } ?: run {
                    startActivity(Intent(this, LoginActivity::class.java))
                }
            },
            { tagId, tagName ->

                if (tv_cancel_edit.visibility != View.VISIBLE) {
                    // Tagging is skipped while a reply is being edited, and a member never tags
                    // themself; the keyboard still opens for the member's own reply.
                    if (tagId != mMember?.id) {
                        this.tagId = tagId
                        this.tagName = tagName
                        tv_tag_name.text = tagName
                        Utility.slideUp(rl_tag)
                        rl_tag.visibility = View.VISIBLE
                    }
                    ed_comment.requestFocus()
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(ed_comment, InputMethodManager.SHOW_IMPLICIT)
                }
            },
            { reply, llLike ->
                showDialogOptionsReply(reply, llLike)
            }
        )
        rv_reply.adapter = replyAdapter
        memberVM = ViewModelProvider(this).get(MemberViewModel::class.java)
        // Every emission, including a later sign-in or sign-out, reloads page 1 with the current
        // member id. The plain list request is used only when no notification id is set (<= 0) and
        // a comment came with the intent; otherwise the notification variant is used, e.g.
        // notification id 5, or no comment extra with id 0.
        memberVM.getMemberData().observe(this, Observer {
            mMember = it
            if ((mNotifikasiId == null ||
                mNotifikasiId!! <= 0) && mKomentar != null
            ) {
                onStartProgress()
                presenter.getReplyList(komentarId, 15, 1, mMember?.id)
            } else {
                onStartProgress()
                presenter.getReplyListFromNotif(komentarId, 15, 1, mMember?.id, mNotifikasiId)
            }

        })

        navigation_back.setOnClickListener {
            onBackPressed()
        }


        // Renders the passed-in comment at once, so the header shows before the reply request
        // returns.
        mKomentar?.let {
            resolveKomentar(it)
        }


        tv_tag_close.setOnClickListener {
            tagId = null
            tagName = null
            tv_tag_name.text = ""
            Utility.slideDown(rl_tag)
            rl_tag.visibility = View.GONE
        }

        // Leaves edit mode: clears the text, sticker and edited id and unlocks the input locked
        // during editing.
        tv_cancel_edit.setOnClickListener {
            Utility.slideDown(tv_cancel_edit)
            tv_cancel_edit.visibility = View.GONE
            rl_tag.visibility = View.GONE
            ed_comment.isEnabled = true
            tv_send.isEnabled = true
            ed_comment.setText("")
            ed_comment.clearFocus()
            textSticker = ""
            ll_text_sticker.visibility = View.GONE
            replyEditedId = null
        }
        ed_comment.setOnClickListener {
            popupSticker?.let {
                if (it.isShowing) it.dismiss()
            }
        }

        ed_comment.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Whitespace-only text counts as empty, so "   " keeps the grey "Stiker" label and the
            // button opens stickers rather than sending.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                val strComment = ed_comment.text.toString()
                if (strComment.trim().isNotEmpty()) {
                    tv_send.setTextColor(ContextCompat.getColor(this@DetailKomentarActivity, R.color.colorPrimary))
                    tv_send.text = "Kirim"
                } else {
                    tv_send.setTextColor(Utility.getColorFromAttr(this@DetailKomentarActivity, R.attr.greyMedDarkColor))
                    tv_send.text = "Stiker"
                }

            }
        })

        tv_send.setOnClickListener {
            mMember?.let {
                val strComment = ed_comment.text.toString()
                // With text, send edits only when both edit-mode markers are set, otherwise it
                // adds a new reply; without text, the button toggles the sticker popup.
                if (strComment.trim().isNotEmpty()) {
                    if (replyEditedId != null &&
                        tv_cancel_edit.visibility == View.VISIBLE) {
                        editReply(replyEditedId!!)
                    } else {
                        addReply()
                    }
                } else {
                    if (popupSticker != null && !popupSticker!!.isShowing) {

                        // isTyping = true makes showCommentBox also open the sticker popup after
                        // its delay.
                        showCommentBox(true)

                        tv_send.setTextColor(ContextCompat.getColor(this@DetailKomentarActivity, R.color.colorPrimary))
                        tv_send.text = "Stiker"

                    } else {
                        popupSticker?.dismiss()
                    }
                }
            } ?: run {
                startActivity(Intent(this, LoginActivity::class.java))
            }
        }

        iv_close_sticker.setOnClickListener {
            textSticker = ""
            ll_text_sticker.visibility = View.GONE
        }

        // Retry always uses the plain list request, even when the screen was opened from a
        // notification.
        ll_reload.setOnClickListener {
            onStartProgress()
            presenter.getReplyList(komentarId, 15, 1, mMember?.id)
        }

        // When the bottom inset exceeds the navigation bar height, the difference is taken as the
        // keyboard height and used for the popup, e.g. inset 900 px minus bar 126 px gives a 774
        // px popup. When they are equal, the popup is closed.
        window.decorView.setOnApplyWindowInsetsListener { view, windowInsets ->
            if (getNavigationBarHeight() != windowInsets.systemWindowInsetBottom) {
                popupSticker?.height =
                    windowInsets.systemWindowInsetBottom - getNavigationBarHeight()
            } else {
                if (popupSticker != null && popupSticker!!.isShowing) {
                    popupSticker!!.dismiss()
                }
            }
            view.onApplyWindowInsets(windowInsets)
        }

    }

    /**
     * Navigation bar height in pixels from the system dimen resource; 0 when that resource is
     * missing or the device reports a permanent menu key.
     */
    private fun getNavigationBarHeight(): Int {
        val hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey()
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")

        return if (resourceId > 0 && !hasMenuKey) {
            resources.getDimensionPixelSize(resourceId)
        } else 0
    }

    /**
     * Focuses the input and asks for the soft keyboard. With isTyping, after 210 ms it also shows
     * the sticker popup at the bottom of parent_layout and, only if no tabs exist yet and no load
     * is already running, fills it from cache or requests stickers.
     */
    fun showCommentBox(isTyping: Boolean = false) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        ed_comment.requestFocus()
        imm.showSoftInput(ed_comment, InputMethodManager.SHOW_IMPLICIT)

        if (isTyping) {
            Handler(Looper.getMainLooper()).postDelayed({
                if (popupSticker != null && !popupSticker!!.isShowing) {
                    popupSticker!!.showAtLocation(parent_layout, Gravity.BOTTOM, 0, 0)

                    val tabLayout = layoutPopUp.findViewById<TabLayout>(R.id.tab_sticker)
                    if (tabLayout != null) {
                        val progressGetSticker = layoutPopUp.findViewById<ProgressBar>(R.id.progress_bar_stickers)
                        if (tabLayout.tabCount <= 0 && progressGetSticker != null && progressGetSticker.visibility != View.VISIBLE) {
                            val pref = PreferencesManager.init(this)
                            val stickers = pref.stickerDrive?.data
                            val stickerTimestamp = pref.stickerDrive?.timestamp ?: ""
                            val konfig = pref.konfiguration
                            val timestampData = konfig?.sticker_timestamp ?: "1"
                            // The cache is used only when its timestamp equals the configured
                            // sticker timestamp. A missing cache gives "" and a missing
                            // configuration gives "1", so a first run (""  vs "1") always fetches.
                            if (stickerTimestamp == timestampData &&
                                stickers != null
                            ) {
                                // Cached stickers are fed through the same handler as a network
                                // result, so the popup is built the same way in both cases.
                                onAllStickerLoaded(
                                    StickerResponse(
                                        true,
                                        "",
                                        null,
                                        stickers
                                    )
                                )
                            } else {
                                stickerPresenter.getAllSticker()
                            }
                        }
                    }


                }
            }, 210)

        }
    }


    @SuppressLint("SetTextI18n")
    private fun resolveKomentar(komentar: Komentar) {
        // With an avatar URL the image is loaded into iv_profile; otherwise a coloured letter tile
        // is shown.
        if (!komentar.member_img.isNullOrEmpty()) {
            ImageUtil.fromUrl(
                applicationContext,
                komentar.member_img,
                iv_profile
            )
        } else {
            tv_letter.setBackgroundColor(Color.parseColor(komentar.member_img_color))
            // With no avatar URL, a letter tile is shown: the first character of the name, or "?"
            // when the name is null or empty.
            tv_letter.text = komentar.member_name?.firstOrNull()?.toString() ?: "?"
            tv_letter.visibility = View.VISIBLE
        }

        tv_name_date.text = komentar.member_name ?: "Anonymous"

        val strText = komentar.text ?: ""
        // A text that starts with one of three keywords (case-insensitive) gets that keyword
        // coloured, keeping its original case. E.g. "Spoiler: ending" colours the first 7 chars
        // "Spoiler" and appends ": ending" plain; "keren" and "first" use 5 chars. Any other text
        // is shown as is.
        val spannable: CharSequence = when {
            strText.startsWith("spoiler", true) -> {
                val str = SpannableStringBuilder()

                val foreSpan7 =
                    ForegroundColorSpan(Color.parseColor("#fb7299"))
                // The builder is still empty here, so the span always starts at index 0.
                var length = str.length // length, in chars, before insertion
                str.append(strText.substring(0, 7))
                str.setSpan(
                    foreSpan7,
                    length,
                    str.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                str.append(strText.substring(7))
            }
            strText.startsWith("keren", true) -> {
                val str = SpannableStringBuilder()

                val foreSpan5 =
                    ForegroundColorSpan(Color.parseColor("#FF9800"))
                var length = str.length // length, in chars, before insertion
                str.append(strText.substring(0, 5))
                str.setSpan(
                    foreSpan5,
                    length,
                    str.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                str.append(strText.substring(5))
            }
            strText.startsWith("first", true) -> {
                val str = SpannableStringBuilder()

                val foreSpan5 =
                    ForegroundColorSpan(Color.parseColor("#673AB7"))
                var length = str.length // length, in chars, before insertion
                str.append(strText.substring(0, 5))
                str.setSpan(
                    foreSpan5,
                    length,
                    str.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                str.append(strText.substring(5))
            }
            else -> strText
        }
        tv_text.text = spannable

        if (!komentar.sticker.isNullOrEmpty()) {
            ImageUtil.fromUrl(
                applicationContext,
                komentar.sticker,
                iv_blob_sticker
            )
            iv_blob_sticker.visibility = View.VISIBLE
        } else {
            iv_blob_sticker.visibility = View.GONE
        }

        // A count of 0 shows an empty label rather than "0".
        tv_like.text = if (komentar.total_action > 0) komentar.total_action.toString() else ""

        tv_time.text = komentar.show_update.toString()

        // The like/unlike choice reads mKomentar, not the komentar argument, so it follows the
        // latest server state stored by updateKomentar.
        ll_like.setOnClickListener {
            mMember?.let {
                val json = JSONObject()
                json.put("komentar_id", komentarId)
                json.put("action", "like")
                if ((mKomentar?.liked ?: 0) > 0) {
                    presenter.delActionKomentar(json, ll_like)
                } else {
                    presenter.doActionKomentar(json, ll_like)
                }
            } ?: run {
                startActivity(Intent(this, LoginActivity::class.java))
            }
        }

        // Same rules as tagging from a reply, except that showCommentBox is called without
        // isTyping, so no sticker popup opens.
        ll_reply.setOnClickListener {

            if (tv_cancel_edit.visibility != View.VISIBLE) {
                if (komentar.member_id != mMember?.id) {
                    tagId = komentar.member_id
                    tagName = komentar.member_name
                    tv_tag_name.text = komentar.member_name
                    Utility.slideUp(rl_tag)
                    rl_tag.visibility = View.VISIBLE
                }
                showCommentBox()
            }
        }

        // A null liked value leaves the like icon as it was.
        if (komentar.liked != null) {
            if (komentar.liked!! > 0) {
                iv_like.setImageResource(R.drawable.selsaro_like_filled)
            } else {
                iv_like.setImageResource(R.drawable.selsaro_like)
            }
        }

        // active_as 1, 2 and 3 each show a label with its own badge; any other value hides the
        // label.
        when (komentar.active_as) {
            1 -> {
                tv_label.text = "Premium"
                tv_label.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_small, 0)
                tv_label.visibility = View.VISIBLE
            }
            2 -> {
                tv_label.text = "Admin"
                tv_label.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_badge_admin, 0)
                tv_label.visibility = View.VISIBLE
            }
            3 -> {
                tv_label.text = "Penerjemah"
                tv_label.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_badge_translator, 0)
                tv_label.visibility = View.VISIBLE
            }
            else -> {
                tv_label.visibility = View.GONE
            }
        }

        iv_selsaro_lovely.visibility =
            if (komentar.active == 2) View.VISIBLE else View.GONE


    }

    /**
     * The author of a reply gets five options, including edit and delete; other members get four,
     * including report. The option list itself is passed to the click listener together with the
     * reply.
     */
    private fun showDialogOptionsReply(reply: Reply, llLike: LinearLayout) {
        val options = mutableListOf<String>()
        if (mMember?.id != null &&
            reply.member_id == mMember?.id) {
            options.addAll(listOf("Edit Komentar",
                if (!reply.isLiked) "Suka" else "Batal Suka",
                "Balas", "Hapus Komentar", "Salin"))
        } else {
            options.addAll(listOf(
                if (!reply.isLiked) "Suka" else "Batal Suka",
                "Balas","Laporkan Komentar", "Salin"))
        }

        AlertDialog.Builder(this).setItems(options.toTypedArray(),
            ReplyOptionsClickListener(
                this,
                options,
                reply,
                llLike)
        )
            .setCancelable(true)
            .create()
            .show()
    }

    /**
     * Sends a new reply and locks input until onReplyAdded or onFailedAddReply unlocks it. A null
     * tagId or tagName removes that key from the JSONObject, so untagged replies carry neither
     * "tag_id" nor "tag".
     */
    private fun addReply() {
        tv_mengirim.visibility = View.VISIBLE
        scroll_view.invalidate()

        val json = JSONObject()
        json.put("komentar_id", komentarId)
        json.put("tag_id", tagId)
        json.put("tag", tagName)
        if (textSticker.isNotEmpty()) {
            json.put("sticker", textSticker)
        }
        json.put("text", ed_comment.text.toString().trim())
        tv_empty.visibility = View.GONE
        presenter.doAddReply(json)
        ed_comment.isEnabled = false
        tv_send.isEnabled = false
        // Asks the parent to bring the "sending" indicator into view.
        tv_mengirim.parent.requestChildFocus(tv_mengirim, tv_mengirim)

    }

    /**
     * The edit payload carries only the reply id, text and optional sticker; comment id and tag
     * are not sent.
     */
    private fun editReply(id: Int) {
        val json = JSONObject()
        json.put("id", id)
        if (textSticker.isNotEmpty()) {
            json.put("sticker", textSticker)
        }
        json.put("text", ed_comment.text.toString().trim())
        loading.show()
        presenter.doEditReply(json)

    }

    @SuppressLint("SetTextI18n")
    private fun updateKomentar(komentar: Komentar) {
        mKomentar = komentar
        resolveKomentar(komentar)
        tv_like.text = if (komentar.total_action > 0) komentar.total_action.toString() else ""
        tv_time.text = komentar.show_update.toString()
        if (komentar.liked != null) {
            if (komentar.liked!! > 0) {
                iv_like.setImageResource(R.drawable.selsaro_like_filled)
            } else {
                iv_like.setImageResource(R.drawable.selsaro_like)
            }
        }

    }


    /**
     * Locks the compose box while a reply list request runs.
     */
    override fun onStartProgress() {
        ed_comment.isEnabled = false
        tv_send.isEnabled = false
        tv_empty.visibility = View.GONE
        ll_reload.visibility = View.GONE
        progress_bar.visibility = View.VISIBLE
    }

    /**
     * Input is re-enabled only when the reload row is not showing, so a failed load that has
     * already shown it keeps the box locked.
     */
    override fun onStopProgress() {
        if (ll_reload.visibility != View.VISIBLE) {
            ed_comment.isEnabled = true
            tv_send.isEnabled = true
        }
        progress_bar.visibility = View.GONE
    }

    override fun onReplyListLoaded(replyResponse: ReplyResponse) {
        onStopProgress()
        rv_reply.visibility = View.VISIBLE
        tv_empty.visibility = View.GONE
        ll_reload.visibility = View.GONE

        // An empty next value means no older page. Otherwise it is a cursor, and the click handler
        // captures this response's cursor, so each load-more asks for the page after the last one
        // received.
        if (replyResponse.next != "") {
            tv_loadmore.isClickable = true
            tv_loadmore.text = "Muat balasan sebelumnya..."
            tv_loadmore.visibility = View.VISIBLE
            tv_loadmore.setOnClickListener {
                tv_loadmore.isClickable = false
                tv_loadmore.text = "Sedang memuat..."
                presenter.loadMoreReply(komentarId, 15, replyResponse.next!!, mMember?.id)
            }
        } else {
            tv_loadmore.visibility = View.GONE
        }

        rv_reply.visibility = View.VISIBLE
        // Replies are shown in the reverse of the server's order; setData replaces any list
        // already shown.
        replyAdapter.setData(replyResponse.data!!.reversed())

        replyResponse.komentar?.let {
            mKomentar = it
            resolveKomentar(it)
        }

    }

    override fun onFailedLoadReplyList(message: String?, reply: Komentar?) {
        onStopProgress()
        reply?.let {
            mKomentar = it
            resolveKomentar(it)
        }
        // This exact message means the comment simply has no replies, so the empty state is shown;
        // any other message is treated as an error with a retry row.
        if (message == "data reply tidak ada.") {
            rv_reply.visibility = View.GONE
            tv_empty.visibility = View.VISIBLE
        } else {
            ll_reload.visibility = View.VISIBLE
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }

    }

    override fun onLoadMoreReplyLoaded(replyResponse: ReplyResponse) {
        if (replyResponse.next != "") {
            tv_loadmore.isClickable = true
            tv_loadmore.text = "Muat balasan sebelumnya..."
            tv_loadmore.visibility = View.VISIBLE
            tv_loadmore.setOnClickListener {
                tv_loadmore.isClickable = false
                tv_loadmore.text = "Sedang memuat..."
                presenter.loadMoreReply(komentarId, 15, replyResponse.next!!, mMember?.id)
            }
        } else {
            tv_loadmore.visibility = View.GONE
        }

        rv_reply.visibility = View.VISIBLE
        // Older replies are added through addRangeData, also reversed; the stored comment takes
        // the new total so finish returns it.
        replyAdapter.addRangeData(replyResponse.data!!.reversed())

        replyResponse.total_reply?.let {
            mKomentar = mKomentar?.copy(total_reply = it)
        }

    }

    /**
     * The previous click handler and cursor stay in place, so tapping again retries the same page.
     */
    override fun onFailedLoadMoreReply(message: String?) {
        tv_loadmore.isClickable = true
        tv_loadmore.text = "Gagal memuat. Tap untuk ulangi"
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Resets all compose state (tag, text, sticker), appends the new reply and scrolls to the
     * bottom.
     */
    @SuppressLint("SetTextI18n")
    override fun onReplyAdded(reply: Reply?, komentar: Komentar?) {
        tagId = null
        tagName = null
        tv_tag_name.text = ""
        rl_tag.visibility = View.GONE


        rv_reply.visibility = View.VISIBLE
        tv_empty.visibility = View.GONE
        ll_reload.visibility = View.GONE
        tv_mengirim.visibility = View.GONE
        ed_comment.isEnabled = true
        tv_send.isEnabled = true
        ed_comment.setText("")
        ed_comment.clearFocus()
        textSticker = ""
        ll_text_sticker.visibility = View.GONE
        replyAdapter.addData(reply!!)

        komentar?.let {
            updateKomentar(it)
        }

        // Posted so the scroll runs after the new item is laid out.
        scroll_view.post {
            scroll_view.fullScroll(View.FOCUS_DOWN)
        }
    }

    /**
     * The typed text is kept so the user can resend; the empty state returns only if there are
     * still no replies.
     */
    override fun onFailedAddReply(message: String?) {
        tv_mengirim.visibility = View.GONE
        ed_comment.isEnabled = true
        tv_send.isEnabled = true
        if (replyAdapter.itemCount < 1) {
            tv_empty.visibility = View.VISIBLE
        }
        val snackbar = Snackbar.make(rl_content_reply, message ?: "", Snackbar.LENGTH_LONG)
        // Anchored to the comment box so the snackbar appears above it.
        snackbar.anchorView = ll_comment_box
        snackbar.show()
    }

    override fun onSuccessActionReply(reply: Reply?) {
        reply?.let {
            replyAdapter.updateData(it)
        }

    }

    override fun onFailedActionReply(message: String?) {
        if (loading.isShowing) loading.dismiss()
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onSuccessActionKomentar(komentar: Komentar?) {
        komentar?.let {
            updateKomentar(it)
        }
    }

    override fun onFailedActionKomentar(message: String?) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Removing the last reply switches the list to the empty state.
     */
    override fun onReplyDeleted(id: Int) {
        replyAdapter.deleteData(id)
        if (replyAdapter.itemCount < 1) {
            rv_reply.visibility = View.GONE
            tv_empty.visibility = View.VISIBLE
        }
    }

    /**
     * Leaves edit mode like tv_cancel_edit does, and also hides the keyboard and closes the
     * loading dialog opened by editReply.
     */
    override fun onReplyEdited(reply: Reply?, komentar: Komentar?) {
        loading.dismiss()
        Utility.slideDown(tv_cancel_edit)
        tv_cancel_edit.visibility = View.GONE
        rl_tag.visibility = View.GONE
        ed_comment.isEnabled = true
        tv_send.isEnabled = true
        ed_comment.setText("")
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
        ed_comment.clearFocus()
        textSticker = ""
        ll_text_sticker.visibility = View.GONE
        reply?.let {
            replyAdapter.updateData(it)
        }

        komentar?.let {
            updateKomentar(it)
        }

        replyEditedId = null
    }

    /**
     * onStopProgress runs before the reload row is shown, so the compose box is re-enabled when it
     * was hidden at that moment.
     */
    override fun onOffline() {
        Toast.makeText(this, "Koneksi Internet Offline", Toast.LENGTH_SHORT).show()
        tv_empty.visibility = View.GONE
        tv_loadmore.visibility = View.GONE
        onStopProgress()
        ll_reload.visibility = View.VISIBLE
    }

    override fun onDestroy() {
        // Closes the popup so its window is not left attached after the activity is destroyed.
        popupSticker?.dismiss()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // When this activity is the root of its task there is nothing beneath to go back to, so
        // MainActivity is opened first.
        if (isTaskRoot) {
            startActivity(Intent(this@DetailKomentarActivity, MainActivity::class.java))
            finish()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Every exit goes through here: with a comment, its latest state is returned under the reply
     * key with RESULT_OK; without one the result is RESULT_CANCELED.
     */
    override fun finish() {
        val returnIntent = Intent()
        if (mKomentar != null) {
            returnIntent.putExtra("selsaro.intent.extra.EXTRA_REPLY", mKomentar)
            setResult(Activity.RESULT_OK, returnIntent)
        } else {
            setResult(Activity.RESULT_CANCELED, returnIntent)
        }
        super.finish()
    }

    /**
     * The visible progress bar also tells showCommentBox that a sticker load is already running.
     */
    override fun onStartGetSticker() {
        val progressGetSticker = layoutPopUp.findViewById<ProgressBar>(R.id.progress_bar_stickers)
        progressGetSticker?.visibility = View.VISIBLE
    }

    override fun onStopGetSticker() {
        val progressGetSticker = layoutPopUp.findViewById<ProgressBar>(R.id.progress_bar_stickers)
        progressGetSticker?.visibility = View.GONE
    }

    /**
     * Caches the groups with the current configured timestamp, which showCommentBox compares on
     * later opens. It then builds one hidden 4-column grid per sticker group inside frame_sticker,
     * shows the first, and adds one tab per group in the same order.
     */
    override fun onAllStickerLoaded(response: StickerResponse) {
        onStopGetSticker()

        val mPref = PreferencesManager.init(this)
        val konfig = mPref.konfiguration
        mPref.stickerDrive = StickerDrive(
                konfig?.sticker_timestamp,
                response.data
            )

        val frameSticker = layoutPopUp.findViewById<FrameLayout>(R.id.frame_sticker)
        // Clears any earlier grids so child indexes match the positions in response.data.
        frameSticker?.removeAllViews()
        response.data?.forEach {
            val stickerAdapter = StickerAdapter(StickerClickAction(it, this, frameSticker))
            val rv = RecyclerView(this)
            rv.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            rv.layoutManager = GridLayoutManager(
                this,
                4
            )
            rv.adapter = stickerAdapter
            rv.visibility = View.GONE
            stickerAdapter.setData(it.sticker ?: emptyList())
            frameSticker?.addView(rv)
        }
        frameSticker?.getChildAt(0)?.isVisible = true


        val tabLayout = layoutPopUp.findViewById<TabLayout>(R.id.tab_sticker)
        tabLayout?.let { tabs ->
            val len = response.data?.size ?: 0
            for (i in 0 until len) {
                val t = tabs.newTab()
                t.text = null
                tabs.addTab(t)
                // Tabs start without text; each icon is fetched with Glide and set on its tab once
                // ready. Returning false in both callbacks lets Glide go on with its normal
                // handling.
                Glide.with(applicationContext)
                    .load(response.data?.getOrNull(i)?.logo)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            tabs.getTabAt(i)?.icon = resource
                            return false
                        }
                    })
                    .preload()
            }
            tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab?) {
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // show only the sticker page of the selected tab
                    if (tab != null) {
                        val position = tab.position

                        // Tab positions and frame children both follow response.data order, so the
                        // tab index selects the matching grid.
                        for (index in response.data?.indices ?: arrayListOf()) {
                            frameSticker?.getChildAt(index)?.visibility = View.GONE
                        }
                        frameSticker?.getChildAt(position)?.visibility = View.VISIBLE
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
        message?.let {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * Writes the three extras under the same keys onCreate reads; null data or notifikasiId
         * leave those fields unset on the screen.
         */
        fun createIntent(context: Context, komentarId: Int?, data: Komentar? = null, notifikasiId: Int? = null): Intent {
            return Intent(context, DetailKomentarActivity::class.java).apply {
                putExtra("selsaro.intent.extra.EXTRA_KOMENTAR_ID", komentarId)
                putExtra("selsaro.intent.extra.EXTRA_KOMENTAR", data)
                putExtra("selsaro.intent.extra.EXTRA_NOTIFIKASI_ID", notifikasiId)
            }
        }
    }

}
