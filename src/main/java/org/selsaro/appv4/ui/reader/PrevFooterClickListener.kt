/*
 * On click, asks the activity to move to the stored link, using the footer's prev entry text.
 */
package org.selsaro.appv4.ui.reader

import android.view.View
import org.selsaro.appv4.ui.reader.viewer.webtoon.FooterData

class PrevFooterClickListener(
    private val link:String,
    private val activity: ReaderActivity,
    private val footerData: FooterData
): View.OnClickListener {
    override fun onClick(view: View?) {
        // A missing prev entry or null text is passed as an empty string.
        activity.moveChapter(footerData.prev?.text?:"",link)
    }
}
