package vn.zensarix.presentation

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import vn.zensarix.R

/** Shared setup of the app's tests: its settings, a device id, and waiting on other threads. */
object TestSupport {
    val context: Context get() = RuntimeEnvironment.getApplication()

    fun prefs(): SharedPreferences =
        context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)

    /** A real watch always has an ANDROID_ID; Robolectric leaves it unset. */
    fun setDeviceId() {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "watch-1")
    }

    fun storeSession(userName: String, token: String = "t", appType: String = "DEM_RUNG", type: String = "vibrate") {
        prefs().edit().putString("user", "{\"userName\":\"$userName\"}").putString("token", token)
            .putString("appType", appType).putString("type", type).commit()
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
