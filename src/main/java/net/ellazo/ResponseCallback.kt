/*
 * Takes a call's result, or its error code and message, then a finish signal.
 */
package net.ellazo

interface ResponseCallback<T> {
    fun onSuccess(result: T?)

    fun onError(errCode: String, errMsg: String)

    fun onFinish()
}
