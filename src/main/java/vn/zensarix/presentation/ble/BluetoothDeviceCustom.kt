/*
 * Pairs a BluetoothDevice with a changeable selection flag, both taken from the constructor
 * arguments in init.
 */
package vn.zensarix.presentation.ble

import android.bluetooth.BluetoothDevice

class BluetoothDeviceCustom(mBluetoothDevice: BluetoothDevice, mIsSelect:Boolean) {

    var bluetoothDevice: BluetoothDevice?
    var isSelect: Boolean

    init {
        bluetoothDevice = mBluetoothDevice
        isSelect = mIsSelect
    }
}
