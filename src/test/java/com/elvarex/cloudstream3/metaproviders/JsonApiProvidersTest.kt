/*
 * Runs servers 1 and 2, which speak the same JSON API, through one shared journey of home, movie,
 * links and series. It then calls private methods by reflection to check how each provider builds
 * and rewrites its API URLs. Finally it checks how each behaves when the answers are not JSON.
 */
package com.elvarex.cloudstream3.metaproviders

import com.elvarex.cloudstream3.ErrorLoadingException
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MainPageRequest
import com.elvarex.cloudstream3.MovieLoadResponse
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.TvSeriesLoadResponse
import com.elvarex.cloudstream3.TvSeriesSearchResponse
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.utils.ExtractorLink
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Sites

/** Servers 1 and 2 against the stand-in of their JSON API. */
@RunWith(RobolectricTestRunner::class)
class JsonApiProvidersTest {
    /**
     * A fresh set of sites per test, closed after it.
     */
    private val sites = Sites()

    @After
    fun close() = sites.close()

    /** Home row, search, a movie and a series, and their links; gives the home row and the search hit. */
    private fun journey(api: MainAPI, url: String): Pair<List<SearchResponse>, SearchResponse> = runBlocking {
        // Both providers see the same data, so the same expectations apply to both. Their poster
        // sizes and search years differ, and the callers check those.
        api.mainUrl = url
        val row = api.mainPage.first()
        // The first row's home must consist of exactly one row.
        val home = api.getMainPage(1, MainPageRequest(row.name, row.data))!!.items.single()
        assertEquals("Nossa Seleção", home.name)
        assertEquals(listOf("Força Máxima", "Rota de Fuga", "O Último Verão"), home.list.map { it.name })

        val movie = api.load(home.list[1].url) as MovieLoadResponse
        assertEquals("Rota de Fuga", movie.name)
        assertEquals("https://image.tmdb.org/t/p/w500/rota.jpg", movie.posterUrl)
        // Checks year, duration and rating, with the rating being 7.5 on toRatingInt's scale.
        assertEquals(listOf(2021, 118, 7500), listOf(movie.year, movie.duration, movie.rating))
        assertEquals(listOf("Ação", "Suspense"), movie.tags)
        assertEquals(listOf("https://www.youtube.com/watch?v=rota0001"), movie.trailers)
        // Actors keep their role names.
        assertEquals(listOf("Ana Lima" to "Clara", "Bruno Dias" to "Marcos"), movie.actors!!.map { it.actor.name to it.roleString })
        assertEquals(listOf("O Último Verão", "Força Máxima"), movie.recommendations!!.map { it.name })
        val links = mutableListOf<ExtractorLink>()
        val subtitles = mutableListOf<String>()
        assertTrue(api.loadLinks(movie.dataUrl, false, { subtitles += it.url }) { links += it })
        // Data holding an empty list gives no links and returns false.
        assertFalse(api.loadLinks("[]", false, {}) {})
        // Each link's source is its player's host.
        assertEquals(listOf("player.example.com", "player.example.net"), links.map { it.source })
        assertEquals("https://player.example.net/embed/rota-leg?sub=https://subs.example.org/rota.srt", links[1].url)
        // The subtitle arrives through the subtitle callback.
        assertEquals(listOf("https://subs.example.org/rota.srt"), subtitles)

        val found = api.search("Cidade Oculta")!!.single()
        assertEquals(TvType.TvSeries, found.type)
        val series = api.load(found.url) as TvSeriesLoadResponse
        // Uses the default time zone, like addDate, so each stored midnight formats back to the
        // same day.
        val day = SimpleDateFormat("yyyy-MM-dd")
        assertEquals(
            listOf("1 1 Chegada 2020-02-10", "1 2 Segredos 2020-02-17", "2 1 Retorno 2021-03-01", "2 2 Fim da Linha 2021-03-08"),
            series.episodes.map { "${it.season} ${it.episode} ${it.name} ${day.format(Date(it.date!!))}" },
        )
        assertEquals("https://image.tmdb.org/t/p/w300/c11.jpg", series.episodes[0].posterUrl)
        links.clear()
        api.loadLinks(series.episodes.last().data, false, {}) { links += it }
        assertEquals(listOf("https://player.example.com/embed/cidade-2-2", "https://player.example.net/embed/cidade-2-2-leg"), links.map { it.url })
        // Returns the home row and the search hit for the provider-specific checks.
        home.list to found
    }

