/*
 * Wraps a single mutable key string taken from the constructor.
 */
package vn.zensarix.presentation.objects

class ServiceSendToRemote(mKey: String) {
    var key: String = mKey
}
