/*
 * Robolectric tests of BLEActivity. The first test feeds the shadow scanner fake scan results,
 * taps rows, and records what the activity posts on EventBus. It then reads each row back through
 * the adapter's getView. A real BLEConnectService runs alongside, so the test can check that the
 * GATT connection is opened and closed. The second test calls DeviceListAdapter directly to check
 * blank names and view reuse.
 */
package vn.zensarix.presentation

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vn.zensarix.R
import vn.zensarix.presentation.TestSupport.prefs
import vn.zensarix.presentation.ble.BLEConnectService
import vn.zensarix.presentation.ble.BLEConnectServiceTest.Companion.device
import vn.zensarix.presentation.ble.BluetoothDeviceCustom
import vn.zensarix.presentation.ble.DeviceListAdapter
import vn.zensarix.presentation.objects.BLEChangeShowToast
import vn.zensarix.presentation.objects.BLEConnectAction
import vn.zensarix.presentation.objects.CloseBLEDevice
import vn.zensarix.presentation.objects.ConnectBle

/** BLEActivity and its DeviceListAdapter. */
@RunWith(RobolectricTestRunner::class)
class BLEActivityTest {
    /**
     * The address stored as the chosen device; the other address is never stored.
     */
    private val saved = "00:11:22:33:00:01"
    private val other = "00:11:22:33:00:02"
    private lateinit var recorder: EventRecorder

    @Before
    fun setUp() {
        // A fresh recorder per test, so events from one test never count in another.
        recorder = EventRecorder().start()
    }

    @After
    fun tearDown() {
        // The recorder is unregistered before the started components are destroyed, so events
        // posted during teardown are not recorded.
        recorder.stop()
        TestSupport.destroyStarted()
    }

    private class Row(val name: String, val address: String, val checked: Boolean)

    /**
     * Renders every position anew with a null convertView, so each Row reflects the adapter's
     * current data rather than a recycled view.
     */
    private fun rows(list: ListView) = (0 until list.adapter.count).map {
        val row = list.adapter.getView(it, null, list)
        Row(
            row.findViewById<TextView>(R.id.tvDeviceName).text.toString(),
            row.findViewById<TextView>(R.id.tvDeviceAddress).text.toString(),
            row.findViewById<ImageView>(R.id.checkMark).visibility == View.VISIBLE
        )
    }

    @Test
    fun listsScannedDevicesAndATapConnectsOrDisconnects() {
        // The write is committed before launch so the scan callback already sees the stored
        // address when it builds rows.
        prefs().edit().putString("bluetooth_device_address", saved).commit()
        TestSupport.startService(BLEConnectService::class.java)
        val activity = TestSupport.launch(BLEActivity::class.java)
        // Launching posts exactly one toast flag, true.
        assertEquals(listOf(true), recorder.all<BLEChangeShowToast>().map { it.show })

        // The name is set before the scan so the first row shows it.
        shadowOf(device(saved)).setName("BWATCH0001")
        val scanner = activity.getSystemService(BluetoothManager::class.java).adapter.bluetoothLeScanner
        for (address in listOf(saved, other, saved)) {
            // single() also asserts that the activity registered exactly one scan callback.
            shadowOf(scanner).scanCallbacks.single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device(address), null, -50, 0))
        }
        val list: ListView = activity.findViewById(R.id.deviceList)
        // The third result repeats saved and adds no row; only saved starts checked.
        assertEquals(listOf(saved to true, other to false), rows(list).map { it.address to it.checked })
        assertEquals("BWATCH0001", rows(list)[0].name)

        // A tap connects through BLEConnectService and marks that row alone
        shadowOf(list).performItemClick(1)
        // Exactly one connect request, for the tapped address with count 0.
        assertEquals(listOf(other to 0), recorder.all<BLEConnectAction>().map { it.address to it.countTryConnect })
        assertTrue(shadowOf(device(other)).bluetoothGatts.isNotEmpty())
        // The tap unchecks the saved row even though the stored address is unchanged.
        assertEquals(listOf(false, true), rows(list).map { it.checked })

        // A tap on the selected row disconnects
        shadowOf(list).performItemClick(1)
        assertEquals(1, recorder.all<CloseBLEDevice>().size)
        assertTrue(shadowOf(device(other)).bluetoothGatts.last().let { shadowOf(it).isClosed })
        assertEquals(listOf(false, false), rows(list).map { it.checked })

        // ConnectBle marks the stored device again
        EventBus.getDefault().post(ConnectBle(true))
        // The activity re-reads the stored address, which is still saved, so row 0 is checked
        // again.
        assertEquals(listOf(true, false), rows(list).map { it.checked })

        // Destroying inside the test lets it check that the scan stopped and the flag went false.
        // destroyStarted clears its list, so the later teardown has nothing left to destroy.
        TestSupport.destroyStarted()
        assertTrue(shadowOf(scanner).scanCallbacks.isEmpty())
        assertEquals(listOf(true, false), recorder.all<BLEChangeShowToast>().map { it.show })
    }

    @Test
    fun rowsShowAPlaceholderForBlankNamesAndCheckOnlyTheSelectedRow() {
        // A blank name and a null name must both show the placeholder.
        val devices = arrayListOf(
            BluetoothDeviceCustom(device(saved).also { shadowOf(it).setName("   ") }, true),
            BluetoothDeviceCustom(device(other).also { shadowOf(it).setName(null) }, false),
        )
        val parent = ListView(TestSupport.context)
        val adapter = DeviceListAdapter(TestSupport.context, R.layout.item_device, devices)
        val first = adapter.getView(0, null, parent)
        assertEquals("Không Tên", first.findViewById<TextView>(R.id.tvDeviceName).text)
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.checkMark).visibility)

        // The reused row of an unselected device loses the check mark
        val second = adapter.getView(1, first, parent)
        assertEquals("Không Tên", second.findViewById<TextView>(R.id.tvDeviceName).text)
        assertEquals(other, second.findViewById<TextView>(R.id.tvDeviceAddress).text)
        assertEquals(View.GONE, second.findViewById<View>(R.id.checkMark).visibility)
    }
}
