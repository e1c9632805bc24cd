/*
 * Wraps Google Play in-app review and in-app update flows and two alert dialogs, all as Activity
 * extensions kept in the companion object. runReview keeps a launch counter in the default shared
 * preferences under the R.string.update_review key. It calls showTelegram when the counter reads
 * 5, and starts the Play review flow once it reaches 10, removing the key so counting starts over.
 * runUpdate starts an immediate update only when Play reports one available. showUpdateApp shows a
 * dialog that cannot be dismissed.
 */
package com.elvarex.cloudstream3.utils

import android.app.Activity
import android.content.Context
import android.content.IntentSender
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import app.tv.telinha.R
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewManagerFactory
import com.elvarex.cloudstream3.mvvm.logError
import com.elvarex.cloudstream3.utils.AppContextUtils.openBrowser
import com.elvarex.cloudstream3.utils.AppContextUtils.setDefaultFocus

class InApp {
    companion object {
        /**
         * Process-wide flag, set at the end of runReview on every path, so any later call in the
         * same process returns at once without touching the counter.
         */
        private var reviewPromptShown = false
    const val LOG_TAG = "InApp"
    //Para verificar Updates

    val UPDATE_REQUEST_CODE = 30

    /**
     * Only the first call in a process does any work: it advances the counter, shows the dialog or
     * starts the review request, and then sets reviewPromptShown.
     */
    fun Activity.runReview() {
        // Evita que o prompt de review apareça mais de uma vez por sessão
        if (reviewPromptShown) return
        val manager = ReviewManagerFactory.create(this)
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // A missing key reads as 0, so a fresh install or a just-reset counter starts from zero.
        val access = preferences.getInt(getString(R.string.update_review), 0)

        LogX.e(LOG_TAG, "access: $access")
        // With access 10 or more, the review request goes out and the key is removed right away,
        // without waiting for the task's result, so the next count starts again at 0.
        if(access >= 10) {
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener{ task ->
                if(task.isSuccessful){
                    val reviewInfo = task.result //obj reviewinfo
                    val fluxo = manager.launchReviewFlow(this, reviewInfo)
                    fluxo.addOnCompleteListener{task_fluxo ->
                    }
                }
            }
            //Reinicia o contador de acessos
            preferences.edit().remove(getString(R.string.update_review)).apply()
        } else {
            // Always true in this else branch.
            if(access < 10){
                //putInt pro acesso + 1
                if(access == 5){
                    // Shown when access is exactly 5; the counter is then saved as 6, so the
                    // dialog appears once per counting cycle.
                    showTelegram()
                }

                preferences.edit().putInt(getString(R.string.update_review), access + 1).apply()

            }
        }
        reviewPromptShown = true
    }

    /**
     * The outcome of the update flow comes back to this Activity under UPDATE_REQUEST_CODE (30).
     */
    fun Activity.runUpdate() {
        val manager = AppUpdateManagerFactory.create(this)

        // Verifica se existe uma atualização disponível
        val appUpdateInfoTask = manager.appUpdateInfo

        // Only a success listener is attached, so a failed info request does nothing.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                // Verifica se a atualização pode ser realizada de forma imediata
                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    // Inicia o fluxo de atualização com startUpdateFlowForResult
                    try {
                        manager.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.IMMEDIATE,
                            this,
                            UPDATE_REQUEST_CODE
                        )
                    } catch (e: IntentSender.SendIntentException) {
                        e.printStackTrace()
                    }
                }
            }
        }

    }


    /**
     * Runs on the UI thread, so it can be called from any thread; any exception while building or
     * showing the dialog goes to logError.
     */
    fun Activity.showTelegram() {
        runOnUiThread {
            try {
                // using alert dialog
                val builder = AlertDialog.Builder(this)
                builder.apply {
                    setTitle(getString(R.string.telegram_title))
                    setMessage(getString(R.string.telegram_msg))
                    setPositiveButton(R.string.telegram_sucess) { dialog, which ->
                        openBrowser(
                            this@showTelegram,
                            getString(R.string.telegram_link)
                        )
                    }
                    setNegativeButton(R.string.telegram_cancel) { dialog, which -> }
                }

                builder.show().setDefaultFocus()
            } catch (e: Exception) {
                logError(e)
            }
        }
    }

    /**
     * With setCancelable(false) and no negative button, the positive button is the only way out:
     * it opens url and then finishes this Activity.
     */
    fun Activity.showUpdateApp(url: String) {
        runOnUiThread {
            try {
                // using alert dialog
                val builder = AlertDialog.Builder(this)
                builder.apply {
                    setTitle(getString(R.string.update_app_title))
                    setMessage(getString(R.string.update_app_msg))
                    setPositiveButton(R.string.update_app_sucess) { dialog, which ->
                        openBrowser(
                            this@showUpdateApp,
                            url
                        )
                        finish()
                    }
                    setCancelable(false)
                }

                builder.show().setDefaultFocus()
            } catch (e: Exception) {
                logError(e)
            }
        }
    }

}
}
