/*
 * Declares four read-only settings that default to empty strings and zero.
 */
package vn.zensarix.presentation.objects

class Settings {
    val battery: String = ""
    val flash: Int = 0
    val colorMode: String = ""
    val vibrateOTG: Int = 0
}
