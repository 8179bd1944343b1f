/*
 * Keeps the application Context that init sets once and shows short toasts with it; calling
 * context or showToast before init throws.
 */
package util

import android.content.Context
import android.widget.Toast

object AppContext {
    private lateinit var appContext: Context

    /**
     * The app gives its Context once at start.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun context(): Context = appContext

    fun showToast(message: String) {
        Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show()
    }
}
