// Stand-in for the outside Nova SDK, which no registry serves: the base class of request payloads.
package com.huike.nova.sdk.model.domain.request

open class NovaSdkPublicRequest
