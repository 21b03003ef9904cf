/*
 * Data of a login or token-check answer: token and user.
 */
package vn.zensarix.presentation.api

import vn.zensarix.presentation.objects.User

class ResponseDataUser {
    val token: String? = null
    val user: User? = null
}
