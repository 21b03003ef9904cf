package vn.zensarix.presentation.api

/**
 * Envelope of every server answer: error is true when the request failed, message says why.
 */
class BaseResponse<T> {
    val error: Boolean? = null
    val message: String? = null
    val data: T? = null
}
