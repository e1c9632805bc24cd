/*
 * Stand-in for the five catalogue sites behind Servers 1, 2, 5, 6 and 8, which can't be reached
 * from here. Each site is a MockWebServer on 127.0.0.1 with a free port, answering every request
 * from stubs/catalogue.json in the JSON or HTML that its provider reads: Servers 1 and 2 a JSON
 * API, Server 5 plain pages, Server 6 form POSTs, Server 8 WordPress-like pages with admin-ajax.
 * Written from the providers' requests and selectors; not the sites' own code.
 */
package stubs

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Locale
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

data class Player(val title: String, val lang: String, val url: String)
data class Person(val name: String, val image: String?, val role: String?)
data class Episode(val number: Int, val title: String, val plot: String, val date: String, val still: String, val players: List<Player>)
data class Season(val number: Int, val episodes: List<Episode>)
data class Item(
    val id: Int, val imdb: String, val kind: String, val title: String, val released: String, val plot: String,
    val rating: String, val runtime: Int, val genres: List<String>, val poster: String, val backdrop: String,
    val trailer: String, val director: String, val cast: List<Person>,
    val players: List<Player> = emptyList(), val seasons: List<Season> = emptyList(),
) {
    val isMovie get() = kind == "movie"
    val year get() = released.take(4)
    val slug get() = slug(title)
}
data class Catalogue(val items: List<Item>)

/** "Ação Recentes" gives "acao-recentes". */
fun slug(text: String) = Normalizer.normalize(text, Normalizer.Form.NFD).replace("\\p{M}".toRegex(), "")
    .lowercase().replace("[^a-z0-9]+".toRegex(), "-").trim('-')

/** One request: its address, and its parameters from the query or a posted form. */
class Call(request: RecordedRequest) {
    val url = request.requestUrl!!
    val base = "${url.scheme}://${url.host}:${url.port}"
    val path: String = url.encodedPath
    val post = request.method == "POST"
    private val form = request.body.readUtf8().split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    fun param(name: String): String? = form[name] ?: url.queryParameter(name)
    fun page() = param("page")?.toIntOrNull() ?: 1
}

class Sites : Closeable {
    private val mapper = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    val items = mapper.readValue<Catalogue>(File("stubs/catalogue.json")).items
    private val servers = mutableListOf<MockWebServer>()
    val amenic = serve(::jsonApi)
    val tln = serve(::jsonApi)
    val maxCine = serve(::maxCine)
    val megaFlix = serve(::megaFlix)
    val maxCineTop = serve(::maxCineTop)

    /** Each site's address under the name of the server that the app keeps its setting under. */
    val byServer = mapOf("Server 1" to amenic, "Server 2" to tln, "Server 5" to maxCine, "Server 6" to megaFlix, "Server 8" to maxCineTop)

