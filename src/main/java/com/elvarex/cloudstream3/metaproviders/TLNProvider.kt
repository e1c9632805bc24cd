/*
 * Implements a streaming catalogue source that reads one JSON web API. getAPIUrl turns a content
 * type and options into a query URL, addQueryArg merges that with any existing query and puts it
 * on mainUrl, and the responses are parsed into the nested data classes at the bottom. Home page
 * rows and search results become search responses whose URL is a data request by IMDb id. load
 * fetches that URL, makes a second relation request for recommendations, and builds a movie or a
 * series. The players of a movie or episode are stored as JSON in the load data, and loadLinks
 * parses that JSON back to hand each player URL to the extractors.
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
import com.elvarex.cloudstream3.utils.AppUtils
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.loadExtractor
import java.net.URLEncoder

open class TLNProvider : MainAPI() {
    // Main Props
    override var name: String = "Server 2"
    override var lang: String = "pt-br"

    // Optional
    override val hasQuickSearch : Boolean  = true
    override val hasMainPage: Boolean = true

    // Add which types your provider contains.
    override val supportedTypes: Set<TvType> = setOf(
        TvType.Movie,
        TvType.TvSeries
    )
    /**
     * Only the host of built URLs comes from here: addQueryArg keeps just the path of its input
     * and puts this value in front, so stored home page URLs follow a later change of it.
     */
    override var mainUrl: String = "https://tln-stream.xyz"
    /**
     * Sent as the version and origin query keys of every request built by getAPIUrl.
     */
    open val version = "1.0"
    open val origin = "webapp"

    // Map API URL
    private fun getAPIUrl(
        base: String? = null,
        type: String? = null,
        what: String? = null,
        query: String? = null,
        post: String? = null,
        terms: String? = null,
        page: Int? = 1,
        showposts: Int? = 60,
        imdb: String? = null,
        tmdb: String? = null,
        season: String? = null,
        episode: String? = null
    ) :String {
        // mutableMapOf keeps insertion order, which becomes the query order; a later write to what
        // changes the value but keeps the key where it was first added.
        val params = mutableMapOf<String, String>()
        // Building Key 'what'
        what?.let { params["what"] = what }
        // Building Key 's' (Found in Search URL), form-encoded as addQueryArg joins values as given
        query?.let { params["s"] = URLEncoder.encode(query, "UTF-8") }
        //Add Post
        post?.let { params["post"] = it }
        //Add IMDB
        imdb?.let { params["id"] = it }
        //Add TMDB (Only For Episodes)
        tmdb?.let { params["tmdb"] = it }
        //Add Terms
        terms?.let { params["terms"] = it }


        // Episode Building
        tmdb?.let {
            // Set after the plain keys so a tmdb request asks for the player, but the imdb and
            // post branches run later and override it, so post wins over imdb, which wins over
            // tmdb.
            params["what"] = "player"
            season?.let { s -> params["season"] = s }
            episode?.let { e -> params["episode"] = e }
        }
        // Ignore Paging when IMDB is available
        imdb?.let{
            // Any non-null imdb, even an empty one, selects data and skips page and showposts; an
            // empty id is then dropped by the empty-value filter in addQueryArg.
            params["what"] = "data"
        } ?: run {
            // Without imdb, page defaults to 1 and showposts to 60; passing null leaves the key
            // out.
            page?.let { params["page"] = it.toString() }
            showposts?.let { params["showposts"] = it.toString() }
        }

        //Building Post Relations
        post?.let {
            params["what"] = "relation"
            type?.let { t -> params["type"] = t }
        }
        //Add Version
        params["version"] = version
        //Add Origin
        params["origin"] = origin

        // Without base the path is wp-json/api/ plus type, e.g. type movies and what recent give
        // mainUrl/wp-json/api/movies?what=recent&page=1&showposts=60&version=1.0&origin=webapp.
        return addQueryArg(
            base ?: "$mainUrl/wp-json/api/$type",
            params
        )
    }

    private fun getImageUrl(link: String?, size: String = "original"): String? {
        if (link == null ) return null
        return if (link.contains("tmdb.org"))
            "https://image.tmdb.org/t/p/$size/${link.substringAfterLast("/")}"
        else link
    }

    private fun addQueryArg(url: String, params: Map<String, String> = emptyMap()): String {
        val uri = Uri.parse(url)
        // Existing query values are read back decoded. New params with the same key replace the
        // value but keep the key's earlier position. Empty new values are filtered out first, so
        // they neither add nor overwrite a key.
        val queryParams = uri
            .queryParameterNames
            .mapNotNull { key -> uri.getQueryParameter(key)?.let { key to it } }
            .toMap()
            .toMutableMap()
        // Order of iteration matters
        queryParams += params
            .filter { it.value.isNotEmpty() }
        // Rebuild the URI with the updated query parameters
        return "$mainUrl${uri.path}?${
            queryParams.entries.joinToString("&") { (k,v) -> "$k=$v"}
        }"
    }

    private fun toSearchResponse(content: DataContentJson): SearchResponse {
        val title = content.title ?: ""
        val imdb = content.imdb ?: ""
        // Any type other than movies, including null, is treated as a series; a missing imdb
        // becomes an empty id, which still makes a data request but sends no id key.
        return if (content.type == "movies")
            // For type movies and imdb X this URL is
            // mainUrl/wp-json/api/movies?what=data&id=X&version=1.0&origin=webapp, which load
            // later fetches.
            newMovieSearchResponse(title, getAPIUrl(type = content.type, what = "data", imdb = imdb), TvType.Movie) {
                posterUrl = getImageUrl(content.poster, "w500")
                year = content.year?.toIntOrNull()
            }
        else
            newTvSeriesSearchResponse(title, getAPIUrl(type = content.type, what = "data", imdb = imdb), TvType.TvSeries) {
                posterUrl = getImageUrl(content.poster, "w500")
                year = content.year?.toIntOrNull()
        }
    }

    private fun toActors(cast: List<DataCast?>?): List<Pair<Actor, String?>>? {
        // Null entries and entries without a name are dropped; a null cast list returns null,
        // which load replaces with an empty list.
        return cast?.mapNotNull {
            val name = it?.name ?: return@mapNotNull null
            return@mapNotNull Pair(Actor(name, it.img), it.cha)
        }
    }

    /**
     * These URLs are built once, at construction, and carry page=1; getMainPage passes each one as
     * base so that only its page is replaced.
     */
    override val mainPage = mainPageOf(
        this.getAPIUrl(type = "movies", what = "recommend") to "Nossa Seleção",
        this.getAPIUrl(type = "movies", what = "launch") to "Lançamentos",
        this.getAPIUrl(type = "movies", what = "recent") to "Recentes",
        this.getAPIUrl(type = "tvshows", what = "recommend") to "Talvez Você Goste",
        this.getAPIUrl(type = "tvshows", what = "launch") to "Últimas",
        this.getAPIUrl(type = "tvshows", what = "recent") to "Atualizadas",
        this.getAPIUrl(type = "category", terms = "animes") to "Animes",
    )

    override suspend fun getMainPage(page: Int, request: MainPageRequest): HomePageResponse? {
        // For page 3 the stored what=recommend URL keeps its keys and their order, page becomes 3,
        // and showposts 60 is written again.
        val url = this.getAPIUrl(base = request.data, page = page)
        // A body that does not parse fails the whole row with an error, while search returns null
        // instead.
        val response = app.get(url).parsedSafe<DataPageJson>() ?: throw ErrorLoadingException("Invalid Json reponse")
        val list = response.data.map { toSearchResponse(it) }
        return newHomePageResponse(
            request.name,
            list
        )
    }

    private fun extractSrtUrl(url: String) : String? {
        // Don't parse if there is no '.srt' in the string
        if (!url.contains(".srt")) return null
        val uri = Uri.parse(url)
        // Returns the first decoded query value ending in .srt, e.g. sub=x.srt in a player URL
        // gives x.srt; returns null if there is none.
        return uri
            .queryParameterNames
            .mapNotNull { uri.getQueryParameter(it) }
            .find { it.endsWith(".srt")}
    }

    override suspend fun loadLinks(
        data: String,
        isCasting: Boolean,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit
    ): Boolean {
        // data is the JSON player array that load stores for a movie or episode. Gson binds by
        // property name and ignores @JsonProperty, so this works only while the property names of
        // DataContentPlayer equal its JSON keys.
        val players = Gson().fromJson(data, Array<DataContentPlayer>::class.java)
        // Each player URL is given to the extractors as both the link and the referer; players
        // without a url are skipped.
        players
            // Iterating all players
            .forEach {
                // Obtain player URL
                val playerUrl = it.url ?: return@forEach
                // Extract Player URL
                loadExtractor(playerUrl, playerUrl, subtitleCallback, callback)
                // Extract and add subtitle if exists
                if (playerUrl.contains(".srt"))
                    // A player URL that carries an .srt query value also yields a Portuguese
                    // subtitle, on top of whatever the extractor reports.
                    extractSrtUrl(playerUrl)?.let { url ->
                        subtitleCallback(SubtitleFile("Português", url))
                    }
            }
        // Success means only that at least one player was listed, not that any extractor found a
        // link.
        return players.isNotEmpty()
    }

    override suspend fun search(query: String): List<SearchResponse>? {
        // Search sends no what key; it sends the form-encoded query as s with page 1 and 60
        // results, e.g. a b is sent as s=a+b.
        val url = getAPIUrl(type = "search", query = query)
        // An unparseable response gives null rather than an error.
        val response = app.get(url).parsedSafe<DataPageJson>() ?: return null
        return response.data.map { toSearchResponse(it) }
    }

    /**
     * Shared by both load branches. year and duration keep their earlier value when the text is
     * not a number, e.g. a runtime of "" leaves duration unchanged.
     */
    suspend fun LoadResponse.applyCommonAttributes(
        poster: String?,
        year: String,
        rating: String?,
        runtime: String,
        tags: List<String>,
        plot: String?,
        recommendations: List<SearchResponse>,
        trailer: String?,
        actors: List<Pair<Actor, String?>>
    ) {
        posterUrl = poster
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
     * url is the data request built by toSearchResponse; only the first item of the response is
     * used, and an empty or unparseable body throws.
     */
    override suspend fun load(url: String): LoadResponse? {
        // Load main data from main URL
        val responseData = app.get(url).parsedSafe<DataPageJson>()
            ?.data?.firstOrNull() ?: throw ErrorLoadingException()
        // Extract main data
        val title = responseData.title ?: ""
        // type picks the movie or series branch below and the path of the relation request;
        // missing text fields become empty strings.
        val type = responseData.type ?: ""
        val postId = responseData.postId ?: ""
        val description = responseData.description ?: ""
        val trailer = responseData.youtube ?: ""
        val players = responseData.players
        // getImageUrl returns non-null for a non-null link, so a missing poster becomes an empty
        // string rather than null.
        val posterUrl = getImageUrl(responseData.poster ?: "", "w500").toString()
        val year = responseData.year ?: ""
        val rating = responseData.imdbRating ?: ""
        val runtime = responseData.runtime ?: ""
        // For type tvshows and post 42 the relation request below is
        // .../api/tvshows?post=42&page=1&showposts=60&what=relation&type=tvshows&version=1.0&origin=webapp;
        // if it fails to parse, recommendations fall back to an empty list.
        val actors = toActors(responseData.cast) ?: emptyList()
        // Load recommendations from post Relation
        val recommendations = app.get(getAPIUrl(type = type, post = postId))
            .parsedSafe<DataPageJson>()
            ?.data
            ?.map { toSearchResponse(it) }
        // Categories without a name are left out of the tags.
        val tags = responseData.category.mapNotNull { it.name }

        // Build the episode list from every season
        val episodes = responseData.seasons.flatMap { season ->
            season.episodes.map {
                // Each episode's data is the JSON of its own player list, which loadLinks later
                // parses. Season and episode numbers that are not integers become null.
                Episode(
                    AppUtils.toJson(it.players),
                    it.title,
                    season.season?.toIntOrNull(),
                    it.ep?.toIntOrNull(),
                    getImageUrl(it.backdrop, "w300"),
                    null,
                    it.description,
                    null
                ).apply { addDate(it.date) }
            }
        }

        // Only the exact type movies gives a movie, whose data is the JSON of the top-level
        // players; every other type, empty included, becomes a series built from the seasons.
        if (type == "movies")
             return newMovieLoadResponse(title, url, TvType.Movie, AppUtils.toJson(players)) {
                this.applyCommonAttributes(
                    poster = posterUrl,
                    year = year,
                    rating = rating,
                    runtime = runtime,
                    tags = tags,
                    plot = description,
                    recommendations = recommendations ?: emptyList(),
                    trailer = trailer,
                    actors = actors
                )
            }
        else
             return newTvSeriesLoadResponse(title, url, TvType.TvSeries, episodes) {
                this.applyCommonAttributes(
                    poster = posterUrl,
                    year = year,
                    rating = rating,
                    runtime = runtime,
                    tags = tags,
                    plot = description,
                    recommendations = recommendations ?: emptyList(),
                    trailer = trailer,
                    actors = actors
                )
            }
    }
    
    // Json DataClass that Represent Json Response
    data class DataPageJson(
        @JsonProperty("status") val status: String?,
        @JsonProperty("data") val data: ArrayList<DataContentJson> = arrayListOf()
    )

    /**
     * One content item in data; search results use only type, title, imdb, poster and year, while
     * load also reads players, seasons, cast and the text fields.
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
        @JsonProperty("seasons") val seasons: ArrayList<DataSeasonsJson> = arrayListOf()
    )

    data class DataCategory(
        @JsonProperty("name") val name: String?
    )

    /**
     * toActors needs name; img is passed to Actor with the name, and cha is paired with the actor
     * as the second value.
     */
    data class DataCast(
        @JsonProperty("name") val name: String?,
        @JsonProperty("img") val img: String?,
        @JsonProperty("cha") val cha: String?
    )

    /**
     * Only url is read, in loadLinks; the property names double as the keys Gson looks for there.
     */
    data class DataContentPlayer(
        @JsonProperty("title") val title: String?,
        @JsonProperty("lang") val lang: String?,
        @JsonProperty("url") val url: String?,
        @JsonProperty("type") val type: String?
    )
    /**
     * The season number is read from the JSON key seasons, not season.
     */
    data class DataSeasonsJson(
        @JsonProperty("seasons") val season: String?,
        @JsonProperty("id") val id: String?,
        @JsonProperty("episodes") val episodes: ArrayList<DataEpisodesJson> = arrayListOf()
    )

    /**
     * players is bound to the JSON key player; load stores its JSON as each episode's data.
     */
    data class DataEpisodesJson(
        @JsonProperty("title") val title: String?,
        @JsonProperty("description") val description: String?,
        @JsonProperty("id") val id: String?,
        @JsonProperty("date") val date: String?,
        @JsonProperty("ep") val ep: String?,
        @JsonProperty("backdrop") val backdrop: String?,
        @JsonProperty("episodes") val nestedEpisodes: ArrayList<DataContentJson> = arrayListOf(),
        @JsonProperty("player") val players: ArrayList<DataContentPlayer> = arrayListOf()
    )

}
