/*
 * Holds a mutable count and colour string; the colour defaults to the given hex string.
 */
package vn.zensarix.presentation.objects

class CountVibrate(mCount: Int, mColor: String = "#4C4C4C") {
    var count: Int = mCount
    var color: String = mColor
}
