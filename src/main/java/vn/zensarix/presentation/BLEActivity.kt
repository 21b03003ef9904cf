/*
 * Shows the BLE devices found by a scan and lets the user pick one. Each scan result becomes one
 * row per address, and a row starts checked when its address equals the one stored under
 * "bluetooth_device_address". Taps only change the local check marks and post EventBus requests. A
 * later ConnectBle event re-reads the stored address and re-marks the rows. The activity registers
 * on the default EventBus in onCreate and must unregister in onDestroy, because that bus outlives
 * the screen.
 */
package vn.zensarix.presentation

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.ListView
import androidx.activity.ComponentActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vn.zensarix.R
import vn.zensarix.presentation.ble.BluetoothDeviceCustom
import vn.zensarix.presentation.ble.DeviceListAdapter
import vn.zensarix.presentation.objects.BLEChangeShowToast
import vn.zensarix.presentation.objects.BLEConnectAction
import vn.zensarix.presentation.objects.CloseBLEDevice
import vn.zensarix.presentation.objects.ConnectBle

/**
 * Lists the BLE devices found by a scan. A tap asks BLEConnectService to connect to that device,
 * a tap on the selected one asks it to disconnect.
 */
class BLEActivity : ComponentActivity() {
    private var deviceList: ListView? = null
    /**
     * Backing list shared with the adapter: rows are added or changed here in place and then
     * announced with notifyDataSetChanged.
     */
    private val devices = ArrayList<BluetoothDeviceCustom>()
    private lateinit var adapter: DeviceListAdapter
    private lateinit var sharedPreferences: SharedPreferences
    private var scanner: BluetoothLeScanner? = null

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            // Drops repeated results for an address already listed, so scanning saved, other,
            // saved gives two rows in first-seen order.
            if (devices.none { it.bluetoothDevice?.address == device.address }) {
                devices.add(BluetoothDeviceCustom(device, device.address == selectedAddress()))
                adapter.notifyDataSetChanged()
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ble)
        sharedPreferences = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE)

        // The adapter wraps the same devices list, so any change to that list must be followed by
        // a notify call to be shown.
        adapter = DeviceListAdapter(this, R.layout.item_device, devices)
        deviceList = findViewById(R.id.deviceList)
        deviceList?.adapter = adapter
        // A tap on the checked row unchecks it and asks for a disconnect. Any other tap checks
        // only the tapped row and asks to connect. The stored address is not written here.
        deviceList?.setOnItemClickListener { _, _, position, _ ->
            val device = devices[position]
            if (device.isSelect) {
                device.isSelect = false
                EventBus.getDefault().post(CloseBLEDevice())
            } else {
                devices.forEach { it.isSelect = it == device }
                // The 0 fills the action's countTryConnect, as the tests read it.
                EventBus.getDefault().post(BLEConnectAction(device.bluetoothDevice!!.address, 0))
            }
            adapter.notifyDataSetChanged()
        }

        // Registration lets onConnectBle receive events. The toast flag stays true while this
        // screen is open and is posted false in onDestroy.
        EventBus.getDefault().register(this)
        EventBus.getDefault().post(BLEChangeShowToast(true))

        // The scanner is null when the system has no Bluetooth adapter; then no scan runs and the
        // list stays empty.
        scanner = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter?.bluetoothLeScanner
        scanner?.startScan(scanCallback)
    }

    /**
     * The default "" matches no scanned address, so with nothing stored no row starts checked.
     */
    private fun selectedAddress() = sharedPreferences.getString("bluetooth_device_address", "")

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConnectBle(event: ConnectBle) {
        val address = selectedAddress()
        devices.forEach { it.isSelect = it.bluetoothDevice?.address == address }
        adapter.notifyDataSetChanged()
    }

    @SuppressLint("MissingPermission")
    override fun onDestroy() {
        super.onDestroy()
        // Stops the scan with the same callback object that started it.
        scanner?.stopScan(scanCallback)
        EventBus.getDefault().post(BLEChangeShowToast(false))
        EventBus.getDefault().unregister(this)
    }
}
