/*
 * Bundles two integer codes and a toast flag, all fixed at construction.
 */
package vn.zensarix.presentation.objects

class BLEConnectionStateChange(mStatus: Int, mNewState: Int, showToast: Boolean){
    val status: Int = mStatus
    val newState: Int = mNewState
    val toast: Boolean = showToast
}
