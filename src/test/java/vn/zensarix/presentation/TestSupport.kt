package vn.zensarix.presentation

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.provider.Settings
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ComponentController
import vn.zensarix.R

/** Shared setup of the app's tests: its settings, its screens and services, and waiting on other threads. */
object TestSupport {
    val context: Context get() = RuntimeEnvironment.getApplication()
    private val started = ArrayList<ComponentController<*, *>>()

    fun prefs(): SharedPreferences =
        context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)

    fun storeSession(userName: String, token: String = "t", appType: String = "DEM_RUNG", type: String = "vibrate") {
        prefs().edit().putString("user", "{\"userName\":\"$userName\"}").putString("token", token)
            .putString("appType", appType).putString("type", type).commit()
    }

    /** A real watch always has an ANDROID_ID; Robolectric leaves it unset. */
    fun setDeviceId() {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "watch-1")
    }

    fun <T : Activity> launch(type: Class<T>): T =
        Robolectric.buildActivity(type).also { started.add(it) }.setup().get()

    fun <T : Service> startService(type: Class<T>): T =
        Robolectric.buildService(type).also { started.add(it) }.create().startCommand(0, 1).get()

    /** Destroys what a test started: the default EventBus outlives a test, its subscribers must not. */
    fun destroyStarted() {
        started.reversed().forEach { it.destroy() }
        started.clear()
    }

    /** Runs the main looper until [done] holds, for work that other threads hand back to it. */
    fun await(what: String, timeoutMs: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        assertTrue("timed out waiting for $what", done())
    }
}

/** Records every event posted on the default EventBus while it is registered. */
class EventRecorder {
    val events: MutableList<Any> = java.util.Collections.synchronizedList(ArrayList())

    @Subscribe
    fun onEvent(event: Any) {
        events.add(event)
    }

    inline fun <reified T> all(): List<T> = synchronized(events) { events.filterIsInstance<T>() }

    fun start() = apply { EventBus.getDefault().register(this) }

    fun stop() = EventBus.getDefault().unregister(this)
}
