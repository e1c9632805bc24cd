/*
 * Runs the whole app under Robolectric against local sites. The first server's home fills the list
 * at start, then the test searches, opens the hit, lists its links and taps one, which must start
 * a video viewer. Each step reads the list after the previous tap has replaced it.
 */
package com.elvarex.cloudstream3

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.preference.PreferenceManager
import app.tv.telinha.R
import com.elvarex.cloudstream3.utils.Applovin
import com.elvarex.cloudstream3.utils.InApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Sites
import stubs.awaitEntries
import stubs.startApp

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Builds the row view from the adapter, so the click listener receives that position.
     */
    private fun ListView.tap(position: Int) = performItemClick(adapter.getView(position, null, this), position, position.toLong())

    @Test
    fun startBrowsesSearchesOpensAndListsLinks() = Sites().use { sites ->
        InApp::class.java.getDeclaredField("reviewPromptShown").apply { isAccessible = true }.setBoolean(null, false)
        val activity = startApp(sites)
        val list = activity.findViewById<ListView>(R.id.results)
        val home = list.awaitEntries(null)
        // Checks the first row's first title and the last row's last title.
        assertEquals(listOf("Nossa Seleção: Força Máxima", "Animes: Lâmina Celeste"), listOf(home.first(), home.last()))
        assertEquals("YOUR_AD_UNIT_ID", Applovin.interstitialAd.adUnitId)
        // One start counts once under the update_review key.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt(activity.getString(R.string.update_review), 0))

        activity.findViewById<EditText>(R.id.search_text).setText("Rota")
        activity.findViewById<Button>(R.id.search_button).performClick()
        assertEquals(listOf("Rota de Fuga"), list.awaitEntries())
        list.tap(0)
        val page = list.awaitEntries()
        // Position 1 holds the plot, so the play row is at 2.
        assertEquals(listOf("Rota de Fuga (2021)", activity.getString(R.string.play)), listOf(page[0], page[2]))
        list.tap(2)
        // Both links come first, then the subtitle, in callback order.
        assertEquals(
            listOf(
                "player.example.com: https://player.example.com/embed/rota-dub",
                "player.example.net: https://player.example.net/embed/rota-leg?sub=https://subs.example.org/rota.srt",
                "${activity.getString(R.string.subtitle)} Português: https://subs.example.org/rota.srt",
            ),
            list.awaitEntries(),
        )
        list.tap(0)
        val play = shadowOf(activity).nextStartedActivity
        // Tapping the first link must send a view intent carrying that URL and the video type.
        assertEquals(listOf(Intent.ACTION_VIEW, "https://player.example.com/embed/rota-dub", "video/*"), listOf(play.action, play.dataString, play.type))
    }
}
