/*
 * Scrapes a remote site's HTML endpoints to supply home rows, search results, movie or series
 * details and playable links. Home rows and search POST form data to the search page and turn each
 * div.item into a result whose url is the numeric id taken from its onclick handler. load posts
 * that id to the view page and reads the play button's onclick: without open_seasons it builds a
 * movie, otherwise it posts once per season to collect episodes. Player urls travel as each
 * entry's data string, which loadLinks either splits as a list or fetches as a page before handing
 * every url to loadExtractor.
 */
package com.elvarex.cloudstream3.metaproviders

import android.net.Uri
import com.elvarex.cloudstream3.ErrorLoadingException
import com.elvarex.cloudstream3.Episode
import com.elvarex.cloudstream3.HomePageList
import com.elvarex.cloudstream3.HomePageResponse
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MainPageRequest
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.TvSeriesLoadResponse
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.addPoster
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.argamap
import com.elvarex.cloudstream3.newEpisode
import com.elvarex.cloudstream3.newMovieLoadResponse
import com.elvarex.cloudstream3.newMovieSearchResponse
import com.elvarex.cloudstream3.toRatingInt
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.loadExtractor
import org.jsoup.nodes.Element

class MegaFlixAppProvider : MainAPI() {
    override var name = "Server 6"
    override var lang = "pt-br"
    override val hasQuickSearch = true
    override val hasMainPage = true
    override val supportedTypes = setOf(TvType.Movie, TvType.TvSeries)
    /**
     * Base for every request, and the host that getUrl swaps into incoming links.
     */
    override var mainUrl = "https://app.megafrixapi.com/4.4.1"

    // region Get URL
    private fun getUrl(url: String): String {
        val parsedUrl = Uri.parse(url)
        return "$mainUrl${parsedUrl.path ?: ""}${if(parsedUrl.query != null) "?${parsedUrl.query}" else ""}"
    }
    // endregion

    // region Get HomePage
    override suspend fun getMainPage(page: Int, request: MainPageRequest): HomePageResponse {
        var movies: List<SearchResponse> = listOf()
        var series: List<SearchResponse> = listOf()
        var animes: List<SearchResponse> = listOf()

        // Each block writes only its own list, so the three searches fill separate rows; a list
        // stays empty if its block yields nothing.
        argamap(
            {
                movies = app.post(
                    "$mainUrl/?page=search",
                    data = mapOf(
                        "page" to "$page",
                        "title" to "",
                        "tipo" to "1",
                        "genero" to "0",
                        "ordem" to "2",
                        "min_date" to "1896",
                        "max_date" to "2024"
                    )
                ).document.select("div.item")
                    .mapNotNull { element ->
                        element.toSearchResult()
                    }
            },
            {
                series = app.post(
                    "$mainUrl/?page=search",
                    data = mapOf(
                        "page" to "$page",
                        "title" to "",
                        "tipo" to "2",
                        "genero" to "0",
                        "ordem" to "2",
                        "min_date" to "1896",
                        "max_date" to "2024"
                    )
                ).document.select("div.item")
                    .mapNotNull { element ->
                        element.toSearchResult()
                    }
            },
            {
                animes = app.post(
                    "$mainUrl/?page=search",
                    data = mapOf(
                        "page" to "$page",
                        "title" to "",
                        "tipo" to "4",
                        "genero" to "0",
                        "ordem" to "2",
                        "min_date" to "1896",
                        "max_date" to "2024"
                    )
                ).document.select("div.item")
                    .mapNotNull { element ->
                        element.toSearchResult()
                    }
            }
        )

        // Row order is fixed: tipo 1 results under Filmes, tipo 2 under Series, tipo 4 under
        // Animes.
        return HomePageResponse(
            listOf(
                HomePageList("Filmes", movies),
                HomePageList("Series", series),
                HomePageList("Animes", animes)
            )
        )
    }
    // endregion

