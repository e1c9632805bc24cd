/*
 * Describes a playable link and turns any player URL into one, named after its host.
 */
package com.elvarex.cloudstream3.utils

import com.elvarex.cloudstream3.SubtitleFile
import java.net.URI

enum class Qualities(val value: Int) {
    /**
     * Unknown is the quality that every link from loadExtractor gets.
     */
    Unknown(-1),
    P1080(1080),
}

data class ExtractorLink(
    val source: String,
    val name: String,
    val url: String,
    val referer: String,
    val quality: Int,
    val isM3u8: Boolean,
)

/**
 * Hands url on as one playable link named after its host, since no site has its own extractor;
 * a URL without a host gives none and false.
 */
suspend fun loadExtractor(
    url: String,
    referer: String?,
    subtitleCallback: (SubtitleFile) -> Unit,
    callback: (ExtractorLink) -> Unit
): Boolean {
    /**
     * A malformed URL makes URI throw, and a relative one has a null host. Both give false with no
     * callback.
     */
    val host = runCatching { URI(url).host }.getOrNull() ?: return false
    /**
     * The host serves as both source and name. The stream counts as m3u8 when .m3u8 appears
     * anywhere in the URL, query included.
     */
    callback(ExtractorLink(host, host, url, referer ?: "", Qualities.Unknown.value, url.contains(".m3u8")))
    return true
}
