/*
 * Shows a list of comments in a RecyclerView, binding each one's avatar or initial letter, text
 * with a coloured leading keyword, sticker, like and reply counts, time, role label and optional
 * chapter text. The adapter owns its list. Callers replace it, prepend or append batches, add one
 * item, replace one by id or remove one by id, and each change is followed by the matching notify
 * call. Taps, reply taps and long presses go to constructor callbacks, which get the comment or
 * its id and the like LinearLayout.
 */
package org.selsaro.appv4.adapter

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_komentar.view.*
import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.Komentar
import org.selsaro.appv4.utils.ImageUtil

/**
 * chapterTextEnabled decides whether bindItem may show the chapter line at all. The three
 * callbacks are only invoked from listeners set in Holder.bindItem.
 */
class KomentarAdapter(
    private val onLikeClick: (i: Int, liked: Boolean, ll: LinearLayout) -> Unit,
    private val onReplyClick: (komentar: Komentar) -> Unit,
    private val chapterTextEnabled: Boolean,
    private val onLongTap: (komentar: Komentar, ll: LinearLayout) -> Unit
) : RecyclerView.Adapter<KomentarAdapter.Holder>() {
    /**
     * Indices in this list are the adapter positions, so every mutation below must notify with the
     * same index.
     */
    private val komentarList: MutableList<Komentar> = ArrayList()

    /**
     * Replaces the whole list and redraws every row, with no per-item animation.
     */
    fun setData(list: List<Komentar>) {
        komentarList.clear()
        komentarList.addAll(list)
        notifyDataSetChanged()
    }

    fun addData(komentar: Komentar) {
        komentarList.add(komentar)
        notifyItemInserted(komentarList.size - 1)
        notifyDataSetChanged()
    }

    /**
     * Inserts the batch at the top, keeping its order. With 3 new items, the row that was at
     * position 0 moves to position 3.
     */
    fun addRangeData(list: List<Komentar>) {
        komentarList.addAll(0, list)
        notifyItemRangeInserted(0, list.size)
    }

    /**
     * Appends after the current last item. With 10 rows and 5 new ones, start is 10 and positions
     * 10 to 14 are announced.
     */
    fun addRangeDataFromBottom(list: List<Komentar>) {
        val start = komentarList.size
        komentarList.addAll(start, list)
        notifyItemRangeInserted(start, list.size)
    }

    /**
     * Finds the first comment with the same id and replaces it. An unknown id is ignored. The
     * payload routes the rebind through the payload overload of onBindViewHolder.
     */
    fun updateData(komentar: Komentar) {
        val index = komentarList.indexOfFirst { it.id == komentar.id }
        if (index < 0) return
        komentarList[index] = komentar
        notifyItemChanged(index, PAYLOAD_UPDATE)
    }

    /**
     * Removes only the first comment with this id and reports whether one was found.
     */
    fun deleteData(id: Int): Boolean {
        val index = komentarList.indexOfFirst { it.id == id }
        if (index >= 0) {
            komentarList.removeAt(index)
            notifyItemRemoved(index)
            return true
        }
        return false
    }

    companion object {
        const val PAYLOAD_UPDATE = "payload_update"
    }

    override fun getItemCount(): Int = komentarList.count()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_komentar, parent, false))
    }

    /**
     * With payloads, the current item at this position is rebound once per PAYLOAD_UPDATE, and
     * other payload values are ignored. Without payloads, super forwards to the two-argument
     * onBindViewHolder.
     */
    override fun onBindViewHolder(holder: Holder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isNotEmpty()) {
            val komentar = komentarList[position]
            for (payload in payloads) {
                when (payload) {
                    PAYLOAD_UPDATE -> holder.bindItem(komentar)
                }
            }
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bindItem(komentarList[position])
    }

    /**
     * LayoutContainer lets the synthetic view properties resolve against containerView.
     */
    inner class Holder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        /**
         * Listeners are reset on every bind because holders are recycled. Each closure captures
         * the comment bound this time.
         */
        fun bindItem(komentar: Komentar) {
            containerView.apply {
                ll_like.setOnClickListener {
                    // A null liked counts as 0, so the callback receives false. The id is
                    // force-unwrapped and must not be null.
                    onLikeClick(komentar.id!!, (komentar.liked ?: 0) > 0, ll_like)
                }
                ll_reply.setOnClickListener {
                    onReplyClick(komentar)
                }
                // Tapping anywhere on the row does the same as the reply button.
                setOnClickListener {
                    onReplyClick(komentar)
                }
                // Returning true consumes the long press so no click follows it.
                setOnLongClickListener {
                    onLongTap(komentar, ll_like)
                    true
                }
                // Without a profile image URL, a coloured letter tile is shown instead. With one,
                // the image is loaded and the tile hidden.
                if (komentar.member_img.isNullOrEmpty()) {
                    tv_letter.setBackgroundColor(Color.parseColor(komentar.member_img_color))
                    // Shows the first character of the name, or "?" when the name is null or empty.
                    tv_letter.text = komentar.member_name?.firstOrNull()?.toString() ?: "?"
                    tv_letter.visibility = View.VISIBLE
                } else {
                    ImageUtil.fromUrl(context.applicationContext, komentar.member_img, iv_profile)
                    tv_letter.visibility = View.GONE
                }
                tv_name_date.text = komentar.member_name ?: "Anonymous"
                val komentarText = komentar.text.orEmpty()
                // Colour a leading "spoiler", "keren" or "first" keyword
                tv_text.text = when {
                    // The match ignores case, and substring keeps the original casing. 7 is the
                    // length of "spoiler", so "SPOILER bab ini" gets its first 7 characters
                    // coloured and the rest plain.
                    komentarText.startsWith("spoiler", true) -> {
                        val myBuilder = SpannableStringBuilder()
                        val color: ForegroundColorSpan = ForegroundColorSpan(Color.parseColor("#fb7299"))
                        val start = myBuilder.length
                        myBuilder.append(komentarText.substring(0, 7))
                        myBuilder.setSpan(color, start, myBuilder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        myBuilder.append(komentarText.substring(7))
                    }
                    // The checks run in order, so only one keyword can be coloured. 5 is the
                    // length of "keren".
                    komentarText.startsWith("keren", true) -> {
                        val myBuilder = SpannableStringBuilder()
                        val color: ForegroundColorSpan = ForegroundColorSpan(Color.parseColor("#FF9800"))
                        val start = myBuilder.length
                        myBuilder.append(komentarText.substring(0, 5))
                        myBuilder.setSpan(color, start, myBuilder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        myBuilder.append(komentarText.substring(5))
                    }
                    // 5 is the length of "first"; the span covers characters 0 to 5 of the text.
                    komentarText.startsWith("first", true) -> {
                        val myBuilder = SpannableStringBuilder()
                        val color: ForegroundColorSpan = ForegroundColorSpan(Color.parseColor("#673AB7"))
                        val start = myBuilder.length
                        myBuilder.append(komentarText.substring(0, 5))
                        myBuilder.setSpan(color, start, myBuilder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        myBuilder.append(komentarText.substring(5))
                    }
                    else -> {
                        // Text without a keyword is shown as-is, and a null text shows as empty.
                        komentarText
                    }
                }
                // The sticker view is hidden for a null or empty sticker, so a recycled row does
                // not keep an old image.
                if (komentar.sticker.isNullOrEmpty()) {
                    iv_blob_sticker.visibility = View.GONE
                } else {
                    ImageUtil.fromUrl(context, komentar.sticker, iv_blob_sticker)
                    iv_blob_sticker.visibility = View.VISIBLE
                }
                // A count of zero is blanked by comparing its string form. A count of 12 shows
                // "12", and a count of 0 shows nothing.
                val totalLike = komentar.total_action.toString()
                val totalReply = komentar.total_reply.toString()
                tv_like.text = if (totalLike == "0") "" else totalLike
                tv_reply.text = if (totalReply == "0") "" else totalReply
                tv_time.text = komentar.show_update.toString()
                komentar.liked?.let {
                    if (it > 0) iv_like.setImageResource(R.drawable.selsaro_like_filled)
                    else iv_like.setImageResource(R.drawable.selsaro_like)
                }
                // Only active_as values 1, 2 and 3 get a label and an end icon. Any other value,
                // including null, hides the label.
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
                // Only active == 2 shows the icon, as on the comment's own page and its replies.
                iv_selsaro_lovely.visibility = when (komentar.active) {
                    2 -> View.VISIBLE
                    else -> View.GONE
                }

                // The title is lowercased and split on "chapter", and the last piece is shown.
                // "Judul Chapter 12" yields " 12", giving "Pada chapter  12" with the piece's
                // leading space kept. When chapter text is disabled, the line is always hidden.
                if (chapterTextEnabled) {
                    komentar.title?.let { title ->
                        if (title.toLowerCase().contains("chapter")) {
                            tv_chapter_text.text = "Pada chapter ${title.toLowerCase().split("chapter").last()}"
                            tv_chapter_text.visibility = View.VISIBLE
                        } else {
                            tv_chapter_text.visibility = View.GONE
                        }
                    }
                } else {
                    tv_chapter_text.visibility = View.GONE
                }

            }
        }
    }

}
