package org.selsaro.appv4

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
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
        val field = AppDatabase::class.java.getDeclaredField("databaseInstance").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
        // The shared view-model factory keeps the first test's Application (and so its database).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Glide.tearDown()
    }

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

    /** Creates, starts and resumes the activity the intent names. */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup().get()
}
