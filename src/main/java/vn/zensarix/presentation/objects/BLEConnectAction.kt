/*
 * Pairs an address string with a retry count; both are read-only once built.
 */
package vn.zensarix.presentation.objects

class BLEConnectAction(mAddress: String, mCountTryConnect: Int) {
    val address: String = mAddress
    val countTryConnect: Int = mCountTryConnect
}
