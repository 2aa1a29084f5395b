/*
 * Shows a list of KomikBaru entries, each with an image, a name and an "UP" count, and hands a
 * tapped entry's link to the onClickItem callback. setData replaces the whole backing list and
 * refreshes every row. onBindViewHolder then sets each holder's margins by its position before
 * Holder.bindItem fills the views.
 */
package org.selsaro.appv4.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_selsaro_crazyup.view.*
import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.KomikBaru
import org.selsaro.appv4.utils.ImageUtil
import org.selsaro.appv4.utils.Utility

class CrazyUpSelsaroAdapter(private val onClickItem: (link:String) -> Unit) : RecyclerView.Adapter<CrazyUpSelsaroAdapter.Holder>() {

  /**
   * Owned by the adapter: setData copies the caller's elements into it, so later changes to the
   * caller's list do not reach the adapter until setData runs again.
   */
  private val listKomikBaru: MutableList<KomikBaru> = mutableListOf()

  fun setData(list: List<KomikBaru>) {
    listKomikBaru.clear()
    listKomikBaru.addAll(list)
    notifyDataSetChanged()
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
    return Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_selsaro_crazyup, parent, false))
  }

  override fun getItemCount(): Int {
    return listKomikBaru.size
  }

  override fun onBindViewHolder(holder: Holder, position: Int) {
    // Leading margin on the first item, trailing margin on the last one
    when(position) {
      0 -> {
        // With a single item, position 0 matches this branch first, so that item gets only the
        // leading margin.
        Utility.setMargins(holder.containerView, holder.containerView.context.resources.getDimension(R.dimen._8sdp).toInt(), 0,0,0)
      }
      listKomikBaru.size - 1 -> {
        Utility.setMargins(holder.containerView, 0,0,holder.containerView.context.resources.getDimension(R.dimen._8sdp).toInt(),0)
      }
      else -> {
        // Middle rows are reset to zero because recycled holders may still carry an edge margin
        // from an earlier position.
        Utility.setMargins(holder.containerView, 0,0,0,0)
      }
    }
    holder.bindItem(listKomikBaru[position])
  }

  inner class Holder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
    fun bindItem(komikBaru: KomikBaru) {
      // A null image clears the view so a recycled row does not keep a previous entry's picture; a
      // null name shows as empty and a null count as "UP 0".
      komikBaru.img?.let { ImageUtil.fromUrl(containerView.context, it, containerView.iv_komik) } ?: containerView.iv_komik.setImageDrawable(null)
      containerView.tv_name.text = komikBaru.name ?: ""
      containerView.tv_up.text = "UP ${komikBaru.up ?: 0}"
      Utility.setOnClickTrampoline(containerView) {
        // Entries without a link do nothing when the lambda runs.
        komikBaru.link?.let {
          onClickItem(it)
        }
      }
    }
  }

}
