/*
 * Scrapes a Portuguese-language streaming site's HTML into listing, search, detail and
 * playback-link results for the host app's provider framework. The main page and search turn cards
 * into search responses whose type depends on whether the link contains "public/filme". load
 * fetches a detail page through getUrl and chooses movie or series by "filme" in the URL. A series
 * gets an episode list, each episode carrying one player URL; a movie carries the list of its
 * player option links. loadLinks later receives either form as a string and passes each link to
 * the callback, using the same regex helpers as load.
 */
package com.elvarex.cloudstream3.metaproviders

import android.net.Uri
import com.elvarex.cloudstream3.ErrorLoadingException
import com.elvarex.cloudstream3.HomePageResponse
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MainPageRequest
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.TvSeriesLoadResponse
import com.elvarex.cloudstream3.TvSeriesSearchResponse
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.fixUrlNull
import com.elvarex.cloudstream3.mainPageOf
import com.elvarex.cloudstream3.newEpisode
import com.elvarex.cloudstream3.newHomePageResponse
import com.elvarex.cloudstream3.newMovieLoadResponse
import com.elvarex.cloudstream3.toRatingInt
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.Qualities
import java.net.URI
import java.net.URLEncoder

class MaxCineProvider : MainAPI() {
    override var name = "Server 5"
    override var lang = "pt-br"
    override val hasQuickSearch = true
    override val hasMainPage = true
    override val supportedTypes = setOf(
        TvType.Movie,
        TvType.TvSeries
    )

    override var mainUrl = "https://wix.maxcine.top"

    override val mainPage = mainPageOf(
        "$mainUrl/public/filmes" to "Filmes",
        "$mainUrl/public/series" to "Séries",
        "$mainUrl/public/animes" to "Animes",
    )

    private fun getUrl(url: String): String {
        val uri = Uri.parse(url)
        return "$mainUrl${uri.path ?: ""}${if (uri.query != null) "?${uri.query}" else ""}"
    }

    override suspend fun getMainPage(page: Int, request: MainPageRequest): HomePageResponse {
        // request.data already holds a full mainUrl path, and the page number is appended as its
        // only query parameter.
        val url = getUrl("${request.data}?page=$page")
        val items = app.get(url).document.select(
            "div.series-list div.serie",
        ).map {
            // A card missing its img or a element still yields an item, with empty strings, rather
            // than being skipped.
            val title = it.selectFirst("img")?.attr("alt") ?: ""
            val link = it.selectFirst("a")?.attr("href") ?: ""
            val posterUrl = it.selectFirst("img")?.attr("src") ?: ""
            // Movies are also built as TvSeriesSearchResponse; only the type argument tells them
            // apart.
            TvSeriesSearchResponse(
                title,
                link,
                this.name,
                if (link.contains("public/filme")) TvType.Movie else TvType.TvSeries,
                posterUrl
            )
        }
        return newHomePageResponse(request.name, items)
    }

    override suspend fun search(query: String): List<SearchResponse> {
        // The search text is form-encoded, so spaces become "+".
        val url = "$mainUrl/public/pesquisa-em-tempo-real?search=${URLEncoder.encode(query, "UTF-8")}"
        return app.get(url).document.select(
            "div.results-section > div.result-card",
        ).map {
            val title = it.selectFirst("img")?.attr("alt") ?: ""
            // Removes every whitespace character from the href, including any inside the path.
            val link = it.selectFirst("a")?.attr("href")?.replace("\\s".toRegex(), "") ?: ""
            val posterUrl = it.selectFirst("img")?.attr("src") ?: ""
            TvSeriesSearchResponse(
                title,
                link,
                this.name,
                if (link.contains("public/filme")) TvType.Movie else TvType.TvSeries,
                posterUrl
            )
        }
    }

