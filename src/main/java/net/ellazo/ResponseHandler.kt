/*
 * Adapts lambdas to ResponseCallback, and only the success lambda is required. Without an error
 * lambda, failures show errMsg as a toast. notifyStart is not a callback method;
 * ApiCaller.buildRequest invokes it.
 */
package net.ellazo

import util.AppContext

class ResponseHandler<T> @JvmOverloads constructor(
    private val successHandler: (T?) -> Unit,
    private val errorHandler: ((String, String) -> Unit)? = null,
    private val startHandler: (() -> Unit)? = null,
    private val finishHandler: (() -> Unit)? = null
) : ResponseCallback<T> {

    override fun onSuccess(result: T?) {
        successHandler(result)
    }

    override fun onError(errCode: String, errMsg: String) {
        // 如果设置了错误处理回调，则使用它，否则显示请求失败的Toast
        errorHandler?.also {
            it.invoke(errCode, errMsg)
        } ?: run {
            AppContext.showToast(errMsg)
        }
    }

    fun notifyStart() {
        // 请求开始回调
        startHandler?.invoke()
    }

    override fun onFinish() {
        // 请求完成回调
        finishHandler?.invoke()
    }
}