    // region Search
    private fun Element.toSearchResult(): SearchResponse? {
        val title = this.selectFirst("div.info span")?.text()?.trim() ?: ""
        // Jsoup's selectFirst also matches the element it is called on, so the onclick is read
        // from the item div itself.
        val id = this.selectFirst("div.item")?.attr("onclick") ?: ""
        val img = this.selectFirst("img")?.attr("data-src") ?: ""

        // The url field carries only the digits captured from openMovie(...), which load later
        // posts back as the item.
        return newMovieSearchResponse(title, extractIDMovie(id).toString(), TvType.Movie) {
            this.addPoster(imageReplace(img))
        }
    }

    /**
     * Same form as the home rows but with tipo 0, page 1 and the query as title, so only the first
     * result page is returned.
     */
    override suspend fun search(query: String): List<SearchResponse> {
        val response = app.post(
            "$mainUrl/?page=search",
            data = mapOf(
                "page" to "1",
                "title" to query,
                "tipo" to "0",
                "genero" to "0",
                "ordem" to "2",
                "min_date" to "1896",
                "max_date" to "2024"
            )
        ).document

        return response.select("div.item").mapNotNull { element ->
            element.toSearchResult()
        }
    }
    // endregion

    // region Load movie or show
    override suspend fun load(url: String): LoadResponse {
        // url here is the numeric id produced by toSearchResult, not a web address.
        val response = app.post("$mainUrl/?page=view", data = mapOf("item" to url)).document
        val title = response.selectFirst("div.meio div.title")?.text() ?: ""
        val plot = response.selectFirst("div.infos-2 span.sinopse-text")?.text() ?: ""
        val info = response.selectFirst("div.infos-2 > span")?.text() ?: ""
        val year = response.selectFirst("li.list-inline-item")?.text() ?: ""
        val poster = extractImageUrl(response.selectFirst("div.gradient")?.attr("style"))
        // Elements.attr returns the onclick of the first matching div, or an empty string when
        // none has one.
        val playOnClick = response.select("div.play-button").attr("onclick")

        // Extract urls
        val urls = extractPlayers(playOnClick)

        // An empty or non-series onclick takes the movie path, and the extracted urls become the
        // data that loadLinks strips of brackets and quotes.
        if (!playOnClick.contains("open_seasons")) {
            return newMovieLoadResponse(title, url, TvType.Movie, urls) {
                this.posterUrl = poster
                this.year = year.toIntOrNull()
                this.plot = plot
                this.rating = info.toRatingInt()
            }
        } else {
            val episodes = mutableListOf<Episode>()
            // Seasons are fetched only from a script that assigns item_id; that script's id is
            // what the seasons page is asked for.
            response.select("script").forEach { script ->
                if (idRegex.containsMatchIn(script.data())) {
                    // return@forEach skips this script when the onclick gives no season count, so
                    // no seasons are requested for it.
                    val totalSeasons = extractSeasonCount(playOnClick) ?: return@forEach
                    (1..totalSeasons).forEach { season ->
                        val document = app.post(
                            "$mainUrl/?page=seasons",
                            data = mapOf(
                                "item" to script.data().getID(),
                                "season" to season.toString(),
                                "user_eps" to ""
                            )
                        ).document

                        // Numbering restarts for each season: the first div.episode is episode 1,
                        // the second 2, in page order.
                        var episode = 0

                        // map is used only for its side effects; episodes are appended to the
                        // shared list.
                        document.select("div.episode").map { element ->
                            val name =  element.selectFirst("div.title")?.text()
                            val play =  element.select("div.image").attr("onclick")
                            val episodeImg =  element.select("img.lazyload").attr("data-src")

                            val epUrls = extractPlayers(play)

                            episodes.add(newEpisode(epUrls) {
                                this.name = name
                                this.season = season
                                this.episode = episode + 1
                                this.posterUrl = imageReplace(episodeImg)
                            })

                            episode++
                        }
                    }
                }
            }

            // Reached when no script held item_id, no season count was found, or every season page
            // had no episodes.
            if (episodes.isEmpty()) throw ErrorLoadingException("No Seasons Found")

            return TvSeriesLoadResponse(
                title,
                url,
                this.name,
                TvType.TvSeries,
                episodes,
                poster,
                year.toIntOrNull(),
                plot,
                null,
                info.toRatingInt()
            )
        }
    }
    // endregion

