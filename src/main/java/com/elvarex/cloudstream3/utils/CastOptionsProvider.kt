/*
 * Supplies the Cast framework's session options: a media notification with rewind, play/pause,
 * forward and stop buttons, and ControllerActivity as the expanded controller opened from that
 * notification. It also sets a receiver app that is stopped when the session ends. No extra
 * session providers are added.
 */
package com.elvarex.cloudstream3.utils

import android.content.Context
import app.tv.telinha.R
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.MediaIntentReceiver
import com.google.android.gms.cast.framework.media.NotificationOptions
import com.elvarex.cloudstream3.ui.ControllerActivity
import java.util.Collections

class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions {
        val buttonActions = listOf(
            MediaIntentReceiver.ACTION_REWIND,
            MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK,
            MediaIntentReceiver.ACTION_FORWARD,
            MediaIntentReceiver.ACTION_STOP_CASTING
        )
        val expandedControllerActivityClassName = ControllerActivity::class.qualifiedName!!
        // Compact-view indices 1 and 3 pick ACTION_TOGGLE_PLAYBACK and ACTION_STOP_CASTING from
        // buttonActions, so reordering that list changes which buttons show there; the 30_000 ms
        // skip step matches the 30-second rewind and forward icons.
        val notificationOptions = NotificationOptions.Builder()
            .setTargetActivityClassName(expandedControllerActivityClassName)
            // Indices of the actions shown in the compact notification view
            .setActions(buttonActions, intArrayOf(1, 3))
            .setForward30DrawableResId(R.drawable.go_forward_30)
            .setRewind30DrawableResId(R.drawable.go_back_30)
            .setSkipStepMs(30_000)
            .build()

        val mediaOptions = CastMediaOptions.Builder()
            .setNotificationOptions(notificationOptions)
            .setExpandedControllerActivityClassName(expandedControllerActivityClassName)
            .build()

        return CastOptions.Builder()
            .setReceiverApplicationId("CC1AD845")
            .setStopReceiverApplicationWhenEndingSession(true)
            .setCastMediaOptions(mediaOptions)
            .build()
    }

    /**
     * The returned list is empty, so no session types beyond the Cast framework's own are
     * registered.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider> {
        return Collections.emptyList()
    }
}
