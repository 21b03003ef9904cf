/*
 * Drives BLEConnectService through EventBus posts and Robolectric's Bluetooth shadows, scripting
 * the shadow GATT in place of the remote. connectRemote names the shadow device and posts
 * BLEConnectAction so the service opens a GATT, then adds the FFE0 service and reports the link as
 * connected. The tests check what the service wrote (the shadow's latest written bytes), what it
 * saved in preferences and what it posted, which a per-test EventRecorder collects. Delays on the
 * main looper are advanced with idleFor, while timer-driven steps are polled with await.
 */
package vn.zensarix.presentation.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.os.Looper
import io.socket.client.Socket
import java.time.Duration
import java.util.Timer
import java.util.UUID
import kotlin.concurrent.timerTask
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vn.zensarix.presentation.EventRecorder
import vn.zensarix.presentation.TestSupport
import vn.zensarix.presentation.TestSupport.await
import vn.zensarix.presentation.TestSupport.prefs
import vn.zensarix.presentation.objects.BLEChangeShowToast
import vn.zensarix.presentation.objects.BLEConnectAction
import vn.zensarix.presentation.objects.BLEConnectionStateChange
import vn.zensarix.presentation.objects.BluetoothEvent
import vn.zensarix.presentation.objects.CloseBLEDevice
import vn.zensarix.presentation.objects.ConnectBle
import vn.zensarix.presentation.objects.PortRemoteChange
import vn.zensarix.presentation.objects.SendToRemote

