/*
 * Sets out what a content provider answers and the shape of its answers. A MainAPI subclass serves
 * home rows, search, a title's page and its links, and builds its results with the new* helpers,
 * which stamp the provider's name as apiName. load puts a data string on each movie or episode,
 * and that string is later handed back unchanged to the same provider's loadLinks. Data that is
 * not a String is written as JSON for the provider to read back. The other helpers resolve links
 * against mainUrl, read dates and ratings, and run suspend work side by side.
 */
package com.elvarex.cloudstream3

import com.elvarex.cloudstream3.utils.AppUtils.toJson
import com.elvarex.cloudstream3.utils.ExtractorLink
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * A catalogue site: its home rows, search, a title's page and the playable links of a title.
 */
abstract class MainAPI {
    /**
     * The name is stamped into every result as apiName. The main screen also uses it as the
     * preference key that can override mainUrl.
     */
    open var name = "NONE"
    open var lang = "en"
    /**
     * mainUrl is a var so that a setting or a test can move a provider to another address after
     * construction. fixUrl resolves against whatever value it holds at the time of the call.
     */
    open var mainUrl = "NONE"
    open val hasQuickSearch = false
    open val hasMainPage = false
    open val supportedTypes = setOf(TvType.Movie, TvType.TvSeries)

    /** A provider without rows is asked for its home once, with an empty request. */
    open val mainPage = listOf(MainPageData("", ""))

    /**
     * Each default throws NotImplementedError, so a provider must override every call the app
     * makes on it.
     */
    open suspend fun getMainPage(page: Int, request: MainPageRequest): HomePageResponse? =
        throw NotImplementedError()

    open suspend fun search(query: String): List<SearchResponse>? = throw NotImplementedError()

    open suspend fun load(url: String): LoadResponse? = throw NotImplementedError()

    open suspend fun loadLinks(
        data: String,
        isCasting: Boolean,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit
    ): Boolean = throw NotImplementedError()
}

/**
 * Thrown when a page can't be turned into a result. When it has no message, the main screen shows
 * the class's simple name instead.
 */
class ErrorLoadingException(message: String? = null) : Exception(message)

enum class TvType { Movie, TvSeries }

/**
 * A provider declares MainPageData. When asking for a row, the main screen copies each one into a
 * MainPageRequest with the same name and data.
 */
data class MainPageData(val name: String, val data: String)

data class MainPageRequest(val name: String, val data: String)

/** Pairs of "row URL" to "row name", in the order the home shows them. */
fun mainPageOf(vararg elements: Pair<String, String>): List<MainPageData> =
    elements.map { (data, name) -> MainPageData(name, data) }

data class HomePageList(val name: String, val list: List<SearchResponse>)

data class HomePageResponse(val items: List<HomePageList>)

/**
 * Wraps a single named row, so a provider that fetches one row per request answers with exactly
 * one HomePageList.
 */
fun newHomePageResponse(name: String, list: List<SearchResponse>): HomePageResponse =
    HomePageResponse(listOf(HomePageList(name, list)))

/**
 * Both search result kinds implement this. The main screen only needs name and url to open one.
 */
interface SearchResponse {
    val name: String
    val url: String
    val apiName: String
    val type: TvType
    var posterUrl: String?
}

data class MovieSearchResponse(
    override val name: String,
    override val url: String,
    override val apiName: String,
    override val type: TvType,
    override var posterUrl: String? = null,
    var year: Int? = null,
) : SearchResponse

data class TvSeriesSearchResponse(
    override val name: String,
    override val url: String,
    override val apiName: String,
    override val type: TvType,
    override var posterUrl: String? = null,
    var year: Int? = null,
) : SearchResponse

/**
 * Overwrites the poster, and clears it when url is null.
 */
fun SearchResponse.addPoster(url: String?) {
    posterUrl = url
}

/**
 * The initializer runs after construction, so it can set posterUrl and year. apiName always comes
 * from the provider's name.
 */
fun MainAPI.newMovieSearchResponse(
    name: String,
    url: String,
    type: TvType = TvType.Movie,
    initializer: MovieSearchResponse.() -> Unit = {},
) = MovieSearchResponse(name, url, this.name, type).apply(initializer)

fun MainAPI.newTvSeriesSearchResponse(
    name: String,
    url: String,
    type: TvType = TvType.TvSeries,
    initializer: TvSeriesSearchResponse.() -> Unit = {},
) = TvSeriesSearchResponse(name, url, this.name, type).apply(initializer)

data class Actor(val name: String, val image: String? = null)

data class ActorData(val actor: Actor, val roleString: String? = null)

data class SubtitleFile(val lang: String, val url: String)

interface LoadResponse {
    val name: String
    val url: String
    val apiName: String
    val type: TvType
    var posterUrl: String?
    var year: Int?
    var plot: String?
    var rating: Int?
    var tags: List<String>?
    var duration: Int?
    var trailers: MutableList<String>?
    var recommendations: List<SearchResponse>?
    var actors: List<ActorData>?

    companion object {
        // A null list clears actors rather than keeping earlier ones. Each pair becomes an
        // ActorData with that role.
        fun LoadResponse.addActors(actors: List<Pair<Actor, String?>>?) {
            this.actors = actors?.map { (actor, role) -> ActorData(actor, role) }
        }

        // Null or blank URLs are skipped. The list is created on the first trailer, and later ones
        // are appended in call order.
        fun LoadResponse.addTrailer(trailerUrl: String?) {
            if (trailerUrl.isNullOrBlank()) return
            trailers = (trailers ?: mutableListOf()).apply { add(trailerUrl) }
        }
    }
}

