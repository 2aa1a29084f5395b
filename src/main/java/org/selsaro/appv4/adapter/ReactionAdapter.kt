/*
 * Shows reactions in a RecyclerView, each row with an image, a display name, an optional count and
 * a highlight for the selected reaction. setData replaces the whole list and setSelected records
 * which reaction name to highlight, and both redraw every row. Tapping a row hands its Reaction to
 * the callback given at construction.
 */
package org.selsaro.appv4.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_reactions.view.*

import org.selsaro.appv4.R

class ReactionAdapter (private val onClickAction: (Reaction) -> Unit) : RecyclerView.Adapter<ReactionAdapter.Holder>() {

    data class Reaction(
        val name: String,
        val imageRes: Int,
        val showingName: String,
        var reactionCount: String?
    )


    private val listReaction: MutableList<Reaction> = mutableListOf()
    /**
     * Compared with Reaction.name, not showingName, while binding; null means no row is
     * highlighted.
     */
    private var selectedName: String? = null

    fun setData(list: List<Reaction>) {
        listReaction.clear()
        listReaction.addAll(list)
        notifyDataSetChanged()
    }

    fun setSelected(name: String?) {
        selectedName = name
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_reactions, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int {
        return listReaction.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = listReaction[position]
        holder.bindItem(item)
    }


    inner class Holder(override val containerView: View):RecyclerView.ViewHolder(containerView),LayoutContainer {
        fun bindItem(reaction: Reaction){
            // The listener is set again on each bind so a recycled row reports the reaction it now
            // shows.
            containerView.fl_container.setOnClickListener { onClickAction(reaction) }
            containerView.iv_reaction.setImageResource(reaction.imageRes)
            containerView.tv_reaction_name.text = reaction.showingName

            // A null count hides the count view with GONE, so it takes no space; an empty string
            // still shows an empty view.
            if (reaction.reactionCount != null){
                containerView.tv_reaction_count.text = reaction.reactionCount
                containerView.tv_reaction_count.visibility = View.VISIBLE
            } else {
                containerView.tv_reaction_count.visibility = View.GONE
            }

            // Activation is set on every bind so a recycled row does not keep an old highlight;
            // with selectedName "like", only the row named "like" is activated.
            if (selectedName != null){
                containerView.ll_selected.isActivated = reaction.name == selectedName
            }else{
                containerView.ll_selected.isActivated = false
            }

        }
    }
}
