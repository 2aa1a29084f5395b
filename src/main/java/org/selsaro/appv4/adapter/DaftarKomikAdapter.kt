/*
 * Presents one flat list that mixes String headers with KomikLess entries and picks a row layout
 * from each element's runtime type. getItemViewType maps String to CHAR_TYPE and KomikLess to
 * KOMIK_TYPE, and onCreateViewHolder inflates the matching holder. onBindViewHolder casts the
 * holder using the same type test, so these methods must stay in step. getPositionChar and
 * getClosedChar search the same list for headers, which lets callers jump to a header or find the
 * header above a position. Taps on entries go to onItemClick with the KomikLess.
 */
package org.selsaro.appv4.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_char.view.*
import kotlinx.android.synthetic.main.item_daftar_komik.view.*
import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.KomikLess
import org.selsaro.appv4.utils.ImageUtil

const val CHAR_TYPE = 0
const val KOMIK_TYPE = 1
const val UNKNOWN_TYPE = -1

class DaftarKomikAdapter(private val onItemClick: (komikLess: KomikLess) -> Unit): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  private val listKomik: MutableList<Any> = mutableListOf()

  fun setData(list: List<Any>) {
    listKomik.clear()
    listKomik.addAll(list)
    notifyDataSetChanged()
  }

  fun getPositionChar(char: String): Int {
    // Compares by equality and returns the index of the first matching header, or -1 when that
    // text is absent.
    return listKomik.indexOf(char)
  }

  // Reports the last header at or before the given position, together with its index among the headers
  fun getClosedChar(position: Int, result: (data: String, position: Int) -> Unit) {
    // Scans the whole list on each call. Example: for ["A", k1, k2, "B", k3] and position 4, the
    // headers kept are ["A", "B"], so result receives ("B", 1). With position -1 nothing is kept
    // and result is not called.
    val list = listKomik.mapIndexedNotNull { index, any ->
      if (any is String && index <= position) any
      else null
    }
    list.getOrNull(list.lastIndex)?.let {
      result(it, list.lastIndex)
    }
  }

  override fun getItemViewType(position: Int): Int {
    val komik = listKomik[position]
    return when (komik) {
      is String -> CHAR_TYPE
      is KomikLess -> KOMIK_TYPE
      else -> UNKNOWN_TYPE
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    // Any other element type gets an empty FrameLayout holder, which onBindViewHolder leaves
    // unbound.
    return when (viewType) {
      CHAR_TYPE -> CharHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_char, parent, false))
      KOMIK_TYPE -> KomikHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_daftar_komik, parent, false))
      else -> object: RecyclerView.ViewHolder(FrameLayout(parent.context)){}
    }

  }

  override fun getItemCount(): Int {
    return listKomik.size
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    val komik = listKomik[position]
    when(komik) {
      is String -> {
        (holder as CharHolder).bindItem(komik)
      }
      is KomikLess -> {
        (holder as KomikHolder).bindItem(komik)
      }
    }
  }

  inner class CharHolder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer {
    fun bindItem(title: String) {
      containerView.tv_char.text = title.trim()
    }
  }

  inner class KomikHolder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer {
    fun bindItem(komikLess: KomikLess) {
      // The listener is replaced on every bind so that a recycled row reports its current item.
      containerView.setOnClickListener { onItemClick(komikLess) }
      containerView.tv_name.text = komikLess.name ?: ""
      containerView.tv_tipe_genre.text = "${komikLess.tipe} ${komikLess.genre}"
      // A null or empty status is shown as "Status Ongoing".
      if (komikLess.status.isNullOrEmpty()) containerView.tv_status.text = "Status Ongoing"
      else containerView.tv_status.text = "Status ${komikLess.status}"
      containerView.tv_upd.text = "Update ${komikLess.update}"
      if (!komikLess.gambar.isNullOrEmpty()) ImageUtil.fromUrl(containerView.context, komikLess.gambar, containerView.iv_komik)
      else containerView.iv_komik.setImageDrawable(null)
    }
  }

}
