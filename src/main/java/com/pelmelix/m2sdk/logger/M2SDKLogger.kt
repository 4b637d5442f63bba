/*
 * Writes labelled debug and error messages to Android's Log under one tag. getLogger builds a new
 * logger each call, tagged "M2SDK" by default.
 */
package com.pelmelix.m2sdk.logger

import android.util.Log

class M2SDKLogger private constructor(private val tag: String) {
    fun d(label: String, message: String) {
        Log.d(tag, "$label: $message")
    }

    fun e(label: String, message: String) {
        Log.e(tag, "$label: $message")
    }

    companion object {
        fun getLogger(tag: String = "M2SDK") = M2SDKLogger(tag)
    }
}
