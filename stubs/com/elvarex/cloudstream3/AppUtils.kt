// Stand-in for the provider API's helpers (com.elvarex.cloudstream3: getApp, mapper, amap), written from the app's callers.
package com.elvarex.cloudstream3

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.elvarex.nicehttp.Requests
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

fun getApp(): Requests = app

/** JSON for Kotlin classes (the Kotlin module reads constructor parameters by name). */
val mapper: ObjectMapper = jacksonObjectMapper()

/** [map] with every element mapped at the same time. */
suspend fun <A, B> List<A>.amap(f: suspend (A) -> B): List<B> = coroutineScope {
    map { async { f(it) } }.awaitAll()
}
