/*
 * Remembers whether the app was built debuggable. isDebug gives false until init has run.
 */
package com.elvarex.cloudstream3.utils

import android.content.Context
import android.content.pm.ApplicationInfo

object DeviceInspector {
    private var debuggable = false

    /** Reads whether this build of the app is debuggable; the app's start calls it first. */
    fun init(context: Context) {
        // Tests the debuggable bit of the app's flags.
        debuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    fun isDebug(): Boolean = debuggable
}
