/*
 * Defines a POST Volley request that sends a JSON body to a path resolved against the configured
 * API URL and decodes a common response envelope. The body comes from the payload and the headers
 * from the caller's map. parseNetworkResponse logs each exchange, then either unwraps the
 * envelope's data into the definition's response type or turns a non-success envelope into a
 * ParseError carrying a NovaApiException.
 */
package net.ellazo

import android.net.Uri
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.huike.nova.sdk.model.domain.NovaSdkApiBaseJsonResponse
import com.huike.nova.sdk.model.domain.request.NovaSdkPublicRequest
import config.ApiConfig
import exceptions.NovaApiException
import util.ApiLogger
import util.HeaderFormatter
import java.io.UnsupportedEncodingException
import java.nio.charset.StandardCharsets
import java.util.UUID

class ApiRequest<P, T>(
    payload: NovaSdkPublicRequest?,
    private val apiDefinition: ApiDefinition<P, T>,
    val listener: Response.Listener<T>,
    errorListener: Response.ErrorListener,
    private val headers: Map<String, String>?
) : Request<T>(Request.Method.POST, UrlBuilder.resolveUrl(apiDefinition.path()), errorListener) {

    val payload = payload as? P

    private val gson = Gson()
    // 每次请求标识
    private val reqUId: String = UUID.randomUUID().toString()

    override fun setRequestQueue(queue: RequestQueue?): Request<*> {
        return super.setRequestQueue(queue)
    }

    override fun getHeaders(): Map<String, String> {
        // Without a header map, Volley's default empty headers are sent.
        return headers ?: super.getHeaders()
    }

    object UrlBuilder {
        fun resolveUrl(api: String): String {
            var url = api
            // Absolute http or https paths are used unchanged. Otherwise encodedPath replaces any
            // path already in the configured URL rather than appending to it.
            if (!url.startsWith("http://", ignoreCase = true) &&
                !url.startsWith("https://", ignoreCase = true)
            ) {
                val apiUrl = ApiConfig.current().apiUrl

                val uri = Uri.parse(apiUrl)
                val builder = uri.buildUpon()
                builder.encodedPath(url)
                url = builder.build().toString()
            }
            return url
        }
    }

    override fun deliverResponse(response: T?) {
        listener.onResponse(response)
    }

    override fun getBodyContentType(): String {
        return "application/json;charset=utf-8"
    }

    override fun getBody(): ByteArray {
        // A String payload is sent verbatim, any other payload is serialized by Gson, and a null
        // payload becomes "{}".
        val body = (payload as? String) ?: payload?.let { gson.toJson(it) } ?: "{}"
        return body.toByteArray(StandardCharsets.UTF_8)
    }

    override fun parseNetworkResponse(response: NetworkResponse?): Response<T> {
        try {
            // The body is rebuilt only for the log line. A missing response logs status -1 and an
            // empty body.
            val body = String(getBody(), Charsets.UTF_8)
            val formattedHeaders = HeaderFormatter.format(getHeaders())
            val statusCode = response?.statusCode ?: -1
            val raw = String(response?.data ?: byteArrayOf(), StandardCharsets.UTF_8)
            // The method name drops every "api/" substring, so path "api/user/info" logs as
            // Method=user/info. TraceId shows NIL when the ltb-trace-id header is absent.
            ApiLogger.log(
                "NovaApiTracker >> Method=${apiDefinition.path().replace(
                    "api/",
                    ""
                )}^Code=$statusCode^TraceId=${response?.headers?.get(
                    "ltb-trace-id"
                ) ?: "NIL"}^Request='$body'^Response='$raw'^ReqHeader='$formattedHeaders'"
            )
            val baseResponse = gson.fromJson(raw, NovaSdkApiBaseJsonResponse::class.java)
            return if (baseResponse.isSuccess()) {
                // The envelope's data is turned back into text through toString and parsed again
                // into responseType. Null data parses "{}".
                val json = baseResponse.data?.toString() ?: "{}"
                val responseObject = gson.fromJson<T>(json, apiDefinition.responseType())
                Response.success(responseObject, HttpHeaderParser.parseCacheHeaders(response))
            } else {
                Response.error(ParseError(NovaApiException(baseResponse.code, baseResponse.message)))
            }
        } catch (e: UnsupportedEncodingException) {
            return Response.error(ParseError(e))
        } catch (je: JsonSyntaxException) {
            return Response.error(ParseError(je))
        } catch (e: Exception) {
            // Any other failure, such as a null envelope when Gson reads an empty body, also
            // becomes a ParseError and reaches the error listener.
            return Response.error(ParseError(e))
        }
    }

}
