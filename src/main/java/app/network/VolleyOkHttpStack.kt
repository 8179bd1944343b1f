/*
 * Runs Volley requests through OkHttp: each call copies the shared client with the request's
 * timeout as connect and read limit, builds an OkHttp request from Volley's URL, headers, method
 * and body, and executes it synchronously. It hands Volley the status, headers and content length,
 * and leaves the body stream unread.
 */
package app.network

import com.android.volley.Header
import com.android.volley.Request
import com.android.volley.toolbox.BaseHttpStack
import com.android.volley.toolbox.HttpResponse
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * Volley's HTTP stack over OkHttp.
 */
class VolleyOkHttpStack : BaseHttpStack() {
    private val client = OkHttpClient()

    override fun executeRequest(
        request: Request<*>,
        additionalHeaders: Map<String, String>
    ): HttpResponse {
        val timeoutMs = request.timeoutMs.toLong()
        // newBuilder shares the client's connection pool and dispatcher, so a per-request timeout
        // opens no new connections.
        val timedClient = client.newBuilder()
            .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .build()
        // On a duplicate name the additionalHeaders value wins, since the map sum keeps the
        // right-hand entry and header() replaces any earlier one.
        val builder = okhttp3.Request.Builder().url(request.url)
        (request.headers + additionalHeaders).forEach { (name, value) -> builder.header(name, value) }
        // Volley's Request.Method values, GET = 0 to PATCH = 7, index these names.
        val method = arrayOf("GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH")[request.method]
        builder.method(method, request.body?.toRequestBody(request.bodyContentType.toMediaTypeOrNull()))
        val response = timedClient.newCall(builder.build()).execute()
        val body = response.body!!
        return HttpResponse(
            response.code,
            response.headers.map { (name, value) -> Header(name, value) },
            body.contentLength().toInt(),
            body.byteStream()
        )
    }
}