    private fun serve(site: (Call) -> String): String {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = try {
                MockResponse().setBody(site(Call(request)))
            } catch (e: NoSuchElementException) {
                MockResponse().setResponseCode(404).setBody("not found")
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        servers += server
        return "http://127.0.0.1:${server.port}"
    }

    override fun close() = servers.forEach { it.shutdown() }

    private fun item(id: String?) = items.first { "${it.id}" == id }
    private fun byTitle(path: String) = items.first { it.slug == path.trimEnd('/').substringAfterLast('/') }
    private fun search(query: String?) = items.filter { it.title.contains(query.orEmpty().trim(), true) }
    private fun <T> List<T>.page(page: Int, size: Int = 20) = drop((page - 1).coerceAtLeast(0) * size).take(size)
    private fun html(body: String) = "<html><body>$body</body></html>"

    // Servers 1 and 2: /wp-json/api/{movies|tvshows|category|search}, answered as {"status":"ok","data":[...]}
    private val Item.apiType get() = if (isMovie) "movies" else "tvshows"

    private fun jsonApi(call: Call): String {
        val kind = call.path.removePrefix("/wp-json/api/")
        val what = call.param("what")
        val found = when {
            what == "data" -> items.filter { it.imdb == call.param("id") }
            what == "relation" -> items.filter { it.apiType == kind && "${it.id}" != call.param("post") }
            kind == "search" -> search(call.param("s"))
            kind == "category" -> items.filter { it.genres.any { genre -> slug(genre) == slug(call.param("terms").orEmpty()) } }
            else -> items.filter { it.apiType == kind }.let { list ->
                when (what) {
                    "recommend" -> list.sortedByDescending { it.rating.toDouble() }
                    "launch" -> list.sortedByDescending { it.released }
                    else -> list.reversed()
                }
            }
        }
        val data = if (what == "data") found else found.page(call.page(), call.param("showposts")?.toIntOrNull() ?: 20)
        return mapper.writeValueAsString(mapOf("status" to "ok", "data" to data.map { it.toApi() }))
    }

    private fun Player.toApi() = mapOf("title" to title, "lang" to lang, "url" to url, "type" to "embed")

    private fun Item.toApi() = mapOf(
        "type" to apiType, "post_id" to "$id", "title" to title, "description" to plot,
        "category" to genres.map { mapOf("name" to it) }, "imdb" to imdb, "tmdb" to "$id", "youtube" to trailer,
        "imdbRating" to rating, "poster" to poster, "backdrop_path" to backdrop, "year" to year, "runtime" to "$runtime",
        "cast" to cast.map { mapOf("name" to it.name, "img" to it.image, "cha" to it.role) },
        "players" to players.map { it.toApi() },
        "seasons" to seasons.map { season ->
            mapOf("seasons" to "${season.number}", "id" to "$id-${season.number}", "episodes" to season.episodes.map {
                mapOf(
                    "title" to it.title, "description" to it.plot, "id" to "$id-${season.number}-${it.number}",
                    "date" to it.date, "ep" to "${it.number}", "backdrop" to it.still, "player" to it.players.map { p -> p.toApi() },
                )
            })
        },
    )

    // Server 5: /public/{filmes|series|animes}?page=N, /public/pesquisa-em-tempo-real?search=, /public/{filme|serie}/{slug}
    private fun maxCine(call: Call): String {
        fun link(item: Item) = "${call.base}/public/${if (item.isMovie) "filme" else "serie"}/${item.slug}"
        fun card(item: Item) = """<a href="${link(item)}"><img alt="${item.title}" src="${item.poster}"></a>"""
        val rows = mapOf("/public/filmes" to "movie", "/public/series" to "series", "/public/animes" to "anime")
        if (call.path in rows) return html("""<div class="series-list">""" + items.filter { it.kind == rows[call.path] }
            .page(call.page()).joinToString("") { """<div class="serie">${card(it)}</div>""" } + "</div>")
        if (call.path == "/public/pesquisa-em-tempo-real") return html("""<div class="results-section">""" +
            search(call.param("search")).joinToString("") { """<div class="result-card">${card(it)}</div>""" } + "</div>")
        val item = byTitle(call.path)
        val watch = if (item.isMovie) {
            """<div class="player-options">""" + item.players.joinToString("") { """<div class="option" data-link="${it.url}">${it.title}</div>""" } + "</div>"
        } else {
            """<div class="season-episodes">""" + item.seasons.joinToString("") { season ->
                """<div class="ep" id="temporada-${season.number}"><ul>""" + season.episodes.joinToString("") {
                    """<li><div class="names"><h4>${it.number} - ${it.title}</h4></div>""" +
                        """<img src="${it.still}" onclick="abrirPlayer('${it.players.first().url}')"></li>"""
                } + "</ul></div>"
            } + "</div>"
        }
        return html(
            """<div class="poster-m"><img src="${item.poster}"></div><div class="titulo"><h1>${item.title}</h1></div>""" +
                """<div class="sinopse">${item.plot}</div><div class="imdb"><p>${item.rating}</p></div>""" +
                """<div class="informacoes"><li><strong>${item.year}</strong></li><li><strong>${item.runtime} min</strong></li></div>$watch"""
        )
    }

    // Server 6: form POSTs to /?page={search|view|seasons}; GET /?page=player&item=ID lists an item's players
    private fun megaFlix(call: Call): String {
        fun play(players: List<Player>) = players.partition { it.lang == "pt" }.toList()
            .joinToString(", ", "play(", ")") { group -> "'" + group.joinToString(",") { it.url } + "'" }
        return when (call.url.queryParameter("page")) {
            "search" -> {
                val kind = mapOf("1" to "movie", "2" to "series", "4" to "anime")[call.param("tipo")]
                html(search(call.param("title")).filter { kind == null || it.kind == kind }.page(call.page()).joinToString("") {
                    """<div class="item" onclick="openMovie(${it.id});"><img class="lazyload" data-src="${it.poster}"><div class="info"><span>${it.title}</span></div></div>"""
                })
            }
            "view" -> item(call.param("item")).let { item ->
                html(
                    """<div class="gradient" style="background-image: url('${item.poster}');"></div>""" +
                        """<div class="meio"><div class="title">${item.title}</div><ul><li class="list-inline-item">${item.year}</li><li class="list-inline-item">${item.runtime} min</li></ul></div>""" +
                        """<div class="infos-2"><span>${item.rating}</span><span class="sinopse-text">${item.plot}</span></div>""" +
                        if (item.isMovie) """<div class="play-button" onclick="${play(item.players)}"></div>"""
                        else """<div class="play-button" onclick="open_seasons(${item.seasons.size});"></div><script>var item_id = "${item.id}";</script>"""
                )
            }
            "seasons" -> html(item(call.param("item")).seasons.first { "${it.number}" == call.param("season") }.episodes.joinToString("") {
                """<div class="episode"><div class="image" onclick="${play(it.players)}"><img class="lazyload" data-src="${it.still}"></div><div class="title">${it.title}</div></div>"""
            })
            "player" -> html("""<ul class="players">""" + item(call.param("item")).players.joinToString("") {
                """<li><a data-url="${it.url}">${it.title}</a></li>"""
            } + "</ul>")
            else -> throw NoSuchElementException()
        }
    }

    // Server 8: /movies/page/N, /genre/{slug}/page/N, /?s=, /filmes/{slug}/, POST /wp-admin/admin-ajax.php
    private fun maxCineTop(call: Call): String {
        val movies = items.filter { it.isMovie }
        fun link(item: Item) = "${call.base}/filmes/${item.slug}/"
        fun articles(list: List<Item>) = html(list.page(Regex("/page/(\\d+)").find(call.path)!!.groupValues[1].toInt()).joinToString("") {
            """<article class="item"><div class="poster"><img data-src="${it.poster}" alt="${it.title}"></div><h3><a href="${link(it)}">${it.title}</a></h3></article>"""
        })
        val genre = Regex("/genre/([^/]+)/page/").find(call.path)?.groupValues?.get(1)
        return when {
            // Every POST to this path is answered with a player embed whatever its action field,
            // unlike WordPress, whose admin-ajax.php runs only the handler named by the action
            // parameter.
            call.post && call.path == "/wp-admin/admin-ajax.php" -> {
                val player = item(call.param("post")).players.getOrNull((call.param("nume")?.toIntOrNull() ?: 0) - 1)
                val embed = player?.let { "${call.base}/embed/?source=${URLEncoder.encode(it.url, "UTF-8")}&id=${call.param("post")}" }
                mapper.writeValueAsString(mapOf("embed_url" to embed, "type" to "iframe"))
            }
            call.path.startsWith("/movies/page/") -> articles(movies)
            genre != null -> articles(movies.filter { item -> item.genres.any { slug(it) == genre } })
            call.param("s") != null -> html("""<div class="search-page">""" + search(call.param("s")).filter { it.isMovie }.joinToString("") {
                """<div class="result-item"><article><div class="image"><a href="${link(it)}"><img src="${it.poster}" alt="${it.title}"></a></div>""" +
                    """<div class="details"><span class="year">${it.year}</span></div></article></div>"""
            } + "</div>")
            call.path.startsWith("/filmes/") -> byTitle(call.path).let { item ->
                val date = SimpleDateFormat("MMM. dd, yyyy", Locale.US).format(SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(item.released)!!)
                html(
                    """<div class="sheader"><div class="poster"><img data-src="${item.poster}" alt="${item.title}"></div><div class="data"><h1>${item.title}</h1>""" +
                        """<div class="extra"><span class="date">$date</span><span class="runtime">${item.runtime} Min.</span></div><div class="sgeneros">""" +
                        item.genres.joinToString("") { """<a href="${call.base}/genre/${slug(it)}/">$it</a>""" } + "</div></div></div>" +
                        """<ul id="playeroptionsul">""" + item.players.withIndex().joinToString("") { (index, it) ->
                            """<li data-type="movie" data-post="${item.id}" data-nume="${index + 1}">${it.title}</li>"""
                        } + "</ul>" +
                        """<div class="wp-content"><p>${item.plot}</p></div><div id="repimdb"><strong>${item.rating}</strong> votos</div>""" +
                        """<div id="cast"><div class="persons"><div class="person" itemprop="director"><meta itemprop="name" content="${item.director}"></div>""" +
                        item.cast.joinToString("") { """<div class="person" itemprop="actor"><meta itemprop="name" content="${it.name}"><img data-src="${it.image}"></div>""" } +
                        """</div></div><div id="single_relacionados">""" + (movies - item).joinToString("") {
                            """<article><a href="${link(it)}"><img data-src="${it.poster}" alt="${it.title}"></a></article>"""
                        } + "</div>"
                )
            }
            else -> throw NoSuchElementException()
        }
    }
}
