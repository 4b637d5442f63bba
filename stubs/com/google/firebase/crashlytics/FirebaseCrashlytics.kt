// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which is not served:
// keeps the recorded exceptions in memory and writes them to the log.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    val recordedExceptions = mutableListOf<Throwable>()

    fun recordException(throwable: Throwable) {
        Log.e("FirebaseCrashlytics", "recorded", throwable)
        recordedExceptions += throwable
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
