/*
 * Holds one read-only boolean flag that is fixed at construction.
 */
package vn.zensarix.presentation.objects

class BLEChangeShowToast(mShow: Boolean) {
    val show: Boolean = mShow
}
