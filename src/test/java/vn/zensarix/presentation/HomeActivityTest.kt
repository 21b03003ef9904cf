/*
 * Robolectric tests of the two home screens, MainActivity and RungActivity. Each test launches a
 * screen, clicks its buttons, and reads from the shadow application which activities and services
 * were started or stopped. It also reads the stored preferences. The shadow queues hand out each
 * entry once, so helpers drain them and later checks see only newer starts. tearDown destroys
 * whatever a test launched.
 */
package vn.zensarix.presentation

import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.widget.Button
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import vn.zensarix.R
import vn.zensarix.presentation.TestSupport.launch
import vn.zensarix.presentation.TestSupport.prefs
import vn.zensarix.presentation.ble.BLEConnectService
import vn.zensarix.presentation.objects.BLEConnectionStateChange

/** The home screens: MainActivity for DEM_RUNG and RungActivity for RUNG. */
@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @Before
    fun setUp() = TestSupport.storeSession("kim", type = "")

    @After
    fun tearDown() = TestSupport.destroyStarted()

    private fun click(activity: Activity, id: Int) = activity.findViewById<Button>(id).performClick()

    /**
     * Takes the next queued started activity and consumes it; it returns null when the queue is
     * empty.
     */
    private fun nextActivity(activity: Activity) = shadowOf(activity).nextStartedActivity.component?.className

    /**
     * Drains the queue of started services: generateSequence stops at the first null, so a second
     * call returns only services started after the first.
     */
    private fun startedServices(): List<String?> {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        return generateSequence { app.nextStartedService }.map { it.component?.className }.toList()
    }

    @Test
    fun mainActivityStartsTheRemoteServiceAndItsButtonsOpenTheWatchFace() {
        val rung = launch(MainActivity::class.java)
        // Launching alone starts only BLEConnectService.
        assertEquals(listOf(BLEConnectService::class.java.name), startedServices())

        click(rung, R.id.btnRung)
        assertEquals("vibrate", prefs().getString("type", ""))
        assertEquals(ClockKimActivity::class.java.name, nextActivity(rung))
        assertEquals(listOf(BackgroundService::class.java.name), startedServices())
        assertTrue(rung.isFinishing)

        val noRung = launch(MainActivity::class.java)
        click(noRung, R.id.btnNoRung)
        assertEquals("no_vibrate", prefs().getString("type", ""))
        assertEquals(ClockKimActivity::class.java.name, nextActivity(noRung))
        // last() because this second launch also started BLEConnectService before the click.
        assertEquals(BackgroundService::class.java.name, startedServices().last())

        val remote = launch(MainActivity::class.java)
        click(remote, R.id.btnConnectRemote)
        assertEquals(BLEActivity::class.java.name, nextActivity(remote))
    }

    @Test
    fun logoutStopsTheBackgroundServiceAndClearsTheSessionOnBothHomes() {
        for (home in listOf(MainActivity::class.java, RungActivity::class.java)) {
            // The session is stored again on each pass, because the logout in the previous pass
            // cleared it.
            TestSupport.storeSession("kim", appType = "RUNG")
            val activity = launch(home)
            // MainActivity's onCreate stops BackgroundService too: only the logout's stop may count
            generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService }.toList()

            click(activity, R.id.btnLogout)
            assertEquals(BackgroundService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService.component?.className)
            // Logout writes empty strings rather than removing keys: with the null default, a
            // removed key would read as null, not "".
            assertEquals("", prefs().getString("user", null))
            assertEquals("", prefs().getString("token", null))
            assertEquals("DEM_RUNG", prefs().getString("appType", null))
            assertEquals(LoginActivity::class.java.name, nextActivity(activity))
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun rungActivityStartsTheBackgroundService() {
        launch(RungActivity::class.java)
        assertEquals(listOf(BackgroundService::class.java.name), startedServices())
    }

    @Test
    fun mainActivityShowsAToastForEachConnectionState() {
        launch(MainActivity::class.java)
        // Posted in map order, and each text is awaited as the latest toast. With false as the
        // third argument, even a successful connection gives "..".
        val expected = mapOf(
            BLEConnectionStateChange(-123, -123, true) to "Chờ kết nối BLE",
            BLEConnectionStateChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED, true) to "Kết nối BLE thành công",
            BLEConnectionStateChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED, true) to "Kết nối BLE thất bại",
            BLEConnectionStateChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED, false) to "..",
        )
        for ((event, toast) in expected) {
            EventBus.getDefault().post(event)
            TestSupport.await(toast) { ShadowToast.getTextOfLatestToast() == toast }
        }
    }
}
