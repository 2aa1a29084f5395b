/*
 * Maps the label picked in a comment's long-press dialog to an action on KomentarActivity. Edit
 * loads the comment into the input and raises the keyboard, and like builds a JSON action for the
 * presenter. Reply opens the comment's detail screen for a result, while delete, report and copy
 * act at once.
 */
package org.selsaro.appv4.ui.komentar

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.Toast
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.activity_komentar.*
import org.json.JSONObject
import org.selsaro.appv4.database.model.Komentar
import org.selsaro.appv4.ui.detail.komentar.DetailKomentarActivity
import org.selsaro.appv4.ui.laporan.LaporanActivity
import org.selsaro.appv4.ui.login.LoginActivity
import org.selsaro.appv4.utils.Utility

/**
 * Runs the item picked in a comment's long-press dialog; options holds the labels shown there.
 */
class ShowDialogOptionsKomentarListener(
    private val activity: KomentarActivity,
    private val options: List<String>,
    private val komentar: Komentar,
    private val llLike: LinearLayout
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
        val member = activity.mMember
        // The label at position which picks the action. An index out of range or an unknown label
        // does nothing.
        when (options.getOrNull(which)) {
            "Edit Komentar" -> activity.apply {
                komentarEditedId = komentar.id
                textSticker = komentar.sticker ?: ""
                // An empty sticker hides the preview, so no sticker from an earlier draft stays
                // shown.
                if (textSticker.isNotEmpty()) {
                    Glide.with(this).load(textSticker).into(iv_sticker)
                    ll_text_sticker.visibility = View.VISIBLE
                } else ll_text_sticker.visibility = View.GONE
                Utility.slideUp(tv_cancel_edit)
                tv_cancel_edit.visibility = View.VISIBLE
                ed_comment.setText(komentar.text ?: "")
                ed_comment.setSelection(ed_comment.text.length)
                // Focus comes first, since showSoftInput only opens the keyboard for a focused
                // view.
                ed_comment.requestFocus()
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(ed_comment, InputMethodManager.SHOW_IMPLICIT)
            }
            "Suka", "Batal Suka" -> if (member != null) {
                // A guest is sent to the login screen. For a member, the body holds komentar_id
                // and action "like", and the comment's current isLiked chooses add or remove,
                // whichever of the two labels was picked.
                val json = JSONObject()
                json.put("komentar_id", komentar.id)
                json.put("action", "like")
                if (!komentar.isLiked) activity.presenter.doActionKomentar(json, llLike)
                else activity.presenter.delActionKomentar(json, llLike)
            } else activity.startActivity(Intent(activity, LoginActivity::class.java))
            "Balas" -> activity.startForResultReply.launch(
                DetailKomentarActivity.createIntent(activity, komentar.id, komentar)
            )
            "Hapus Komentar" -> {
                // The loading dialog opens before the delete request is sent.
                activity.loading.show()
                activity.presenter.delKomentar(komentar.id)
            }
            "Laporkan Komentar" -> activity.startActivity(
                member?.id?.let {
                    // Without a member id, the login screen opens instead of the report form. The
                    // comment id is passed as text.
                    LaporanActivity.createIntent(activity, LaporanActivity.TYPE_KOMENTAR, it, komentar.id.toString())
                } ?: Intent(activity, LoginActivity::class.java)
            )
            "Salin" -> {
                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // A null text copies an empty string.
                clipboard.setPrimaryClip(ClipData.newPlainText("komentar", komentar.text ?: ""))
                Toast.makeText(activity, "Komentar disalin", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
