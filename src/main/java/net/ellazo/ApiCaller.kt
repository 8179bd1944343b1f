/*
 * Turns an ApiDefinition into a ready-to-queue ApiRequest and routes its outcome to a
 * ResponseHandler. buildRequest fires the handler's start callback while building, then attaches
 * the signer's headers, a single-attempt retry policy and the tag. Volley later calls
 * deliverSuccess or deliverError, and both end with onFinish, so finish follows every outcome.
 */
package net.ellazo

import com.android.volley.ClientError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.huike.nova.sdk.model.domain.NovaSigner
import com.huike.nova.sdk.model.domain.request.NovaSdkPublicRequest
import exceptions.NovaApiException

class ApiCaller<P, T> @JvmOverloads constructor(
    private val apiDefinition: ApiDefinition<P, T>,
    tag: String? = null
) {
    /**
     * A 30-second timeout with zero retries, so each request is attempted once.
     */
    private var retryPolicy = DefaultRetryPolicy(
        30000,
        0,
        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
    )
    private var tag: String? = tag

    @JvmOverloads
    fun buildRequest(
        handler: ResponseHandler<T>?,
        request: NovaSdkPublicRequest? = null
    ): ApiRequest<P, T> {
        // 通知开始
        handler!!.notifyStart()
        val signer = NovaSigner(request)
        return ApiRequest<P, T>(
            request,
            apiDefinition,
            { response -> deliverSuccess(handler, response) },
            { err -> deliverError(handler, err) },
            signer.headerMap
        ).also {
            it.setRetryPolicy(retryPolicy)
            it.setTag(tag)
        }
    }

    companion object {
        private fun <T> deliverSuccess(callback: ResponseCallback<T>?, response: T?) {
            callback?.onSuccess(response)
            callback?.onFinish()
        }

        private fun <T> deliverError(callback: ResponseCallback<T>?, error: VolleyError) {
            // Business failures arrive here as a ParseError whose cause is the NovaApiException
            // built in ApiRequest, so the server's own code and message reach the handler.
            if (error.cause is NovaApiException) {
                val e = error.cause as NovaApiException
                callback?.onError(e.code, e.errMsg)
            } else {
                // Order matters: in Volley NoConnectionError extends NetworkError and ClientError
                // extends ServerError, so the subclasses are checked first. Unmatched errors get
                // the generic message, and every transport failure reports code -9999.
                val connectError = when (error) {
                    is NoConnectionError -> "当前无网络，请打开网络后重试"
                    is NetworkError -> "网络错误，请检查网络连接"
                    is TimeoutError -> "连接超时，请检查网络连接"
                    is ClientError -> "客户端网络错误，请检查网络连接"
                    is ServerError -> "服务器开小差了，请稍后重试"
                    else -> "网络繁忙，请稍后重试"
                }
                callback?.onError("-9999", connectError)
            }
            callback?.onFinish()
        }
    }
}
