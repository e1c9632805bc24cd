/*
 * Forwards to android.util.Log only when DeviceInspector.isDebug() returns true, and otherwise
 * drops the message. Every overload defaults the tag to "TLN". Because tag is the first parameter,
 * a call that passes only a message must use the one-argument d or name the message argument.
 */
package com.elvarex.cloudstream3.utils

import android.util.Log

object LogX {
    private const val DEFAULT_TAG = "TLN"

    /**
     * Checks isDebug here and again in the overload it calls.
     */
    fun d(message: String) {
        if(DeviceInspector.isDebug()){
            d(DEFAULT_TAG, message)
        }
    }

    fun d(tag: String = DEFAULT_TAG, message: String, throwable: Throwable? = null) {
        if(DeviceInspector.isDebug()) {
            Log.d(tag, message, throwable)
        }
    }

    fun i(
        tag: String = DEFAULT_TAG,
        message: String,
        throwable: Throwable? = null
    ) {
        if(DeviceInspector.isDebug()) {
            Log.i(tag, message, throwable)
        }
    }

    fun e(
        tag: String = DEFAULT_TAG,
        message: String,
        throwable: Throwable? = null
    ) {
        if(DeviceInspector.isDebug()){
            Log.e(tag, message, throwable)
        }
    }

    fun w(
        tag: String = DEFAULT_TAG,
        message: String,
        throwable: Throwable? = null
    ) {
        if(DeviceInspector.isDebug()) {
            Log.w(tag, message, throwable)
        }
    }

    fun v(
        tag: String = DEFAULT_TAG,
        message: String,
        throwable: Throwable? = null
    ) {
        if(DeviceInspector.isDebug()) {
            Log.v(tag, message, throwable)
        }
    }

}
