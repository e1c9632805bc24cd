/*
 * Builds query URLs against the site's JSON API and turns its responses into home page rows,
 * search results, detail pages and playable links. getAPIUrl assembles each request and
 * addQueryArg merges its parameters into the final URL. Search and home results carry a "data" URL
 * that load fetches later. load then makes a second "relation" request for recommendations and
 * stores each movie's or episode's player list as JSON. loadLinks later decodes that JSON into
 * extractor links and subtitles.
 */
package com.elvarex.cloudstream3.metaproviders

import android.net.Uri
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.Gson
import com.elvarex.cloudstream3.Actor
import com.elvarex.cloudstream3.Episode
import com.elvarex.cloudstream3.ErrorLoadingException
import com.elvarex.cloudstream3.HomePageResponse
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.LoadResponse.Companion.addActors
import com.elvarex.cloudstream3.LoadResponse.Companion.addTrailer
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MainPageData
import com.elvarex.cloudstream3.MainPageRequest
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.addDate
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.mainPageOf
import com.elvarex.cloudstream3.newHomePageResponse
import com.elvarex.cloudstream3.newMovieLoadResponse
import com.elvarex.cloudstream3.newMovieSearchResponse
import com.elvarex.cloudstream3.newTvSeriesLoadResponse
import com.elvarex.cloudstream3.newTvSeriesSearchResponse
import com.elvarex.cloudstream3.toRatingInt
import com.elvarex.cloudstream3.utils.AppUtils.toJson
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.loadExtractor
import java.net.URLEncoder

class AmenicTVProvider : MainAPI() {
    override var name = "Server 1"
    override var lang = "pt-br"
    override val hasQuickSearch = true
    override val hasMainPage = true
    override val supportedTypes = setOf(TvType.Movie, TvType.TvSeries)
    override var mainUrl = "https://amenic-plus.com"
    /**
     * Sent as the "version" query parameter on every URL that getAPIUrl builds, together with
     * origin below.
     */
    val version = "0.9"
    val origin = "webapp"

    /**
     * Each entry's data is a complete API URL built when the class is created, with page=1 and
     * showposts=60 already in it; getMainPage replaces the page value on each request.
     */
    override val mainPage = mainPageOf(
        getAPIUrl(type = "movies", what = "recommend") to "Nossa Seleção",
        getAPIUrl(type = "movies", what = "launch") to "Lançamentos",
        getAPIUrl(type = "movies", what = "recent") to "Recentes",
        getAPIUrl(type = "tvshows", what = "recommend") to "Talvez Você Goste",
        getAPIUrl(type = "tvshows", what = "launch") to "Últimas",
        getAPIUrl(type = "tvshows", what = "recent") to "Atualizadas",
        getAPIUrl(type = "category", terms = "animes") to "Animes",
    )

    /**
     * Parameters can override one another, and the last write wins. A tmdb value forces
     * what=player, an imdb value forces what=data, and a post value forces what=relation. For
     * example, type="movies", post="123" gives
     * /wp-json/api/movies?post=123&page=1&showposts=60&what=relation&type=movies&version=0.9&origin=webapp.
     */
    private fun getAPIUrl(
        base: String? = null,
        type: String? = null,
        what: String? = null,
        s: String? = null,
        post: String? = null,
        terms: String? = null,
        page: Int? = 1,
        showposts: Int? = 60,
        imdb: String? = null,
        tmdb: String? = null,
        season: String? = null,
        episode: String? = null,
    ): String {
        val params = mutableMapOf<String, String>()

        if (what != null)
            params["what"] = what

        if (s != null)
            // addQueryArg does no percent-encoding, so the value is form-encoded here.
            params["s"] = URLEncoder.encode(s, "UTF-8")

        if (post != null)
            params["post"] = post

        if (imdb != null)
            params["id"] = imdb

        if (tmdb != null)
            params["tmdb"] = tmdb

        // terms is how the category row selects its listing, such as "animes".
        if (terms != null) {
            params["terms"] = terms
        }

        if (tmdb != null) {
            params["what"] = "player"
            if (season != null) {
                params["season"] = season
            }

            if (episode != null) {
                params["episode"] = episode
            }
        }

        // Detail lookups by id carry no paging; every other request gets page and showposts unless
        // they were passed as null.
        if (imdb != null) {
            params["what"] = "data"
        } else {
            if (page != null)
                params["page"] = page.toString()

            if (showposts != null)
                params["showposts"] = showposts.toString()
        }

        if (post != null) {
            params["what"] = "relation"

            if (type != null)
                params["type"] = type
        }

        params["version"] = version
        params["origin"] = origin

        // type is only used in the path when no base URL is given; with a post value it is also
        // sent as a query parameter.
        return addQueryArg(base ?: """${mainUrl}/wp-json/api/${type}""", params)
    }

