package org.selsaro.appv4.social

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowDialog
import org.selsaro.appv4.database.member.MemberData
import org.selsaro.appv4.database.member.MemberViewModel
import org.selsaro.appv4.AppTest
import org.selsaro.appv4.utils.PreferencesManager

// Helpers of the comment, reply and notification tests.

/** Signs in a member of stubs/server/data/members.json: the Room row and the FCM token the server knows. */
fun signIn(id: Int, token: String) {
    val app = ApplicationProvider.getApplicationContext<Application>()
    runBlocking { MemberViewModel(app).insert(MemberData(id = id, name = "M$id", img_color = "#3F51B5")).join() }
    PreferencesManager.init(app).fcmToken = token
}

/** One list of the stub server's state (komentar, reply, notifikasi, reaction, laporan). */
fun social(name: String): JsonArray {
    val state = AppTest.server.javaClass.getDeclaredField("social").apply { isAccessible = true }.get(AppTest.server) as JsonObject
    if (!state.has(name)) state.add(name, JsonArray())
    return state.getAsJsonArray(name)
}

fun social(name: String, id: Int): JsonObject? = social(name).map { it.asJsonObject }.firstOrNull { it["id"].asInt == id }

/** Adds n rows to a state list, made from json("i") with i = 1..n; ids continue after the largest. */
fun seed(name: String, n: Int, json: (Int) -> String) {
    val list = social(name)
    val start = list.maxOfOrNull { it.asJsonObject["id"].asInt } ?: 0
    for (i in 1..n) list.add(JsonParser.parseString(json(i)).asJsonObject.apply { addProperty("id", start + i) })
}

/** The bound rows of a list, in adapter order. */
fun rows(rv: RecyclerView): List<View> = (0 until rv.adapter!!.itemCount).mapNotNull { rv.findViewHolderForAdapterPosition(it)?.itemView }

fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

fun dialogItems(): List<String> = latestDialog().listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

fun chooseInDialog(label: String) {
    latestDialog().listView.performItemClick(null, dialogItems().indexOf(label).also { check(it >= 0) { label } }, 0)
}

/** The texts shown in the view tree (e.g. a Snackbar's message). */
fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> listOf()
}
