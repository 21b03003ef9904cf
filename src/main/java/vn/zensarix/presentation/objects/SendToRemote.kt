/*
 * Wraps one key string, which can be reassigned after construction.
 */
package vn.zensarix.presentation.objects

class SendToRemote(mKey: String) {
    var key: String = mKey
}
