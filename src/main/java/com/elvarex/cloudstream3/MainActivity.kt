/*
 * A one-screen browser over the listed providers. onCreate moves each provider to the address
 * saved under its name and rewrites its row data to match. Choosing a server shows its home and
 * the button searches it. Each list entry carries the action that opens the next level: a title's
 * page, then its links, then an outside video player. Every level is fetched through show, which
 * runs the work on the IO dispatcher and then swaps the list and its actions together on the main
 * thread, so positions in actions always match the rows shown.
 */
package com.elvarex.cloudstream3

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import app.tv.telinha.R
import com.elvarex.cloudstream3.metaproviders.AmenicTVProvider
import com.elvarex.cloudstream3.metaproviders.MaxCineProvider
import com.elvarex.cloudstream3.metaproviders.MaxCineTopProvider
import com.elvarex.cloudstream3.metaproviders.MegaFlixAppProvider
import com.elvarex.cloudstream3.metaproviders.TLNProvider
import com.elvarex.cloudstream3.mvvm.logError
import com.elvarex.cloudstream3.utils.Applovin.Companion.applovinInit
import com.elvarex.cloudstream3.utils.DeviceInspector
import com.elvarex.cloudstream3.utils.InApp.Companion.runReview
import com.elvarex.cloudstream3.utils.InApp.Companion.runUpdate
import java.util.Collections
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** An entry of the list, and what tapping it does (nothing when null). */
private typealias Entry = Pair<String, (() -> Unit)?>

/**
 * The app's start: pick a server, browse its home rows or search it, open a title and list its
 * links. A server's address is taken from the default preferences under its name when set.
 */
class MainActivity : AppCompatActivity() {
    // Cancelled in onDestroy, so a load that is still running can't update the views of a
    // destroyed screen.
    private val scope = MainScope()
    // Spinner positions index this list directly, so its order is the order of the server names.
    val apis: List<MainAPI> = listOf(
        AmenicTVProvider(),
        TLNProvider(),
        MaxCineProvider(),
        MegaFlixAppProvider(),
        MaxCineTopProvider(),
    )

    /** Each server's home rows, moved to the address that the setting gave it. */
    private val rows = HashMap<MainAPI, List<MainPageData>>()
    // Holds one action per shown row, at the same index. A null entry means the row is text only.
    private var actions: List<(() -> Unit)?> = emptyList()
    private lateinit var servers: Spinner
    private lateinit var results: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DeviceInspector.init(this)
        setContentView(R.layout.activity_main)

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        for (api in apis) {
            val oldUrl = api.mainUrl
            // The setting, keyed by the provider's name, wins. With no setting, the address stays
            // as it was.
            api.mainUrl = preferences.getString(api.name, null) ?: oldUrl
            // The old address text in each row's data is replaced by the new one, so a row at
            // old/filmes now points at new/filmes. Rows that don't contain the old address are
            // kept as they are.
            rows[api] = api.mainPage.map { MainPageData(it.name, it.data.replace(oldUrl, api.mainUrl)) }
        }

        servers = findViewById(R.id.servers)
        results = findViewById(R.id.results)
        servers.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, apis.map { it.name })
        servers.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Once laid out, the spinner also reports its first selection, which fills the list
            // with the first server's home at start.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) =
                showHome(apis[position])

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        val searchText = findViewById<EditText>(R.id.search_text)
        findViewById<Button>(R.id.search_button).setOnClickListener {
            // Read at click time, so the search goes to whichever server is selected now.
            val api = apis[servers.selectedItemPosition]
            val query = searchText.text.toString()
            // A null search answer shows an empty list.
            show { api.search(query).orEmpty().map { it.name to open(api, it) } }
        }
        results.setOnItemClickListener { _, _, position, _ -> actions[position]?.invoke() }

        applovinInit()
        runUpdate()
        runReview()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** Page 1 of every home row, as "row: title". */
    private fun showHome(api: MainAPI) = show {
        // Rows are requested one after another. A null answer adds nothing, while a single row
        // that throws fails the whole home.
        rows.getValue(api).flatMap { row ->
            api.getMainPage(1, MainPageRequest(row.name, row.data))?.items.orEmpty().flatMap { home ->
                home.list.map { "${home.name}: ${it.name}" to open(api, it) }
            }
        }
    }

    /** Name, year and plot, then what plays: the movie, or each episode. */
    private fun open(api: MainAPI, item: SearchResponse): () -> Unit = {
        show {
            // A null page becomes an error that show reports, and the previous list stays on
            // screen.
            val page = api.load(item.url) ?: throw ErrorLoadingException()
            // The name and plot rows come first with no action, so the play row sits at position
            // 2. Other LoadResponse kinds show only those two rows.
            listOf<Entry>("${page.name} (${page.year ?: "-"})" to null, (page.plot ?: "") to null) + when (page) {
                is MovieLoadResponse -> listOf(getString(R.string.play) to links(api, page.dataUrl))
                is TvSeriesLoadResponse -> page.episodes.map {
                    "T${it.season} E${it.episode} - ${it.name}" to links(api, it.data)
                }
                else -> emptyList()
            }
        }
    }

    private fun links(api: MainAPI, data: String): () -> Unit = {
        show {
            // Synchronized because a provider may call back from several coroutines at once.
            // toList takes a copy once loadLinks has returned.
            val entries = Collections.synchronizedList(mutableListOf<Entry>())
            // Subtitles are listed as text only, and each link plays its URL. Rows appear in
            // callback order.
            api.loadLinks(data, false, { entries.add("${getString(R.string.subtitle)} ${it.lang}: ${it.url}" to null) }) {
                entries.add("${it.source}: ${it.url}" to { play(it.url) })
            }
            entries.toList()
        }
    }

    private fun play(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*"))
        } catch (e: ActivityNotFoundException) {
            fail(e)
        }
    }

    /** Lists what load gives, fetched off the main thread; a failure is logged and told. */
    private fun show(load: suspend () -> List<Entry>) {
        scope.launch {
            try {
                // Only load runs on IO. The assignments below run back on the main thread, where
                // views may be touched.
                val entries = withContext(Dispatchers.IO) { load() }
                // actions is replaced just before the adapter, and both come from the same
                // entries, so their indexes stay aligned.
                actions = entries.map { it.second }
                results.adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_list_item_1, entries.map { it.first })
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled scope ends quietly instead of showing an error.
                throw e
            } catch (e: Exception) {
                fail(e)
            }
        }
    }

    private fun fail(e: Exception) {
        logError(e)
        // When there is no message, the exception's simple class name is shown, for example
        // ErrorLoadingException.
        Toast.makeText(this, e.message ?: e.javaClass.simpleName, Toast.LENGTH_SHORT).show()
    }
}
