/*
 * Groups the open, close and inter port strings with an integer control type, all of them mutable.
 */
package vn.zensarix.presentation.objects

class PortRemoteChange( mOpenPort: String,  mClosePort: String,  mInterPort: String, mControlType: Int){
    var openPort = mOpenPort
    var closePort = mClosePort
    var interPort = mInterPort
    var controlType = mControlType
}
