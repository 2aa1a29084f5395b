/*
 * Lists problem names as rows and marks each row whose text equals selectedName by activating
 * ll_selected. A tap only reports the name through onClickItem. The highlight changes only when
 * the caller passes a name to setSelected, which rebinds every row.
 */
package org.selsaro.appv4.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer
import org.selsaro.appv4.R

class ProblemAdapter(private val onClickItem: (String) -> Unit) : RecyclerView.Adapter<ProblemAdapter.Holder>() {

    private var listProblem: MutableList<String> = arrayListOf()
    /**
     * Null means that no row is activated; if the list holds duplicate names, every matching row
     * is activated.
     */
    private var selectedName: String? = null

    fun setData(list: List<String>){
        listProblem.clear()
        listProblem.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Passing null clears the highlight, and the full refresh updates rows that are already
     * visible.
     */
    fun setSelected(name: String?){
        selectedName = name
        notifyDataSetChanged()
    }

    fun getSelected(): String?{
        return selectedName
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_problems, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int {
        return listProblem.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bindItem(listProblem[position])
    }

    inner class Holder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bindItem(problem: String){
            containerView.setOnClickListener{
                onClickItem(problem)
            }

            containerView.findViewById<AppCompatTextView>(R.id.tv_problem).text = problem

            // isActivated is set on both branches so that a recycled row never keeps an old
            // highlight.
            if(selectedName != null){
                containerView.findViewById<LinearLayout>(R.id.ll_selected).isActivated = problem == selectedName
            } else {
                containerView.findViewById<LinearLayout>(R.id.ll_selected).isActivated = false
            }
        }
    }
}
