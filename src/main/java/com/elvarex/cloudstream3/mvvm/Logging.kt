/*
 * Writes a throwable's full stack trace to the Android log at error level, under the tag Error.
 */
package com.elvarex.cloudstream3.mvvm

import android.util.Log

fun logError(throwable: Throwable) {
    Log.e("Error", Log.getStackTraceString(throwable))
}
