package org.selsaro.appv4.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer
import org.selsaro.appv4.R
import org.selsaro.appv4.database.model.NotifikasiData
import org.selsaro.appv4.utils.ImageUtil

/**
 * Adapter untuk menampilkan daftar pemberitahuan
 */
class PemberitahuanAdapter(
    private val onItemClick: (NotifikasiData) -> Unit,
    private val onMoreOptionClick: (Int, View) -> Unit
) : RecyclerView.Adapter<PemberitahuanAdapter.Holder>() {

    private val listNotifikasiData = mutableListOf<NotifikasiData>()

    fun setData(list: List<NotifikasiData>) {
        listNotifikasiData.clear()
        listNotifikasiData.addAll(list)
        notifyDataSetChanged()
    }

    fun updateData(notifikasiData: NotifikasiData) {
        val position = listNotifikasiData.indexOfFirst { it.id == notifikasiData.id }
        if (position >= 0) {
            listNotifikasiData[position] = notifikasiData
            notifyItemChanged(position)
        }
    }

    fun addRangeData(list: List<NotifikasiData>) {
        val positionStart = listNotifikasiData.size
        listNotifikasiData.addAll(positionStart, list)
        notifyItemRangeInserted(positionStart, list.size)
    }

    fun deleteData(id: Int): Boolean {
        val position = listNotifikasiData.indexOfFirst { it.id == id }
        return if (position >= 0) {
            listNotifikasiData.removeAt(position)
            notifyItemRemoved(position)
            true
        } else {
            false
        }
    }

    fun clearData() {
        listNotifikasiData.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_pemberitahuan, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int = listNotifikasiData.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bindItem(listNotifikasiData[position])
    }

    inner class Holder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bindItem(notifikasiData: NotifikasiData) {
            containerView.setOnClickListener {
                onItemClick.invoke(notifikasiData)
            }

            containerView.findViewById<AppCompatImageView>(R.id.iv_more_option).setOnClickListener {
                val id = notifikasiData.id ?: -1
                onMoreOptionClick.invoke(id, it)
            }

            // load image dan set indikator notifikasi baru atau tidak
            if (!notifikasiData.from_img.isNullOrEmpty()) {
                ImageUtil.fromUrl(
                    containerView.context.applicationContext,
                    notifikasiData.from_img,
                    containerView.findViewById<ImageView>(R.id.iv_avatar)
                )
                containerView.findViewById<AppCompatTextView>(R.id.tv_letter).visibility = View.GONE
                containerView.findViewById<ImageView>(R.id.iv_avatar).visibility = View.VISIBLE
            } else {
                containerView.findViewById<ImageView>(R.id.iv_avatar).visibility = View.GONE
                containerView.findViewById<AppCompatTextView>(R.id.tv_letter).text = notifikasiData.message?.firstOrNull()?.toString() ?: "?"
                containerView.findViewById<AppCompatTextView>(R.id.tv_letter).visibility = View.VISIBLE
            }

            containerView.findViewById<AppCompatTextView>(R.id.tv_message).text = notifikasiData.message
            containerView.findViewById<AppCompatTextView>(R.id.tv_upd).text = notifikasiData.show_update
            if ((notifikasiData.accessed ?: 0) > 0) {
                containerView.findViewById<ImageView>(R.id.iv_indicator).visibility = View.INVISIBLE
            } else {
                containerView.findViewById<ImageView>(R.id.iv_indicator).visibility = View.VISIBLE
            }
        }
    }
}
