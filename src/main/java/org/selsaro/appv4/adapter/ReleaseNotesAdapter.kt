/*
 * Lists release notes in a RecyclerView, one row per DataReleaseNotes entry. setData replaces the
 * whole list and redraws every row, and each row's Holder writes the version, target API, minimum
 * API and note fields into labelled text views.
 */
package org.selsaro.appv4.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_release_notes.view.*

import org.selsaro.appv4.R
import org.selsaro.appv4.ui.profile.releasenotes.DataReleaseNotes

class ReleaseNotesAdapter: RecyclerView.Adapter<ReleaseNotesAdapter.Holder>() {

    /**
     * Backing list used by getItemCount and onBindViewHolder; setData is its only writer.
     */
    private var listDataReleaseNotes = mutableListOf<DataReleaseNotes>()

    /**
     * Clears and refills the list in place, then calls notifyDataSetChanged because row counts and
     * contents may all differ.
     */
    fun setData(list: List<DataReleaseNotes>) {
        listDataReleaseNotes.clear()
        listDataReleaseNotes.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_release_notes, parent, false))
    }

    override fun getItemCount(): Int = listDataReleaseNotes.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bindItem(listDataReleaseNotes[position])
    }

    inner class Holder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bindItem(data: DataReleaseNotes) {
            // Each field is prefixed with a fixed label, e.g. an app_min_api of 21 shows as
            // "Minimum API Level : 21".
            containerView.tv_app_version.text = "Versi ${data.app_version}"
            containerView.tv_target_level.text = "Target API Level : ${data.app_target_api}"
            containerView.tv_target_name.text = "Target API Name : ${data.app_target_name}"
            containerView.tv_min_level.text = "Minimum API Level : ${data.app_min_api}"
            containerView.tv_min_name.text = "Minimum API Name : ${data.app_min_name}"
            containerView.tv_notes.text = data.note
        }
    }
}
