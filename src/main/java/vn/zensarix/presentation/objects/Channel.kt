/*
 * Declares three nullable read-only strings that start as null, with no constructor parameters to
 * set them.
 */
package vn.zensarix.presentation.objects

class Channel {
    val channelName: String? = null
    val channelToken: String? = null
    val appID: String? = null
}
