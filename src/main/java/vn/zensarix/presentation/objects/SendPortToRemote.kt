/*
 * Wraps one port string, which can be reassigned after construction.
 */
package vn.zensarix.presentation.objects

class SendPortToRemote(mPort: String) {
    var port: String = mPort
}
