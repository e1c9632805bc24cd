/*
 * Scrapes a WordPress-style movie site's HTML pages into the app's movie search, home-page and
 * detail responses, and resolves each movie's player options into playable links. `load` packs the
 * player post ids into the response's data string, and `loadLinks` later splits that string back
 * apart. It then posts each id with its position to the site's AJAX endpoint and unwraps the
 * returned embed URL with `extractSourceValue`. Every result is typed as a movie.
 */
package com.elvarex.cloudstream3.metaproviders

import com.fasterxml.jackson.annotation.JsonProperty
import com.elvarex.cloudstream3.Actor
import com.elvarex.cloudstream3.ActorData
import com.elvarex.cloudstream3.HomePageResponse
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MainPageRequest
import com.elvarex.cloudstream3.MovieLoadResponse
import com.elvarex.cloudstream3.MovieSearchResponse
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.addPoster
import com.elvarex.cloudstream3.apmapIndexed
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.fixUrl
import com.elvarex.cloudstream3.mainPageOf
import com.elvarex.cloudstream3.newHomePageResponse
import com.elvarex.cloudstream3.newMovieSearchResponse
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.Qualities
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import org.jsoup.nodes.Element

class MaxCineTopProvider : MainAPI() {
    override var name = "Server 8"
    override var lang = "pt-br"
    override val hasQuickSearch = true
    override val hasMainPage = true
    override val supportedTypes = setOf(
            TvType.Movie,
    )
    override var mainUrl = "https://app.adaflix.site/alex"
    /**
     * The entries interpolate `mainUrl` once, at construction, so changing `mainUrl` afterwards
     * does not change these category URLs.
     */
    override val mainPage = mainPageOf(
        "$mainUrl/movies" to "Filmes",
        "$mainUrl/genre/acao" to "Ação Recentes"
    )

    override suspend fun getMainPage(page: Int, request: MainPageRequest): HomePageResponse {
            // Paging appends a path segment, so page 2 of the first category requests
            // `mainUrl/movies/page/2`.
            val link = "${request.data}/page/$page"
            val document = app.get(link).document
            // Cards with no title link give null from `toSearchResult` and are dropped by
            // `mapNotNull`.
            val homeResponse = document.select("article.item").mapNotNull {
              it.toSearchResult()
            }
         return newHomePageResponse(request.name, homeResponse)
    }
    
     private fun Element.toSearchResult(): SearchResponse? {
        val title = this.selectFirst("h3 > a")?.text()?.trim() ?: return null
        // This cannot be null when reached, because a title was found under `h3 > a`, so the card
        // holds at least one anchor.
        val href = fixUrl(this.selectFirst("a")!!.attr("href"))
        // The `data-src` attribute is preferred, and `src` is used only when `data-src` is missing
        // or empty.
        val posterUrl = this.select("img").attr("data-src").ifEmpty {
                       this.select("img").attr("src")
        }

        return newMovieSearchResponse(title, href, TvType.Movie) {
            addPoster(posterUrl)
        }
    }
    
    override suspend fun search(query: String): List<SearchResponse> =
            app.get("$mainUrl/?s=${URLEncoder.encode(query, "UTF-8")}").document.select(".search-page>div.result-item").map {
                val img = it.select(".image")
                val url = img.select("a").attr("href")
                val title = img.select("img").attr("alt")
                val image = img.select("img").attr("src")
                val year = it.select(".year").text().toIntOrNull()
                MovieSearchResponse(title, url, this.name, TvType.Movie, image, year)
            }

