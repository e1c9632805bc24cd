/*
 * The host's part of the app's start, for this machine: Robolectric stands in for the Android
 * device. Starts the stand-in sites (Sites.kt), points each server's setting at its site, launches
 * MainActivity and prints what its list shows for each server's home. Run with README's start
 * command; the test command leaves it out.
 */
package stubs

import android.os.Looper
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.Spinner
import androidx.preference.PreferenceManager
import app.tv.telinha.R
import com.elvarex.cloudstream3.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the list is filled anew, for 20 s at most; gives what it shows. */
fun ListView.awaitEntries(before: ListAdapter? = adapter): List<String> {
    val end = System.currentTimeMillis() + 20_000
    while (adapter === before && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
    return entries()
}

fun ListView.entries(): List<String> = adapter?.let { list -> (0 until list.count).map { "${list.getItem(it)}" } }.orEmpty()

/** Starts the stand-in sites and launches the app with its servers pointed at them. */
fun startApp(sites: Sites): MainActivity {
    val preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
    sites.byServer.forEach { (server, url) -> preferences.edit().putString(server, url).commit() }
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() = Sites().use { sites ->
        val activity = startApp(sites)
        val servers = activity.findViewById<Spinner>(R.id.servers)
        val list = activity.findViewById<ListView>(R.id.results)
        for (position in 0 until servers.count) {
            val before = list.adapter
            servers.setSelection(position)
            val shown = list.awaitEntries(before)
            println("== ${servers.getItemAtPosition(position)} (${sites.byServer[servers.getItemAtPosition(position)]})")
            shown.forEach { println("  $it") }
        }
    }
}
