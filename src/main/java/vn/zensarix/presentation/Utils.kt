/*
 * Static helpers supplying the server address, a readable device name and a fixed build number for
 * the login and token calls.
 */
package vn.zensarix.presentation

import android.os.Build

class Utils {
    companion object {
        // The system property "zensarix.baseUrl" points the app at another server (tests: this machine)
        val BASE_URL: String get() = System.getProperty("zensarix.baseUrl", "http://203.0.113.10")

        fun getDeviceName(): String {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            // The prefix test is case-sensitive: manufacturer "abc" with model "abc 5" gives "Abc
            // 5", while model "Q7" gives "Abc Q7".
            return if (model.startsWith(manufacturer)) {
                capitalize(model)
            } else capitalize(manufacturer) + " " + model
        }

        /**
         * Only the first character is uppercased; null or empty input yields "".
         */
        private fun capitalize(s: String?): String {
            if (s == null || s.isEmpty()) {
                return ""
            }
            val first = s[0]
            return if (Character.isUpperCase(first)) {
                s
            } else {
                Character.toUpperCase(first) + s.substring(1)
            }
        }

        val buildNumber: String
            get() = "1.0.0"
    }
}
