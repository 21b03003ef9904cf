/*
 * Declares user profile fields with default values; token and status are private, so only this
 * class can reach them.
 */
package vn.zensarix.presentation.objects

class User {
    val userName: String? = null
    val cameraType: String = "otg"
    val cameraColor: String = "rgb"
    val vibrateOTG: Int = 0
    val _id:String? = null
    private var token: String? = null
    private var status: Int? = null
}
