package vn.zensarix.presentation.objects

/**
 * The flag is fixed at construction and has no setter.
 */
class BLEChangeShowToast(mStatus: Boolean) {
    val show: Boolean = mStatus
}
