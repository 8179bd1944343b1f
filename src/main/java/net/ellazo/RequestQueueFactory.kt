/*
 * Each invocation builds a new Volley request queue over an OkHttp-based stack, using the app
 * context.
 */
package net.ellazo

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import app.network.VolleyOkHttpStack
import util.AppContext

class RequestQueueFactory : () -> RequestQueue {
    override fun invoke(): RequestQueue {
        return Volley.newRequestQueue(AppContext.context(), VolleyOkHttpStack())
    }
}