    // region Load Video
    override suspend fun loadLinks(
        data: String,
        isCasting: Boolean,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit
    ): Boolean {

        if(!isUrl(data)) {
            data.trim('[', ']').split(",").map {
                // Removing the redirect prefix leaves the target link so loadExtractor gets the
                // real host.
                val url = it.replace("\"", "").trim().replace("https://megafrixapi.com/blog/index.php?link=", "")
                loadExtractor(url, url, subtitleCallback, callback)
            }
        } else {
            // A real url is rewritten onto mainUrl and its player page is read; each anchor's
            // data-url is passed on.
            app.get(getUrl(data)).document.select("ul.players li a").forEach { player ->
                val url = player.attr("data-url").replace("https://megafrixapi.com/blog/index.php?link=", "")
                loadExtractor(url, url, subtitleCallback, callback)
            }
        }

        // The result depends only on data being non-empty, not on whether any extractor found a
        // link.
        return data.isNotEmpty()
    }
    // endregion

    // region Regex
    private fun extractIDMovie(texto: String): String? {
        val regex = """openMovie\((\d+)\);""".toRegex()
        val matchResult = regex.find(texto)
        // Returns null when no openMovie(digits); call is present.
        return matchResult?.groups?.get(1)?.value
    }

    private fun extractSeasonCount(texto: String): Int? {
        val regex = """open_seasons\((\d+)\);""".toRegex()
        val matchResult = regex.find(texto)
        // toInt can throw only if the digits exceed Int range; a missing match returns null.
        return matchResult?.groups?.get(1)?.value?.toInt()
    }

    /**
     * Captures the digits in item_id = "123"; and serves both to pick the script in load and to
     * read the id in getID.
     */
    private val idRegex = """item_id\s*=\s*"(\d+)";""".toRegex()

    private fun extractImageUrl(style: String?): String {
        if (style == null) return ""
        val urlRegex = """url\(([^)]+)\)""".toRegex()
        val matchResult = urlRegex.find(style)

        val urlSite = matchResult?.groups?.get(1)?.value

        return imageReplace(urlSite?.replace("['\"]".toRegex(), ""))
    }

    private fun extractPlayers(input: String): List<String> {
        val regex = """'([^']*)'(?:,\s*'([^']*)'[^']*)?""".toRegex()
        val matchResult = regex.find(input) ?: return emptyList()
        val results = mutableListOf<String>()
        for (i in 1..2) {
            // An optional group that did not match gives an empty string here, and any group
            // without "https" is dropped.
            val extractedText = matchResult.groupValues[i].trim()
            if (extractedText.isNotEmpty() && extractedText.contains("https")) {
                results.addAll(extractedText.split(","))
            }
        }
        return results
    }
    // endregion

    // Auxiliars
    private fun String?.getID(): String {
        if(this == null) return ""
        val matchResult = idRegex.find(this)
        // Falls back to the whole text when no item_id assignment is found, and to "" for null.
        return matchResult?.groups?.get(1)?.value?.trim() ?: this
    }

    /**
     * Removes the image host prefix before imgSuffix inspects what is left.
     */
    private fun imageReplace(url: String?): String = imgSuffix(url?.replace("https://image.megafrixapi.com/",""))
    private fun imgSuffix(url: String?): String 
    {
        if(url == null) return ""
        val path = url.substringAfterLast("/")
        // Only when the part after the last slash contains tmdb.org is it rebuilt as a w500 TMDB
        // url; other urls pass through unchanged.
        if(path.contains("tmdb.org")) return "https://image.tmdb.org/t/p/w500/$path";
        return url
    }
    fun isUrl(text: String) : Boolean {
        val regex = Regex("^(http(s)?://)[^\\s]+?\\.[^\\s]+/?")
        return regex.matches(text)
    }
}
