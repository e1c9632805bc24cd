/*
 * Two small UI helpers: one opens a URL in another app, the other moves focus to a dialog button.
 */
package com.elvarex.cloudstream3.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.elvarex.cloudstream3.mvvm.logError

object AppContextUtils {
    /** Opens url in whatever app views it, the browser for a web page. */
    fun openBrowser(context: Context, url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // Starting an activity from a context that is not an activity requires a new task.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // If no app can open the URL, the failure is only logged.
            logError(e)
        }
    }

    /** Puts the focus on one of the dialog's buttons, the positive one unless told. */
    fun AlertDialog.setDefaultFocus(buttonFlag: Int = DialogInterface.BUTTON_POSITIVE) {
        // getButton gives null before the dialog is shown or when the dialog lacks that button,
        // and then nothing happens. Focusable in touch mode lets requestFocus work without a key
        // press.
        getButton(buttonFlag)?.run {
            isFocusableInTouchMode = true
            requestFocus()
        }
    }
}
