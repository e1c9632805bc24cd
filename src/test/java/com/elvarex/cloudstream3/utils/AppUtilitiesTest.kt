/*
 * Robolectric tests for the utils package: the review launch counter and its prompts, the channel
 * and forced-update dialogs, debug-only logging, the Cast options and the interstitial setup. Each
 * test drives a helper on a plain AppCompatActivity and reads the result back through shared
 * preferences, Robolectric's dialog and log shadows, or the intent the activity started. The main
 * looper is paused, so the helpers call idle after each step; this lets posted dialogs and clicks
 * take effect before the assertions run. The review tests also clear InApp's private static
 * once-per-process flag by reflection before each run.
 */
package com.elvarex.cloudstream3.utils

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import app.tv.telinha.R
import com.elvarex.cloudstream3.ui.ControllerActivity
import com.elvarex.cloudstream3.utils.Applovin.Companion.applovinInit
import com.elvarex.cloudstream3.utils.InApp.Companion.runReview
import com.elvarex.cloudstream3.utils.InApp.Companion.showTelegram
import com.elvarex.cloudstream3.utils.InApp.Companion.showUpdateApp
import com.google.android.gms.cast.framework.media.MediaIntentReceiver
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppUtilitiesTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own freshly set-up
     * activity, and the preferences and key below come from it.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
    /**
     * The preference key for the launch counter is a string resource, so it is read from the
     * activity.
     */
    private val counter = activity.getString(R.string.update_review)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The review prompt's once-per-process flag, as a new process finds it. */
    private fun newProcess() = InApp::class.java.getDeclaredField("reviewPromptShown").apply { isAccessible = true }.setBoolean(null, false)

    private fun review(count: Int?) {
        // commit writes synchronously, so the seeded count is stored before runReview reads it.
        // Null leaves whatever is stored, which in a fresh test is nothing.
        count?.let { preferences.edit().putInt(counter, it).commit() }
        // Without this reset, runReview would leave the counter alone, as the "once per process"
        // assertion in the first test expects.
        newProcess()
        activity.runReview()
        idle()
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun AlertDialog.texts() = listOf(androidx.appcompat.R.id.alertTitle, android.R.id.message).map { findViewById<TextView>(it)!!.text.toString() }

    /** Clicks the positive button and gives what it started. */
    private fun AlertDialog.accept(): Intent {
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // nextStartedActivity takes the intent off Robolectric's queue, so each call gives the
        // next activity started.
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun reviewCounterCountsLaunchesAndPromptsAtFiveAndTen() {
        // Traced: with nothing stored, the count becomes 1. A second call without resetting the
        // flag leaves it at 1 and shows no dialog. A stored 5 becomes 6 and brings up the channel
        // dialog. A stored 10 removes the key altogether.
        review(null)
        assertEquals(1, preferences.getInt(counter, 0))
        activity.runReview()
        assertEquals("once per process", 1, preferences.getInt(counter, 0))
        assertEquals(null, latestDialog())

        review(5)
        assertEquals(6, preferences.getInt(counter, 0))
        assertEquals(activity.getString(R.string.telegram_title), latestDialog()!!.texts()[0])

        review(10)
        assertFalse(preferences.contains(counter))
    }

    @Test
    fun telegramDialogOpensTheChannel() {
        activity.showTelegram()
        idle()
        val dialog = latestDialog()!!
        assertEquals(listOf(R.string.telegram_title, R.string.telegram_msg).map(activity::getString), dialog.texts())
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isFocused)
        val intent = dialog.accept()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(activity.getString(R.string.telegram_link), intent.dataString)
    }

    @Test
    fun forcedUpdateDialogCannotBeCancelledAndLeavesForTheDownload() {
        activity.showUpdateApp("https://example.org/telinha.apk")
        idle()
        val dialog = latestDialog()!!
        assertEquals(listOf(R.string.update_app_title, R.string.update_app_msg).map(activity::getString), dialog.texts())
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals("https://example.org/telinha.apk", dialog.accept().dataString)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun logWritesOnlyInADebuggableBuild() {
        val info = activity.applicationInfo
        for (debuggable in listOf(true, false)) {
            // or sets the debuggable bit and and with its inverse clears it, keeping the other
            // flags. Because init is called again after the change, the new flag takes effect.
            info.flags = if (debuggable) info.flags or ApplicationInfo.FLAG_DEBUGGABLE else info.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
            DeviceInspector.init(activity)
            ShadowLog.clear()
            LogX.d("d")
            LogX.i(message = "i")
            LogX.e("E", "e")
            LogX.w("W", "w")
            LogX.v("V", "v")
            // Only these tags are kept, so framework logs written meanwhile are dropped. d and i
            // get no tag here and are expected under TLN.
            val written = ShadowLog.getLogs().filter { it.tag in listOf("TLN", "E", "W", "V") }.map { it.type to it.msg }
            val all = listOf(Log.DEBUG to "d", Log.INFO to "i", Log.ERROR to "e", Log.WARN to "w", Log.VERBOSE to "v")
            assertEquals(if (debuggable) all else emptyList(), written)
        }
    }

    @Test
    fun castOptionsAreRegisteredAndOpenTheController() {
        val metaData = activity.packageManager.getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA).metaData
        assertEquals(CastOptionsProvider::class.java.name, metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME"))
        val options = CastOptionsProvider().getCastOptions(activity)
        assertEquals("CC1AD845", options.receiverApplicationId)
        assertTrue(options.stopReceiverApplicationWhenEndingSession)
        val media = options.castMediaOptions!!
        assertEquals(ControllerActivity::class.java.name, media.expandedControllerActivityClassName)
        val notification = media.notificationOptions!!
        assertEquals(ControllerActivity::class.java.name, notification.targetActivityClassName)
        assertEquals(
            listOf(MediaIntentReceiver.ACTION_REWIND, MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK, MediaIntentReceiver.ACTION_FORWARD, MediaIntentReceiver.ACTION_STOP_CASTING),
            notification.actions,
        )
        // These are indices into the actions list above: 1 is TOGGLE_PLAYBACK and 3 is
        // STOP_CASTING, the two shown in the compact notification.
        assertArrayEquals(intArrayOf(1, 3), notification.compatActionIndices)
        // 30 000 ms is 30 s, matching the two 30 drawables checked next.
        assertEquals(30_000L, notification.skipStepMs)
        assertEquals(listOf(R.drawable.go_forward_30, R.drawable.go_back_30), listOf(notification.forward30DrawableResId, notification.rewind30DrawableResId))
    }

    @Test
    fun adsStartAndPreloadTheInterstitial() {
        activity.applovinInit()
        // Only the ad unit id left on the interstitial is checked; no load result is asserted.
        assertEquals("YOUR_AD_UNIT_ID", Applovin.interstitialAd.adUnitId)
    }
}