    override suspend fun load(url: String): LoadResponse {
        val doc = app.get(url).document
        val container = doc.select(".sheader")
        // Post ids of the player options, later resolved one by one in loadLinks
        val playerPostIds = doc.select("#playeroptionsul>li").joinToString(",") { it.attr("data-post") }
        val title = container.select(".data>h1").text()
        val posterUrl = container.select(".poster>img").attr("data-src").ifEmpty {
            container.select(".poster>img").attr("src")
        }
        // The year is taken after the last comma-space, so "Jan. 5, 2021" gives 2021. Text without
        // ", " or a trailing number gives null.
        val year = container.select(".date").text().substringAfter(", ").toIntOrNull()
        val tags = container.select(".sgeneros>a").map { it.text() }
        // This picks the last paragraph of the content block. With no paragraphs the index is -1
        // and `getOrNull` yields null.
        val description = doc.select(".wp-content>p").getOrNull(doc.select(".wp-content>p").size - 1)?.text()
        // The rating is scaled by 1000, so a score of "7.5" becomes 7500. Non-numeric text gives
        // null.
        val rating = doc.select("#repimdb>strong").text().toFloatOrNull()?.times(1000)?.toInt()
        // "120 Min." gives 120. Text without that suffix still parses if it is a bare number.
        val duration = container.select(".runtime").text().substringBefore(" Min.").toIntOrNull()
        val recommendations = doc.select("#single_relacionados>article>a").map {
            val recImg = it.select("img")
            val recTitle = recImg.attr("alt")
            val recUrl = it.attr("href")
            val posterUrl = recImg.attr("data-src").ifEmpty {
                recImg.attr("src")
            }
            MovieSearchResponse(recTitle, recUrl, this.name, TvType.Movie, posterUrl)
        }
        // Cast entries marked with `itemprop` "director" are skipped, so only non-director persons
        // become actors.
        val actors = doc.select("#cast>.persons>.person").mapNotNull {
            if (it.attr("itemprop") != "director") {
                val name = it.select("meta").attr("content")
                val image = it.select("img").attr("data-src").ifEmpty { it.select("img").attr("src") }
                ActorData(Actor(name, image))
            } else {
                null
            }
        }
        // `playerPostIds` goes in as the data string that `loadLinks` receives. The episode list
        // is left empty.
        return MovieLoadResponse(title, url, this.name, TvType.Movie, playerPostIds, posterUrl, year, description, rating,
                tags,
                duration, mutableListOf(), recommendations, actors)
    }

    override suspend fun loadLinks(
            data: String,
            isCasting: Boolean,
            subtitleCallback: (SubtitleFile) -> Unit,
            callback: (ExtractorLink) -> Unit
    ): Boolean {
        // The order of ids here fixes each id's position, which is sent as its 1-based "nume"
        // value.
        val playerPostIds = data.split(",")
                playerPostIds.apmapIndexed { index, postId->
                val requestLink = "$mainUrl/wp-admin/admin-ajax.php"
                    val playerResponse = app.post(requestLink,
                    data = mapOf("action" to "doo_player_ajax",
                                "post" to postId,
                                "nume" to "${index+1}",
                                "type" to "movie"),
                    ).parsedSafe<PlayerAjaxResponse>()
                    // If there is no embed URL or no source parameter, only this id's iteration
                    // ends, with no link and no error.
                    val playerLink = extractSourceValue(playerResponse?.embedURL ?: return@apmapIndexed)
                    val cleanHost = URI(playerLink ?: return@apmapIndexed).host
                    // The player host names the link, the site's `mainUrl` is the referer, and
                    // quality is always reported as 1080p.
                    callback.invoke(
                            ExtractorLink(
                                    cleanHost,
                                    this.name,
                                    playerLink,
                                    mainUrl,
                                    Qualities.P1080.value,
                                    false,
                            )
                    )
                }
        // This returns true whether or not any link was delivered.
        return true
    }


    // Returns the URL-decoded value of the "source" query parameter, or null if there is none
    fun extractSourceValue(input: String): String? {
    val pattern = "source=([^&]+)".toRegex()
    val matchResult = pattern.find(input)
    // `groupValues[1]` is the text up to the next "&", so "a?source=x%2Fy&b=1" decodes to "x/y".
    val encodedValue = matchResult?.groupValues?.get(1) ?: return null
    return URLDecoder.decode(encodedValue, "UTF-8")
    }

     /**
      * The JSON key "embed_url" maps to `embedURL`. When the key is absent the value stays null,
      * and `loadLinks` then skips that player.
      */
     private data class PlayerAjaxResponse(
        @JsonProperty("embed_url") val embedURL: String? = null,
    )

}