    private fun getImageUrl(link: String?, size: String = "original"): String? {
        if (link == null) return null
        return if (link.contains("tmdb.org")) {
            "https://image.tmdb.org/t/p/${size}/${link.substringAfterLast("/")}"
        } else {
            link
        }
    }

    /**
     * The existing query values come first and new ones are layered over them, so getMainPage can
     * replace the page already stored in a mainPage URL. Entries keep the order in which they were
     * first added.
     */
    private fun addQueryArg(url: String, param: Map<String, String> = emptyMap()): String {
        val uri = Uri.parse(url)
        val params = mutableMapOf<String, String>()

        for (name in uri.getQueryParameterNames()) {
            uri.getQueryParameter(name)?.let {
                params[name] = it
            }
        }

        param.entries.forEach { (name, value) ->
            if (value.isNotEmpty()) {
                params[name] = value
            }
        }

        // Only the path of the given URL is kept, and it is always placed under mainUrl. Values
        // read back through getQueryParameter are joined without being encoded again.
        return mainUrl + uri.path + '?' + params.entries.joinToString("&") {
            "${it.key}=${it.value}"
        }
    }

    /**
     * Only type "movies" is treated as a movie, and any other or missing type becomes a series.
     * The result's URL is the API data lookup that load fetches.
     */
    private fun toSearchResponse(json: DataContentJson): SearchResponse {
        val name = json.title ?: ""
        val type = json.type
        val imdbId = json.imdb ?: ""

        return if (json.type == "movies") {
            newMovieSearchResponse(
                name = name,
                url = getAPIUrl(
                    type = type,
                    what = "data",
                    imdb = imdbId,
                ),
                type = TvType.Movie,
            ) {
                posterUrl = json.poster
            }
        } else {
            newTvSeriesSearchResponse(
                name = name,
                url = getAPIUrl(
                    type = type,
                    what = "data",
                    imdb = imdbId,
                ),
                type = TvType.TvSeries,
            ) {
                posterUrl = json.poster
            }
        }
    }

    /**
     * Cast entries without a name are dropped; the "cha" value goes with each actor as its role
     * text.
     */
    private fun toActors(
        list: ArrayList<DataCast>?,
    ): List<Pair<Actor, String?>>? {
        return list?.mapNotNull {
            if (it.name == null) return@mapNotNull null
            Pair(
                Actor(
                    name = it.name,
                    image = it.img,
                ),
                it.cha,
            )
        }
    }

    /**
     * Returns the first query parameter value found that ends in ".srt". A URL that mentions
     * ".srt" only in its path gives null.
     */
    private fun extractSrtUrl(url: String): String? {
        if (!url.contains(".srt")) return null

        val uri = Uri.parse(url)
        uri.getQueryParameterNames().forEach { name ->
            val param = uri.getQueryParameter(name)
            if (param?.endsWith(".srt") == true) {
                return param
            }
        }

        return null
    }

