/*
 * Binds a list of image URLs to preview rows, loading each one into a single ImageView through
 * ImageUtil.fromUrl. setData replaces the list and refreshes every row, and onBindViewHolder sets
 * margins by position before it loads the image.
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
import org.selsaro.appv4.utils.Utility

class PratinjauAdapter : RecyclerView.Adapter<PratinjauAdapter.Holder>() {

    /**
     * Holds URLs in display order; empty strings are allowed and show no image.
     */
    private var imgList: MutableList<String> = arrayListOf()

    fun setData(list: List<String>){
        imgList.clear()
        imgList.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_pratinjau, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int {
        return imgList.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        when {
            // The first row gets this14dp in the first margin slot of setMargins and the last row
            // gets it in the third slot. Every other row is reset to zeros because holders are
            // recycled. With a single item only the first branch runs.
            position == 0 -> Utility.setMargins(holder.containerView, holder.containerView.resources.getDimension(R.dimen.this14dp).toInt(), 0, 0, 0)
            position == (imgList.size - 1) -> Utility.setMargins(holder.containerView, 0, 0, holder.containerView.resources.getDimension(R.dimen.this14dp).toInt(), 0)
            else -> Utility.setMargins(holder.containerView, 0, 0, 0, 0)
        }
        holder.bindItem(imgList[position])
    }

    inner class Holder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bindItem(img: String){
            // Empty URLs load nothing and clear the recycled ImageView.
            if(img.isNotEmpty()){
                ImageUtil.fromUrl(containerView.context.applicationContext, img, containerView.findViewById(R.id.iv_komik_pratinjau))
            } else containerView.findViewById<ImageView>(R.id.iv_komik_pratinjau).setImageDrawable(null)
        }
    }
}
