/*
 * Declares an empty class with no fields, methods or constructor parameters.
 */
package vn.zensarix.presentation.api

class ResponseDataLocation {

}
