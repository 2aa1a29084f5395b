/*
 * Keeps an ordered list of replies and draws each one into an item_reply row. Each list-changing
 * method first edits the backing list and then sends RecyclerView the matching change notice.
 * updateData sends PAYLOAD_UPDATE, so the payload-aware onBindViewHolder rebinds that one holder
 * in place. Holder.bindItem connects the row's click, tag and long-press listeners to the three
 * constructor callbacks, then fills every view. Both branches of each visibility choice set the
 * view explicitly, because a recycled holder may still carry state from another reply.
 */
package org.selsaro.appv4.adapter

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer

import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.Reply
import org.selsaro.appv4.utils.ImageUtil

/**
 * onLikeClick receives the reply id, whether it is currently liked and the like container.
 * onTagClick receives member_id and the name, or "Anonymous". onLongTap receives the whole reply.
 */
class ReplyAdapter(
    val onLikeClick: (Int, Boolean, LinearLayout) -> Unit,
    val onTagClick: (Int, String) -> Unit,
    private val onLongTap: (Reply, LinearLayout) -> Unit
) : RecyclerView.Adapter<ReplyAdapter.Holder>() {

    companion object {
        /**
         * onBindViewHolder compares each payload to this value by equality.
         */
        const val PAYLOAD_UPDATE = "payload_update"
    }

    /**
     * Adapter positions are indices into this list.
     */
    private val replyList = mutableListOf<Reply>()

    fun setData(list: List<Reply>) {
        replyList.clear()
        replyList.addAll(list)
        notifyDataSetChanged()
    }

    fun addData(reply: Reply) {
        replyList.add(reply)
        notifyItemInserted(replyList.size - 1)
        notifyDataSetChanged()
    }

    /**
     * Prepends the whole batch in its given order, so the batch's first item lands at position 0.
     * For example, with 5 replies and a batch of 3, the old replies move to positions 3 to 7.
     */
    fun addRangeData(list: List<Reply>) {
        replyList.addAll(0, list)
        notifyItemRangeInserted(0, list.size)
    }

    /**
     * Matches by id and replaces only the first match. A reply not in the list is ignored.
     */
    fun updateData(reply: Reply) {
        val index = replyList.indexOfFirst { it.id == reply.id }
        if (index >= 0) {
            replyList[index] = reply
            notifyItemChanged(index, PAYLOAD_UPDATE)
        }
    }

    /**
     * Removes only the first reply with this id. An unknown id changes nothing.
     */
    fun deleteData(id: Int) {
        val index = replyList.indexOfFirst { it.id == id }
        if (index >= 0) {
            replyList.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_reply, parent, false))
    }

    override fun getItemCount(): Int = replyList.size

    /**
     * With payloads, the row is rebound from the current list once for each PAYLOAD_UPDATE, and
     * other payloads are skipped. With no payloads, super falls through to the two-argument full
     * bind.
     */
    override fun onBindViewHolder(holder: Holder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isNotEmpty()) {
            val reply = replyList[position]
            payloads.forEach { payload ->
                if (payload == PAYLOAD_UPDATE) {
                    holder.bindItem(reply)
                }
            }
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bindItem(replyList[position])
    }

    inner class Holder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer {
        /**
         * Listeners are set again on every bind so they capture this reply, not the one the
         * recycled holder showed before.
         */
        fun bindItem(reply: Reply) {
            containerView.findViewById<LinearLayout>(R.id.ll_like).setOnClickListener {
                // A null liked counts as 0, so the reply is treated as not liked.
                onLikeClick(reply.id, (reply.liked ?: 0) > 0, containerView.findViewById(R.id.ll_like))
            }

            containerView.findViewById<LinearLayout>(R.id.ll_tag).setOnClickListener {
                onTagClick(reply.member_id, reply.member_name ?: "Anonymous")
            }

            containerView.setOnLongClickListener {
                onLongTap(reply,containerView.findViewById(R.id.ll_like))
                true
            }

            // A non-empty member_img loads the photo and hides the letter badge. Otherwise
            // member_img_color must be a string that Color.parseColor accepts.
            if (reply.member_img?.isNotEmpty() == true) {
                ImageUtil.fromUrl(containerView.context.applicationContext, reply.member_img, containerView.findViewById<ImageView>(R.id.iv_profile))
                containerView.findViewById<TextView>(R.id.tv_letter).visibility = View.GONE
            } else {
                containerView.findViewById<TextView>(R.id.tv_letter).setBackgroundColor(Color.parseColor(reply.member_img_color))
                // Shows the first character of the name, or "?" when the name is null or empty.
                containerView.findViewById<TextView>(R.id.tv_letter).text = reply.member_name?.firstOrNull()?.toString() ?: "?"
                containerView.findViewById<TextView>(R.id.tv_letter).visibility = View.VISIBLE
            }

            containerView.findViewById<AppCompatTextView>(R.id.tv_name_date).text = reply.member_name ?: "Anonymous"

            // The colour span is set before the text is appended, so only "@tag" is coloured. For
            // example, tag "ana" and text "hi" give "@ana hi", with the first 4 characters
            // coloured.
            if (reply.tag?.isNotEmpty() == true) {
                val span= SpannableStringBuilder()
                span.append("@" + reply.tag)
                span.setSpan(
                    ForegroundColorSpan(Color.parseColor("#065fd4")),
                    0,
                    span.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                containerView.findViewById<AppCompatTextView>(R.id.tv_text).text = span.append(" ").append(reply.text)
            } else {
                containerView.findViewById<AppCompatTextView>(R.id.tv_text).text = reply.text
            }

            // The sticker view is shown only when a sticker URL exists and is hidden otherwise.
            if (reply.sticker?.isNotEmpty() == true) {
                ImageUtil.fromUrl(containerView.context, reply.sticker, containerView.findViewById<ImageView>(R.id.iv_blob_sticker))
                containerView.findViewById<ImageView>(R.id.iv_blob_sticker).visibility = View.VISIBLE
            } else {
                containerView.findViewById<ImageView>(R.id.iv_blob_sticker).visibility = View.GONE
            }

            // A count of 0 shows as blank text; 12 shows as "12".
            val totalLike = reply.total_action.toString()
            containerView.findViewById<TextView>(R.id.tv_like).text = if (totalLike != "0") totalLike else ""
            containerView.findViewById<TextView>(R.id.tv_time).text = reply.show_update.toString()

            if ((reply.liked ?: 0) > 0) containerView.findViewById<ImageView>(R.id.iv_like).setImageResource(R.drawable.selsaro_like_filled)
            else containerView.findViewById<ImageView>(R.id.iv_like).setImageResource(R.drawable.selsaro_like)

            // Values 1, 2 and 3 each set the label text and a trailing badge drawable. Any other
            // value hides the label.
            when (reply.active_as) {
                1 -> {
                    containerView.findViewById<AppCompatTextView>(R.id.tv_label).text = "Premium"
                    containerView.findViewById<AppCompatTextView>(R.id.tv_label).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_small, 0)
                    containerView.findViewById<AppCompatTextView>(R.id.tv_label).visibility = View.VISIBLE
                }
                2 -> {
                    containerView.findViewById<AppCompatTextView>(R.id.tv_label).text = "Admin"
                    containerView.findViewById<AppCompatTextView>(R.id.tv_label).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_badge_admin, 0)
                    containerView.findViewById<AppCompatTextView>(R.id.tv_label).visibility = View.VISIBLE
                }
                3 -> {
                    containerView.findViewById<AppCompatTextView>(R.id.tv_label).text = "Penerjemah"
                    containerView.findViewById<AppCompatTextView>(R.id.tv_label).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_badge_translator, 0)
                    containerView.findViewById<AppCompatTextView>(R.id.tv_label).visibility = View.VISIBLE
                }
                else -> {
                    containerView.findViewById<AppCompatTextView>(R.id.tv_label).visibility = View.GONE
                }
            }

            // The extra badge is visible only when active equals 2.
            containerView.findViewById<ImageView>(R.id.iv_selsaro_lovely).visibility = if (reply.active == 2) View.VISIBLE else View.GONE
        }
    }
}
