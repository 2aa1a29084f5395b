/*
 * Shows sticker image URLs in a RecyclerView and passes the tapped URL to onClickItem. setData
 * swaps in a copy of the given list and redraws every row. Each bind loads the URL into the row's
 * image view and attaches its click handler through setOnClickTrampoline.
 */
package org.selsaro.appv4.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer

import org.selsaro.appv4.R
import org.selsaro.appv4.utils.ImageUtil
import org.selsaro.appv4.utils.Utility.setOnClickTrampoline

class StickerAdapter(private val onClickItem: (String) -> Unit) : RecyclerView.Adapter<StickerAdapter.Holder>() {

    private val listStickerImage = mutableListOf<String>()

    /**
     * Clearing and then adding copies the entries, so later changes to the caller's list don't
     * show until setData is called again.
     */
    fun setData(list: List<String>) {
        listStickerImage.clear()
        listStickerImage.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_sticker_image, parent, false)
        return Holder(v)
    }

    override fun getItemCount(): Int = listStickerImage.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bindItem(listStickerImage[position])
    }

    inner class Holder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bindItem(stickerImage: String) {
            ImageUtil.fromUrl(containerView.context, stickerImage, containerView.findViewById(R.id.iv_sticker))
            // The handler is set again on every bind, so a recycled view reports its current URL
            // rather than the one it showed before.
            containerView.findViewById<ImageView>(R.id.iv_sticker).setOnClickTrampoline {
                onClickItem.invoke(stickerImage)
            }
        }
    }
}
