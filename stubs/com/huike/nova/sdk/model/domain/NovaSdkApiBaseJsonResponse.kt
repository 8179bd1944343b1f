// Stand-in for the outside Nova SDK, which no registry serves: the server's reply envelope.
package com.huike.nova.sdk.model.domain

import com.google.gson.JsonElement

class NovaSdkApiBaseJsonResponse(val code: String, val message: String, val data: JsonElement?) {
    fun isSuccess(): Boolean = code == "0"
}
