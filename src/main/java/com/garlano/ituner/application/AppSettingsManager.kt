package com.garlano.ituner.application

object AppSettingsManager {
    /** True unless the billing module reported the app bought. */
    @JvmStatic
    var isFree: Boolean = true
}