    /**
     * Unlike search, an unusable response here throws, so the row fails to load instead of showing
     * up empty.
     */
    override suspend fun getMainPage(page: Int, request: MainPageRequest): HomePageResponse {
        val url = getAPIUrl(base = request.data, page = page)
        val response = app.get(url)
        val json = try {
            // Parser errors, including a missing parser, are printed and treated as no data.
            response.parser!!.parseSafe(response.text, DataPageJson::class)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        if (json == null || json.data == null) {
            throw ErrorLoadingException("Invalid Json reponse")
        }

        val home = json.data.map {
            toSearchResponse(it)
        }

        return newHomePageResponse(
            name = request.name,
            list = home,
        )
    }

    /**
     * data is the JSON array that load wrote: the movie's players, or one episode's player list.
     */
    override suspend fun loadLinks(
        data: String,
        isCasting: Boolean,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit
    ): Boolean {
        val players = Gson().fromJson(data, Array<DataContentPlayer>::class.java)
        for (player in players) {
            if (player.url == null) continue

            // The player URL is also passed as its own referer.
            loadExtractor(player.url, player.url, subtitleCallback, callback)

            // Subtitles are only taken from player URLs that carry an .srt file as a query value,
            // and they are always labelled "Português".
            if (player.url.contains(".srt")) {
                extractSrtUrl(player.url)?.let {
                    subtitleCallback(
                        SubtitleFile(
                            lang = "Português",
                            url = it,
                        )
                    )
                }
            }
        }

        // Reports success whenever the list had entries, even if no extractor returned a link.
        return players.isNotEmpty()
    }

    /**
     * The query goes through getAPIUrl's s parameter, which form-encodes it. A failed parse
     * returns null instead of throwing.
     */
    override suspend fun search(query: String): List<SearchResponse>? {
        val url = getAPIUrl(type = "search", s = query)
        val response = app.get(url)
        val json = try {
            response.parser!!.parseSafe(response.text, DataPageJson::class)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        return json?.data?.map {
            toSearchResponse(it)
        }
    }

    /**
     * url is the what=data lookup built by toSearchResponse. Only the first item of the response
     * is used, and if there is none, ErrorLoadingException is thrown.
     */
    override suspend fun load(url: String): LoadResponse? {
        val response = app.get(url)
        val json = try {
            response.parser!!.parseSafe(response.text, DataPageJson::class)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        val data = json?.data?.firstOrNull() ?: throw ErrorLoadingException()
        val title = data.title ?: ""
        val postId = data.postId ?: ""
        val plot = data.description ?: ""
        val trailer = data.youtube ?: ""
        val players = data.players
        // An empty poster goes through getImageUrl unchanged, so the poster becomes an empty
        // string rather than null.
        val poster = getImageUrl(data.poster ?: "", "w500").toString()
        val year = data.year ?: ""
        val rating = data.imdbRating ?: ""
        val runtime = data.runtime ?: ""
        val type = data.type ?: ""
        val actors = toActors(data.cast) ?: emptyList()
        val tags = data.category.mapNotNull { it.name }

        // A second request fetches related titles for this post; if it fails to parse,
        // recommendations is simply null.
        val recUrl = getAPIUrl(type = type, post = postId)
        val recResponse = app.get(recUrl)
        val recJson = try {
            recResponse.parser!!.parseSafe(recResponse.text, DataPageJson::class)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        val recommendations = recJson?.data?.map {
            toSearchResponse(it)
        }

        val episodes = mutableListOf<Episode>()
        // Episodes are built for every title, but only the series branch uses them.
        for (season in data.seasons) {
            for (episode in season.episodes) {
                val episodeData = Episode(
                    data = episode.players.toJson(),
                    name = episode.title,
                    season = season.season?.toIntOrNull(),
                    episode = episode.ep?.toIntOrNull(),
                    posterUrl = getImageUrl(episode.backdrop, "w300"),
                    description = episode.description,
                )

                episodeData.addDate(episode.date)
                episodes.add(episodeData)
            }
        }

        // A missing type falls to the series branch, just as in toSearchResponse.
        return if (type == "movies") {
            newMovieLoadResponse(
                name = title,
                url = url,
                type = TvType.Movie,
                dataUrl = players.toJson(),
            ) {
                applyCommonAttributes(
                    poster,
                    year,
                    rating,
                    runtime,
                    tags,
                    plot,
                    recommendations,
                    trailer,
                    actors,
                )
            }
        } else {
            newTvSeriesLoadResponse(
                name = title,
                url = url,
                type = TvType.TvSeries,
                episodes = episodes,
            ) {
                applyCommonAttributes(
                    poster,
                    year,
                    rating,
                    runtime,
                    tags,
                    plot,
                    recommendations,
                    trailer,
                    actors,
                )
            }
        }
    }

    /**
     * Both load branches share this helper so that movies and series get the same metadata.
     */
    suspend fun LoadResponse.applyCommonAttributes(
        poster: String?,
        year: String,
        rating: String?,
        runtime: String,
        tags: List<String>?,
        plot: String?,
        recommendations: List<SearchResponse>?,
        trailer: String?,
        actors: List<Pair<Actor, String?>>?,
    ) {
        this.posterUrl = poster
        // A year or runtime that does not parse keeps the response's current value instead of
        // being cleared.
        this.year = year.toIntOrNull() ?: this.year
        this.duration = runtime.toIntOrNull() ?: this.duration
        this.rating = rating.toRatingInt()
        this.tags = tags
        this.plot = plot
        this.recommendations = recommendations
        addTrailer(trailer)
        addActors(actors)
    }

    /**
     * Decoded by Gson in loadLinks from the JSON that load wrote; only url is read there.
     */
    data class DataContentPlayer(
        @JsonProperty("title") val title: String?,
        @JsonProperty("lang") val lang: String?,
        @JsonProperty("url") val url: String?,
        @JsonProperty("type") val type: String?,
    )

    data class DataCategory(
        @JsonProperty("name") val name: String?,
    )

    data class DataCast(
        @JsonProperty("name") val name: String?,
        @JsonProperty("img") val img: String?,
        @JsonProperty("cha") val cha: String?,
    )

    /**
     * The players list is read from the JSON key "player" (singular), not "players".
     */
    data class DataEpisodesJson(
        @JsonProperty("title") val title: String?,
        @JsonProperty("description") val description: String?,
        @JsonProperty("id") val id: String?,
        @JsonProperty("date") val date: String?,
        @JsonProperty("ep") val ep: String?,
        @JsonProperty("backdrop") val backdrop: String?,
        @JsonProperty("episodes") val nestedEpisodes: ArrayList<DataContentJson> = arrayListOf(),
        @JsonProperty("player") val players: ArrayList<DataContentPlayer> = arrayListOf(),
    )

    /**
     * The season number is read from the JSON key "seasons".
     */
    data class DataSeasonsJson(
        @JsonProperty("seasons") val season: String?,
        @JsonProperty("id") val id: String?,
        @JsonProperty("episodes") val episodes: ArrayList<DataEpisodesJson> = arrayListOf(),
    )

    /**
     * The list fields have empty-list defaults, and load iterates category, cast and seasons
     * without null checks.
     */
    data class DataContentJson(
        @JsonProperty("type") val type: String?,
        @JsonProperty("post_id") val postId: String?,
        @JsonProperty("title") val title: String?,
        @JsonProperty("description") val description: String?,
        @JsonProperty("homepage") val homepage: String?,
        @JsonProperty("category") val category: ArrayList<DataCategory> = arrayListOf(),
        @JsonProperty("imdb") val imdb: String?,
        @JsonProperty("tmdb") val tmdb: String?,
        @JsonProperty("youtube") val youtube: String?,
        @JsonProperty("imdbRating") val imdbRating: String?,
        @JsonProperty("imdbVotes") val imdbVotes: String?,
        @JsonProperty("rated") val rated: String?,
        @JsonProperty("country") val country: String?,
        @JsonProperty("original") val original: String?,
        @JsonProperty("tagline") val tagline: String?,
        @JsonProperty("vote_average") val voteAverage: String?,
        @JsonProperty("vote_count") val voteCount: String?,
        @JsonProperty("views_count") val viewsCount: String?,
        @JsonProperty("poster") val poster: String?,
        @JsonProperty("backdrop_path") val backdropPath: String?,
        @JsonProperty("year") val year: String?,
        @JsonProperty("runtime") val runtime: String?,
        @JsonProperty("episode") val episode: String?,
        @JsonProperty("cast") val cast: ArrayList<DataCast> = arrayListOf(),
        @JsonProperty("players") val players: ArrayList<DataContentPlayer> = arrayListOf(),
        @JsonProperty("seasons") val seasons: ArrayList<DataSeasonsJson> = arrayListOf(),
    )

    /**
     * Every API response the provider reads is parsed into this wrapper, and callers only use its
     * data list.
     */
    data class DataPageJson(
        @JsonProperty("status") val status: String?,
        @JsonProperty("data") val data: ArrayList<DataContentJson> = arrayListOf(),
    )
}
