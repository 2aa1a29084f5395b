package org.selsaro.appv4

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Helpers for list screens: laid-out rows, row texts, dialog items. */

/** The laid-out item view at the adapter position (scrolled to first). */
fun AppTest.itemAt(rv: RecyclerView, position: Int): View {
    rv.scrollToPosition(position)
    idleUntil { rv.findViewHolderForAdapterPosition(position) != null }
    return rv.findViewHolderForAdapterPosition(position)!!.itemView
}

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** Texts of the view id in every row of the list that has it. */
fun AppTest.rowTexts(rv: RecyclerView, id: Int): List<String> =
    (0 until rv.adapter!!.itemCount).mapNotNull { itemAt(rv, it).findViewById<TextView>(id)?.text?.toString() }

/** Picks the item at the position in the latest dialog's list (appcompat or platform AlertDialog). */
fun pickDialogItem(position: Int) {
    val dialog = ShadowDialog.getLatestDialog()
    val list = (dialog as? androidx.appcompat.app.AlertDialog)?.listView ?: (dialog as AlertDialog).listView
    list.performItemClick(null, position, position.toLong())
    ShadowLooper.idleMainLooper()
}

/** The item labels of the latest dialog's list. */
fun dialogItems(): List<String> {
    val dialog = ShadowDialog.getLatestDialog()
    val list = (dialog as? androidx.appcompat.app.AlertDialog)?.listView ?: (dialog as AlertDialog).listView
    return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
}
