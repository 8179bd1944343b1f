/*
 * Carries a server error code; errMsg also becomes the exception's message.
 */
package exceptions

class NovaApiException(val code: String, val errMsg: String) : Exception(errMsg)
