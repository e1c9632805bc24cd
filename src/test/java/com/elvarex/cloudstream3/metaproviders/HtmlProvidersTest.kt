/*
 * Checks the three HTML-scraping servers against local sites. It covers home rows, search, opening
 * a movie and a series and listing their links. It also covers server 5's parsing helpers and
 * pages that must fail with ErrorLoadingException. Every result is flattened to strings so that
 * one assertEquals covers a whole list.
 */
package com.elvarex.cloudstream3.metaproviders

import com.elvarex.cloudstream3.ErrorLoadingException
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MainPageRequest
import com.elvarex.cloudstream3.MovieLoadResponse
import com.elvarex.cloudstream3.TvSeriesLoadResponse
import com.elvarex.cloudstream3.TvType
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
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

/** Servers 5, 6 and 8 against the stand-in of their HTML sites. */
@RunWith(RobolectricTestRunner::class)
class HtmlProvidersTest {
    /**
     * JUnit creates a new instance per test, so each test gets its own sites, which are closed
     * after it.
     */
    private val sites = Sites()

    @After
    fun close() = sites.close()

    /**
     * Keeps only link URLs, in callback order. Subtitles and the Boolean result are dropped.
     */
    private suspend fun MainAPI.links(data: String) = mutableListOf<String>().also { urls -> loadLinks(data, false, {}) { urls += it.url } }

    /** The rows of the home, as "row: title, title". */
    private suspend fun MainAPI.home(requests: List<MainPageRequest>) = requests.flatMap { getMainPage(1, it)!!.items }
        .map { row -> "${row.name}: ${row.list.joinToString { it.name }}" }

    /** A site that answers every request with this one page. */
    private fun onePage(api: MainAPI, html: String) = MockWebServer().apply {
        // Each queued copy answers one request, so the site serves this page twice and then has
        // nothing left.
        enqueue(MockResponse().setBody(html))
        enqueue(MockResponse().setBody(html))
        // Calling url starts the server. The trailing slash is cut so that paths the provider
        // appends to mainUrl don't double it.
        api.mainUrl = url("/").toString().trimEnd('/')
    }

    @Test
    fun server5GoesHomeSearchOpenAndLinks() = runBlocking<Unit> {
        // mainUrl must be set before any request, because links are resolved against it.
        val api = MaxCineProvider().apply { mainUrl = sites.maxCine }
        assertEquals(
            listOf("Filmes: Rota de Fuga, O Último Verão, Força Máxima", "Séries: Cidade Oculta", "Animes: Lâmina Celeste"),
            api.home(api.mainPage.map { MainPageRequest(it.name, it.data) }),
        )
        // A lower-case query must still find the title, as one movie.
        val found = api.search("rota de")
        assertEquals(listOf("Rota de Fuga" to TvType.Movie), found.map { it.name to it.type })
        val movie = api.load(found[0].url) as MovieLoadResponse
        // 7500 is the 7.5 score on toRatingInt's scale.
        assertEquals(listOf("Rota de Fuga", 2021, 7500, "https://image.tmdb.org/t/p/original/rota.jpg"), listOf(movie.name, movie.year, movie.rating, movie.posterUrl))
        assertTrue(movie.plot!!.startsWith("Uma motorista"))
        // A list of URLs
        assertEquals(listOf("https://player.example.com/embed/rota-dub", "https://player.example.net/embed/rota-leg?sub=https://subs.example.org/rota.srt"), api.links(movie.dataUrl))

        val series = api.load(api.search("Cidade")[0].url) as TvSeriesLoadResponse
        // Episodes come out ordered by season, then by episode number.
        assertEquals(listOf("1 1 Chegada", "1 2 Segredos", "2 1 Retorno", "2 2 Fim da Linha"), series.episodes.map { "${it.season} ${it.episode} ${it.name}" })
        // One URL
        assertEquals(listOf("https://player.example.com/embed/cidade-2-2"), api.links(series.episodes[3].data))
    }

    @Test
    fun server5Helpers() = runBlocking<Unit> {
        val api = MaxCineProvider()
        // Returns the number in the text, or null when there is none.
        assertEquals(listOf(12, null), listOf(api.extractNumber("Temporada 12"), api.extractNumber("Especial")))
        // A leading number and dash are dropped. Text without them is kept as is.
        assertEquals(listOf("Piloto", "Piloto"), listOf(api.extractText("3 - Piloto"), api.extractText("Piloto")))
        // Returns the first URL among the call's arguments, or an empty string when there is none.
        assertEquals(listOf("https://a.example/1", ""), listOf(api.extractFirstLink("play('x', 'https://a.example/1')"), api.extractFirstLink("play()")))
        assertTrue(api.isUrl("https://a.example/1"))
        // JSON array text that holds a URL is not itself taken as a URL.
        assertFalse(api.isUrl("[\"https://a.example/1\"]"))
        // A series page whose only season has no number above zero
        onePage(api, """<div class="titulo"><h1>X</h1></div><div class="sinopse">Y</div><div class="season-episodes"><div class="ep" id="temporada-0"></div></div>""").use {
            // With only that season, load must throw ErrorLoadingException.
            assertThrows(ErrorLoadingException::class.java) { runBlocking { api.load("${api.mainUrl}/public/serie/x") } }
        }
    }

