/*
 * Logs messages at info level under one tag that tests read back.
 */
package util

import android.util.Log

object ApiLogger {
    const val TAG = "ApiLogger"

    fun log(message: String) {
        Log.i(TAG, message)
    }
}
