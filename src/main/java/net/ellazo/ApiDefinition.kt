/*
 * Names one server call's path and the type its response data takes.
 */
package net.ellazo

import java.lang.reflect.Type

/**
 * One API of the server: the caller implements it for each call it makes.
 */
interface ApiDefinition<P, T> {
    fun path(): String

    fun responseType(): Type
}
