/*
 * Carries one read-only connection flag, set when the object is constructed.
 */
package vn.zensarix.presentation.objects

class ConnectBle(mIsConnect: Boolean) {
    val isConnect: Boolean = mIsConnect
}
