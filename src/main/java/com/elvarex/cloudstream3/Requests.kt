/*
 * A small HTTP layer for providers. Requests sends a GET or a form POST through one OkHttpClient
 * on the IO dispatcher and reads the whole body into a NiceResponse. NiceResponse parses that body
 * on demand, as HTML with Jsoup or as JSON through its ResponseParser.
 */
package com.elvarex.cloudstream3

import com.elvarex.cloudstream3.utils.AppUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import kotlin.reflect.KClass

interface ResponseParser {
    /** The text read as kClass, or null when it doesn't parse. */
    fun <T : Any> parseSafe(text: String, kClass: KClass<T>): T?
}

object JacksonParser : ResponseParser {
    override fun <T : Any> parseSafe(text: String, kClass: KClass<T>): T? =
        try {
            // Any exception, such as malformed JSON or a mismatched shape, gives null. The
            // mapper's settings make it ignore unknown fields.
            AppUtils.mapper.readValue(text, kClass.java)
        } catch (e: Exception) {
            null
        }
}

/**
 * url is the address of the final request after redirects, and it is the base for resolving links
 * in document.
 */
class NiceResponse(val text: String, val url: String, val parser: ResponseParser?) {
    /**
     * Parsed only on first access, so a JSON answer is never run through Jsoup unless someone
     * asks.
     */
    val document: Document by lazy { Jsoup.parse(text, url) }

    inline fun <reified T : Any> parsedSafe(): T? = parser?.parseSafe(text, T::class)
}

/** The providers' HTTP client; calls run on the IO dispatcher and any status gives its body. */
class Requests(
    private val client: OkHttpClient = OkHttpClient(),
    private val parser: ResponseParser = JacksonParser,
) {
    suspend fun get(url: String): NiceResponse = send(Request.Builder().url(url))

    /** Sends data as a form. */
    suspend fun post(url: String, data: Map<String, String> = emptyMap()): NiceResponse {
        // An empty map still sends a POST, with an empty form.
        val form = FormBody.Builder().apply { data.forEach { (key, value) -> add(key, value) } }.build()
        return send(Request.Builder().url(url).post(form))
    }

    /**
     * execute blocks the thread, which is why this runs on the IO dispatcher. use closes the
     * response once the body is read, and a missing body becomes an empty string.
     */
    private suspend fun send(request: Request.Builder) = withContext(Dispatchers.IO) {
        client.newCall(request.build()).execute().use {
            NiceResponse(it.body?.string() ?: "", it.request.url.toString(), parser)
        }
    }
}

/**
 * A single shared Requests instance for all callers.
 */
val app = Requests()