    @Test
    fun server6GoesHomeSearchOpenAndLinks() = runBlocking<Unit> {
        val api = MegaFlixAppProvider().apply { mainUrl = sites.megaFlix }
        assertEquals(
            listOf("Filmes: Rota de Fuga, O Último Verão, Força Máxima", "Series: Cidade Oculta", "Animes: Lâmina Celeste"),
            api.home(api.mainPage.map { MainPageRequest(it.name, it.data) }),
        )
        // The title is found by a query containing an accented letter.
        val movie = api.load(api.search("Força")[0].url) as MovieLoadResponse
        assertEquals(listOf("Força Máxima", 2023, 8100, "https://image.tmdb.org/t/p/original/forca.jpg"), listOf(movie.name, movie.year, movie.rating, movie.posterUrl))
        // A list: the dubbed and the subtitled players
        assertEquals(listOf("https://player.example.com/embed/forca-dub", "https://player.example.net/embed/forca-leg"), api.links(movie.dataUrl))
        // loadLinks reports true once it has given links.
        assertTrue(api.loadLinks(movie.dataUrl, false, {}) {})

        val series = api.load(api.search("Cidade")[0].url) as TvSeriesLoadResponse
        assertEquals(listOf("1 1 Chegada", "1 2 Segredos", "2 1 Retorno", "2 2 Fim da Linha"), series.episodes.map { "${it.season} ${it.episode} ${it.name}" })
        // Episode posters are read too, and the last episode's poster is checked.
        assertEquals("https://image.tmdb.org/t/p/original/c22.jpg", series.episodes[3].posterUrl)
        assertEquals(listOf("https://player.example.com/embed/cidade-2-2", "https://player.example.net/embed/cidade-2-2-leg"), api.links(series.episodes[3].data))
        // A page of players
        assertEquals(listOf("https://player.example.com/embed/verao-dub"), api.links("${sites.megaFlix}/?page=player&item=102"))
        // A series whose seasons give no episode
        onePage(api, """<div class="play-button" onclick="open_seasons(1);"></div><script>var item_id = "9";</script>""").use {
            assertThrows(ErrorLoadingException::class.java) { runBlocking { api.load("9") } }
        }
    }

    @Test
    fun server8GoesHomeSearchOpenAndLinks() = runBlocking<Unit> {
        val api = MaxCineTopProvider()
        // Row data still holds the provider's default address, so it is rewritten to the local
        // site the same way the main screen applies a saved address. mainUrl is changed only
        // afterwards.
        val home = api.home(api.mainPage.map { MainPageRequest(it.name, it.data.replace(api.mainUrl, sites.maxCineTop)) })
        assertEquals(listOf("Filmes: Rota de Fuga, O Último Verão, Força Máxima", "Ação Recentes: Rota de Fuga, Força Máxima"), home)
        api.mainUrl = sites.maxCineTop
        val found = api.search("Rota")
        // This server's search hits carry the year.
        assertEquals(listOf("Rota de Fuga" to 2021), found.map { it.name to (it as com.elvarex.cloudstream3.MovieSearchResponse).year })
        val movie = api.load(found[0].url) as MovieLoadResponse
        // Checks the rating on the 10 000 scale and a duration of 118.
        assertEquals(listOf("Rota de Fuga", 2021, 7500, 118), listOf(movie.name, movie.year, movie.rating, movie.duration))
        assertEquals(listOf("Ação", "Suspense"), movie.tags)
        assertEquals("https://image.tmdb.org/t/p/original/rota.jpg", movie.posterUrl)
        assertTrue(movie.plot!!.startsWith("Uma motorista"))
        // The director is left out
        assertEquals(listOf("Ana Lima", "Bruno Dias"), movie.actors!!.map { it.actor.name })
        assertEquals(listOf("O Último Verão", "Força Máxima"), movie.recommendations!!.map { it.name })
        val links = listOf("https://player.example.com/embed/rota-dub", "https://player.example.net/embed/rota-leg?sub=https://subs.example.org/rota.srt")
        // Links arrive in no fixed order, so they are compared after sorting.
        assertEquals(links, api.links(movie.dataUrl).sorted())
        // The third option's answer has no embed URL: it is skipped, the others still give links
        assertEquals(links, api.links("101,101,101").sorted())
        // The source query value is decoded, so %2F gives a slash and + gives a space. With no
        // source parameter the answer is null.
        assertEquals("a/b c", api.extractSourceValue("https://e.example/?source=a%2Fb+c&id=1"))
        assertNull(api.extractSourceValue("https://e.example/?id=1"))
    }
}
