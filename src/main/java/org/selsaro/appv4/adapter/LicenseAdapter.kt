/*
 * Shows a mixed list of license rows in a RecyclerView: TitleLicense items get a title layout and
 * DataLicense items get a plain license layout. getItemViewType picks the view type from the
 * item's runtime class, onCreateViewHolder inflates the matching holder, and onBindViewHolder
 * casts that holder back by the same class check. setData replaces the whole list and redraws
 * every row, so callers pass the full list each time.
 */
package org.selsaro.appv4.adapter

import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_license.view.*
import kotlinx.android.synthetic.main.item_license_title.view.*
import org.selsaro.appv4.R
import org.selsaro.appv4.ui.profile.thirdparty.DataLicense
import org.selsaro.appv4.ui.profile.thirdparty.TitleLicense

class LicenseAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Typed as Any; only TitleLicense and DataLicense items are bound, any other item gets a
     * LicenseHolder that stays unbound.
     */
    private val listItem = mutableListOf<Any>()

    fun setData(list: List<Any>) {
        listItem.clear()
        listItem.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // Everything that is not a TitleLicense maps to LICENSE_TYPE, so the exception in
        // onCreateViewHolder only fires for a view type this method never returns.
        return if (listItem[position] is TitleLicense) TITLE_TYPE else LICENSE_TYPE
    }

    companion object {
        const val TITLE_TYPE = 1
        const val LICENSE_TYPE = 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TITLE_TYPE -> {
                TitleLicenseHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_license_title, parent, false))
            }

            LICENSE_TYPE -> {
                LicenseHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_license, parent, false))
            }
            else -> {
                throw IllegalStateException("Wrong data item type")
            }
        }
    }

    override fun getItemCount(): Int {
        return listItem.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val data = listItem[position]

        // The casts hold only while these class checks match the mapping in getItemViewType.
        if (data is TitleLicense)
            (holder as TitleLicenseHolder).bindItem(data)
        else if (data is DataLicense)
            (holder as LicenseHolder).bindItem(data)
    }

    inner class TitleLicenseHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
        LayoutContainer {

        fun bindItem(titleLicense: TitleLicense) {
            containerView.tv_license_product.text = titleLicense.product
            // The reference is parsed as HTML, LinkMovementMethod makes its links tappable, and
            // Linkify then also marks bare web URLs.
            containerView.tv_license_reference.text = HtmlCompat.fromHtml(titleLicense.reference, HtmlCompat.FROM_HTML_MODE_LEGACY)
            containerView.tv_license_reference.movementMethod = LinkMovementMethod.getInstance()
            containerView.tv_license_reference.setLinkTextColor(ContextCompat.getColor(containerView.context, R.color.like_blue))
            Linkify.addLinks(containerView.tv_license_reference, Linkify.WEB_URLS)

            // Attribution, when present, is shown on its own line above the license text
            var textHeader = ""
            // A null or empty attribution leaves the header empty; attribution "Foo" with license
            // "MIT" shows "Foo\nMIT".
            titleLicense.attribution?.let {
                if (it.isNotEmpty())
                    textHeader = titleLicense.attribution + "\n"
            }

            containerView.tv_license_title.text = textHeader + titleLicense.license
        }
    }

    inner class LicenseHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
        LayoutContainer {

        /**
         * Sets plain text only, with no HTML parsing or link handling.
         */
        fun bindItem(dataLicense: DataLicense) {
            containerView.tv_license_name.text = dataLicense.name
            containerView.tv_license.text = dataLicense.license
        }
    }

}
