/*
 * Shows comment records in a RecyclerView, one inflated item_my_comment row each, and reports row
 * taps and reply taps to the two callbacks passed in. The adapter owns a private list that setData
 * replaces, addRangeData appends to and updateData patches by id, and each change is followed by
 * the matching notify call. Both the full bind and the PAYLOAD_UPDATE partial bind go through
 * Holder.bindItem. Because rows are recycled, bindItem sets the shown and the hidden state of most
 * of its views on every call.
 */
package org.selsaro.appv4.adapter

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_my_comment.view.*

import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.Komentar
import org.selsaro.appv4.utils.ImageUtil

/**
 * Both callbacks receive the bound Komentar: onItemClick for a tap anywhere on the row,
 * onReplyClick for a tap on the reply area.
 */
class MyCommentAdapter(
        private val onItemClick: (komentar: Komentar) -> Unit,
        private val onReplyClick: (komentar: Komentar) -> Unit
) : RecyclerView.Adapter<MyCommentAdapter.Holder>() {

    /**
     * Backing list for the rows, where RecyclerView position n is index n here; only setData,
     * addRangeData and updateData change it.
     */
    private val komentarList = mutableListOf<Komentar>()

    inner class Holder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bindItem(komentar: Komentar) {
            // Listeners are set again on every bind so that a recycled row reports the comment it
            // now shows, not the one it held before.
            containerView.ll_reply.setOnClickListener {
                onReplyClick(komentar)
            }
            if (!komentar.member_img.isNullOrEmpty()){
                ImageUtil.fromUrl(containerView.context.applicationContext, komentar.member_img, containerView.iv_profile)
                containerView.tv_letter.visibility = View.GONE
            } else {
                // With no image URL, member_img_color must be a string that Color.parseColor
                // accepts, since it throws IllegalArgumentException on unparseable input.
                containerView.tv_letter.setBackgroundColor(Color.parseColor(komentar.member_img_color))
                // Shows the first character of the name, or "?" when the name is null or empty.
                containerView.tv_letter.text = komentar.member_name?.firstOrNull()?.toString() ?: "?"
                containerView.tv_letter.visibility = View.VISIBLE
            }
            containerView.tv_name_date.text = komentar.member_name ?: "Anonymous"

            var text: CharSequence = komentar.text ?: ""

            // A leading tag word ("spoiler", "keren", "first") is drawn in its own color
            text = when {
                // The prefix test ignores case, so "Spoiler" matches too. The span runs from the
                // builder's length before the tag is appended (0) to its length after (7), so only
                // the tag is colored; for example "spoiler ending" gives a colored "spoiler"
                // followed by a plain " ending".
                text.startsWith("spoiler", true) -> SpannableStringBuilder().apply {
                    val foregroundColorSpan = ForegroundColorSpan(Color.parseColor("#fb7299"))
                    val spoilerTag = text.substring(0, 7)
                    val length = length
                    append(spoilerTag)
                    setSpan(foregroundColorSpan, length, this.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    val realText = text.substring(7)
                    append(realText)
                }
                // Same steps as the spoiler branch, with a five-character tag and its own color.
                text.startsWith("keren", true) -> SpannableStringBuilder().apply {
                    val foregroundColorSpan = ForegroundColorSpan(Color.parseColor("#FF9800"))
                    val spoilerTag = text.substring(0, 5)
                    val length = length
                    append(spoilerTag)
                    setSpan(foregroundColorSpan, length, this.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    val realText = text.substring(5)
                    append(realText)
                }
                text.startsWith("first", true) -> SpannableStringBuilder().apply {
                    val foregroundColorSpan = ForegroundColorSpan(Color.parseColor("#673AB7"))
                    val spoilerTag = text.substring(0, 5)
                    val length = length
                    append(spoilerTag)
                    setSpan(foregroundColorSpan, length, this.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    val realText = text.substring(5)
                    append(realText)
                }
                else -> text
            }

            containerView.tv_text.text = text

            if (!komentar.sticker.isNullOrEmpty()) {
                ImageUtil.fromUrl(containerView.context, komentar.sticker, containerView.iv_blob_sticker)
                containerView.iv_blob_sticker.visibility = View.VISIBLE
            } else {
                containerView.iv_blob_sticker.visibility = View.GONE
            }

            // A count of zero shows as an empty label rather than "0": total_action 12 shows "12",
            // and 0 shows nothing.
            val likestr = komentar.total_action.toString()
            val replystr = komentar.total_reply.toString()
            containerView.tv_like.text = if (likestr != "0") likestr else ""
            containerView.tv_reply.text = if (replystr != "0") replystr else ""
            containerView.tv_time.text = komentar.show_update.toString()

            // A non-null title is shown after the prefix "Pada", while a null title hides the
            // line.
            if (komentar.title != null){
                containerView.tv_chapter_text.text = "Pada ${komentar.title}"
                containerView.tv_chapter_text.visibility = View.VISIBLE
            } else {
                containerView.tv_chapter_text.visibility = View.GONE
            }

            // A positive liked value shows the filled icon and makes the like area unclickable,
            // and zero or less shows the outline icon and makes it clickable again. A null value
            // changes neither.
            if (komentar.liked != null){
                if (komentar.liked!! > 0) {
                    containerView.iv_like.setImageResource(R.drawable.selsaro_like_filled)
                    containerView.ll_like.isClickable = false
                }
                else {
                    containerView.iv_like.setImageResource(R.drawable.selsaro_like)
                    containerView.ll_like.isClickable = true
                }
            }

            // active_as picks the role label: 1, 2 and 3 each set their own text and trailing
            // badge icon, and any other value hides the label.
            when (komentar.active_as){
                1 -> {
                    containerView.tv_label.text = "Premium"
                    containerView.tv_label.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_small, 0)
                    containerView.tv_label.visibility = View.VISIBLE
                }
                2 -> {
                    containerView.tv_label.text = "Admin"
                    containerView.tv_label.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_badge_admin, 0)
                    containerView.tv_label.visibility = View.VISIBLE
                }
                3 -> {
                    containerView.tv_label.text = "Penerjemah"
                    containerView.tv_label.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_badge_translator, 0)
                    containerView.tv_label.visibility = View.VISIBLE
                }
                else -> {
                    containerView.tv_label.visibility = View.GONE
                }
            }

            containerView.setOnClickListener {
                onItemClick.invoke(komentar)
            }
        }
    }

    /**
     * Replaces every row, and notifyDataSetChanged rebinds them all because no per-item difference
     * is worked out.
     */
    fun setData(list: List<Komentar>) {
        komentarList.clear()
        komentarList.addAll(list)
        notifyDataSetChanged()
    }

    fun addRangeData(list: List<Komentar>) {
        // startPosition is read before addAll, so it is the first new index: 20 existing rows plus
        // 10 new ones notifies an insert at 20 with a count of 10.
        val startPosition = komentarList.size
        komentarList.addAll(komentarList.size, list)
        notifyItemRangeInserted(startPosition, list.size)
    }

    /**
     * Finds the first row whose id equals the given comment's id, replaces it and asks for a
     * partial rebind tagged PAYLOAD_UPDATE. If no id matches, nothing changes.
     */
    fun updateData(komentar: Komentar){
        var index = -1
        loop@ for (n in komentarList.indices){
            if (komentarList[n].id == komentar.id){
                index = n
                break@loop
            }
        }
        if (index < 0) return
        komentarList[index] = komentar
        notifyItemChanged(index, PAYLOAD_UPDATE)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_my_comment, parent, false)
        return Holder(itemView)
    }

    override fun getItemCount() = komentarList.size

    /**
     * When payloads are present, each PAYLOAD_UPDATE reruns bindItem with the current data at that
     * position, and other payloads are ignored. With no payloads, the base class falls through to
     * the two-argument onBindViewHolder for a full bind.
     */
    override fun onBindViewHolder(holder: Holder, position: Int, payloads: MutableList<Any>) {
        if(payloads.isNotEmpty()){
            val data = komentarList[position]
            for (payload in payloads){
                when (payload){
                    PAYLOAD_UPDATE -> holder.bindItem(data)
                }
            }
        } else super.onBindViewHolder(holder, position, payloads)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bindItem(komentarList[position])
    }

    companion object {
        /**
         * Marker passed from updateData to notifyItemChanged and matched again in the payload
         * bind.
         */
        const val PAYLOAD_UPDATE = "payload_update"
    }
}
