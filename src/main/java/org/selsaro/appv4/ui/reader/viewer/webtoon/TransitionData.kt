/*
 * Pairs before and after texts and page counts under a title, with a read flag that can only turn
 * true.
 */
package org.selsaro.appv4.ui.reader.viewer.webtoon

data class TransitionData(
    val title: String,

    val beforeText: String,
    val beforePageCount: Int,

    val afterText: String,
    val afterPageCount: Int,

    /**
     * Penanda bahwa transition sudah selesai dibaca
     */
    var isReadCompleted: Boolean = false
){
    /**
     * Setting the flag changes equals and hashCode, since it is a constructor var.
     */
    fun notifyReadWasCompleted(){
        isReadCompleted = true;
    }
}
