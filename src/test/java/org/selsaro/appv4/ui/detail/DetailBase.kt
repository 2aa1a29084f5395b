package org.selsaro.appv4.ui.detail

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.selsaro.appv4.AppTest
import org.selsaro.appv4.R
import org.selsaro.appv4.database.AppDatabase
import org.selsaro.appv4.database.member.MemberData
import org.selsaro.appv4.ui.detail.komik.DetailKomikActivity
import org.selsaro.appv4.utils.PreferencesManager

/** Helpers of the comic detail, collection and member tests. */
abstract class DetailBase : AppTest() {

    val db: AppDatabase get() = AppDatabase.getInstance(app)

    fun seriesUrl(slug: String = "pedang-langit") = server.baseUrl() + "/manga/$slug/"

    fun detailIntent(slug: String = "pedang-langit"): Intent = DetailKomikActivity.createIntent(app, seriesUrl(slug))

    /**
     * Opens a comic's detail and waits for its chapters. The server answers only once the screen is
     * laid out (its tabs' pages exist), as the network's latency orders it on a device.
     */
    fun open(intent: Intent = detailIntent()): DetailKomikActivity {
        val a = synchronized(server) { launch(DetailKomikActivity::class.java, intent).also { layout(it) } }
        idleUntil { rows(a.findViewById(R.id.rv_chapters)).isNotEmpty() }
        return a
    }

    fun layout(a: Activity) = a.window.decorView.run {
        measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY))
        layout(0, 0, 360, 640)
    }

    /** The list's rows after a full layout. */
    @JvmName("allRows")
    fun rows(rv: RecyclerView): List<View> {
        rv.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        rv.layout(0, 0, 360, rv.measuredHeight)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /** The text of the snackbar shown in the activity, if any. */
    fun snackbar(a: Activity): String? =
        a.findViewById<android.widget.TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /** Taps the item with this title in the popup menu shown last. */
    fun tapPopup(title: String) {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<*>
        val list = views.filterIsInstance<View>().reversed().firstNotNullOf { it.find<android.widget.ListView>() }
        val i = (0 until list.adapter.count).first { (list.adapter.getItem(it) as android.view.MenuItem).title == title }
        list.performItemClick(null, i, list.adapter.getItemId(i))
    }

    /** The first view of the type in this view's tree. */
    inline fun <reified T : View> View.find(): T? = find(T::class.java)

    fun <T : View> View.find(cls: Class<T>): T? = if (cls.isInstance(this)) cls.cast(this)
        else (this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(cls) } }

    /** A signed-in member as the login leaves it: the member row and the device token the server knows. */
    fun signIn(id: Int = 2, socialId: String = "g-1002", name: String = "Budi", token: String = "fcm-budi") {
        PreferencesManager.init(app).fcmToken = token
        runBlocking { db.memberDao().insert(MemberData(id = id, social_id = socialId, name = name, img_color = "#3F51B5", gender = "L")) }
    }

    /** The LiveData's value once it meets the condition. */
    fun <T> LiveData<T>.await(condition: (T?) -> Boolean = { it != null }): T? {
        var value: T? = null
        var seen = false
        val observer = Observer<T> { value = it; seen = true }
        observeForever(observer)
        try {
            idleUntil { seen && condition(value) }
        } finally {
            removeObserver(observer)
        }
        return value
    }

    /** A list of the stub server's state ("comics", "members"). */
    fun serverList(name: String) =
        org.selsaro.stub.server.StubServer::class.java.getDeclaredField(name).apply { isAccessible = true }.get(server) as com.google.gson.JsonArray

    /** A back-api GET as Budi: its status code and JSON. */
    fun api(path: String): Pair<Int, JsonObject> {
        val req = Request.Builder().url(server.baseUrl() + "/back-api/" + path).header("X-Selsaro-Token", "fcm-budi").build()
        return OkHttpClient().newCall(req).execute().use { it.code to JsonParser.parseString(it.body!!.string()).asJsonObject }
    }
}
