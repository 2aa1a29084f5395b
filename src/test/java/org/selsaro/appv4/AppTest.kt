package org.selsaro.appv4

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.bumptech.glide.Glide
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.selsaro.appv4.database.AppDatabase
import org.selsaro.appv4.database.DB_NAME
import org.selsaro.stub.server.StubServer
import java.util.concurrent.TimeUnit

/**
 * Base of the tests that run the app: the stub server (fresh state per test) behind the server
 * setting, a synchronous WorkManager, and a fresh database and Glide per test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
abstract class AppTest {

    companion object {
        val server: StubServer by lazy { StubServer.start(0) }
    }

    protected val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startServer() {
        server.reset()
        System.setProperty("selsaro.server", server.baseUrl())
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    @After
    fun resetSingletons() {
        // Answers still on their way would reach the next test's main looper, with this test's
        // contexts; let them land here (a request that hangs is left after 5 s).
        val end = System.currentTimeMillis() + 5_000
        while (inFlight().isNotEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        val field = AppDatabase::class.java.getDeclaredField("databaseInstance").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.run {
            // A query still opening the database on Room's IO thread deadlocks with close(), so
            // the open is waited for first.
            openHelper.writableDatabase
            close()
        }
        field.set(null, null)
        app.deleteDatabase(DB_NAME)
        // The shared AndroidViewModel factory keeps the first test's Application (and its database).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Glide.tearDown()
        // AppCompat keeps every live activity's delegate in a static list; drop this test's, else
        // a later night-mode switch recreates activities of finished tests.
        AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
            .let { (it.get(null) as MutableCollection<*>).clear() }
    }

    /** The app's network requests whose answers haven't been delivered yet. */
    fun inFlight(): Set<*> = com.androidnetworking.common.ANRequest::class.java.getDeclaredField("RUNNING").apply { isAccessible = true }.get(null) as Set<*>

    /**
     * Runs the main looper until the condition holds, moving its clock on with the real time spent
     * waiting for background work.
     */
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(5)
        }
    }

    /** Runs the block off the main thread (Room refuses the main thread) and returns its value. */
    fun <T> io(block: () -> T): T = java.util.concurrent.Executors.newSingleThreadExecutor().run { submit(block).get().also { shutdown() } }

    /** The next activity the app asked to start, or null. */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** Waits for the app to start an activity of the class and returns its intent. */
    fun awaitStarted(cls: Class<out Activity>, timeoutMs: Long = 10_000): Intent {
        var found: Intent? = null
        idleUntil(timeoutMs) {
            generateSequence { nextStarted() }.firstOrNull { it.component?.className == cls.name }?.let { found = it }
            found != null
        }
        return found!!
    }

    /** The item views of a list, laid out on a tall screen. */
    fun RecyclerView.rows(): List<View> {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return (0 until childCount).map { getChildAt(it) }
    }

    /** Creates, starts and resumes the activity the intent names. */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup().get()
}
