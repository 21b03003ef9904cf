/*
 * Holds six port strings in a fixed order. Each is taken from the matching constructor argument
 * and can be reassigned afterwards.
 */
package vn.zensarix.presentation.objects

class MorePortRemoteChange( mPort1: String, mPort2: String, mPort3: String, mPort4: String, mPort5: String, mPort6: String){
    var port1 = mPort1
    var port2 = mPort2
    var port3 = mPort3
    var port4 = mPort4
    var port5 = mPort5
    var port6 = mPort6
}