/** BLEConnectService and the remote, through Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner::class)
class BLEConnectServiceTest {
    /**
     * Every test uses this one address, so gattOf always reads the GATT list of the same shadow
     * device.
     */
    private val address = "00:11:22:33:AA:BB"
    /**
     * A new recorder is started for each test, so assertions only see events posted during that
     * test.
     */
    private lateinit var recorder: EventRecorder

    @Before
    fun setUp() {
        recorder = EventRecorder().start()
    }

    @After
    fun tearDown() {
        recorder.stop()
        TestSupport.destroyStarted()
    }

    companion object {
        /**
         * Expands a 16-bit id into the Bluetooth base UUID, e.g. "FFE1" gives
         * 0000FFE1-0000-1000-8000-00805F9B34FB.
         */
        private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805F9B34FB")

        fun device(address: String): BluetoothDevice =
            TestSupport.context.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice(address)

        /**
         * Takes the newest GATT the service opened for the device; after a retry a fresh one is
         * appended, which the retry test detects by comparing against the failed one.
         */
        fun gattOf(address: String): BluetoothGatt = shadowOf(device(address)).bluetoothGatts.last()

        /** The remote's GATT service: notifications on FFE1, commands written to FFE2. */
        fun remoteService() = BluetoothGattService(uuid("FFE0"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            // FFE1 carries the 2902 client configuration descriptor, where the service has to
            // write ENABLE_NOTIFICATION_VALUE for notifications to flow.
            addCharacteristic(
                BluetoothGattCharacteristic(uuid("FFE1"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
                    .apply { addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE)) }
            )
            addCharacteristic(
                BluetoothGattCharacteristic(uuid("FFE2"), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
            )
        }

        /** Has the running BLEConnectService connect to a remote named [name] at [address]. */
        fun connectRemote(address: String, name: String? = "BWATCH0001"): BluetoothGatt {
            // The name is set before the connect action is posted, so the service sees it when the
            // link comes up; null is tested too.
            shadowOf(device(address)).setName(name)
            EventBus.getDefault().post(BLEConnectAction(address, 0))
            val gatt = gattOf(address)
            // The service is added before notifyConnection, so a discovery started by the
            // connection finds FFE0.
            shadowOf(gatt).addDiscoverableService(remoteService())
            shadowOf(gatt).notifyConnection(address)
            return gatt
        }

        /**
         * Gives null when nothing has been written yet.
         */
        fun written(gatt: BluetoothGatt) = shadowOf(gatt).latestWrittenBytes?.let { String(it) }
    }

    /**
     * Calls the service's callback directly with a failure status and the disconnected state, as a
     * dropped link would.
     */
    private fun failConnection(gatt: BluetoothGatt, status: Int) =
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED)

    @Test
    fun connectsSavesTheRemoteAndRelaysItsNotificationsAndKeys() {
        TestSupport.storeSession("kim")
        TestSupport.startService(BLEConnectService::class.java)
        EventBus.getDefault().post(BLEChangeShowToast(true))
        val gatt = connectRemote(address)

        val states = recorder.all<BLEConnectionStateChange>()
        // Exactly two state changes are expected, -123 first and then GATT_SUCCESS.
        assertEquals(listOf(-123, BluetoothGatt.GATT_SUCCESS), states.map { it.status })
        assertTrue(states.all { it.toast })
        assertEquals("BWATCH0001", prefs().getString("bluetooth_device_name", ""))
        assertEquals(address, prefs().getString("bluetooth_device_address", ""))
        assertEquals(listOf(true), recorder.all<ConnectBle>().map { it.isConnect })

        // Notifications of FFE1 are turned on, and each one is posted as hex
        val rx = gatt.getService(uuid("FFE0")).getCharacteristic(uuid("FFE1"))
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, rx.getDescriptor(uuid("2902")).value)
        // Bytes 0x15 and 0x0A must come out as uppercase two-digit hex joined by a space: "15 0A".
        rx.value = byteArrayOf(0x15, 0x0A)
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, rx)
        assertEquals(listOf("15 0A"), recorder.all<BluetoothEvent>().map { it.key })

        // A key is written to FFE2, then CLOSE_PORT 600 ms later
        EventBus.getDefault().post(SendToRemote("A"))
        assertEquals("A", written(gatt))
        // Advancing the main looper 600 ms runs the delayed write of the close port, "a" before
        // any PortRemoteChange.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals("a", written(gatt))

        // New ports replace the old ones, the keep-alive included
        EventBus.getDefault().post(PortRemoteChange("B", "c", "d", 2))
        EventBus.getDefault().post(SendToRemote("B"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals("c", written(gatt))
        // The keep-alive runs on a java.util.Timer thread rather than the main looper, so real
        // time is waited for instead.
        await("the keep-alive", 6000) { written(gatt) == "d" }

        EventBus.getDefault().post(CloseBLEDevice())
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun failedConnectionIsRetriedAfterThreeSecondsButNotAfterStatus257OrFourTries() {
        TestSupport.startService(BLEConnectService::class.java)
        EventBus.getDefault().post(BLEConnectAction(address, 0))
        // Status 257 must not cause a retry; only the 133 failure below adds a BLEConnectAction.
        failConnection(gattOf(address), 257)

        EventBus.getDefault().post(BLEConnectAction(address, 0))
        val failed = gattOf(address)
        failConnection(failed, 133)
        assertTrue(shadowOf(failed).isClosed)
        // Polls up to six seconds for the retry that the service schedules three seconds after the
        // failure.
        await("the retry", 6000) { gattOf(address) != failed }
        // Two actions posted by the test with count 0, plus one retry posted by the service with
        // the count raised to 1.
        assertEquals(listOf(0, 0, 1), recorder.all<BLEConnectAction>().map { it.countTryConnect })

        val gatts = shadowOf(device(address)).bluetoothGatts.size
        // A count of 4 must open no new GATT, so the list size stays the same.
        EventBus.getDefault().post(BLEConnectAction(address, 4))
        assertEquals(gatts, shadowOf(device(address)).bluetoothGatts.size)
    }

    @Test
    fun aRemoteWithoutANameConnectsAndIsSaved() {
        TestSupport.startService(BLEConnectService::class.java)
        connectRemote(address, name = null)
        assertEquals(address, prefs().getString("bluetooth_device_address", ""))
        assertEquals(listOf(true), recorder.all<ConnectBle>().map { it.isConnect })
    }

    @Test
    fun destroyingTheServiceStopsItsKeepAliveAndItsSocket() {
        TestSupport.storeSession("kim")
        val service = TestSupport.startService(BLEConnectService::class.java)
        // Reads private fields of the running service by reflection.
        fun field(name: String) = BLEConnectService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(service)
        val socket = field("socketIO") as Socket
        await("the socket") { socket.connected() }

        TestSupport.destroyStarted()
        await("the socket to close") { !socket.connected() }
        // java.util.Timer throws IllegalStateException on schedule once cancelled, which proves
        // destroying the service stopped its keep-alive timer.
        assertThrows(IllegalStateException::class.java) { (field("timerSendToRemote") as Timer).schedule(timerTask {}, 1) }
    }
}
