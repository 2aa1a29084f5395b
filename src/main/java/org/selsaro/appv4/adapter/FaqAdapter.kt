/*
 * Lists FAQ entries that expand and collapse when tapped. setData wraps each DataFaq in a FaqState
 * that starts collapsed. A tap calls toggle, which flips that state and notifies the row with
 * PAYLOAD_UPDATE so that only a partial rebind runs. Both bind paths end in Holder.bindItem, which
 * sets the answer's visibility and the arrow icon from the state.
 */
package org.selsaro.appv4.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_faq.view.*
import org.selsaro.appv4.R
import org.selsaro.appv4.ui.profile.faq.DataFaq

class FaqAdapter: RecyclerView.Adapter<FaqAdapter.Holder>() {

  private val listFaq: MutableList<FaqState> = mutableListOf()

  fun setData(list: List<DataFaq>) {
    listFaq.clear()
    listFaq.addAll(
      list.map { FaqState(false, it) }
    )
    notifyDataSetChanged()
  }

  fun toggle(position: Int) {
    listFaq[position].toggle()
    // The payload makes RecyclerView call the three-argument onBindViewHolder with a non-empty
    // payload list instead of doing a full rebind.
    notifyItemChanged(position, PAYLOAD_UPDATE)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
    return Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_faq, parent, false))
  }

  override fun getItemCount(): Int {
    return listFaq.size
  }

  override fun onBindViewHolder(holder: Holder, position: Int, payloads: MutableList<Any>) {
    if (payloads.isNotEmpty()) {
      val state = listFaq[position]
      // Each PAYLOAD_UPDATE in the list triggers a bind, and any other payload is ignored.
      payloads.forEach {
        when(it) {
          PAYLOAD_UPDATE -> holder.bindItem(state, position)
        }
      }
      return
    }
    // With no payloads, the base implementation falls through to the two-argument
    // onBindViewHolder, which binds the row in full.
    super.onBindViewHolder(holder, position, payloads)
  }

  override fun onBindViewHolder(holder: Holder, position: Int) {
    holder.bindItem(listFaq[position], position)
  }

  inner class Holder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

    fun bindItem(data: FaqState, position: Int) {
      containerView.apply {
        tv_question.text = data.dataFaq.question
        tv_answer.text = data.dataFaq.answer
        if (data.expanded) {
          iv_expand_more.setImageResource(R.drawable.ic_expand_less)
          tv_answer.visibility = View.VISIBLE
        }
        else {
          iv_expand_more.setImageResource(R.drawable.ic_expand_more)
          // GONE rather than INVISIBLE lets the row shrink when it is collapsed.
          tv_answer.visibility = View.GONE
        }
        setOnClickListener {
          toggle(position)
        }
      }
    }

  }

  /**
   * The expanded flag is mutable and shared with the adapter's list, so toggle changes the state
   * that later binds read.
   */
  data class FaqState(var expanded: Boolean, val dataFaq: DataFaq) {
    fun toggle() {
      expanded = !expanded
    }
  }

  companion object {
    const val PAYLOAD_UPDATE = "payload_update"
  }

}