    @Test
    fun server1GoesHomeSearchOpenAndLinks() {
        val (home, found) = journey(AmenicTVProvider(), sites.amenic)
        // This provider gives original-size posters in its home row and search hits.
        assertEquals("https://image.tmdb.org/t/p/original/forca.jpg", home[0].posterUrl)
        assertEquals("https://image.tmdb.org/t/p/original/cidade.jpg", found.posterUrl)
    }

    @Test
    fun server2GoesHomeSearchOpenAndLinks() {
        val (home, found) = journey(TLNProvider(), sites.tln)
        assertEquals("https://image.tmdb.org/t/p/w500/forca.jpg", home[0].posterUrl)
        // This provider's series hits carry a year.
        assertEquals(2020, (found as TvSeriesSearchResponse).year)
    }

    private fun MainAPI.call(method: String, vararg args: Any?): String {
        // Int arguments map to Integer, maps map to Map, and everything else, null included, maps
        // to String. The private method must therefore take exactly those types.
        val types = args.map { if (it is Int) Integer::class.java else if (it is Map<*, *>) Map::class.java else String::class.java }
        // The result is cast to String, so any other return type fails the call.
        return javaClass.getDeclaredMethod(method, *types.toTypedArray()).apply { isAccessible = true }.invoke(this, *args) as String
    }

    @Test
    fun urlsAndAnswersThatDoNotParse() = runBlocking<Unit> {
        for (api in listOf(AmenicTVProvider(), TLNProvider())) {
            // Each request ends with the provider's own version and origin.
            val query = "version=${if (api is TLNProvider) "1.0" else "0.9"}&origin=webapp"
            // base, type, what, s, post, terms, page, showposts, imdb, tmdb, season, episode: post wins "what", an id drops paging
            assertEquals(
                "${api.mainUrl}/wp-json/api/movies?what=relation&post=7&id=tt1&tmdb=5&type=movies&$query",
                api.call("getAPIUrl", null, "movies", "recommend", null, "7", null, 1, 60, "tt1", "5", null, null),
            )
            assertEquals(
                "${api.mainUrl}/wp-json/api/tvshows?tmdb=5&what=player&season=2&page=1&showposts=60&$query",
                api.call("getAPIUrl", null, "tvshows", null, null, null, null, 1, 60, null, "5", "2", null),
            )
            // A stored URL follows a changed mainUrl; empty values are dropped
            api.mainUrl = sites.amenic
            // Scheme and host follow the new mainUrl, the empty id is removed and page is
            // appended.
            assertEquals(
                "${sites.amenic}/wp-json/api/movies?what=data&id=tt1&page=2",
                api.call("addQueryArg", "https://old.example/wp-json/api/movies?what=data&id=tt1", mapOf("id" to "", "page" to "2")),
            )
            // An id the API doesn't know makes load throw.
            assertThrows(ErrorLoadingException::class.java) { runBlocking { api.load("${sites.amenic}/wp-json/api/movies?what=data&id=tt9") } }

            // Pointing the provider at the HTML site makes every answer non-JSON.
            api.mainUrl = sites.maxCine
            val row = api.mainPage.first()
            // An unreadable home throws, while an unreadable search gives null.
            assertThrows(ErrorLoadingException::class.java) { runBlocking { api.getMainPage(1, MainPageRequest(row.name, row.data)) } }
            assertNull(api.search("Rota"))
        }
    }
}
