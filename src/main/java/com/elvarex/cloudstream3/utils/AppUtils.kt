/*
 * Holds the single Jackson mapper that the app reads and writes JSON with.
 */
package com.elvarex.cloudstream3.utils

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

object AppUtils {
    val mapper = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    fun toJson(obj: Any?): String = mapper.writeValueAsString(obj)

    /**
     * Both toJson functions would compile to the same static signature taking one Object, so
     * JvmName gives this one a different name.
     */
    @JvmName("toJsonOf")
    fun Any?.toJson(): String = toJson(this)
}
