/*
 * Maps the label picked in a reply's long-press dialog to an action on DetailKomentarActivity.
 * Edit loads the reply into the input box, like and tag go through the reply adapter, delete goes
 * through the presenter, report needs the member's id, and copy uses the clipboard.
 */
package org.selsaro.appv4.ui.detail.komentar

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.activity_detail_komentar.*
import org.selsaro.appv4.database.model.Reply
import org.selsaro.appv4.ui.laporan.LaporanActivity
import org.selsaro.appv4.ui.login.LoginActivity
import org.selsaro.appv4.utils.Utility

/**
 * Runs the item picked in a reply's long-press dialog; options holds the labels shown there.
 */
class ReplyOptionsClickListener(
    private val activity: DetailKomentarActivity,
    private val options: List<String>,
    private val reply: Reply,
    private val llLike: LinearLayout
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
        val member = activity.mMember
        // The label at position which picks the action, not the index, so options may hold any
        // subset of labels in any order. An index out of range or an unknown label does nothing.
        when (options.getOrNull(which)) {
            "Edit Komentar" -> activity.apply {
                // Any pending tag is dropped and its bar hidden before the reply is loaded for
                // editing.
                tagId = null
                tagName = null
                rl_tag.visibility = View.GONE
                replyEditedId = reply.id
                // A reply without a sticker leaves textSticker empty, which hides the sticker
                // preview below, so no earlier sticker stays shown.
                textSticker = reply.sticker ?: ""
                if (textSticker.isNotEmpty()) {
                    Glide.with(this).load(textSticker).into(iv_sticker)
                    ll_text_sticker.visibility = View.VISIBLE
                } else ll_text_sticker.visibility = View.GONE
                Utility.slideUp(tv_cancel_edit)
                tv_cancel_edit.visibility = View.VISIBLE
                ed_comment.setText(reply.text ?: "")
                // Puts the cursor after the last character of the loaded text.
                ed_comment.setSelection(ed_comment.text.length)
                showCommentBox()
            }
            // The same as tapping the reply's like and tag.
            "Suka", "Batal Suka" -> activity.replyAdapter.onLikeClick(reply.id, reply.isLiked, llLike)
            "Balas" -> activity.replyAdapter.onTagClick(reply.member_id, reply.member_name ?: "Anonymous")
            "Hapus Komentar" -> activity.presenter.delReply(reply.id)
            "Laporkan Komentar" -> activity.startActivity(
                member?.id?.let {
                    // Without a member id, the login screen opens instead of the report form. The
                    // reply id is passed as text.
                    LaporanActivity.createIntent(activity, LaporanActivity.TYPE_BALASAN, it, reply.id.toString())
                } ?: Intent(activity, LoginActivity::class.java)
            )
            "Salin" -> {
                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // A null text copies an empty string.
                clipboard.setPrimaryClip(ClipData.newPlainText("komentar", reply.text ?: ""))
                Toast.makeText(activity, "Komentar disalin", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
