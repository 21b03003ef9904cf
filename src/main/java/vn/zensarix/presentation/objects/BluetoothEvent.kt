/*
 * Wraps one string key, which callers may reassign after construction.
 */
package vn.zensarix.presentation.objects

class BluetoothEvent(mkey: String) {
    var key: String = mkey
}