    override suspend fun load(url: String): LoadResponse {
        // Matches "filme" anywhere in the URL, so any other URL is treated as a series.
        val type = getType(url)
        val document = app.get(getUrl(url)).document

        // The !! makes load throw when the page lacks a title or synopsis element.
        val title = document.selectFirst("div.titulo h1")!!.text()
        val description = document.selectFirst("div.sinopse")!!.text()
        val rating = document.selectFirst("div.imdb > p")?.text()?.toRatingInt()
        val year = document.selectFirst("div.informacoes > li > strong")?.text()
        val poster = fixUrlNull(document.selectFirst("div.poster-m img")?.attr("src"))

        if (type == TvType.TvSeries) {
            // Extrair temporadas
            val seasons = document.select("div.season-episodes div.ep").mapNotNull { seasonElement ->
                val id = seasonElement.id()
                // The season number is the first digit run in the element id, so an id such as
                // "s2" gives 2; ids without digits or with 0 are dropped.
                val number = extractNumber(id)
                if (number != null && number > 0 && id.isNotBlank()) {
                    number to id
                } else null
            }

            // A series page with no usable season fails the load instead of returning an empty
            // series.
            if (seasons.isEmpty()) {
                throw ErrorLoadingException("No Seasons Found")
            }

            // Extrair episódios
            val episodes = seasons.flatMap { (seasonNumber, seasonId) ->
                document.select("div.season-episodes div.ep#${seasonId} > ul > li").map {
                    val name = it.selectFirst("div.names h4")?.text() ?: ""
                    // For a heading "3 - Piloto" this gives episode 3, and extractText below gives
                    // the name "Piloto"; a heading without digits leaves the episode number null.
                    val episodeNumber = extractNumber(name)
                    val onClick = it.selectFirst("img")?.attr("onclick") ?: ""
                    // The episode data is the first quoted http or https URL in the image's
                    // onclick, or an empty string if there is none.
                    newEpisode(extractFirstLink(onClick)) {
                        this.name = extractText(name)
                        season = seasonNumber
                        episode = episodeNumber
                    }
                }
            }

            return TvSeriesLoadResponse(
                name = title,
                url = url,
                apiName = this.name,
                type = type,
                episodes = episodes,
                posterUrl = poster,
                year = year?.toIntOrNull(),
                plot = description,
                rating = rating
            )
        } else {
            // Extrair detalhes do filme
            val links = document.select(
                "div.player-options > div.option",
            ).map { it.attr("data-link") }

            // The list of data-link values becomes the movie's data and reaches loadLinks as a
            // bracketed, comma-separated string.
            return newMovieLoadResponse(title, url, type, links) {
                this.posterUrl = poster
                this.year = year?.toIntOrNull()
                this.plot = description
                this.rating = rating
            }
        }
    }

    override suspend fun loadLinks(
        data: String,
        isCasting: Boolean,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit
    ): Boolean {
        // An episode's single URL passes isUrl; a movie's bracketed list starts with "[" and fails
        // it.
        if (isUrl(data)) {
            callback.invoke(
                ExtractorLink(
                    source = URI(data).host,
                    name = this.name,
                    url = data,
                    referer = data,
                    quality = Qualities.P1080.value,
                    isM3u8 = false,
                )
            )
        } else {
            data.trim('[', ']').split(',').map {
                it.replace("\"", "").trim()
            }.filter { it.isNotEmpty() }.forEach { link ->
                callback.invoke(
                    ExtractorLink(
                        source = URI(link).host,
                        name = this.name,
                        url = link,
                        referer = data,
                        quality = Qualities.P1080.value,
                        isM3u8 = false,
                    )
                )
            }
        }
        // Returns true even when no link was emitted.
        return true
    }

    private fun getType(url: String): TvType {
        return if (url.contains("filme")) TvType.Movie else TvType.TvSeries
    }

    fun extractNumber(text: String): Int? {
        val regex = """(\d+)""".toRegex()
        // Takes the first run of digits; a run too long for Int makes toInt throw.
        return regex.find(text)?.groups?.get(1)?.value?.toInt()
    }

    fun extractText(input: String): String {
        val pattern = """^\d+\s*-\s*(.+)""".toRegex()
        // Strips a leading "number - " prefix; input without that prefix is returned unchanged.
        return pattern.find(input)?.groupValues?.get(1) ?: input
    }

    fun extractFirstLink(input: String): String {
        val pattern = """'(http[s]?://[^']+)'""".toRegex()
        return pattern.find(input)?.groupValues?.get(1) ?: ""
    }

    fun isUrl(text: String): Boolean {
        // matches requires the whole string to fit: an http or https scheme, no whitespace, and at
        // least one dot after the scheme.
        val regex = """^(http(s)?://)[^\s]+?\.[^\s]+/?""".toRegex()
        return regex.matches(text)
    }
}
