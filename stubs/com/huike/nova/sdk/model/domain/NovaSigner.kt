// Stand-in for the outside Nova SDK, which no registry serves: signs a request's JSON.
package com.huike.nova.sdk.model.domain

import com.google.gson.Gson
import com.huike.nova.sdk.model.domain.request.NovaSdkPublicRequest
import java.security.MessageDigest

class NovaSigner(request: NovaSdkPublicRequest?) {
    val headerMap: Map<String, String>

    init {
        val timestamp = System.currentTimeMillis().toString()
        val json = request?.let { Gson().toJson(it) } ?: "{}"
        val digest = MessageDigest.getInstance("SHA-256").digest((json + timestamp).toByteArray())
        headerMap = mapOf("timestamp" to timestamp, "sign" to digest.joinToString("") { "%02x".format(it) })
    }
}
