/*
 * Binds a list of BluetoothDeviceCustom items to rows of an adapter view. Each row shows the
 * device's name and address, plus a check mark when the item is selected. Row views handed back by
 * the list are reused, and fresh ones are inflated only when none is given.
 */
package vn.zensarix.presentation.ble

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import vn.zensarix.R

class DeviceListAdapter(context: Context, tvResourceId: Int, devices: ArrayList<BluetoothDeviceCustom>) :
    ArrayAdapter<BluetoothDeviceCustom>(context, tvResourceId, devices){
    private val mViewResourceId: Int
    private val mDevices: ArrayList<BluetoothDeviceCustom>

    /**
     * The count comes from the same list object passed to the constructor.
     */
    override fun getCount(): Int {
        return mDevices.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        // A row is inflated only when there is no recycled one, and attachToRoot is false so the
        // parent adds it itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(mViewResourceId, parent, false)
        }
        val tvName = convertView!!.findViewById<TextView>(R.id.tvDeviceName)
        val tvAddress = convertView.findViewById<TextView>(R.id.tvDeviceAddress)
        val checkMark = convertView.findViewById<ImageView>(R.id.checkMark)
        val device = mDevices[position]
        // Each item must carry a non-null bluetoothDevice, or the !! throws here and on the
        // address line.
        val name = device.bluetoothDevice!!.name
            // A null, empty or whitespace-only name falls back to the fixed placeholder text; for
            // example "  " trims to empty.
            tvName.text = if (name == null || name.trim() == "") "Không Tên" else name
            tvAddress.text = device.bluetoothDevice!!.address
            // GONE, unlike INVISIBLE, also gives back the check mark's space.
            checkMark.visibility = if (device.isSelect) View.VISIBLE else View.GONE
        return convertView
    }

    init {
        mDevices = devices
        mViewResourceId = tvResourceId
    }
}