/**
 * name, url and dataUrl are fixed at construction. Everything else is filled in by the initializer
 * of newMovieLoadResponse.
 */
data class MovieLoadResponse(
    override val name: String,
    override val url: String,
    override val apiName: String,
    override val type: TvType,
    /** What loadLinks receives for this movie. */
    val dataUrl: String,
    override var posterUrl: String? = null,
    override var year: Int? = null,
    override var plot: String? = null,
    override var rating: Int? = null,
    override var tags: List<String>? = null,
    override var duration: Int? = null,
    override var trailers: MutableList<String>? = null,
    override var recommendations: List<SearchResponse>? = null,
    override var actors: List<ActorData>? = null,
) : LoadResponse

/**
 * Episodes keep the order the provider gave them, and the main screen lists them in that order.
 */
data class TvSeriesLoadResponse(
    override val name: String,
    override val url: String,
    override val apiName: String,
    override val type: TvType,
    val episodes: List<Episode>,
    override var posterUrl: String? = null,
    override var year: Int? = null,
    override var plot: String? = null,
    override var duration: Int? = null,
    override var rating: Int? = null,
    override var tags: List<String>? = null,
    override var trailers: MutableList<String>? = null,
    override var recommendations: List<SearchResponse>? = null,
    override var actors: List<ActorData>? = null,
) : LoadResponse

/** A String is what loadLinks gets; anything else is written as JSON (a list as an array). */
private fun Any?.toData(): String = this as? String ?: toJson()

/**
 * dataUrl goes through toData: a String is kept as is, while a list such as listOf(a, b) becomes
 * JSON array text. The initializer is a suspend block, so it may fetch more pages before the
 * response is returned.
 */
suspend fun MainAPI.newMovieLoadResponse(
    name: String,
    url: String,
    type: TvType,
    dataUrl: Any?,
    initializer: suspend MovieLoadResponse.() -> Unit = {},
): MovieLoadResponse = MovieLoadResponse(name, url, this.name, type, dataUrl.toData()).apply { initializer() }

suspend fun MainAPI.newTvSeriesLoadResponse(
    name: String,
    url: String,
    type: TvType,
    episodes: List<Episode>,
    initializer: suspend TvSeriesLoadResponse.() -> Unit = {},
): TvSeriesLoadResponse = TvSeriesLoadResponse(name, url, this.name, type, episodes).apply { initializer() }

data class Episode(
    /** What loadLinks receives for this episode. */
    var data: String,
    var name: String? = null,
    var season: Int? = null,
    var episode: Int? = null,
    var posterUrl: String? = null,
    var rating: Int? = null,
    var description: String? = null,
    /** Air date, in milliseconds since the epoch. */
    var date: Long? = null,
)

/**
 * data follows the same toData rule as a movie's dataUrl, so a list of links is stored as a JSON
 * array.
 */
fun MainAPI.newEpisode(data: Any?, initializer: Episode.() -> Unit = {}): Episode =
    Episode(data.toData()).apply(initializer)

/** Reads a "yyyy-MM-dd" air date; a date that doesn't parse leaves the episode's date as it was. */
fun Episode.addDate(date: String?) {
    // A null date returns early and keeps any date already set.
    date ?: return
    // A new formatter is made per call, so no instance is shared across threads. It uses the
    // default time zone, so 2020-02-10 becomes midnight local time. parse ignores text after the
    // date, and a failure keeps the old value.
    this.date = runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date)?.time }.getOrNull() ?: this.date
}

/** A score out of 10 on a scale of 10 000: "7.5" gives 7500; no number gives null. */
fun String?.toRatingInt(): Int? = this?.trim()?.toFloatOrNull()?.times(1000)?.toInt()

/** Resolves a relative link against mainUrl; an absolute one is kept. */
fun MainAPI.fixUrl(url: String): String =
    if (url.startsWith("http")) url else mainUrl.toHttpUrlOrNull()?.resolve(url)?.toString() ?: url

/**
 * Null and empty both give null, so a missing attribute yields no URL rather than mainUrl itself.
 * Otherwise fixUrl keeps anything starting with http and resolves the rest against mainUrl, so
 * /filme/1 takes mainUrl's scheme and host with that path. If mainUrl doesn't parse, the link
 * comes back unchanged.
 */
fun MainAPI.fixUrlNull(url: String?): String? = if (url.isNullOrEmpty()) null else fixUrl(url)

/** Runs f on every element at once and waits for all. */
suspend fun <T, R> List<T>.apmapIndexed(f: suspend (index: Int, T) -> R): List<R> = coroutineScope {
    // coroutineScope waits for every child. Results come back in input order, and the first
    // failure cancels the rest and is rethrown.
    mapIndexed { index, item -> async { f(index, item) } }.awaitAll()
}

/** Runs the blocks at once and waits for all. */
suspend fun argamap(vararg transforms: suspend () -> Unit) = coroutineScope {
    // Follows the same rule as apmapIndexed: all blocks start together, and one failure cancels
    // the others and is rethrown from here.
    transforms.map { async { it() } }.awaitAll()
}
